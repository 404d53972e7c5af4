import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.core.api.IdGeneratorContext;
import uno.xifan.broid.distributed.strategy.DistributedStrategies;

/**
 * Builds a node id and two sequences for the namespace given as the first argument.
 */
public class DistributedExample {

    public static void main(String[] args) {
        String namespace = args[0];
        IdGeneratorContext context = new IdGeneratorContext();

        // two strategies of one namespace share the node id
        long first = DistributedStrategies.nodeId(namespace).generate(context, 10);
        long second = DistributedStrategies.nodeId(namespace).generate(context, 10);
        System.out.println("node id: " + first + ", again: " + second);

        // both sequences of one namespace draw from one counter in the central service
        IdGeneratorComponentStrategy perCall = DistributedStrategies.sequence(namespace);
        IdGeneratorComponentStrategy cached = DistributedStrategies.sequence(namespace, 100);
        System.out.println("sequence: " + perCall.generate(context, 12) + ", " + perCall.generate(context, 12));
        System.out.println("block-cached: " + cached.generate(context, 12) + ", " + cached.generate(context, 12));
    }
}
