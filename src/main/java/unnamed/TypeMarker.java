/*
 * Adds no members and only gives JobHandle a further named subtype.
 */
package unnamed;

public interface TypeMarker extends JobHandle
{
}
