package uno.xifan.broid.core.api;

/**
 * Context handed to each component strategy while one id is generated.
 */
public class IdGeneratorContext {
}
