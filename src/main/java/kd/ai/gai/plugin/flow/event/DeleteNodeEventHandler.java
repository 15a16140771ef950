/*
 * Handles a delete request from the flow designer. The event JSON carries node ids and transfer
 * ids, and nodes are removed before transfers through the ModelService held by FlowEditingContext.
 * The affected nodes are captured before each removal, so reference parameters can still be
 * re-validated once the removal is done, and the validation results are sent at the end.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;

public class DeleteNodeEventHandler implements IEventHandler{

    @Override
    public void handleEvent(String eventArgs) {
        // Current node edits are saved before anything is removed, so pending changes are in the
        // model when deletion and validation run.
        FlowEditingContext.get().getService(ModelService.class).saveCurrentNodeData(true);

        // eventArgs must hold a nodeIds array and a transferIds array of integers.
        JSONArray deleteNodes = JSON.parseObject(eventArgs).getJSONArray("nodeIds");
        List<Integer> deleteNodeIds = deleteNodes.toJavaList(Integer.class);
        deleteNodes(deleteNodeIds);

        JSONArray deleteTransfers = JSON.parseObject(eventArgs).getJSONArray("transferIds");
        List<Integer> deleteTransferIds = deleteTransfers.toJavaList(Integer.class);
        deleteTransfers(deleteTransferIds);

        FlowEditingContext.get().getService(ValidateService.class).sendNodeValidateInfos();
    }

    private void deleteNodes(List<Integer> deleteNodeIds){
        ModelService modelService = FlowEditingContext.get().getService(ModelService.class);
        ValidateService validateService = FlowEditingContext.get().getService(ValidateService.class);

        Flow flow = modelService.getFlow();
        // Node objects are looked up while they are still in the flow and handed to the delete
        // data manager after removal. Ids not in the flow are skipped here but are still passed to
        // deleteNodes.
        List<Node> deleteNodes = new ArrayList<>(deleteNodeIds.size());
        for (Integer nodeId : deleteNodeIds){
            if (!flow.isExistsNode(nodeId)){
                continue;
            }

            Node node = flow.findNodeById(nodeId);
            deleteNodes.add(node);
        }

        modelService.deleteNodes(deleteNodeIds, false);
        modelService.getDeleteDataManager().addNodes(deleteNodes);

        validateService.validateAllNodesRefrenceParams();
    }

    private void deleteTransfers(List<Integer> deleteTransferIds){
        ModelService modelService = FlowEditingContext.get().getService(ModelService.class);
        ValidateService validateService = FlowEditingContext.get().getService(ValidateService.class);

        Flow flow = modelService.getFlow();
        List<Node> childNodes = new ArrayList<>(1);
        // Downstream nodes of each deleted transfer's source node are gathered before removal,
        // while the links still exist. A transfer whose source node is missing, or whose source
        // has no outgoing transfers, adds nothing.
        for (Integer transferId : deleteTransferIds){
            if (!flow.isExistsTransfer(transferId)){
                continue;
            }
            Transfer transfer = flow.findTransferById(transferId);
            if (!flow.isExistsNode(transfer.getFromNodeId())){
                continue;
            }

            Node fromNode = flow.findNodeById(transfer.getFromNodeId());
            List<Integer> outTransferIdList = fromNode.getTransferOutList();
            if (outTransferIdList == null || outTransferIdList.isEmpty()){
                continue;
            }
            flow.allDownNodes(fromNode, childNodes);
        }
        modelService.deleteNodes(deleteTransferIds, true);
        // Only the gathered downstream nodes are re-validated, not the whole flow.
        validateService.validateSpecifyNodeRefrenceParams(childNodes);
    }
}
