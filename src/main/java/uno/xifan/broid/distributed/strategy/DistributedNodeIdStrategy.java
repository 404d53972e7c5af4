/*
 * Supplies a node id that is fetched from the central client once and then cached for every later
 * call. One thread wins the compare-and-set on the fetched flag and calls the client. Other
 * threads yield until the cached value turns non-negative, or start over if a failed fetch cleared
 * the flag. Each return is masked by the bits of that call.
 */
package uno.xifan.broid.distributed.strategy;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.core.api.IdGeneratorContext;
import uno.xifan.broid.distributed.api.CentralServiceClient;

public class DistributedNodeIdStrategy implements IdGeneratorComponentStrategy {

    private final CentralServiceClient client;
    private final String namespace;
    /**
     * -1 means not fetched yet; volatile so waiting threads see the stored id.
     */
    private volatile long cachedNodeId = -1L;
    private final AtomicBoolean fetched = new AtomicBoolean(false);

    public DistributedNodeIdStrategy(CentralServiceClient client, String namespace) {
        this.client = Objects.requireNonNull(client, "client");
        this.namespace = Objects.requireNonNull(namespace, "namespace");
    }

    @Override
    public long generate(IdGeneratorContext context, int bits) {
        // fast path
        long local = cachedNodeId;
        if (local >= 0) {
            return mask(local, bits);
        }
        // race to fetch once
        if (fetched.compareAndSet(false, true)) {
            try {
                long assigned = client.allocateNodeId(namespace, bits);
                // Stored before returning so that threads spinning below see a non-negative value
                // and stop waiting.
                cachedNodeId = mask(assigned, bits);
            } catch (RuntimeException e) {
                // a failed fetch leaves the id to be fetched again
                fetched.set(false);
                throw e;
            }
            return cachedNodeId;
        }
        // spin-wait minimal; fetch again if the fetch failed meanwhile
        while ((local = cachedNodeId) < 0) {
            if (!fetched.get()) {
                // The fetch failed, so this thread competes to fetch again.
                return generate(context, bits);
            }
            Thread.yield();
        }
        return mask(local, bits);
    }

    private static long mask(long v, int bits) {
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        return v & mask;
    }
}
