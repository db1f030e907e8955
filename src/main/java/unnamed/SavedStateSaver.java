/*
 * A SavedStateProvider whose kind picks the owner's type and the static method that builds the
 * Bundle: 0 ComponentActivity, 1 FragmentActivity, 2 FragmentManager, and any other value
 * SavedStateHandle.
 */
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateSaver implements SavedStateRegistry.SavedStateProvider {

    public final int kind;
    public final Object owner;

    /**
     * owner must be of the type that kind selects; a mismatch only fails, as a ClassCastException,
     * when saveState runs.
     */
    public SavedStateSaver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0:
                return ComponentActivity.e((ComponentActivity) this.owner);
            case 1:
                return FragmentActivity.p((FragmentActivity) owner);
            case 2:
                return FragmentManager.b((FragmentManager) this.owner);
            default:
                return SavedStateHandle.a((SavedStateHandle) this.owner);
        }
    }
}
