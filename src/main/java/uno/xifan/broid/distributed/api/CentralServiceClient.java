package uno.xifan.broid.distributed.api;

/**
 * Central service client abstraction for distributed coordination.
 */
public interface CentralServiceClient {

    /**
     * Allocate a node id (worker id) under a logical namespace with bits width.
     * Result must be in [0, 2^bits).
     */
    long allocateNodeId(String namespace, int bits);

    /**
     * Get next sequence in an external strategy.
     * Result must be in [0, 2^bits).
     */
    long nextSequence(String namespace, int bits);

    /**
     * Allocate a consecutive range [start, end] for local caching. The returned range width
     * should be <= 2^bits when the bits determine the maximum of the strategy.
     */
    SequenceRange allocateSequenceBlock(String namespace, long blockSize, int bits);

    /**
     * Both bounds are inclusive, so start equal to end is a range of exactly one value.
     */
    final class SequenceRange {
        public final long start;
        public final long end;

        public SequenceRange(long start, long end) {
            // Negative starts and reversed bounds are rejected here, so a SequenceRange never
            // holds an empty range.
            if (start < 0 || end < start) {
                throw new IllegalArgumentException("Invalid range: start=" + start + ", end=" + end);
            }
            this.start = start;
            this.end = end;
        }
    }
}
