/*
 * Declares no members of its own and only gives JobHandle a named subtype.
 */
package unnamed;

public interface ListenerMarker extends JobHandle
{
}
