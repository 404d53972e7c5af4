/*
 * Tests the distributed node id strategy: two strategies of one namespace must give one value
 * inside the bit range, a narrower bit count must give the low bits of a wider result, and a
 * failed fetch from the client must not stop the next call from succeeding.
 */
package uno.xifan.broid.distributed.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.core.api.IdGeneratorContext;
import uno.xifan.broid.distributed.api.InMemoryCentralServiceClient;

class DistributedNodeIdStrategyTest {

    private final IdGeneratorContext context = new IdGeneratorContext();

    @Test
    void strategiesOfOneNamespaceShareTheNodeId() {
        long first = DistributedStrategies.nodeId("node-shared").generate(context, 10);
        long second = DistributedStrategies.nodeId("node-shared").generate(context, 10);
        assertEquals(first, second);
        // 10 bits allow 0 through 1023.
        assertTrue(first >= 0 && first < 1024, "node id " + first);
    }

    @Test
    void nodeIdIsFetchedOnceAndMaskedPerCall() {
        IdGeneratorComponentStrategy strategy =
                DistributedStrategies.nodeId(new InMemoryCentralServiceClient(), "node-mask");
        long wide = strategy.generate(context, 16);
        assertTrue(wide < 1 << 16, "node id " + wide);
        // 0xF keeps the low four bits, so a 4-bit call must return the 16-bit value cut down to
        // those bits.
        assertEquals(wide & 0xF, strategy.generate(context, 4));
    }

    @Test
    void failedFetchIsRetriedByTheNextCall() {
        AtomicBoolean down = new AtomicBoolean(true);
        IdGeneratorComponentStrategy strategy = new DistributedNodeIdStrategy(new InMemoryCentralServiceClient() {
            @Override
            public long allocateNodeId(String namespace, int bits) {
                // getAndSet(false) returns true only on the first call, so exactly one fetch fails
                // and every later one reaches the in-memory client.
                if (down.getAndSet(false)) {
                    throw new IllegalStateException("unreachable");
                }
                return super.allocateNodeId(namespace, bits);
            }
        }, "node-retry");
        assertThrows(IllegalStateException.class, () -> strategy.generate(context, 10));
        // The second call runs under a five-second limit, so if it blocked after the earlier
        // failure the test fails instead of hanging.
        long id = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> strategy.generate(context, 10));
        assertTrue(id >= 0 && id < 1024, "node id " + id);
    }
}
