/*
 * Lists the output parameters other flow nodes can reference from an LLM node, and checks the
 * node's own input references. For a custom prompt the outputs come from the stored prompt record,
 * loaded from cache by the node's prompt id. For other prompt types they come from the template
 * content on the node. Validation picks the old or new check from the property-param mode flag.
 * The old check returns every problem it finds as one string, each message ending in a newline.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * LLM大模型类型节点
 */
public class LLMNodeRefrence extends AbstractNodeRefrence {
	/**
	 * Entity name used to load the prompt record by id from the business data cache.
	 */
	private static final String ENTITY_GAI_PROMPT = "gai_prompt";
	/**
	 * Entry collection on the prompt record whose rows each hold an output variable name under
	 * "out_var".
	 */
	private static final String KEY_ENTRY_ENTITY_OUT_VAR_CONFIG = "out_var_configs";

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		LLMAction llmAction = (LLMAction) node;
		
		List<RefrenceParam> refrenceParamList;
		int promptType = llmAction.getPromptType();
		// Custom prompts keep their outputs on the stored prompt record; every other prompt type
		// reads them from the template content carried by the node.
		if(promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
			long actionId = ((LLMAction) node).getLlmPromptId();
			// An id of zero or below means no prompt is chosen, so no lookup is made and nothing
			// can be referenced.
			if(actionId<=0) {
				return Collections.emptyList();
			}
			DynamicObject serviceInfo = BusinessDataServiceHelper.loadSingleFromCache(actionId, ENTITY_GAI_PROMPT);
		    // A missing record and a record without the entry collection both end in an empty
		    // list.
		    DynamicObjectCollection outVarConfig = serviceInfo == null ? null : serviceInfo.getDynamicObjectCollection(KEY_ENTRY_ENTITY_OUT_VAR_CONFIG);
		    if(outVarConfig == null) {
		    	return Collections.emptyList();
		    }
			refrenceParamList = new ArrayList<>(outVarConfig.size());
			for(DynamicObject var :outVarConfig) {
				String name = var.getString("out_var");
				// Rows with an empty name are skipped, so the list can be shorter than the entry
				// count.
				if(StringUtils.isNotEmpty(name)) {
					refrenceParamList.add(RefrenceParam.create(node, name));
				}
			}
		}else {
			List<Var> outputVarList = llmAction.getPromptTemplateContent().getOutputVarList();
			refrenceParamList = varTransferToParam(node, outputVarList);
		}
		return refrenceParamList;
	}

	/**
	 * 验证大模型参数引用是否正常
	 */
	@Override
	public String validateInRefrenceParams() {
	    LLMAction action = (LLMAction) this.getNode();
	    boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
	    // With property-param mode on the old check runs; otherwise the shared new check does.
	    return enablePropertyParamMode ? getParamValidateMsgOld(action) : getParamValidateMsgNew(action);
	}

	/**
	 * 旧版本大模型输入参数校验
	 */
	public String getParamValidateMsgOld(LLMAction llmAction) {
		VarMapper varMapper = llmAction.getUserInputMapper();
		VarMapper varRepoMapper = llmAction.getRepoMapper();
		List<VarMapper> varMapperList = llmAction.getInParamMap();

		int promptType = llmAction.getPromptType();
		StringBuilder sb = new StringBuilder();
		if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
			if (varMapper != null) {
				RefrenceParamValidateResult result = this.validateRefrenceParam(varMapper.getOutNodeId(),
						varMapper.getOutVarName());
				// Fallback text built from the mapper's node id and variable name, used when the
				// node is gone, since the result's parameter is not read in that case.
				String sRefrenceValue = RefrenceParam.getParamValue(varMapper.getOutNodeId(),
						varMapper.getOutVarName());
				String sRefrenceDisplayName = sRefrenceValue;
				// For every status except a deleted node, the value and display name come from the
				// parameter held in the result.
				if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
					sRefrenceValue = result.getRefrenceParam().getParamValue();
					sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
				}

				// PASS has no case, so a valid reference appends nothing and an empty string means
				// no problems.
				switch (result.getStatus()) {
				case NODE_NOTEXISTS:
					sb.append(String.format("用户输入来源(%s)对应的节点已被删除。", sRefrenceValue));
					sb.append("\n");
					break;
				case PARAM_NOTEXISTS:
					sb.append(String.format("用户输入来源(%s)不存在。", sRefrenceDisplayName));
					sb.append("\n");
					break;
				case NODE_NOTPARENT:
					sb.append(String.format("用户输入来源(%s)对应的节点不是父节点。", sRefrenceDisplayName));
					sb.append("\n");
					break;
				}
			}
			// The dynamic knowledge base mapper is checked the same way, with its own message
			// wording.
			if (varRepoMapper != null) {
				RefrenceParamValidateResult result = this.validateRefrenceParam(varRepoMapper.getOutNodeId(),
						varRepoMapper.getOutVarName());
				String sRefrenceValue = RefrenceParam.getParamValue(varRepoMapper.getOutNodeId(),
						varRepoMapper.getOutVarName());
				String sRefrenceDisplayName = sRefrenceValue;
				if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
					sRefrenceValue = result.getRefrenceParam().getParamValue();
					sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
				}
				switch (result.getStatus()) {
				case NODE_NOTEXISTS:
					sb.append(String.format("动态知识库(%s)对应的节点已被删除。", sRefrenceValue));
					sb.append("\n");
					break;
				case PARAM_NOTEXISTS:
					sb.append(String.format("动态知识库(%s)不存在。", sRefrenceDisplayName));
					sb.append("\n");
					break;
				case NODE_NOTPARENT:
					sb.append(String.format("动态知识库(%s)对应的节点不是父节点。", sRefrenceDisplayName));
					sb.append("\n");
					break;
				}
			}
		} else {
			// Non-custom prompts check each mapped input instead, passing its position so messages
			// can tell entries apart.
			for (int i = 0; i < varMapperList.size(); i++) {
				VarMapper varMapperItem = varMapperList.get(i);
				int nodeId = varMapperItem.getOutNodeId();
				String paramName = varMapperItem.getOutVarName();
				this.appendValidateMsg("输入", nodeId, paramName, sb, i);
			}
		}
		return sb.toString();
	}

	/**
	 * 新版本大模型参数校验
	 *
	 * @param llmAction 大模型动作节点
	 * @return 校验结果
	 */
	public String getParamValidateMsgNew(LLMAction llmAction) {
	    // Delegates to the shared universal check, which subclasses such as the loop node extend.
	    return getParamValidateMsgNewUniversal(llmAction);
	}
}
