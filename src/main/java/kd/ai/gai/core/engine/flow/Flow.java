package kd.ai.gai.core.engine.flow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * A task flow: one start node, one end node, the actions between them and the transfers that
 * link them. Node ids and transfer ids share one id space; maxNodeId is the highest id in use.
 * The designer changes a flow through the "InFlowDesignMode" methods, which keep the nodes'
 * transfer lists in step with the transfers.
 */
public class Flow {

    private long id;
    private String name;
    private String number;
    private String paramMode;
    private Start start;
    private End end;
    private List<Action> actions = new ArrayList<>();
    private List<Transfer> transfers = new ArrayList<>();
    private int maxNodeId;

    /**
     * Makes this a new, empty flow: a start node (id 0) and an end node (id 1), no actions and no
     * transfers.
     */
    public void initNewFlow() {
        Start newStart = new Start();
        newStart.setId(0);
        newStart.setName("start");
        newStart.setDesc("start");
        newStart.setType(String.valueOf(ProcessNodeType.Start.getValue()));
        End newEnd = new End();
        newEnd.setId(1);
        newEnd.setName("end");
        newEnd.setDesc("end");
        newEnd.setType(String.valueOf(ProcessNodeType.End.getValue()));
        this.start = newStart;
        this.end = newEnd;
        this.actions = new ArrayList<>();
        this.transfers = new ArrayList<>();
        this.maxNodeId = 1;
    }

    /**
     * The id of the process record the flow belongs to; 0 for an unsaved one.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The name of the flow's {@link kd.ai.gai.core.flow.param.execution.ParamMode}; empty for an
     * older flow.
     */
    public String getParamMode() {
        return paramMode;
    }

    public void setParamMode(String paramMode) {
        this.paramMode = paramMode;
    }

    public Start getStart() {
        return start;
    }

    public void setStart(Start start) {
        this.start = start;
    }

    public End getEnd() {
        return end;
    }

    public void setEnd(End end) {
        this.end = end;
    }

    /**
     * The actions of the flow (neither the start nor the end node); the list is the flow's own.
     */
    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions == null ? new ArrayList<>() : new ArrayList<>(actions);
    }

    /**
     * The transfers of the flow; the list is the flow's own.
     */
    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        this.transfers = transfers == null ? new ArrayList<>() : new ArrayList<>(transfers);
    }

    public int getMaxNodeId() {
        return maxNodeId;
    }

    public void setMaxNodeId(int maxNodeId) {
        this.maxNodeId = maxNodeId;
    }

    /**
     * The node (start, end or action) with the given id, or null.
     */
    public Node findNodeById(int nodeId) {
        return findActionById(nodeId);
    }

    /**
     * The action with the given id, the start and end nodes included, or null.
     */
    public Action findActionById(int nodeId) {
        if (start != null && start.getId() == nodeId) {
            return start;
        }
        if (end != null && end.getId() == nodeId) {
            return end;
        }
        for (Action action : actions) {
            if (action.getId() == nodeId) {
                return action;
            }
        }
        return null;
    }

    public Transfer findTransferById(int transferId) {
        for (Transfer transfer : transfers) {
            if (transfer.getId() == transferId) {
                return transfer;
            }
        }
        return null;
    }

    public boolean isExistsNode(int nodeId) {
        return findNodeById(nodeId) != null;
    }

    public boolean isExistsTransfer(int transferId) {
        return findTransferById(transferId) != null;
    }

    /**
     * The id of the block node the given node sits in; -1 when it sits in none or is unknown.
     */
    public int getBlockNodeIdByActionId(int nodeId) {
        Node node = findNodeById(nodeId);
        return node == null ? Node.NO_BLOCK : node.getBlockNodeId();
    }

    /**
     * The nodes before the given node, without the node itself.
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId) {
        return allUpProcessNodes(nodeId, false);
    }

    /**
     * The nodes from which the given node can be reached along transfers, nearest first, each
     * once; the node itself comes first when includeSelf is set. An unknown node gives an empty
     * list.
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId, boolean includeSelf) {
        List<ProcessNode> result = new ArrayList<>();
        Action node = findActionById(nodeId);
        if (node == null) {
            return result;
        }
        if (includeSelf) {
            result.add(ProcessNode.parse(node));
        }
        Set<Integer> visited = new HashSet<>();
        visited.add(nodeId);
        Deque<Action> queue = new ArrayDeque<>();
        queue.add(node);
        while (!queue.isEmpty()) {
            Action current = queue.poll();
            for (Integer transferId : current.getTransferInList()) {
                Transfer transfer = findTransferById(transferId);
                if (transfer == null || !visited.add(transfer.getFromNodeId())) {
                    continue;
                }
                Action from = findActionById(transfer.getFromNodeId());
                if (from != null) {
                    result.add(ProcessNode.parse(from));
                    queue.add(from);
                }
            }
        }
        return result;
    }

    /**
     * The actions inside the given block node, in flow order, as a new list.
     */
    public List<ProcessNode> allBlockInnerProcessNodes(int blockNodeId) {
        List<ProcessNode> result = new ArrayList<>();
        for (Action action : actions) {
            if (action.getBlockNodeId() == blockNodeId) {
                result.add(ProcessNode.parse(action));
            }
        }
        return result;
    }

    /**
     * The nodes reachable from the given node along transfers, nearest first, without the node
     * itself, as a new list.
     */
    public List<Node> getAllChildNodes(int nodeId) {
        List<Node> result = new ArrayList<>();
        Node node = findNodeById(nodeId);
        if (node != null) {
            allDownNodes(node, result);
        }
        return result;
    }

    /**
     * Adds to the list the nodes reachable from the given node along transfers that it does not
     * hold yet, nearest first; the node itself is not added.
     */
    public void allDownNodes(Node node, List<Node> downNodes) {
        Set<Integer> visited = new HashSet<>();
        visited.add(node.getId());
        for (Node known : downNodes) {
            visited.add(known.getId());
        }
        Deque<Node> queue = new ArrayDeque<>();
        queue.add(node);
        while (!queue.isEmpty()) {
            Node current = queue.poll();
            for (Integer transferId : current.getTransferOutList()) {
                Transfer transfer = findTransferById(transferId);
                if (transfer == null) {
                    continue;
                }
                Node to = findNodeById(transfer.getToNodeId());
                if (to != null && visited.add(to.getId())) {
                    downNodes.add(to);
                    queue.add(to);
                }
            }
        }
    }

    /**
     * Adds nodes drawn on the canvas. A plain node becomes the action of its type code, with its
     * id, name, type, block, place, size and transfer lists; a node whose id is already in the
     * flow replaces that action.
     */
    public void appendNewNodesInFlowDesignMode(List<Node> newNodes) {
        for (Node node : newNodes) {
            Action action = toAction(node);
            int index = indexOfAction(action.getId());
            if (index >= 0) {
                actions.set(index, action);
            } else {
                actions.add(action);
            }
            maxNodeId = Math.max(maxNodeId, action.getId());
        }
    }

    private static Action toAction(Node node) {
        if (node instanceof Action) {
            return (Action) node;
        }
        Action action;
        try {
            action = ActionJsonDeserializer.classOf(node.getType()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the action of type " + node.getType(), e);
        }
        action.setId(node.getId());
        action.setName(node.getName());
        action.setDesc(node.getDesc());
        action.setType(node.getType());
        action.setBlockNodeId(node.getBlockNodeId());
        action.setPostion(node.getPostion());
        action.setHeight(node.getHeight());
        action.setWidth(node.getWidth());
        action.setTransferInList(node.getTransferInList());
        action.setTransferOutList(node.getTransferOutList());
        return action;
    }

    private int indexOfAction(int nodeId) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == nodeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds transfers drawn on the canvas (a transfer whose id is already in the flow is replaced)
     * and enters each in the outgoing list of its source node and the incoming list of its target
     * node.
     */
    public void appendNewTransfersInFlowDesignMode(List<Transfer> newTransfers) {
        for (Transfer transfer : newTransfers) {
            Transfer old = findTransferById(transfer.getId());
            if (old != null) {
                Node oldFrom = findNodeById(old.getFromNodeId());
                if (oldFrom != null && old.getFromNodeId() != transfer.getFromNodeId()) {
                    oldFrom.removeOutTransfer(old);
                }
                Node oldTo = findNodeById(old.getToNodeId());
                if (oldTo != null && old.getToNodeId() != transfer.getToNodeId()) {
                    oldTo.removeInTransfer(old);
                }
                transfers.set(transfers.indexOf(old), transfer);
            } else {
                transfers.add(transfer);
            }
            Node from = findNodeById(transfer.getFromNodeId());
            if (from != null && !from.getTransferOutList().contains(transfer.getId())) {
                from.getTransferOutList().add(transfer.getId());
            }
            Node to = findNodeById(transfer.getToNodeId());
            if (to != null && !to.getTransferInList().contains(transfer.getId())) {
                to.getTransferInList().add(transfer.getId());
            }
            maxNodeId = Math.max(maxNodeId, transfer.getId());
        }
    }

    /**
     * Removes the given actions and every transfer into or out of them. The start and end nodes
     * and unknown ids are left alone.
     */
    public void deleteNodesInFlowDesignMode(List<Integer> nodeIds) {
        for (Integer nodeId : nodeIds) {
            int index = indexOfAction(nodeId);
            if (index < 0) {
                continue;
            }
            actions.remove(index);
            List<Integer> linked = new ArrayList<>();
            for (Transfer transfer : transfers) {
                if (transfer.getFromNodeId() == nodeId || transfer.getToNodeId() == nodeId) {
                    linked.add(transfer.getId());
                }
            }
            deleteTransfersInFlowDesignMode(linked);
        }
    }

    /**
     * Removes the given transfers and takes them out of the transfer lists of their nodes.
     * Unknown ids are left alone.
     */
    public void deleteTransfersInFlowDesignMode(List<Integer> transferIds) {
        for (Integer transferId : transferIds) {
            Iterator<Transfer> iterator = transfers.iterator();
            while (iterator.hasNext()) {
                Transfer transfer = iterator.next();
                if (transfer.getId() != transferId) {
                    continue;
                }
                iterator.remove();
                Node from = findNodeById(transfer.getFromNodeId());
                if (from != null) {
                    from.removeOutTransfer(transfer);
                }
                Node to = findNodeById(transfer.getToNodeId());
                if (to != null) {
                    to.removeInTransfer(transfer);
                }
            }
        }
    }
}
