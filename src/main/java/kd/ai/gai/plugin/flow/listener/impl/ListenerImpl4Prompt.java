/*
 * Adapts LLM nodes of a flow when a template is applied. Each node's preset language-model service
 * code is replaced by the value GaiFieldTypeInitUtils.getDefaultLLMService returns for it, and the
 * collected validation entries are merged into the template's validate contents. valid checks an
 * LLM node's prompt settings and returns a message for the first problem found.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * LLM 提示词事件监听处理
 *
 */
public class ListenerImpl4Prompt implements IFlowTemplateListener {
    @Override
    public void beforeApplyTemplate(FlowOperationManager flowOperationManager,
                                    FlowTemplate flowTemplate) {
        // 获取LLM节点
        List<LLMAction> llmActions = flowOperationManager.getNodeActions(ProcessNodeType.Llm);
        List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(llmActions.size());
        llmActions.forEach(llmAction -> {
            // 获取模板预制的服务编码
            String llmServiceNumber = llmAction.getLlm();
            // 获取匹配本地对应的默认语言模型
            llmAction.setLlm(GaiFieldTypeInitUtils.getDefaultLLMService(llmServiceNumber));

            String validMessage = "";
            if(!StringUtils.isNotBlank(validMessage)) {
                return;
            }
            Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
            validateContentMap.put("nodeId", String.valueOf(llmAction.getId()));
            validateContentMap.put("validMessage", validMessage);
            validateContentMap.put("status", "error");
            validateContentMapList.add(validateContentMap);


        });
        // A template without a list takes the collected one; otherwise the entries are appended.
        List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
        if (validateContents == null){
            flowTemplate.setValidateContents(validateContentMapList);
        } else {
            validateContents.addAll(validateContentMapList);
        }
    }

    public String valid(LLMAction llmAction) {
        // Custom-prompt nodes need a nonzero prompt id and a user input mapper. Any other prompt
        // type only needs a non-empty llm.
        int promptType = llmAction.getPromptType();
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            long llmPromptId = llmAction.getLlmPromptId();
            if (llmPromptId == 0) {
                return ResManager.loadKDString("提示词不能为空。", "GaiProcessPromptSetPlugin_0", "ai-gai-plugin",
                        new Object[0]);
            }
            VarMapper userInputMapper = llmAction.getUserInputMapper();
            if (userInputMapper == null) {
                return ResManager.loadKDString("用户输入来源不能为空。", "GaiProcessPromptSetPlugin_1", "ai-gai-plugin",
                        new Object[0]);
            }
        }else {
            String llm = llmAction.getLlm();
            if (StringUtils.isEmpty(llm)) {
                return ResManager.loadKDString("语言模型不能为空。", "GaiProcessPromptSetPlugin_2", "ai-gai-plugin",
                        new Object[0]);
            }
        }
        // Unlike ListenerImpl4CusOption.valid, success is signalled by null rather than by an
        // empty string.
        return null;
    }
}
