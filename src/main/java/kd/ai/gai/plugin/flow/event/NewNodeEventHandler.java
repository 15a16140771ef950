/*
 * Applies a canvas "new node" event to the flow model. The integer "type" picks the path: start
 * and end events return at once, condition events only add the transfers in "transfers", and any
 * other type builds one Node per entry in "nodes" and then adds any transfers. Every path except
 * start and end then passes the top-level id and type to ViewService as the node being edited.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Position;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;

/**
 * 用于处理画布节点新建的事件
 * 
 */
public class NewNodeEventHandler implements IEventHandler {

    /**
     * 处理控件回传的画布信息，在画布控件中新建节点，更新流程的数据
     * @param eventArgs 画布的数据信息
     */
    @Override
    public void handleEvent(String eventArgs) {
        // Start and end events return before setCurrentEditNode, so the current edit node is not
        // changed for them.
        JSONObject jsonNodesData = JSON.parseObject(eventArgs);
        // 从画布的数据模型中获取节点的类型和和相关的信息
        ProcessNodeType processNodeType = ProcessNodeType.valueOf(jsonNodesData.getInteger("type"));
        if (processNodeType == ProcessNodeType.Start || processNodeType == ProcessNodeType.End) {
            // 开始结束节点不做处理
            return;
        } else if (processNodeType == ProcessNodeType.Condition) {
            // 如果是转移条件的话，会将迁移节点的数据信息传递过来
            JSONArray jsonTransfers = jsonNodesData.getJSONArray("transfers");
            // Unlike the node branch, there is no null or empty check here, so a condition event
            // has to carry a transfers array.
            List<Transfer> newTransfers = buildTransfersList(jsonTransfers);
            // 添加转移列表
            FlowEditingContext.get().getService(ModelService.class).newTransfers(newTransfers);
        } else {
            JSONArray jsonNodes = jsonNodesData.getJSONArray("nodes");
            List<Node> newNodes = new ArrayList<>(jsonNodes.size());
            for (int i = 0; i < jsonNodes.size(); i++) {
                JSONObject jsonNode = jsonNodes.getJSONObject(i);
                Node node = new Node();
                // The id, name and type are copied as sent; blockNodeId is set only when present,
                // so otherwise the Node keeps its own default.
                node.setId(jsonNode.getInteger("id"));
                node.setName(jsonNode.getString("name"));
                node.setType(jsonNode.getString("type"));
                if (jsonNode.getInteger("blockNodeId") != null) {
                    node.setBlockNodeId(jsonNode.getInteger("blockNodeId"));
                }
                Position position = new Position();
                // position, transferInList and transferOutList are read without null checks, so
                // every node entry has to contain them.
                position.setX(jsonNode.getJSONObject("position").getDouble("x"));
                position.setY(jsonNode.getJSONObject("position").getDouble("y"));
                node.setPostion(position);
                List<Integer> transeferInlistIds = jsonNode.getJSONArray("transferInList").toJavaList(Integer.class);
                node.setTransferInList(transeferInlistIds);
                List<Integer> transeferOutlistIds = jsonNode.getJSONArray("transferOutList").toJavaList(Integer.class);
                node.setTransferOutList(transeferOutlistIds);
                newNodes.add(node);
            }
            // 新建节点
            FlowEditingContext.get().getService(ModelService.class).newNodes(newNodes);

            JSONArray jsonTransfers = jsonNodesData.getJSONArray("transfers");
            // Transfers are optional for node events and are added only after the nodes from the
            // same event are registered.
            if (jsonTransfers != null && !jsonTransfers.isEmpty()) {
                List<Transfer> newTransfers = buildTransfersList(jsonTransfers);
                // 添加转移列表
                FlowEditingContext.get().getService(ModelService.class).newTransfers(newTransfers);
            }
        }
        // 将被选中的节点传输给前端的上下文，以便后续的模块更新
        FlowEditingContext.get().getService(ViewService.class).setCurrentEditNode(jsonNodesData.getInteger("id"), jsonNodesData.getInteger("type"),
            true);
    }

    /**
     * 构建transfer 列表
     * @param jsonTransfers 画布中迁移数据
     * @return 转移对象的列表集合
     */
    private List<Transfer> buildTransfersList(JSONArray jsonTransfers) {
        // Each transfer gets only its id and its two end node ids; fields such as a condition keep
        // the Transfer defaults.
        List<Transfer> newTransfers = new ArrayList<>(jsonTransfers.size());
        for (int i = 0; i < jsonTransfers.size(); i++) {
            JSONObject jsonTransfer = jsonTransfers.getJSONObject(i);
            Transfer transfer = new Transfer();
            transfer.setId(jsonTransfer.getInteger("id"));
            transfer.setFromNodeId(jsonTransfer.getInteger("fromNodeId"));
            transfer.setToNodeId(jsonTransfer.getInteger("toNodeId"));
            newTransfers.add(transfer);
        }
        return newTransfers;
    }
}
