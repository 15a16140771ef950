package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * A node of a flow as the designer canvas knows it: id, name, type code, place and size, the
 * block (loop or parallel node) it sits in, and the ids of its incoming and outgoing transfers.
 * Node ids and transfer ids share one id space.
 */
public class Node {

    /**
     * The block node id of a node that sits in no block.
     */
    static final int NO_BLOCK = -1;

    private int id;
    private String name;
    private String desc;
    private String type;
    private int blockNodeId = NO_BLOCK;
    private Position postion;
    private Double height;
    private Double width;
    private List<Integer> transferInList = new ArrayList<>();
    private List<Integer> transferOutList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The node type code: the value of a {@link ProcessNodeType} as text.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The id of the loop or parallel node this node sits in, or -1 when it sits in none.
     */
    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }

    public Position getPostion() {
        return postion;
    }

    public void setPostion(Position postion) {
        this.postion = postion;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    /**
     * The ids of the transfers that end at this node; the list may be changed in place.
     */
    public List<Integer> getTransferInList() {
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        this.transferInList = transferInList == null ? new ArrayList<>() : new ArrayList<>(transferInList);
    }

    /**
     * The ids of the transfers that start at this node; the list may be changed in place.
     */
    public List<Integer> getTransferOutList() {
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList == null ? new ArrayList<>() : new ArrayList<>(transferOutList);
    }

    /**
     * The node type read from the type code, or null when the code is blank or unknown.
     */
    @JSONField(serialize = false, deserialize = false)
    public ProcessNodeType getNodeType() {
        return typeOf(type);
    }

    static ProcessNodeType typeOf(String type) {
        if (type == null || type.trim().isEmpty()) {
            return null;
        }
        try {
            return ProcessNodeType.valueOf(Integer.parseInt(type.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void removeInTransfer(Transfer transfer) {
        transferInList.remove(Integer.valueOf(transfer.getId()));
    }

    public void removeOutTransfer(Transfer transfer) {
        transferOutList.remove(Integer.valueOf(transfer.getId()));
    }

    /**
     * Whether the node sits inside a loop or parallel block.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isBlockInnerNode() {
        return blockNodeId != NO_BLOCK;
    }

    /**
     * Whether the node runs a custom (user-defined) operation.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isCusOptionNode() {
        return getNodeType() == ProcessNodeType.CusOption;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isLoopBlockNode() {
        return getNodeType() == ProcessNodeType.Loop;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isParallelBlockNode() {
        return getNodeType() == ProcessNodeType.Parallel;
    }
}
