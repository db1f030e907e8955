/*
 * Three shared marker objects, each a separate Symbol named after its state.
 */
package unnamed;

public abstract class FlowSymbols {
    public static final Symbol NULL = new Symbol("NULL");
    public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");
    public static final Symbol DONE = new Symbol("DONE");
}
