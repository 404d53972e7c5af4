/*
 * Checks the in-memory client: single sequence values and blocks share one counter per namespace,
 * blocks are clamped to the bit window, node ids repeat per namespace, and bad arguments throw.
 */
package uno.xifan.broid.distributed.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InMemoryCentralServiceClientTest {

    private final InMemoryCentralServiceClient client = new InMemoryCentralServiceClient();

    @Test
    void singleValuesAndBlocksShareOneCounter() {
        assertEquals(0, client.nextSequence("ns", 16));
        CentralServiceClient.SequenceRange block = client.allocateSequenceBlock("ns", 50, 16);
        // After the single value 0, a block of 50 covers 1 through 50 with an inclusive end, so
        // the next single value is 51.
        assertEquals(1, block.start);
        assertEquals(50, block.end);
        assertEquals(51, client.nextSequence("ns", 16));
    }

    @Test
    void blockCrossingTheBitWindowIsClampedToItsEnd() {
        client.allocateSequenceBlock("ns", 10, 4);
        // With 4 bits the window is 0..15; the first block takes 0..9, so this one starts at 10
        // and stops at 15 instead of 19.
        CentralServiceClient.SequenceRange block = client.allocateSequenceBlock("ns", 10, 4);
        assertEquals(10, block.start);
        assertEquals(15, block.end);
    }

    @Test
    void nodeIdIsKeptPerNamespace() {
        assertEquals(client.allocateNodeId("ns", 10), client.allocateNodeId("ns", 10));
    }

    @Test
    void rejectsEmptyBlocksAndNullNamespaces() {
        assertThrows(IllegalArgumentException.class, () -> client.allocateSequenceBlock("ns", 0, 16));
        assertThrows(NullPointerException.class, () -> client.allocateNodeId(null, 10));
    }
}
