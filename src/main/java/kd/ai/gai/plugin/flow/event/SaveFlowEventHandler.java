/*
 * Saves a flow edited on the front end. The JSON event argument is checked for front-end errors,
 * parsed into a Flow, merged with the flow already held by the ModelService of the current
 * FlowEditingContext, and then persisted. The merge takes layout and wiring from the front end but
 * keeps the back end's node objects, ids, start and end, so settings made earlier in the editing
 * session survive. Actions dropped on the front end are queued for deletion before updateFlow and
 * save run.
 */
package kd.ai.gai.plugin.flow.event;

import java.util.List;
import java.util.ListIterator;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;

/**
 * 保存流程事件处理
 *
 */
public class SaveFlowEventHandler implements IEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        FlowEditingContext context = FlowEditingContext.get();
        // 保存流程前，存在前端错误，终止保存
        if(!context.getService(ValidateService.class).validateFlowSaveFrontErrors(eventArgs)) {
            return;
        }
        // 构造流程保存对象
        Flow flowToSave = (Flow) JsonUtil.fromJson(eventArgs, Flow.class);
        // save is called without arguments, so the merged flow has to be handed to the
        // ModelService through updateFlow before persisting.
        setFinalFlowToSave(context, flowToSave);
        // 持久化
        context.getService(ModelService.class).save();
    }

    /**
     * 前端传来流程 与 后端Context中的流程 合并取舍
     * @param context encapsulation for all editing related objects
     * @param flowToSave flow to save
     */
    public void setFinalFlowToSave(FlowEditingContext context, Flow flowToSave) {
        ModelService modelService = context.getService(ModelService.class);
        Flow flow = modelService.getFlow();

        // paramMode is never taken from the front end; the back end's value always wins.
        flowToSave.setParamMode(flow.getParamMode());
        // update existing nodes, collect nodes removed on the front end for deletion
        updateNodeInfo(flow.getStart(), flowToSave.getStart());
        updateNodeInfo(flow.getEnd(), flowToSave.getEnd());
        List<Action> actions = flow.getActions();
        // Example: back-end actions 1, 2, 3 and front-end actions 2, 3, 4. Action 1 goes to the
        // delete data manager, and 2 and 3 receive the front-end layout. Action 4 is left for the
        // replacement pass below, which keeps it as parsed.
        for (Action action : actions) {
            if (flowToSave.isExistsNode(action.getId())) {
                updateNodeInfo(action,
                        flowToSave.findNodeById(action.getId()));
            } else {
                modelService.getDeleteDataManager().addNode(action);
            }
        }
        // update transfers
        List<Transfer> transfers = flow.getTransfers();
        // Only transfers present on both sides are touched. Back-end transfers missing on the
        // front end are not queued for deletion; they drop out because flowToSave's transfer list
        // is the one kept.
        for (Transfer transfer : transfers) {
            if (flowToSave.isExistsTransfer(transfer.getId())) {
                updateTransferInfo(transfer, flowToSave.findTransferById(transfer.getId()));
            }
        }

        // fill flow
        flowToSave.setId(flow.getId());
        flowToSave.setMaxNodeId(flow.getMaxNodeId());
        // Start and end become the back-end objects, which updateNodeInfo has already brought up
        // to date.
        flowToSave.setStart(flow.getStart());
        flowToSave.setEnd(flow.getEnd());
        List<Action> saveActions = flowToSave.getActions();
        ListIterator<Action> actionIterator = saveActions.listIterator();
        //用ListIterator替换，已存在于后端流程中的节点取后端流程中已设置过的节点数据
        while (actionIterator.hasNext()) {
            Action action = actionIterator.next();
            if (flow.isExistsNode(action.getId())) {
                actionIterator.set(flow.findActionById(action.getId()));
            }
        }
        List<Transfer> saveTransfers = flowToSave.getTransfers();
        ListIterator<Transfer> transferIterator = saveTransfers.listIterator();
        while (transferIterator.hasNext()) {
            Transfer transfer = transferIterator.next();
            if (flow.isExistsTransfer(transfer.getId())) {
                transferIterator.set(flow.findTransferById(transfer.getId()));
            }
        }

        // update flow
        modelService.updateFlow(flowToSave);
    }

    private void updateNodeInfo(Node targetNode, Node sourceNode) {
        // A mismatched id makes the call a no-op, so a start or end node whose id differs on the
        // front end keeps its back-end layout.
        if(targetNode.getId() != sourceNode.getId()) {
            return;
        }
        targetNode.setName(sourceNode.getName());
        targetNode.setType(sourceNode.getType());
        targetNode.setTransferInList(sourceNode.getTransferInList());
        targetNode.setTransferOutList(sourceNode.getTransferOutList());
        targetNode.setPostion(sourceNode.getPostion());
        targetNode.setHeight(sourceNode.getHeight());//前端返回节点大小
        targetNode.setWidth(sourceNode.getWidth());//前端返回节点大小
    }

    private void updateTransferInfo(Transfer targetTransfer, Transfer sourceTransfer) {
        if(targetTransfer.getId() != sourceTransfer.getId()) {
            return;
        }
        // Only the endpoints are copied; any other transfer data stays as set on the back end.
        targetTransfer.setFromNodeId(sourceTransfer.getFromNodeId());
        targetTransfer.setToNodeId(sourceTransfer.getToNodeId());
    }
}
