/*
 * Hands out node ids and sequence numbers per namespace from two concurrent maps held only in this
 * object's memory. A node id is drawn at random on the first request for a namespace and then
 * reused. nextSequence and allocateSequenceBlock advance one shared counter per namespace, so
 * single values and blocks for the same namespace come from one run of numbers before masking.
 */
package uno.xifan.broid.distributed.api;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple in-memory implementation for tests or demos.
 * Not durable; do not use in production.
 */
public class InMemoryCentralServiceClient implements CentralServiceClient {

    private final ConcurrentMap<String, AtomicLong> namespaceToSequence = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Long> namespaceToNodeId = new ConcurrentHashMap<>();

    @Override
    public long allocateNodeId(String namespace, int bits) {
        Objects.requireNonNull(namespace, "namespace");
        // A bits value of 64 or more keeps all bits; otherwise, for example, bits 10 gives the
        // mask 1023.
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        // The stored id is masked again on return, so a later call with fewer bits still gets an
        // id in its own range.
        return namespaceToNodeId.computeIfAbsent(namespace, k -> {
            // random per namespace; fixed after the first allocation
            long candidate = ThreadLocalRandom.current().nextLong() & mask;
            // ensure non-negative
            if (candidate < 0) {
                candidate = -candidate;
            }
            return candidate & mask;
        }) & mask;
    }

    @Override
    public long nextSequence(String namespace, int bits) {
        Objects.requireNonNull(namespace, "namespace");
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        AtomicLong counter = namespaceToSequence.computeIfAbsent(namespace, k -> new AtomicLong(0));
        long next = counter.getAndIncrement();
        return next & mask;
    }

    @Override
    public SequenceRange allocateSequenceBlock(String namespace, long blockSize, int bits) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException("blockSize must be > 0");
        }
        AtomicLong counter = namespaceToSequence.computeIfAbsent(namespace, k -> new AtomicLong(0));
        // Example: counter at 60, blockSize 10 and bits 6 give start 60 and end 69, masked to 60
        // and 5; since 5 is below 60 the end becomes 63, so the range is 60 to 63.
        long start = counter.getAndAdd(blockSize);
        long end = start + blockSize - 1;
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        long maskedStart = start & mask;
        long maskedEnd = end & mask;
        // If end < start due to wrap at block boundaries, clamp to end of window
        if (maskedEnd < maskedStart) {
            maskedEnd = mask;
        }
        return new SequenceRange(maskedStart, maskedEnd);
    }
}
