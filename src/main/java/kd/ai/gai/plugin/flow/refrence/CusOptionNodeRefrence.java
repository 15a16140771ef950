/*
 * Lists a Java-plugin operation node's outputs for reference. In old mode it takes the operation
 * record from the node's saved config data in the model service, or else loads the gai_operation
 * entity from cache by action id. It then turns each named row of the output entry into a
 * parameter typed by that row's output_type. New mode follows the base design-node path, but
 * afterwards sets every parameter's type to the definition type's description.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CusOptionNodeRefrence extends AbstractNodeRefrence {

    private static final String ENTITY_GAI_OPERATION = "gai_operation";
    private static final String KEY_ENTRY_ENTITY_OUTPUT = "output";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_TYPE = "output_type";

    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        Node node = this.getNode();
        JavaPluginAction action = (JavaPluginAction) node;
        long actionId = action.getActionId();
        DynamicObject operation = null;
        NodeConfigData nodeConfigData = this.getModelService().getNodeDataManager().get(node.getId());
        // Saved config data wins over the stored entity. With no saved data and an action id of
        // zero or less, operation stays null and the method returns an empty list.
        if (nodeConfigData != null && nodeConfigData.deSerializeData() != null) {
            operation = nodeConfigData.deSerializeData();
        } else if (actionId > 0) {
            operation = BusinessDataServiceHelper.loadSingleFromCache(actionId, ENTITY_GAI_OPERATION);
        }
        DynamicObjectCollection outEntry = operation == null ? null : operation.getDynamicObjectCollection(KEY_ENTRY_ENTITY_OUTPUT);
        if (outEntry == null) {
            return Collections.emptyList();
        }
        List<RefrenceParam> refrenceParamList = new ArrayList<>(outEntry.size());
        // Rows with an empty output_name are skipped; each kept row's type is copied as the raw
        // output_type string.
        for (DynamicObject out : outEntry) {
            String name = out.getString(KEY_OUTPUT_NAME);
            if (StringUtils.isNotEmpty(name)) {
                RefrenceParam param = RefrenceParam.create(node, name);
                param.setParamType(out.getString(KEY_OUTPUT_TYPE));
                refrenceParamList.add(param);
            }
        }
        return refrenceParamList;
    }

    @Override
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        Node node = this.getNode();
        if (!(node instanceof DesignNode)) {
            return Collections.emptyList();
        }
        DesignNode designNode = (DesignNode) node;
        List<ParamDefinition> outputParams = designNode.getOutputParams();
        if (outputParams == null) {
            return Collections.emptyList();
        }
        List<RefrenceParam> referenceParams = new ArrayList<RefrenceParam>(outputParams.size());
        for (ParamDefinition outputParam : outputParams) {
            if (outputParam == null || StringUtils.isEmpty(outputParam.getName())) {
                continue;
            }
            RefrenceParam referenceParam = createReferenceParam(outputParam);
            // This replaces the type set by createReferenceParam, so an array parameter shows its
            // own type description rather than the array display type built from its item type.
            String type = outputParam.getType().getDesc();
            referenceParam.setParamType(type);
            referenceParams.add(referenceParam);
        }
        return referenceParams;
    }
}
