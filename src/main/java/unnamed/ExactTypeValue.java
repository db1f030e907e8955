/*
 * Equality requires the other object to be an ExactTypeValue as well as pass BaseValue's check.
 */
package unnamed;

public final class ExactTypeValue extends BaseValue {


    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ExactTypeValue) && super.equals(obj);
    }
}
