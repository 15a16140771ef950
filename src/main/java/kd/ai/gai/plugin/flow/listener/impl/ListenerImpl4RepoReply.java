/*
 * Handles knowledge-base reply (RepoReply) nodes before a flow template is applied. Each node's
 * LLM service number goes through GaiFieldTypeInitUtils.getDefaultLLMService and is written back
 * to its config, and the collected validation entries are merged into the template's validate
 * contents. valid checks one reply action and returns a localized message when no language model
 * is set, or null when the model is present.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 知识库回复节点监听器实现类
 * 
 */
public class ListenerImpl4RepoReply implements IFlowTemplateListener {

	@Override
	public void beforeApplyTemplate(FlowOperationManager flowOperationManager, FlowTemplate flowTemplate) {
		List<RepoReplyAction> repoReplyActionList = flowOperationManager.getNodeActions(ProcessNodeType.RepoReply);
		List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(repoReplyActionList.size());
		repoReplyActionList.forEach(repoReplyAction -> {
			// 如果原级联字段值不存在，设置默认值
			String llmServiceNumber = repoReplyAction.getRepoReplyConfig().getLlm();
			// The setter changes the RepoReplyConfig held by the action object, so the node
			// returned by the manager keeps the resolved service number.
			repoReplyAction.getRepoReplyConfig().setLlm(GaiFieldTypeInitUtils.getDefaultLLMService(llmServiceNumber));

			String validMessage = "";
			if(StringUtils.isNotBlank(validMessage)) {
				Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
				validateContentMap.put("nodeId", String.valueOf(repoReplyAction.getId()));
				validateContentMap.put("validMessage", validMessage);				
				validateContentMap.put("status", "error");
				validateContentMapList.add(validateContentMap);
			}
		});

		// When the template has no list, the list built here is installed; otherwise the new
		// entries are appended after the existing ones.
		List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
		if (validateContents == null) {
			flowTemplate.setValidateContents(validateContentMapList);
		} else {
			validateContents.addAll(validateContentMapList);
		}
	}

	/**
	 * A null, empty or whitespace-only llm value counts as blank and yields the
	 * select-language-model message.
	 */
	public String valid(RepoReplyAction repoReplyAction) {
		// 1. 检查模型配置为空
		String llm = repoReplyAction.getRepoReplyConfig().getLlm();
		if(StringUtils.isBlank(llm)) {
			return ResManager.loadKDString("请选择语言模型。", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin",
					new Object[0]);
		}
		return null;
	}
}
