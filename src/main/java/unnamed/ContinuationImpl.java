/*
 * Continuation base that carries a coroutine context and wraps itself once through the context's
 * interceptor. The wrapped continuation is cached until releaseIntercepted hands it back and
 * leaves a completion marker.
 */
package unnamed;

public abstract class ContinuationImpl extends BaseContinuationImpl {
    private transient Continuation intercepted;
    private final CoroutineContext _context;

    /**
     * The given context is stored as is and returned by getContext.
     */
    public ContinuationImpl(Continuation continuation, CoroutineContext context) {
        super(continuation);
        this._context = context;
    }

    public ContinuationImpl(Continuation continuation) {
        // Takes the context of the completion continuation, or null when there is none.
        this(continuation, continuation != null ? continuation.getContext() : null);
    }

    @Override // unnamed.Continuation
    public CoroutineContext getContext() {
        CoroutineContext context = this._context;
        return context;
    }

    /**
     * The first call looks up the interceptor by InterceptorKey; if there is none, or it returns
     * null, this continuation itself is used. The result is cached for later calls.
     */
    public final Continuation intercepted() {
        Continuation continuation = this.intercepted;
        if (continuation == null) {
            CoroutineContext context = getContext();
            ContinuationInterceptor interceptor = (ContinuationInterceptor) context.get(InterceptorKey.INSTANCE);
            if (interceptor == null || (continuation = interceptor.interceptContinuation(this)) == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }

    @Override // unnamed.BaseContinuationImpl
    public void releaseIntercepted() {
        Continuation continuation = this.intercepted;
        // There is nothing to release when no interception happened or the interceptor returned
        // this continuation itself.
        if (continuation != null && continuation != this) {
            CoroutineContextElement element = getContext().get(InterceptorKey.INSTANCE);
            ((ContinuationInterceptor) element).releaseInterceptedContinuation(continuation);
        }
        // After release the field holds the completion marker, so intercepted() returns that
        // marker instead of intercepting again.
        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
