package uno.xifan.broid.core.api;

/**
 * Strategy for one component of an id, such as a node id or a sequence.
 */
public interface IdGeneratorComponentStrategy {

    /**
     * Generate this component's part of an id.
     * Result must be in [0, 2^bits).
     */
    long generate(IdGeneratorContext context, int bits);
}
