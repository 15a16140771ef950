/*
 * Handles knowledge-base (Repo) nodes of a flow at two points: before a template is applied and
 * when a flow save transaction begins. Before a template is applied, each Repo node's rerank model
 * number goes through GaiFieldTypeInitUtils.getDefaultRerankService and is written back, and the
 * collected validation entries are merged into the template's validate contents. When the save
 * transaction begins, the universal knowledge-base ids chosen by Repo nodes and the process's
 * qa_repo rows are gathered into one set and saved as reference relations for the flow. valid
 * checks a single Repo action and returns a localized message for the first problem found, or
 * null.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 知识库节点监听器实现类
 * 
 **/
public class ListenerImpl4Repo implements IFlowTemplateListener, IFlowSaveListener {

	@Override
	public void beforeApplyTemplate(FlowOperationManager flowOperationManager, FlowTemplate flowTemplate) {
		List<RepoAction> repoActionList = flowOperationManager.getNodeActions(ProcessNodeType.Repo);
		List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(repoActionList.size());
		repoActionList.forEach(repoAction -> {
			// 如果原级联字段值不存在，设置默认值
			String rerankModelNumber = repoAction.getRetrievalConfig().getRerankModelNumber();
			// The setter changes the RetrievalConfig held by the action object, so the node
			// returned by the manager carries the resolved rerank model afterwards.
			repoAction.getRetrievalConfig().setRerankModelNumber(GaiFieldTypeInitUtils.getDefaultRerankService(rerankModelNumber));

			String validMessage = "";
			if(StringUtils.isNotBlank(validMessage)) {
				Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
				validateContentMap.put("nodeId", String.valueOf(repoAction.getId()));
				validateContentMap.put("validMessage", validMessage);				
				validateContentMap.put("status", "error");
				validateContentMapList.add(validateContentMap);
			}
		});

		// If the template has no list yet, the list built here becomes its list; otherwise the new
		// entries are appended, and entries already on the template are kept.
		List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
		if (validateContents == null) {
			flowTemplate.setValidateContents(validateContentMapList);
		} else {
			validateContents.addAll(validateContentMapList);
		}
	}

	/**
	 * The checks run in a fixed order and return at the first failure, so at most one message
	 * comes back, and null means every check passed. For example, a "universal" repo with an empty
	 * universal id list gets the select-knowledge-base message before the rerank and
	 * input-parameter checks are reached.
	 */
	public String valid(RepoAction repoAction) {
		// 1. 检查知识库配置，通用知识库检查是否配置通用知识库。不配置，给提示 
		String repoType = repoAction.getRepoType();
		if(StringUtils.equals(repoType, "universal")) {
			List<String> universalIdList = repoAction.getUniversalIdList();
			if(CollectionUtils.isEmpty(universalIdList)) {
				return ResManager.loadKDString("请选择通用知识库。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin",
						new Object[0]);
			}
		}
		
		// 2. 重排序未设置配置模型
		if(StringUtils.equals(repoType, "universal") || StringUtils.equals(repoType, "dynamic_universal")) {
			RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
			Boolean reRank = retrievalConfig.isReRank();
			String rerankModelNumber = retrievalConfig.getRerankModelNumber();
			// A blank model number fails only when reranking is switched on. With reranking off,
			// the model may stay empty.
			if(reRank && StringUtils.isBlank(rerankModelNumber)) {
				return ResManager.loadKDString("请配置重排序模型。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin",
						new Object[0]);
			}
		}

		// 3. 入参为空，提示
		List<Var> varList = repoAction.getVarList();
		if (varList==null||varList.isEmpty()) {
			return ResManager.loadKDString("请配置输入参数。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin",
					new Object[0]);
		}
		// Every variable must have a non-blank name, type and description. The first blank field
		// on the first such variable decides the message.
		for (Var var:varList) {
			String name = var.getName();
			if(StringUtils.isBlank(name)) {
				return ResManager.loadKDString("请配置输入参数名。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin",
						new Object[0]);
			}
			String type = var.getType();
			if(StringUtils.isBlank(type)) {
				return ResManager.loadKDString("请配置输入参数类型。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin",
						new Object[0]);
			}
			String desc = var.getDesc();
			if(StringUtils.isBlank(desc)) {
				return ResManager.loadKDString("请配置输入参数说明。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin",
						new Object[0]);
			}
		}
		return null;
	}

	@Override
	public void beginFlowSaveTransaction(FlowOperationManager flowOperationManager, OperateOption saveOption) {
		List<RepoAction> repoActionList = flowOperationManager.getNodeActions(ProcessNodeType.Repo);
		
		// A set is used so that an id chosen by several nodes, or also listed in qa_repo, is saved
		// only once.
		Set<Long> aikm_knl_manager_ids = new HashSet<>(1);
		repoActionList.forEach(repoAction -> {
			List<String> universalIdList = repoAction.getUniversalIdList();
			if(universalIdList==null || universalIdList.isEmpty()) {
				return;
			}
			// Universal ids are stored as strings and parsed to long here. A non-numeric id throws
			// NumberFormatException and ends this step.
			aikm_knl_manager_ids.addAll(universalIdList.stream().map(Long::parseLong).collect(Collectors.toSet()));
		});
		
		// 开发者知识库
		DynamicObject process = flowOperationManager.getProcess();

		DynamicObjectCollection qa_repos = process.getDynamicObjectCollection("qa_repo");
		// Each qa_repo row contributes its fbasedataid_id to the same set as the node-selected
		// ids.
		qa_repos.forEach(qa_repo->aikm_knl_manager_ids.add(qa_repo.getLong("fbasedataid_id")));
		
		//保存引用关系
		SaveRefrenceParam param=new SaveRefrenceParam("aikm_knl_manager",aikm_knl_manager_ids,
				"gai_process",flowOperationManager.getFlow().getId());
		// The parameter pairs the collected aikm_knl_manager ids with the gai_process entity and
		// the current flow's id.
		RefrenceRelationService.saveRelation(param);		
	}
}
