/*
 * A fixed 8192-byte chunk in a circular doubly linked list of segments, with readable bytes in
 * pos..limit. Segments can share one array through share(), but only an owning segment is written
 * to. writeTo moves bytes from this segment into a sink, compacting the sink first when its tail
 * lacks room.
 */
package unnamed;

public final class BufferSegment {

    public final byte[] data;
    /**
     * Index of the first readable byte; readable bytes are pos up to limit.
     */
    public int pos;
    /**
     * One more than the last valid byte.
     */
    public int limit;
    /**
     * True if other segments or byte strings use the same byte array.
     */
    public boolean shared;

    /**
     * Owns the data byte array and can write.
     */
    public final boolean owner;

    /**
     * The list is circular: a segment alone in its list has next equal to itself, which unlink
     * uses to return null.
     */
    public BufferSegment next;

    public BufferSegment prev;

    /**
     * A new segment owns a fresh 8192-byte array and starts empty, with pos and limit both 0.
     */
    public BufferSegment() {
        this.data = new byte[8192];
        this.owner = true;
        this.shared = false;
    }

    public BufferSegment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        data.getClass();
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    public final BufferSegment unlink() {
        BufferSegment reset;
        // Returns the following segment, or null when this was the only one in the ring; both
        // links must be set before calling.
        reset = (this.next == this) ? null : this.next;
        this.next.prev = this.prev;
        this.prev.next = this.next;
        this.prev = null;
        this.next = null;
        return reset;
    }

    public final void insertAfter(BufferSegment segment) {
        segment.getClass();
        // Splices the segment in between this and this.next; this must already be linked.
        segment.prev = this;
        segment.next = this.next;
        this.next.prev = segment;
        this.next = segment;
    }

    public final BufferSegment share() {
        // Both segments now read the same array; the copy is not the owner, so writeTo refuses to
        // write into it.
        this.shared = true;
        return new BufferSegment(this.data, this.pos, this.limit, true, false);
    }

    public final void writeTo(BufferSegment sink, int byteCount) {
        sink.getClass();
        byte[] sinkData = sink.data;
        if (sink.owner) {
            int i = sink.limit + byteCount;
            // not enough room after the limit: move the sink's bytes to the front first
            if (i > 8192) {
                // A shared sink cannot have its bytes moved, because other segments read the same
                // array at the old positions.
                if (sink.shared) {
                    UnreachableHelper.throwIllegalArgument();
                    return;
                }
                // Example: pos 3000, limit 8000, byteCount 1000 gives 9000, which is over 8192;
                // 9000 - 3000 = 6000 fits, so 5000 bytes move to the front, limit becomes 5000 and
                // pos 0.
                if (i - sink.pos > 8192) {
                    UnreachableHelper.throwIllegalArgument();
                    return;
                }
                int currentPos = sink.pos;
                ArrayUtils.copyRange(sinkData, 0, currentPos, sinkData, sink.limit);
                sink.limit -= sink.pos;
                sink.pos = 0;
            }
            // Copies this segment's bytes pos..pos+byteCount to the end of the sink's readable
            // bytes.
            ArrayUtils.copyRange(this.data, sink.limit, this.pos, sinkData, this.pos + byteCount);

            sink.limit += byteCount;
            this.pos += byteCount;
            return;
        }
        ArgChecks.throwIllegalState("only owner can write");
    }
}
