/*
 * Coroutine job that ends by closing its channel: a normal result closes it with no cause, and a
 * failure closes it with the throwable.
 */
package unnamed;

public final class AsyncResultFragment extends DelegatingChannelJob implements ProducerScope {

    @Override
    public final void onError(Throwable th, boolean handled) {
        // A failure is passed to the context's exception handler only if closing with it does not
        // succeed and it was not already handled.
        if (getChannel().close(th) || handled) {
            return;
        }
        BuildersKt.handleCoroutineException(getContext(), th);
    }

    @Override
    public final void onResult(Object obj) {
        Unit unit = (Unit) obj;
        getChannel().close(null);
    }

    public AsyncResultFragment(CoroutineContext context, BufferedChannel channel) {
        super(context, channel);
    }
}
