/*
 * Holds the state of a suspended SuspendingTask.execute call. The spill fields keep locals across
 * a suspension, label records where to resume, and result holds the value the call is resumed
 * with.
 */
package unnamed;

public final class SuspendingTaskContinuation extends ContinuationImpl {
    Object spill0;
    Object spill1;
    Object spill2;
    Object spill3;
    int label;
    Object result;
    final /* synthetic */ SuspendingTask outer;

    public SuspendingTaskContinuation(SuspendingTask task, Continuation continuation) {
        super(continuation);
        this.outer = task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks a call resumed through this continuation
        this.label |= 0x80000000;
        // Re-enters execute with this continuation and null as the second argument.
        return SuspendingTask.execute(this.outer, null, this);
    }
}
