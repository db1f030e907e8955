/*
 * Holds a single attribute resource id in an array, the form that styled-attribute lookups take.
 */
package unnamed;

public abstract class AttrIds {
    public static final int[] attrs =
            new int[]{2130968704};
}
