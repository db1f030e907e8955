/*
 * Combines a job with a message channel. Every channel operation goes straight to the wrapped
 * channel, and cancelling the job also cancels that channel. cancel supplies a default exception
 * when given null and does nothing once the job reports it is cancelled. cancelInternal then
 * passes one exception first to the channel and then to the coroutine.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class DelegatingChannelJob extends AbstractJob implements MessageChannel
{
    private final MessageChannel _channel;
    
    public DelegatingChannelJob(final ExecutionContext context, final BufferedMessageChannel channel) {
        super(context, true);
        this._channel = channel;
    }
    
    @Override
    public final void cancel(CancellationException ex) {
        // Once isCancelled is true, later calls return without touching the channel or the
        // coroutine.
        if (!this.isCancelled()) {
            if (ex == null) {
                // A null cause is replaced by a job-specific exception that carries this job and
                // its cancellation message.
                ex = new JobCancelledException(this.cancellationMessage(), null, this);
            }
            this.cancelInternal(ex);
        }
    }

    public final MessageChannel getChannel() {
        return this._channel;
    }

    @Override
    public final Object tryReceive() {
        return this._channel.tryReceive();
    }

    @Override
    public final void invokeOnClose(final CloseHandler handler) {
        this._channel.invokeOnClose(handler);
    }

    @Override
    public final Object send(final Resumable resumable, final Object element) {
        return this._channel.send(resumable, element);
    }

    @Override
    public final boolean close(final Throwable cause) {
        return this._channel.close(cause);
    }

    @Override
    public final Object trySend(final Object element) {
        return this._channel.trySend(element);
    }

    @Override
    public final MessageIterator iterator() {
        return this._channel.iterator();
    }

    @Override
    public final boolean isClosedForSend() {
        return this._channel.isClosedForSend();
    }

    @Override
    public final Object receive(final ContinuationFrame frame) {
        return this._channel.receive(frame);
    }
    
    @Override
    public final void cancelInternal(final CancellationException ex) {
        // The channel and the coroutine get the same exception object, so receivers of the channel
        // and observers of the job see the same cause.
        this._channel.cancel(ex);
        this.cancelCoroutine(ex);
    }
}
