package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ThreadContextElement;

/**
 * Thread-context state gathered while a coroutine context is entered: for each ThreadContextElement
 * of {@link #context}, the element and the value its updateThreadContext returned, in the order
 * they were found. kotlinx.coroutines keeps the same pairs in its package-private ThreadState,
 * which code outside that package can't name.
 */
public final class ThreadStateHolder {
    public final CoroutineContext context;
    private final Object[] values;
    private final ThreadContextElement<?>[] elements;
    private int count;

    public ThreadStateHolder(CoroutineContext context, int size) {
        this.context = context;
        this.values = new Object[size];
        this.elements = new ThreadContextElement<?>[size];
    }

    public void store(ThreadContextElement<?> element, Object value) {
        values[count] = value;
        elements[count++] = element;
    }
}
