/*
 * Tests of Flow as the design-time graph. They cover a new flow, canvas nodes turned into actions
 * by type, transfers entered in the in and out lists of their end nodes, deletes that keep those
 * lists in step, and the walk to downstream nodes. Nodes and transfers draw from one id range, and
 * maxNodeId follows the highest id of either. chain() builds the shared fixture of four nodes and
 * three links.
 */
package kd.ai.gai.core.engine.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.enuz.ProcessNodeType;

class FlowTest {

    private static Node canvasNode(int id, ProcessNodeType type) {
        Node node = new Node();
        node.setId(id);
        node.setName("n" + id);
        node.setType(String.valueOf(type.getValue()));
        return node;
    }

    /**
     * A transfer needs only its id and two end nodes; appending it fills in the end nodes' lists.
     */
    private static Transfer link(int id, int from, int to) {
        Transfer transfer = new Transfer();
        transfer.setId(id);
        transfer.setFromNodeId(from);
        transfer.setToNodeId(to);
        return transfer;
    }

    /** start(0) -> llm(2) -> message(4) -> end(1), links 3, 5 and 6. */
    private static Flow chain() {
        Flow flow = new Flow();
        flow.initNewFlow();
        flow.appendNewNodesInFlowDesignMode(List.of(canvasNode(2, ProcessNodeType.Llm),
                canvasNode(4, ProcessNodeType.Message)));
        flow.appendNewTransfersInFlowDesignMode(List.of(link(3, 0, 2), link(5, 2, 4), link(6, 4, 1)));
        return flow;
    }

    @Test
    void aNewFlowHasItsStartAndEndAndNothingElse() {
        Flow flow = new Flow();
        flow.initNewFlow();

        // A new flow gives Start id 0 and End id 1. getActions holds neither, yet findActionById
        // still finds End, and maxNodeId starts at 1.
        assertEquals(0, flow.getStart().getId());
        assertEquals(1, flow.getEnd().getId());
        assertEquals(ProcessNodeType.Start, flow.getStart().getNodeType());
        assertEquals(ProcessNodeType.End, flow.getEnd().getNodeType());
        assertTrue(flow.getActions().isEmpty());
        assertTrue(flow.getTransfers().isEmpty());
        assertEquals(1, flow.getMaxNodeId());
        assertSame(flow.getStart(), flow.findNodeById(0));
        assertSame(flow.getEnd(), flow.findActionById(1));
        assertFalse(flow.isExistsNode(2));
    }

    @Test
    void canvasNodesBecomeTheActionsOfTheirType() {
        Flow flow = new Flow();
        flow.initNewFlow();
        Node breakLoop = canvasNode(8, ProcessNodeType.BreakLoop);
        // A break-loop node names its enclosing loop 7 as its block node, and it becomes a plain
        // Action rather than a subclass.
        breakLoop.setBlockNodeId(7);
        flow.appendNewNodesInFlowDesignMode(List.of(canvasNode(2, ProcessNodeType.Llm),
                canvasNode(7, ProcessNodeType.Loop), breakLoop));

        assertTrue(flow.findActionById(2) instanceof LLMAction);
        assertTrue(flow.findActionById(7) instanceof LoopAction);
        assertEquals(Action.class, flow.findActionById(8).getClass());
        assertEquals(7, flow.getBlockNodeIdByActionId(8));
        // -1 stands for an action that sits in no block.
        assertEquals(-1, flow.getBlockNodeIdByActionId(2));
        // maxNodeId follows the largest id added, 8, not the number of nodes.
        assertEquals(8, flow.getMaxNodeId());
    }

    @Test
    void transfersAreFoundAndEnteredInTheirNodes() {
        Flow flow = chain();

        assertEquals(2, flow.findTransferById(3).getToNodeId());
        assertTrue(flow.isExistsTransfer(5));
        assertEquals(List.of(3), flow.getStart().getTransferOutList());
        assertEquals(List.of(3), flow.findNodeById(2).getTransferInList());
        assertEquals(List.of(5), flow.findNodeById(2).getTransferOutList());
        assertEquals(List.of(6), flow.getEnd().getTransferInList());
        // Transfer ids count as well: the highest id in the chain is transfer 6.
        assertEquals(6, flow.getMaxNodeId());
    }

    @Test
    void removingANodeRemovesItsTransfers() {
        Flow flow = chain();

        // Deleting node 2 drops transfers 3 and 5, which touch it, and strips them from Start's
        // out list and node 4's in list. Transfer 6 and node 4 stay.
        flow.deleteNodesInFlowDesignMode(List.of(2));

        assertNull(flow.findNodeById(2));
        assertFalse(flow.isExistsTransfer(3));
        assertFalse(flow.isExistsTransfer(5));
        assertTrue(flow.isExistsTransfer(6));
        assertTrue(flow.getStart().getTransferOutList().isEmpty());
        assertTrue(flow.findNodeById(4).getTransferInList().isEmpty());
        assertEquals(1, flow.getActions().size());
    }

    @Test
    void startAndEndCannotBeRemoved() {
        Flow flow = chain();

        // Start and End are passed over by the delete, and so are their links: all three transfers
        // remain.
        flow.deleteNodesInFlowDesignMode(List.of(0, 1));

        assertTrue(flow.isExistsNode(0));
        assertTrue(flow.isExistsNode(1));
        assertEquals(3, flow.getTransfers().size());
    }

    @Test
    void removingATransferTakesItOutOfBothNodes() {
        Flow flow = chain();

        // Deleting a transfer leaves both of its nodes in the flow.
        flow.deleteTransfersInFlowDesignMode(List.of(5));

        assertNull(flow.findTransferById(5));
        assertTrue(flow.findNodeById(2).getTransferOutList().isEmpty());
        assertTrue(flow.findNodeById(4).getTransferInList().isEmpty());
        assertTrue(flow.isExistsNode(2));
    }

    @Test
    void childNodesAreAllNodesDownstreamEachOnce() {
        Flow flow = chain();
        // A second branch 2 to 7 to End makes End reachable along two paths.
        flow.appendNewNodesInFlowDesignMode(List.of(canvasNode(7, ProcessNodeType.Code)));
        flow.appendNewTransfersInFlowDesignMode(List.of(link(8, 2, 7), link(9, 7, 1)));

        List<Node> children = flow.getAllChildNodes(2);
        List<Integer> ids = new ArrayList<>();
        children.forEach(node -> ids.add(node.getId()));

        // End is reached along both branches yet is listed once, after 4 and 7.
        assertEquals(List.of(4, 7, 1), ids);
        List<Node> more = new ArrayList<>(List.of(flow.findNodeById(4)));
        // allDownNodes adds to the list it is given. Seeded with node 4, the list ends at four
        // entries, as many as the nodes below Start.
        flow.allDownNodes(flow.getStart(), more);
        assertEquals(4, more.size());
    }
}
