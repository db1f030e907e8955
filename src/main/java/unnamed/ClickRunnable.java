package unnamed;

import com.jaltaria.rcloud.toolkit.HeadsetManager;

/**
 * Delayed click task. Kind 22, the only one in use, reports the headset presses counted so far to
 * the HeadsetManager target; every kind runs that handler.
 */
public final class ClickRunnable implements Runnable {

    public final int kind;
    public final HeadsetManager target;

    public ClickRunnable(int kind, HeadsetManager target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        HeadsetManager.dispatchClickRunnable(this.target);
    }
}
