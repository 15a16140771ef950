/*
 * Lists what a loop node exposes for reference and validates its settings. Both modes first ask
 * whether the referencing node sits inside this loop's body, by matching the config's block node
 * id. Inside the body it offers per-item entries and loop variables; outside it offers only the
 * loop's outputs. The new mode reads parameter definitions by group, and validation adds the loop
 * array and loop variable groups ahead of the output group.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 循环类型节点
 */
public class LoopNodeRefrence extends AbstractNodeRefrence {

	/**
	 * The property-param mode flag chooses between the old variable-based lookup and the new
	 * definition-based one.
	 */
	@Override
	public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
	    boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
	    return enablePropertyParamMode ? getOutParamsOld(config) : getOutParamsNew(config);
	}

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		LoopAction action = (LoopAction) node;
		// A block node id of -1 means no block; a match means the caller is inside this loop's
		// body.
		if (config.getBlockNodeId() != -1 && config.getBlockNodeId() == node.getId()) {
			List<RefrenceParam> refrenceParamList = new ArrayList<>();
			List<Var> varList = action.getVarList();
			// When only block variables are wanted, the per-item entries are skipped but the loop
			// variables below are still added.
			if (varList != null && !config.isOnlyNeedBlockNodeVar()) {
				for (Var var : varList) {
					String name = var.getName();
					// An Array<Object> variable expands into six fixed fields plus an index, e.g.
					// "docs" gives docs.businessId, docs.chunk, docs.chunkId, docs.repoId,
					// docs.title, docs.url and docs.{{index}}.
					if ("Array<Object>".equals(var.getType())) {
						refrenceParamList.add(RefrenceParam.create(node, name + ".businessId"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".chunk"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".chunkId"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".repoId"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".title"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".url"));
						refrenceParamList.add(RefrenceParam.create(node, name + "." + "{{index}}"));
					} else {
						if (StringUtils.isNotEmpty(name)) {
							// Any other named variable gives an item and an index placeholder,
							// e.g. "list" gives list.{{item}} and list.{{index}}.
							refrenceParamList.add(RefrenceParam.create(node, name + "." + "{{item}}"));
							refrenceParamList.add(RefrenceParam.create(node, name + "." + "{{index}}"));
						}
					}
				}
			}
			// Loop variables are always appended after the per-item entries in this branch.
			List<Var> loopVarList = action.getLoopVarList();
			refrenceParamList.addAll(varTransferToParam(node, loopVarList));
			return refrenceParamList;
		} else {
			// Outside the body only the loop's output variables are visible.
			List<Var> varList = action.getOutputVars();
			return varTransferToParam(node, varList);
		}
	}

	/**
	 * 新版循环节点引用参数获取（支持分组过滤）
	 *
	 * @param config 引用数据配置
	 * @return 循环节点输出参数列表
	 */
	@Override
	public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
	    Node node = getNode();
	    if ((config.getBlockNodeId() != -1 && config.getBlockNodeId() == node.getId())
	            || (node.getId() == config.getNodeId())) {
	        List<RefrenceParam> refrenceParamList = new ArrayList<>();
	        // A node that is not an Action yields an empty list here.
	        if (node instanceof Action) {
	            List<ParamDefinition> loopInputParamDefinitions = ((Action) node).getParamByGroup("LOOP_VAR_GROUP");
	            if (loopInputParamDefinitions != null) {
	                for (ParamDefinition loopInputParamDef : loopInputParamDefinitions) {
	                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(loopInputParamDef.getName())) {
	                        refrenceParamList.add(createReferenceParam(loopInputParamDef));
	                    }
	                }
	            }
	            // Stops after the loop variables, so the inner array group is left out.
	            if (config.isOnlyNeedBlockNodeVar()) {
	                return refrenceParamList;
	            }
	            List<ParamDefinition> loopInnerParamDefinitions = ((Action) node).getParamByGroup("LOOP_ARR_INNER_GROUP");
	            if (loopInnerParamDefinitions != null) {
	                for (ParamDefinition loopInnerParamDef : loopInnerParamDefinitions) {
	                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(loopInnerParamDef.getName())) {
	                        refrenceParamList.add(createReferenceParam(loopInnerParamDef));
	                    }
	                }
	            }
	        }
	        return refrenceParamList;
	    }

	    // Callers outside the loop and not asking about it get the default output handling.
	    return super.getOutParamsNew(config);
	}

	/**
	 * 循环节点参数校验需要添加循环数组与循环变量校验
	 */
	@Override
	protected String getParamValidateMsgNewUniversal(Action action) {
	    // The result is the array, variable and output group messages joined in that order.
	    String arrMsg = validateGroupParamDefinitions(action, "LOOP_ARR_GROUP", "循环数组");
	    String varMsg = validateGroupParamDefinitions(action, "LOOP_VAR_GROUP", "循环变量");
	    String outMsg = validateGroupParamDefinitions(action, action.getOutputParamGroup(), "输出");
	    return arrMsg + varMsg + outMsg;
	}
}
