/*
 * Tests distributed sequence strategies: strategies built with the same name share one counter
 * that wraps within the requested width, a block-cached strategy reserves values from its client's
 * counter in blocks, and concurrent callers of one cached strategy get distinct values. One shared
 * context is passed to every call.
 */
package uno.xifan.broid.distributed.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.core.api.IdGeneratorContext;
import uno.xifan.broid.distributed.api.CentralServiceClient;
import uno.xifan.broid.distributed.api.InMemoryCentralServiceClient;

class DistributedSequenceStrategyTest {

    private final IdGeneratorContext context = new IdGeneratorContext();

    @Test
    void perCallSequenceCountsSharesAndWraps() {
        // Both strategies use the same name, so they draw from one counter; with the second
        // argument 2 the values run 0 to 3, so the fifth call wraps back to 0.
        IdGeneratorComponentStrategy first = DistributedStrategies.sequence("seq-per-call");
        IdGeneratorComponentStrategy second = DistributedStrategies.sequence("seq-per-call");
        assertEquals(0, first.generate(context, 2));
        assertEquals(1, second.generate(context, 2));
        assertEquals(2, first.generate(context, 2));
        assertEquals(3, second.generate(context, 2));
        assertEquals(0, first.generate(context, 2));
    }

    @Test
    void blockCachedSequenceRefillsBlocksInOrder() {
        CentralServiceClient client = new InMemoryCentralServiceClient();
        // With blocks of 3, the seven values 0 to 6 come from blocks 0-2, 3-5 and 6-8, which
        // leaves the client's next value at 9.
        IdGeneratorComponentStrategy strategy = DistributedStrategies.sequence(client, "seq-block", 3);
        for (long expected = 0; expected <= 6; expected++) {
            assertEquals(expected, strategy.generate(context, 12));
        }
        // three blocks of three were taken from the client's counter
        assertEquals(9, client.nextSequence("seq-block", 12));
    }

    @Test
    void threadsSharingABlockCachedSequenceGetDistinctValues() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (int run = 0; run < 5; run++) {
                // A fresh name for each run keeps the runs' counters apart, and a block size of 1
                // makes every call refill from the counter.
                IdGeneratorComponentStrategy strategy = DistributedStrategies.sequence("seq-threads-" + run, 1);
                List<Future<List<Long>>> futures = new ArrayList<>();
                for (int t = 0; t < 4; t++) {
                    futures.add(pool.submit(() -> {
                        List<Long> values = new ArrayList<>();
                        for (int i = 0; i < 20_000; i++) {
                            // Width 40 allows far more than 80,000 values, so a duplicate would
                            // come from a race, not a wrap.
                            values.add(strategy.generate(context, 40));
                        }
                        return values;
                    }));
                }
                Set<Long> distinct = new HashSet<>();
                for (Future<List<Long>> future : futures) {
                    // future.get rethrows any failure inside a worker, which fails the test.
                    distinct.addAll(future.get());
                }
                assertEquals(80_000, distinct.size(), "run " + run);
            }
        } finally {
            // Calling this in finally stops the workers even when an assertion fails.
            pool.shutdownNow();
        }
    }
}
