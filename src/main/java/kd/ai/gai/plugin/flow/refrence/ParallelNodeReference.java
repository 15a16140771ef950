/*
 * Lists what a parallel node exposes for reference. In old mode a caller inside the node's block
 * sees its input variables expanded into sub-fields, and any other caller sees the non-empty
 * output names. In new mode the node itself sees nothing. Callers inside the block get the batch
 * inner parameters, and all others get the batch output parameters, both from the inherited batch
 * helpers.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 并行节点
 */
public class ParallelNodeReference extends AbstractBatchNodeRefrence {

	/**
	 * 获取并行节点引用参数列表
	 *
	 * @param config 引用数据配置
	 * @return 并行节点引用参数列表
	 */
	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		List<RefrenceParam> refrenceParamList = new ArrayList<>();
		//配置内部参数
		if (config.getBlockNodeId() != -1 && config.getBlockNodeId() == node.getId()) {
			// Inside the block the input variables, not the outputs, are offered.
			List<Var> inputVarList = ((ParallelAction) node).getVarList();
			if (inputVarList != null) {
				for (Var var : inputVarList) {
					String name = var.getName();
					// An Array<Object> variable expands into six fixed fields plus an item
					// placeholder, e.g. "docs" gives docs.businessId through docs.url and
					// docs.{{item}}.
					if ("Array<Object>".equals(var.getType())) {
						refrenceParamList.add(RefrenceParam.create(node, name + ".businessId"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".chunk"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".chunkId"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".repoId"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".title"));
						refrenceParamList.add(RefrenceParam.create(node, name + ".url"));
						refrenceParamList.add(RefrenceParam.create(node, name + "." + "{{item}}"));
					} else {
						// Other named variables give an item and an index placeholder.
						if (StringUtils.isNotEmpty(name)) {
							refrenceParamList.add(RefrenceParam.create(node, name + "." + "{{item}}"));
							refrenceParamList.add(RefrenceParam.create(node, name + "." + "{{index}}"));
						}
					}
				}
			}
		} 
		//配置输出参数列表
		else {
			// Outside the block, output names are listed with empty ones skipped; a null list
			// leaves the result empty.
			List<Var> outputVarList = ((ParallelAction) node).getOutputVars();
			if (outputVarList != null) {
				for (Var var : outputVarList) {
					String name = var.getName();
					if (StringUtils.isNotEmpty(name)) {
						refrenceParamList.add(RefrenceParam.create(node, name));
					}
				}
			}
		}
		return refrenceParamList;
	}

	/**
	 * 获取引用参数列表（新方式）
	 *
	 * @param config 引用数据配置
	 * @return 引用参数列表
	 */
	@Override
	public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
	    Node node = getNode();
	    //节点自身不提供引用参数
	    if (node.getId() == config.getNodeId()) {
	        // The node asking about itself gets an empty list, so it cannot reference its own
	        // parameters.
	        return Collections.emptyList();
	    }
	    //获取批量内部参数
	    if (config.getBlockNodeId() != -1 && config.getBlockNodeId() == node.getId()) {
	        // The block node id matches this node, so the caller is inside the parallel body.
	        return getBatchInnerParams((ParallelAction) node, config);
	    }
	    //获取批量输出参数
	    return getBatchOutParams((ParallelAction) node, config);
	}
}
