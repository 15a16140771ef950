/*
 * Form for the prompt-optimization template, which pairs a chosen language model with prompt text
 * and is stored as JSON under one parameter-config ID. afterCreateNewData fills the model combo,
 * and afterBindData then loads the stored JSON into the model field and the code editor. It falls
 * back to the built-in default prompt when nothing valid is stored. The save operation writes the
 * current field and editor text back as a PromptOptimizeTemplate. The reset operation only opens a
 * confirmation, and confirmCallBack does the actual restore.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.prompt.PromptOptimizeTemplate;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：提示词优化设定
 */

public class GaiPromptOptimizeCfgPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiPromptOptimizeCfgPlugin.class);

    /**
     * 按钮
     */
    private static final String KEY_SAVE = "save";
    private static final String KEY_RESET = "reset";

    /**
     * 字段
     */
    private static final String KEY_LLM = "llm";
    private static final String KEY_CODEEDITAP = "codeeditap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An empty value or one that is not a JSON object skips the parse, so the editor gets the
        // default prompt and the model field is left untouched.
        String templateValue = GaiParamConfigService.getConfigValue(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());
        String prompt = Constant.GaiPrompt.TEMPLATE_DEFAULT_PROMPT;
        if (StringUtils.isNotEmpty(templateValue) && StrUtils.isValidJSONObject(templateValue)) {
            PromptOptimizeTemplate template = JSONObject.parseObject(templateValue, PromptOptimizeTemplate.class);
            String llm = template.getLlm();
            prompt = template.getPrompt();

            getModel().setValue(KEY_LLM, llm);
        }

        // The prompt lives only in the code editor control, not in a model field, so it is set and
        // later read through the control itself.
        CodeEdit codeEdit = getControl(KEY_CODEEDITAP);
        codeEdit.setText(prompt);

        this.getView().updateView(KEY_LLM);
        this.getView().updateView(KEY_CODEEDITAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Only models offered for the PROMPT task type become choices, and the list is rebuilt
        // each time new data is created.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROMPT.getId(), null);
        ComboEdit languageModel = getView().getControl(KEY_LLM);
        languageModel.setComboItems(comboItems);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Operation keys are compared ignoring case, and any key other than save or reset is
        // ignored.
        if (StringUtils.equalsIgnoreCase(operateKey, KEY_SAVE)) {
            String llm = (String) getModel().getValue(KEY_LLM);
            CodeEdit codeEdit = getControl(KEY_CODEEDITAP);
            String prompt = codeEdit.getText();

            PromptOptimizeTemplate template = new PromptOptimizeTemplate(llm, prompt);
            // The whole template is serialized to one JSON string, which is the same shape
            // afterBindData parses back with PromptOptimizeTemplate.
            GaiParamConfigService.save(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId(), JSONObject.toJSONString(template), null);

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GaiPromptOptimizeCfgPlugin_0", "ai-gai-plugin", new Object[0]));
        } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_RESET)) {

            // KEY_RESET doubles as the callback ID, which is how confirmCallBack tells this
            // confirmation apart from any other.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(KEY_RESET, this);
            this.getView().showConfirm(ResManager.loadKDString("确定恢复出厂设置吗？", "GaiPromptOptimizeCfgPlugin_2", "ai-gai-plugin", new Object[0]), MessageBoxOptions.OKCancel, listener);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        if (StringUtils.equalsIgnoreCase(KEY_RESET, callBackId)) {
            int value = event.getResult().getValue();
            // Only a Yes result resets. Any other result leaves the form and the stored config as
            // they were.
            if (value == MessageBoxResult.Yes.getValue()) {

                getModel().setValue(KEY_LLM, null);
                CodeEdit codeEdit = getControl(KEY_CODEEDITAP);
                codeEdit.setText(Constant.GaiPrompt.TEMPLATE_DEFAULT_PROMPT);

                // The stored entry is deleted rather than overwritten, so the next afterBindData
                // finds no value and falls back to the default prompt.
                GaiParamConfigService.delete(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());

                this.getView().showSuccessNotification(ResManager.loadKDString("已恢复出厂设置。", "GaiPromptOptimizeCfgPlugin_1", "ai-gai-plugin", new Object[0]));
            }
        }
    }
}
