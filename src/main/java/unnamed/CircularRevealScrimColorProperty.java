/*
 * Exposes a ScrimRevealView's circular-reveal scrim colour as an android.util.Property of type
 * Integer, so a property animator can read and write it through one shared instance.
 */
package unnamed;

import android.util.Property;

public final class CircularRevealScrimColorProperty extends Property
{
    public static final CircularRevealScrimColorProperty SCRIM_COLOR;
    
    public CircularRevealScrimColorProperty(final Class clazz, final String s) {
        super(clazz, s);
    }
    
    @Override
    public final Object get(final Object o) {
        return ((ScrimRevealView)o).getCircularRevealScrimColor();
    }
    
    /**
     * The casts throw ClassCastException if the target is not a ScrimRevealView or the value is
     * not an Integer.
     */
    @Override
    public final void set(final Object o, final Object o2) {
        ((ScrimRevealView)o).setCircularRevealScrimColor((Integer)o2);
    }
    
    static {
        SCRIM_COLOR = new CircularRevealScrimColorProperty(Integer.class, "circularRevealScrimColor");
    }
}
