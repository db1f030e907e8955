/*
 * Implements Gson's ObjectConstructor for a fixed Type. On each construct, kind 0 calls
 * ConstructorConstructor.m and every other value calls ConstructorConstructor.f, each given the
 * stored Type.
 */
package unnamed;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.Type;

public final class TypeConstructor implements ObjectConstructor {

    public final int kind;

    public final Type type;

    public TypeConstructor(Type type2, int i) {
        this.kind = i;
        this.type = type2;
    }

    @Override
    public final Object construct() {
        int i = this.kind;
        Type type2 = this.type;
        switch (i) {
            case 0:
                return ConstructorConstructor.m(type2);
            default:
                return ConstructorConstructor.f(type2);
        }
    }
}
