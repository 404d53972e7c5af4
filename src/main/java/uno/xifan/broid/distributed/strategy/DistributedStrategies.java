/*
 * Builds node id and sequence strategies, either for a given client or for one in-memory client
 * shared by every overload that takes none.
 */
package uno.xifan.broid.distributed.strategy;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.distributed.api.CentralServiceClient;
import uno.xifan.broid.distributed.api.InMemoryCentralServiceClient;

public final class DistributedStrategies {
    /**
     * Created once with the class, so strategies built here with the same namespace share its
     * counters and node ids.
     */
    private static final CentralServiceClient DEFAULT_CLIENT = new InMemoryCentralServiceClient();

    private DistributedStrategies() {
    }

    public static IdGeneratorComponentStrategy nodeId(String namespace) {
        return new DistributedNodeIdStrategy(DEFAULT_CLIENT, namespace);
    }

    public static IdGeneratorComponentStrategy nodeId(CentralServiceClient client, String namespace) {
        return new DistributedNodeIdStrategy(client, namespace);
    }

    public static IdGeneratorComponentStrategy sequence(String namespace) {
        // no block caching; call client per next
        return new DistributedSequenceStrategy(DEFAULT_CLIENT, namespace, 0);
    }

    /**
     * A blockSize of zero or less makes the strategy call the client for every value, like
     * sequence(namespace).
     */
    public static IdGeneratorComponentStrategy sequence(String namespace, int blockSize) {
        return new DistributedSequenceStrategy(DEFAULT_CLIENT, namespace, blockSize);
    }

    public static IdGeneratorComponentStrategy sequence(CentralServiceClient client, String namespace, int blockSize) {
        return new DistributedSequenceStrategy(client, namespace, blockSize);
    }
}
