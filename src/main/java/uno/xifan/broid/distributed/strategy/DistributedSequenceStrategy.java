package uno.xifan.broid.distributed.strategy;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.core.api.IdGeneratorContext;
import uno.xifan.broid.distributed.api.CentralServiceClient;

public class DistributedSequenceStrategy implements IdGeneratorComponentStrategy {

    private final CentralServiceClient client;
    private final String namespace;
    private final int blockSize;

    /**
     * current at -1 and end at -2 make the first increment (0) exceed end, which forces a block
     * fetch.
     */
    private final AtomicLong current = new AtomicLong(-1);
    private volatile long end = -2;

    public DistributedSequenceStrategy(CentralServiceClient client, String namespace, int blockSize) {
        this.client = Objects.requireNonNull(client, "client");
        this.namespace = Objects.requireNonNull(namespace, "namespace");
        this.blockSize = blockSize;
    }

    @Override
    public long generate(IdGeneratorContext context, int bits) {
        // A block size of zero or less means one client call per value.
        if (blockSize <= 0) {
            long next = client.nextSequence(namespace, bits);
            return mask(next, bits);
        }
        while (true) {
            // end is read before the value is taken, so each value is checked against the end
            // that stood when it was taken. An increment past end is not returned. The thread
            // refills under the lock and retries.
            long e = end;
            long v = current.incrementAndGet();
            if (v <= e) {
                return mask(v, bits);
            }
            // allocate new block synchronously
            synchronized (this) {
                // Re-check under the lock: another thread may already have installed a fresh
                // block, so retry instead of allocating a second one.
                v = current.get();
                e = end;
                if (v <= e) {
                    continue;
                }
                CentralServiceClient.SequenceRange range = client.allocateSequenceBlock(namespace, blockSize, bits);
                // values are taken by pre-increment, so start one below the range
                current.set(range.start - 1);
                end = range.end;
            }
        }
    }

    private static long mask(long v, int bits) {
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        return v & mask;
    }
}
