/*
 * Edits a prompt record and connects it to the embedded playground control gai_gpt_playground, so
 * the prompt can be tested in place. After binding, the form fills its drop-downs, locks the
 * output-variable rows and sends the variable map to the playground. It then masks encrypted
 * prompt text, keeping the real text in the page cache. Front-end custom events go through
 * customEvent to invokeCustom, which switches on the request action and runs model calls through
 * HandlerFactory under a session id held in the page cache. Modal child forms report back through
 * closedCallBack, which dispatches on the action id each form was opened with.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.ModelTagEnum;
import kd.ai.gai.core.domain.prompt.PromptOptimizeTemplate;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The plugin instance keeps per-form state between events. That state is the lazily loaded
 * creating organization, the isChanged guard for style changes, and the model list used by
 * requiredValidate.
 */
public class GaiPromptTemplatePlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log logger = LogFactory.getLog(GaiPromptTemplatePlugin.class);

    /**
     * Used both as an operation key and as a close-callback action id. afterDoOperation opens a
     * picker under this id, and closedCallBack copies the current prompt into a new template when
     * that picker returns.
     */
    private static final String TO_TEMPLATE = "totemplate";

    /**
     * Operation key and action id for loading a template into the current form. closedCallBack
     * clears the three entries first, and then copy2PromptOrTemplate refills them from the
     * template.
     */
    private static final String FROM_TEMPLATE = "fromtemplate";

    private static final String toolbar = "tbmain";

    private static final String bar_save = "bar_save";

    private static final String bar_run = "bar_run";

    /**
     * Custom event name that customEvent handles a second time, after invokeCustom has answered.
     * It validates the form and sends the chat configuration to the playground.
     */
    private static final String getChatInfo = "getChatInfo";

    /**
     * Page-cache key for the real text of an encrypted prompt. setStatus writes it before the
     * prompt_tag field is overwritten with a placeholder, and playgroundChat reads it back so the
     * model gets the real text.
     */
    private static final String key_prompt_encrypted_context = "prompt_encrypted_context";

    /**
     * Upper limit on var_configs rows. beforeDoOperation cancels a new-row operation when the
     * entry already holds this many rows, so with 5 rows a sixth is refused with a tip.
     */
    private static final int entry_max_size = 5;

    /**
     * Whole-string match of one or more ASCII letters, digits or underscores. Because of the +
     * quantifier, an empty variable name also fails checkVar.
     */
    private static final String regex = "^[a-zA-Z0-9_]+$";

    /**
     * Client callback name queued when the content editor or the optimization chat returns empty
     * text. clientCallBack then sets both prompt fields to null and refreshes the whole view.
     */
    private static final String UPDATE_PROMPT_VALUE_2_EMPTY = "updatePromptValue2Empty";

    /**
     * Service entity looked up on save by the selected language_model number, so that the
     * service's name can be written into service_name.
     */
    private String aiccService = "aicc_service";

    private String prompt_content_form = "gai_prompt_content";

    /**
     * Advanced repository panel that setRepoConfigAdvVisible hides when repositories are disabled
     * by parameter and none are linked.
     */
    private String KEY_ADV_REPO_CONFIG = "adv_repo_config";

    /**
     * Entry of linked repositories. afterBindData, getSelectedIdArr, checkRepo, closedCallBack and
     * copy2PromptOrTemplate all read or rebuild it.
     */
    private String KEY_PROMPT_REPO_CONFIG = "prompt_repo_config";

    /**
     * Donothing operation key that leads to the same optimizePrompt flow as the two clickable
     * optimize controls below.
     */
    private static final String AI_GENERATE = "aigenerate";

    private static final String FLEX_OPTIMIZE = "flexoptimize";

    private static final String VECTORAP_OPTIMIZE = "vectorapoptimize";

    /**
     * Creating organization, loaded on first use by getCreateOrg and reused for org, createorg and
     * useorg when a copy is made.
     */
    private DynamicObject createOrg;

    /**
     * Guard for the model_style branch of propertyChanged. The style callback sets it to false
     * before writing the custom style, so that change does not reopen the style form; the
     * handler's other branch sets it back to true.
     */
    private boolean isChanged = true;

    private List<ComboItem> listTempServiceNumber = null;// 临时-服务编码

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Item clicks on the main toolbar reach beforeItemClick, where the save button runs its
        // validations.
        Toolbar tbmain = this.getView().getControl(toolbar);
        tbmain.addItemClickListener(this);

        addClickListeners("bar_run");

        // Both optimize controls send their clicks to click(), which opens the prompt optimization
        // chat.
        Control flexOptimize = this.getControl(FLEX_OPTIMIZE);
        ((ISuportClick) flexOptimize).addClickListener(this);
        Control vectorapOptimize = this.getControl(VECTORAP_OPTIMIZE);
        ((ISuportClick) vectorapOptimize).addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        if (source instanceof Control) {
            String controlKey = ((Control) source).getKey();
            // Only the two optimize controls are handled here; any other clickable source falls
            // through with no action.
            if (FLEX_OPTIMIZE.equals(controlKey) || VECTORAP_OPTIMIZE.equals(controlKey)) {
                optimizePrompt();
            }
        }
    }

    private void optimizePrompt() {
        // Nothing opens unless name and model pass requiredValidate, which also shows the matching
        // tip.
        if (requiredValidate()) {
            OrmLocaleValue nameOlv = (OrmLocaleValue) getModel().getValue("name");
            String input = (String) getModel().getValue("prompt_tag");
            String serviceNumber = (String) getModel().getValue("language_model");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GaiFormIdEnum.GAI_SIMPLE_CHAT.getId());
            fsp.setShowTitle(false);
            fsp.setShowClose(false);
            OpenStyle openStyle = fsp.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("80%");
            inlineStyleCss.setWidth("60%");
            openStyle.setInlineStyleCss(inlineStyleCss);
            fsp.setCloseCallBack(new CloseCallBack(this, "simpleChatResult"));
            // The message starts as the default template. A configured optimization template
            // replaces it only when the parameter holds a valid JSON object with a non-empty
            // prompt. The template's llm likewise replaces the form's model only when non-empty.
            String userInput = Constant.GaiPrompt.TEMPLATE_DEFAULT_PROMPT;
            String templateValue = GaiParamConfigService.getConfigValue(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());
            if (StringUtils.isNotEmpty(templateValue) && StrUtils.isValidJSONObject(templateValue)) {
                PromptOptimizeTemplate template = JSONObject.parseObject(templateValue, PromptOptimizeTemplate.class);
                userInput = StringUtils.isNotEmpty(template.getPrompt()) ? template.getPrompt() : Constant.GaiPrompt.TEMPLATE_DEFAULT_PROMPT;
                serviceNumber = StringUtils.isNotEmpty(template.getLlm()) ? template.getLlm() : serviceNumber;
            }
            // Placeholders are filled after the template is chosen. For example, the template
            // "Rewrite {{prompt}}" with prompt_tag "Say hi" becomes "Rewrite Say hi"; {{name}}
            // takes the localized name.
            userInput = StringUtils.replace(userInput, "{{name}}", nameOlv.getLocaleValue());
            userInput = StringUtils.replace(userInput, "{{prompt}}", input);
            fsp.setCustomParam("userInput", userInput);
            // The chosen service number goes with the message; the optimized text returns through
            // the simpleChatResult callback.
            fsp.setCustomParam("serviceNumber", serviceNumber);
            getView().showForm(fsp);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Both branches open the same single-select tree lookup as a modal of fixed size.
        // totemplate lists template groups, while fromtemplate lists templates with the enable
        // custom parameter set. The selected row is handled in closedCallBack under the same key.
        if (StringUtils.equalsIgnoreCase(operateKey, TO_TEMPLATE)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMP_GROUP.getId());
            lsp.setFormId("bos_templatetreelistf7");
            lsp.setLookUp(true);
            lsp.setShowTitle(false);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setMultiSelect(false);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700");
            inlineStyleCss.setWidth("1080");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            lsp.setCloseCallBack(new CloseCallBack(this, TO_TEMPLATE));
            getView().showForm(lsp);
        } else if (StringUtils.equalsIgnoreCase(operateKey, FROM_TEMPLATE)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
            lsp.setFormId("bos_templatetreelistf7");
            lsp.setLookUp(true);
            lsp.setShowTitle(false);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setMultiSelect(false);
            lsp.setCustomParam("enable", EnableEnum.YES.getKeyStr());
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700");
            inlineStyleCss.setWidth("1080");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            lsp.setCloseCallBack(new CloseCallBack(this, FROM_TEMPLATE));
            getView().showForm(lsp);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The record id is passed so the model list is built for this particular prompt.
        String id = String.valueOf(getModel().getValue("id"));
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem("prompt", id);// 构造语言模型下拉框
        // Kept per plugin instance, so each form reads its own list.
        // requiredValidate checks the selected model against it.
        listTempServiceNumber = comboItems;
        ComboEdit languageModel = (ComboEdit) this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);
        List<ComboItem> varTypeComboItem = GaiFieldTypeInitUtils.createVarTypeComboItem();// 构造变量类型下拉框
        ComboEdit varType = (ComboEdit) this.getView().getControl("var_type");// 变量类型
        varType.setComboItems(varTypeComboItem);// 构造变量类型下拉框
        ComboEdit outVarType = (ComboEdit) this.getView().getControl("out_var_type");// 变量类型
        outVarType.setComboItems(varTypeComboItem);// 构造变量类型下拉框

        // 输出变量配置
        DynamicObjectCollection outVars = (DynamicObjectCollection) getModel().getEntryEntity("out_var_configs");
        // A new or empty record gets the built-in GPT output row from setOutPreVar. Otherwise each
        // stored row is locked according to its kind.
        if (outVars == null || outVars.isEmpty()) {
            setOutPreVar();// 设置内置变量
        } else {
            for (int i = 0; i < outVars.size(); i++) {
                List<String> list = new ArrayList<>();
                String outVar = outVars.get(i).getString("out_var");
                // GPT output row: variable, name and type are locked, and JSON analysis stays
                // editable.
                if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");
                } else if (OutPreVar.RESONING_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");
                    list.add("out_json_analysis");
                } else {
                    list.add("out_json_analysis");
                }
                this.getView().setEnable(false, i, list.toArray(new String[0]));
            }
        }

        // 重置知识库文件总数
        DynamicObjectCollection docs = this.getModel().getEntryEntity(KEY_PROMPT_REPO_CONFIG);
        // Each linked repository's doc_total is overwritten with the file_total of its
        // gai_repo_info record, so the count shown matches the repository at load time.
        for (int i = 0; i < docs.size(); i++) {
            DynamicObject ddoc = (DynamicObject) docs.get(i).getDynamicObject("repoid");
            Object repoId = ddoc.getPkValue();
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info",
                    "file_total", new QFilter[] { new QFilter("id", "=", repoId) });
            this.getModel().setValue("doc_total", repo.getInt("file_total"), i);
        }

        // setStatus runs after injectInfo. When the prompt is encrypted, setStatus caches the real
        // prompt_tag before replacing the visible fields with a placeholder.
        injectInfo();// 注入变量及上下文

        setStatus();// 设置状态

        // The repository panel is adjusted only when the prompt_repo_enable parameter is not "1".
        if (!promptRepoEnable()) {
            this.setRepoConfigAdvVisible();
        }

    }

    /**
     * 设置参阅知识配置高级和关联配置知识
     */
    private void setRepoConfigAdvVisible() {
        DynamicObjectCollection repoConfigDoc = (DynamicObjectCollection) getModel()
                .getEntryEntity(KEY_PROMPT_REPO_CONFIG);
        // With no linked repositories, the advanced panel is hidden. With existing links, the
        // panel stays visible but the add-repository button is disabled, so the links can be seen
        // but not extended.
        if (repoConfigDoc == null || repoConfigDoc.isEmpty()) {
            this.getView().setVisible(false, new String[] { KEY_ADV_REPO_CONFIG });
        } else {
            this.getView().setEnable(false, new String[] { "tap_newrepo" });
        }
    }

    /**
     * 知识库使能参数
     *
     * @return true：启用 false：禁用
     */
    private boolean promptRepoEnable() {
        // Only the first matching parameter row is read. A non-empty value_tag takes precedence
        // over value, and only "1" (case-insensitive) enables; no matching row means disabled.
        DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config", "name,value,value_tag",
            new QFilter("name", "=","prompt_repo_enable").toArray());
        if (configs.length > 0) {
            String value = configs[0].getString("value");
            String valueTag = configs[0].getString("value_tag");
            String paramValue = kd.bos.util.StringUtils.isNotEmpty(valueTag) ? valueTag : value;
            if ("1".equalsIgnoreCase(paramValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        final String name = e.getEntryProp().getName();
        switch (name) {
            // Removing an input variable changes the variable map, so it is sent to the playground
            // again.
            case "var_configs":
                // 注入变量
                injectInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final Object source = args.getSource();
        if (source instanceof Save) {// 保存
            // A save always clears the draft flag before the operation runs.
            getModel().setValue("isdraft", false);
        } else if (source instanceof NewEntry) {
            final String entityId = ((NewEntry) source).getEntityId();
            switch (entityId) {
                case "var_configs":
                    final DynamicObjectCollection customRows = this.getView().getModel().getEntryEntity("var_configs");
                    final int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
                    // Only the custom variable rows count toward the limit. With 5 existing rows,
                    // totalSize is 5, which reaches entry_max_size, so the new row is cancelled.
                    final int totalSize = customSize;
                    if (totalSize >= entry_max_size) {
                        final String message = ResManager.loadKDString(
                                "变量个数限制" + entry_max_size + "个，请删除后重新添加。",
                                "GaiPromptPlugin_5", "ai-gai-plugin", new Object[0]);
                        this.getView().showTipNotification(message);
                        args.setCancel(true);
                    }
                    break;
                // 新增一行事件前
                default:
                    break;
            }

        } else if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();
            // The prompt text is edited in a larger modal. It returns under the
            // prompt_content_form action id, where closedCallBack writes it back to prompt_tag.
            if (operate.equals("expand")) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(prompt_content_form);
                OpenStyle openStyle = fsp.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setWidth("1080");
                inlineStyleCss.setHeight("92%");
                openStyle.setInlineStyleCss(inlineStyleCss);
                fsp.setCloseCallBack(new CloseCallBack(this, prompt_content_form));
                String centent = (String) getModel().getValue("prompt_tag");
                fsp.setCustomParam("content", centent);
                getView().showForm(fsp);
            } else if (operate.equals("custom_newrepo")) {
                // Repositories already linked are passed as pre-selected rows. The close callback
                // is registered by class name with action id gai_repo_info, which closedCallBack
                // handles in its last list branch by replacing every repository row.
                Object[] selectedIdArr = this.getSelectedIdArr();
                String billFormId = "gai_repo_info";
                ListShowParameter lsp = new ListShowParameter();
                lsp.setShowApproved(true);
                lsp.setSelectedRows(selectedIdArr);
                lsp.setBillFormId(billFormId);
                lsp.setFormId("bos_listf7");
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                lsp.setShowTitle(false);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("700");
                inlineStyleCss.setWidth("1200");
                lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                lsp.setLookUp(true);
                lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), billFormId));
                this.getView().showForm(lsp);
            } else if(operate.equalsIgnoreCase(AI_GENERATE)){//AI优化
                optimizePrompt();
            } else if(operate.equals("advanced_style")) {
                showCustomStyle();
            }
        }
    }

    private void showCustomStyle() {
        if (requiredValidate()){
            // The current style, model and stored custom style JSON are handed to the style form;
            // its result arrives under gai_prompt_style_callback.
            String strStyle = getModel().getValue("model_style").toString();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("gai_prompt_style");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String serviceNumber = (String) getModel().getValue("language_model");
            String customStyle = (String) getModel().getValue("customstyle");
            formShowParameter.setCustomParam("serviceNumber", serviceNumber);
            formShowParameter.setCustomParam("llmStyle", strStyle);
            formShowParameter.setCustomParam("customstyle", customStyle);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_prompt_style_callback"));
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 必填校验
     * @return  true:校验通过 false:校验失败
     */
    private boolean requiredValidate() {
        // Checks run in a fixed order: name, then model, then whether the model is in this form's
        // model list. The first failure shows a tip and returns false.
        OrmLocaleValue nameOlv = (OrmLocaleValue) getModel().getValue("name");
        String serviceNumber = (String) getModel().getValue("language_model");
        if (StringUtils.isEmpty(nameOlv.getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写名称。", "GaiPromptPlugin_4", "ai-gai-plugin", new Object[0]));
            return false;
        }
        if (StringUtils.isEmpty(serviceNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择语言模型。", "GaiPromptPlugin_5", "ai-gai-plugin", new Object[0]));
            return false;
        }
        // When this instance has not built the model list yet, it is built here for this form.
        if (listTempServiceNumber == null) {
            listTempServiceNumber = GaiFieldTypeInitUtils.createLlmComboItem("prompt", String.valueOf(getModel().getValue("id")));
        }
        if (listTempServiceNumber != null) {
            boolean isExists = false;// 语言模型对应的算法服务不存在
            // The selected number must equal one of the combo values. For example, a model "m1"
            // that is missing from the list built for this prompt fails with the missing-service
            // tip.
            for (ComboItem comboItem : listTempServiceNumber) {
                if (comboItem.getValue().equals(serviceNumber)) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("语言模型对应的算法服务不存在。", "GaiPromptTemplatePlugin_2", "ai-gai-plugin", new Object[0]));
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * 已选择的知识，在点击选择知识的时候当作参数传递
     *
     * @return 已选择知识
     */
    private Object[] getSelectedIdArr() {
        // Without a repository collection, an empty array is returned. Otherwise it holds one
        // repository primary key per row, in row order, for use as the lookup's pre-selection.
        Object[] pkArr = new Object[0];
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection selectedDoc = (DynamicObjectCollection) dataEntity
                .getDynamicObjectCollection(KEY_PROMPT_REPO_CONFIG);
        if (selectedDoc != null) {
            pkArr = new Object[selectedDoc.size()];
            for (int i = 0; i < selectedDoc.size(); i++) {
                DynamicObject doc = (DynamicObject) selectedDoc.get(i);
                pkArr[i] = doc.getDynamicObject("repoid").getPkValue();
            }
        }
        return pkArr;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        final ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the change set is examined, and it supplies newValue for every
        // branch.
        if (changeData[0] != null) {
            final Object newValue = changeData[0].getNewValue();
            switch (key) {
                case "var":// 变量
                case "var_name":// 变量名称
                    // Editing a variable or its display name re-sends the variable map to the
                    // playground.
                    injectInfo();// 注入变量及上下文
                    break;
                case "out_var":// 输出变量
                    DynamicObjectCollection outEntrys = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("out_var_configs");
                    if (Objects.nonNull(outEntrys)) {
                        // Every output row is re-checked in row order, so the first invalid or
                        // duplicate name removes its row. With rows "answer" and "answer", the
                        // second is found in the set and removed. The method returns at once after
                        // the removal.
                        Set<String> outVarSet = new HashSet<>(outEntrys.size());
                        Pattern pattern = Pattern.compile(regex);
                        for (DynamicObject out : outEntrys) {
                            String outVar = out.getString("out_var");
                            if (checkVar(true, pattern, outVarSet, outVar)) {
                                outEntrys.remove(out);
                                getView().updateView("out_var_configs");
                                return;
                            }
                        }
                        // Once all names pass, the current row gets JSON analysis enabled only if
                        // it holds the GPT output variable.
                        int rowIndex = getModel().getEntryCurrentRowIndex("out_var_configs");
                        String currenOutVar = (String) getModel().getValue("out_var", rowIndex);
                        if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currenOutVar)) {
                            this.getView().setEnable(true, rowIndex, new String[] { "out_json_analysis" });
                        }
                    }
                    break;
                case "language_model":// 语言模型
                    updateModel(newValue);
                    break;
                case "model_style":
                    //将自定义类型进行高级展示
                    if(newValue.toString().toLowerCase().equals(LlmStyle.CUSTOM.getValue()) && isChanged){
                        showCustomStyle();
                    } else{
                        getModel().setValue("customstyle", null);
                        isChanged = true;
                    }
                    break;
            }
        }
    }


    /**
     * 语言模型远程返回
     *
     * @param newValue
     */
    private void updateModel(Object newValue) {
        // 选择模型，根据模型标识，重塑参数配置页面
        if (newValue != null) {
            // The cached service whose "number" equals the new model is found, and its modelTags
            // JSON array is scanned. Any tagKey containing the reasoning tag means the model
            // produces reasoning output.
            List<Map> servicesCache = GaiFieldTypeInitUtils.getServicesCache();
            DynamicObject dataEntity = getModel().getDataEntity(true);
            boolean hasResoningOutput = false;
            if (servicesCache != null && !servicesCache.isEmpty()) {
                Optional<Map> firstMap = servicesCache.stream()
                    .filter(map -> map.get("number").equals(newValue)).findFirst();
                if (firstMap.isPresent()) {
                    Object modelTags = firstMap.get().get("modelTags");
                    if (modelTags != null) {
                        JSONArray jsonArray = JSON.parseArray(modelTags.toString());
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            for (Object arr : jsonArray) {
                                String tagKey = ((JSONObject) arr).getString("tagKey");
                                if (tagKey.contains(ModelTagEnum.REASONING_CONTENT.getTagKey())) {
                                    hasResoningOutput = true;
                                    // 推理过程输出
                                    DynamicObjectCollection coll = (DynamicObjectCollection) dataEntity
                                        .getDynamicObjectCollection("out_var_configs");
                                    // A reasoning output row is added only when none exists yet,
                                    // so switching between two reasoning models keeps a single
                                    // row.
                                    Optional<DynamicObject> first = coll.stream().filter(
                                        obj -> OutPreVar.RESONING_OUTPUT.getVar().equals(obj.getString("out_var")))
                                        .findFirst();
                                    if (!first.isPresent()) {
                                        // The row is built from the entry's item type and appended
                                        // to the entry's collection. It is then locked at index
                                        // rows.size() - 1, which is the position it was appended
                                        // to.
                                        DynamicObject billObj = getModel().getDataEntity(true);
                                        EntryProp entryProp = (EntryProp) getModel().getDataEntityType()
                                            .getProperties().get("out_var_configs");
                                        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp
                                            .getValue(billObj);
                                        EntryType entryType = (EntryType) entryProp.getItemType();
                                        DynamicObject row = new DynamicObject(entryType);
                                        row.set("out_var", OutPreVar.RESONING_OUTPUT.getVar());
                                        row.set("out_var_name", ResManager.loadKDString("推理过程输出", "OutPreVar_1",
                                            "ai-gai-core", new Object[0]));
                                        row.set("out_var_type", OutPreVar.RESONING_OUTPUT.getType().getType());
                                        row.set("out_json_analysis", 0);
                                        rows.add(row);
                                        entryProp.setValue(billObj, rows);
                                        this.getView().setEnable(false, rows.size() - 1,
                                            new String[] { "out_var", "out_var_name", "out_var_type",
                                                "out_json_analysis" });
                                        getView().updateView("out_var_configs");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // For a model without the reasoning tag, or with no cache entry, any existing
            // reasoning output row is removed.
            if (!hasResoningOutput) {
                removeOutPutParam(dataEntity);
            }
            // Each model change resets the style to creativity, so a custom style chosen for the
            // previous model does not carry over.
            getModel().setValue("model_style", LlmStyle.CREATIVITY);
        }
    }

    private void removeOutPutParam(DynamicObject dataEntity) {
        DynamicObjectCollection outputDoc = (DynamicObjectCollection) dataEntity
            .getDynamicObjectCollection("out_var_configs");
        // Only the first row holding the reasoning variable is found and deleted through the
        // model; the view is refreshed only when one was found.
        int resoningIndex = -1;
        if (outputDoc != null && !outputDoc.isEmpty()) {
            for (int i = 0; i < outputDoc.size(); i++) {
                DynamicObject outputDo = outputDoc.get(i);
                String varKey = outputDo.getString("out_var");
                if (OutPreVar.RESONING_OUTPUT.getVar().equals(varKey)) {
                    resoningIndex = i;
                    break;
                }
            }
            if (resoningIndex >= 0) {
                getModel().deleteEntryRow("out_var_configs", resoningIndex);
                getView().updateView("out_var_configs");
            }
        }
    }

    // 字段回传事件前
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        // A model number that is not among the AICC instances is rejected before it reaches the
        // model. The field is redrawn with its old value, the postback is cancelled, and a confirm
        // box tells the user to configure the model service.
        if ("language_model".equals(fieldName)) {
            String language_model = (String) e.getValue();
            List<String> instanceList = AiccService.getAiccInstanceList();
            if (!instanceList.contains(language_model)) {
                getView().updateView(fieldName);
                e.setCancel(true);
                final String message = ResManager.loadKDString(
                        "未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。",
                        "GaiPromptTemplatePlugin_0", "ai-gai-plugin", new Object[0]);
                getView().showConfirm(message, MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        final String name = e.getEntryProp().getName();
        switch (name) {
            case "out_var_configs":// 输出变量配置
                // Newly added output rows start with JSON analysis locked; propertyChanged enables
                // it only for the GPT output variable.
                RowDataEntity[] rows = e.getRowDataEntities();
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    this.getView().setEnable(false, rowIndex, new String[] { "out_json_analysis" });
                }
                break;
            // 新增一行事件
            default:
                break;
        }
    }

    /**
     * 注入变量及上下文
     */
    private void injectInfo() {
        // Only rows with both a variable and a name enter the map. For example, row ("city",
        // "City") yields {city=City}. A repeated variable keeps the name of its later row, because
        // put overwrites.
        Map<String, String> varMap = new HashMap<>(5);
        // 固定变量
        final DynamicObjectCollection custVars = (DynamicObjectCollection) this.getModel().getEntryEntity("var_configs");
        if (Objects.nonNull(custVars)) {
            for (DynamicObject custVar : custVars) {
                String var = custVar.getString("var");
                String varName = custVar.getString("var_name");
                if (StringUtils.isNotEmpty(var) && StringUtils.isNotEmpty(varName)) {
                    varMap.put(var, varName);
                }
            }
        }
        Map<String, Object> sendVarMapData = ResultVoHelper.buildInjectInfo(varMap);
        sendCustom(sendVarMapData);// 注入变量

        // The context is refreshed after the variable map has been sent.
        GaiUtils.newContextInPrompt(this.getView());// 注入上下文
    }

    private void setOutPreVar() {
        // Assumes the entry is empty, which afterBindData checks, so the new row is at index 0.
        getModel().batchCreateNewEntryRow("out_var_configs", 1);
        getModel().setValue("out_var", OutPreVar.GPT_OUTPUT.getVar(), 0);
        getModel().setValue("out_var_name", ResManager.loadKDString("GPT提示输出", "OutPreVar_0", "ai-gai-core", new Object[0]), 0);
        getModel().setValue("out_var_type", OutPreVar.GPT_OUTPUT.getType().getType(), 0);
        getModel().setValue("out_json_analysis", 0, 0);// 设置JSON不分析
        // JSON analysis is left out of the lock so the user can still switch it for the GPT
        // output.
        this.getView().setEnable(false, 0, new String[] { "out_var", "out_var_name", "out_var_type" });
        getView().updateView("out_var_configs");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case bar_save:// 保存
                final IBillModel billModel = (IBillModel) this.getModel();
                final DynamicObject dynamicObject = billModel.getDataEntity();
                // Before any checks, the name of the service matching the selected number is
                // copied into service_name. The save then stops at the first failing check:
                // variable names, at least one output row, and a single repository type.
                final String serviceNumber = dynamicObject.getString("language_model");
                QFilter qFilter = new QFilter("number", "=", serviceNumber);
                DynamicObject serviceObject = BusinessDataServiceHelper.loadSingle(aiccService,
                        "number,name", new QFilter[] { qFilter });
                if (serviceObject != null) {
                    String serviceName = serviceObject.getString("name");
                    dynamicObject.set("service_name", serviceName);
                }
                if (checkVarAll(true)) {
                    evt.setCancel(true);
                    break;
                }

                final DynamicObjectCollection outEntrys = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("out_var_configs");
                // A null output collection passes this check; only an existing but empty entry
                // blocks the save.
                if (Objects.nonNull(outEntrys) && outEntrys.size() == 0) {
                    final String message = ResManager.loadKDString(
                            "输出变量至少配置一个。",
                            "GaiServiceInfoPlugin_4", "ai-gai-plugin", new Object[0]);
                    this.getView().showTipNotification(message);
                    evt.setCancel(true);
                    break;
                }

                if (!this.checkRepo()) {
                    evt.setCancel(true);
                    break;
                }
                break;
            default:
                break;
        }
    }

    private boolean checkRepo() {
        DynamicObjectCollection repoEntrys = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("prompt_repo_config");
        // Rows without a repository or without a type are skipped. The first typed row sets the
        // expected type, and any later different type fails. For example, types A, A, B fail on
        // the third row, while A, (empty), A passes.
        if (repoEntrys != null && !repoEntrys.isEmpty()) {
            String firstRepoType = "";
            for (DynamicObject repo : repoEntrys) {
                String type = repo.getString("repotype");
                if (repo.getDynamicObject("repoid") == null || StringUtils.isEmpty(type)) {
                    continue;
                } else {
                    if (StringUtils.isBlank(firstRepoType)) {
                        firstRepoType = type;
                    } else if (!firstRepoType.equals(type)) {
                        String message = ResManager.loadKDString(
                                "请关联同类型的知识库。", "GaiServiceInfoPlugin_5",
                                "ai-gai-plugin", new Object[0]);
                        this.getView().showTipNotification(message);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a problem is found, the opposite sense of requiredValidate. It stops at
     * the first bad or repeated variable, sharing one seen-set across all rows.
     */
    private boolean checkVarAll(boolean showTop) {
        // 固定变量
        final DynamicObjectCollection customRows = (DynamicObjectCollection) this.getModel()
                .getEntryEntity("var_configs");
        final int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
        final Set<String> varSet = new HashSet<>(customSize);
        Pattern pattern = Pattern.compile(regex);
        if (Objects.nonNull(customRows)) {
            for (DynamicObject row : customRows) {
                String varValue = row.getString("var");
                if (checkVar(showTop, pattern, varSet, varValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkVar(boolean showTop, Pattern pattern, Set<String> varSet, String varValue) {
        boolean status;
        // A value that does not match the pattern fails first. Otherwise a value already in varSet
        // fails as a duplicate. A passing value is added to varSet, so later rows are compared
        // against it. showTop only controls whether a tip is shown.
        status = !pattern.matcher(varValue).find();
        if (status) {
            if (showTop) {
                final String message = ResManager.loadKDString(
                        "变量只能输入英文字母、数字和下划线，请重新输入。",
                        "GaiServiceInfoPlugin_0", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
            }
            return true;
        }
        if (varSet.contains(varValue)) {
            if (showTop) {
                final String message = ResManager.loadKDString(
                        "变量不可重复，请重新输入。",
                        "GaiServiceInfoPlugin_1", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
            }
            return true;
        }
        varSet.add(varValue);
        return false;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        e.getKey();

        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        // Every custom event is answered through invokeCustom and sendCustom before the
        // getChatInfo check below. That event therefore sends two payloads: the general response
        // first, then the chat configuration.
        Map<String, Object> resp = invokeCustom(this.getView(), eventName, eventArgs);

        sendCustom(resp);// 发送GPT初始化信息

        switch (eventName) {
            case getChatInfo:
                StringBuilder msg = new StringBuilder();
                boolean configSus = true;
                // The labels of every missing required field are joined with a separator, and the
                // "cannot be empty" suffix is appended once. With number and name both empty, the
                // tip names both, and configSus becomes false.
                DynamicObject prampt = getModel().getDataEntity(true);
                String number = prampt.getString("number");
                if (StringUtils.isEmpty(number)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("编码", "GaiPromptTemplatePlugin_15173846", "ai-gai-plugin", new Object[0]));
                    configSus = false;
                }
                String name = prampt.getString("name");
                if (StringUtils.isEmpty(name)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("名称", "GaiPromptTemplatePlugin_15173847", "ai-gai-plugin", new Object[0]));
                    configSus = false;
                }
                String languageModel = prampt.getString("language_model");
                if (StringUtils.isEmpty(languageModel)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("语言模型", "GaiPromptTemplatePlugin_15173848", "ai-gai-plugin", new Object[0]));
                    configSus = false;
                }
                String modelStyle = prampt.getString("model_style");
                if (StringUtils.isEmpty(modelStyle)) {
                    if (StringUtils.isNotEmpty(msg)) {
                        msg.append("、");
                    }
                    msg.append(ResManager.loadKDString("模型风格", "GaiPromptTemplatePlugin_15173849", "ai-gai-plugin", new Object[0]));
                    configSus = false;
                }
                String customStyle = prampt.getString("customstyle");
                String promptStr = prampt.getString("prompt_tag");

                if(StringUtils.isNotEmpty(msg.toString())){
                    msg.append(ResManager.loadKDString("不能为空", "GaiPromptTemplatePlugin_15173850", "ai-gai-plugin", new Object[0]));
                    this.getView().showTipNotification(msg.toString());
                }
                // 变量检测
                if (checkVarAll(true)) {
                    configSus = false;
                }

                final DynamicObjectCollection outEntrys = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntrys) && outEntrys.size() == 0) {
                    final String message = ResManager.loadKDString(
                            "输出变量至少配置一个。",
                            "GaiServiceInfoPlugin_4", "ai-gai-plugin", new Object[0]);
                    this.getView().showTipNotification(message);
                    configSus = false;
                }
                Map<String, Object> resultMap = ResultVoHelper.buildGetChatInfo(languageModel, modelStyle, customStyle,
                        promptStr, configSus);
                sendCustom(resultMap);
                break;
            default:
                break;
        }
    }

    private void sendCustom(Map<String, Object> resp) {
        // When the form has no playground control, the data is dropped without error.
        final CustomControl ctrl = (CustomControl) this.getControl("gai_gpt_playground");
        if (ctrl != null) {
            ctrl.setData(resp);
        }
    }

    private Map<String, Object> invokeCustom(IFormView formView, String eventName, String eventArgs) {
        Map<String, Object> resultMap;
        logger.info("customEventName:{} {}", eventName, System.currentTimeMillis());
        // Enum valueOf throws IllegalArgumentException for an event name that is not a
        // RequestActionType constant, before any branch runs.
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSONObject.parseObject(eventArgs);
        resultMap = new HashMap<>();
        String chatSessionId = requestData.getString("id");
        // A request without its own id uses the page-cache session, except newChat, which reads
        // the session again after injecting context.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(chatSessionId)
                && !kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(requestActionType.name(), RequestActionType.newChat.name())) {
            chatSessionId = getChatSessionId();
        }

        Context context = null;
        switch (requestActionType) {
            case initial:
                GaiUtils.newContextInPrompt(this.getView());// 注入上下文

                // The session id is read after newContextInPrompt, and initial ignores the request
                // id. The playground is configured with three flags off, the playground
                // environment and the agreement state of the current user.
                chatSessionId = getChatSessionId();

                GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                        SLIDEENV.PLAYGROUND, chatSessionId, null, null);

                GaiUtils.setUserAgree(gaiInitConfig, RequestContext.get().getCurrUserId()); //设置用户是否同意过协议

                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
                break;
            case newChat:
                GaiUtils.newContextInPrompt(this.getView());// 注入上下文
                chatSessionId = getChatSessionId();// 重新获取
                // The new session's cached context is read and echoed back with the request
                // timestamp when one was sent.
                context = FlowCacheData.getContext(chatSessionId);
                JSONObject dataJo = new JSONObject();
                String timestamp = requestData.getString("timestamp");
                if (StringUtils.isNotEmpty(timestamp)) {
                    dataJo.put("timestamp", timestamp);
                }
                dataJo.put("id", chatSessionId);
                resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context);
                break;
            case preview:
                // The whole request JSON is mapped onto a context item and handed to the shared
                // assistant preview. The map returned for preview is empty.
                ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
                AbstractGaiAssistantPlugin.preview(this.getView(), item);
                break;
            case playgroundChat:
                // 被使用方清除取消标志
                FlowCacheData.clearCache(chatSessionId, "flowCancelled");

                context = FlowCacheData.getContext(chatSessionId);

                boolean stream = requestData.getBoolean("stream");
                String promptTemplate = requestData.getString("promptTemplate");
                DynamicObject promptInfo = this.getModel().getDataEntity(true);
                // For encrypted prompts, the template sent by the client is replaced with the text
                // cached by setStatus, since the form fields show only a placeholder.
                boolean isEncrypted = (boolean) this.getModel().getValue("isencrypted");
                if (isEncrypted) {
                    // 加密的提示词从pageCache中获取
                    promptTemplate = this.getView().getPageCache().get(key_prompt_encrypted_context);
                }
                String input = requestData.getString("input");
                String serviceNumber = requestData.getString("llm");
                // This missing-service exception is thrown outside the try below. It therefore
                // leaves customEvent as it is, rather than becoming an error payload for the
                // playground.
                Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
                if (service == null || service.isEmpty()) {
                    String msg = ResManager.loadKDString("语言模型对应的算法服务不存在。",
                            "GaiPromptTemplatePlugin_2", "ai-gai-plugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                // The service's "llm" entry names the model family; when empty, the service number
                // itself is parsed as the model.
                String llmNumber = (String) service.get("llm");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(llmNumber)) {
                    llmNumber = serviceNumber;
                }
                LLM llm = LLM.parse(llmNumber);
                LlmStyle llmStyle = LlmStyle.parse(requestData.getString("llmStyle"));
                String customStyle = "";
                // The custom style text is taken from the request only when the parsed style is
                // CUSTOM; otherwise it stays empty.
                if(llmStyle == LlmStyle.CUSTOM){
                    customStyle = requestData.getString("llmCustomStyle");
                }
                Map<String, String> variableMap = GaiUtils.toMap(requestData.getJSONObject("variableMap"));
                final DynamicObjectCollection repos = promptInfo.getDynamicObjectCollection("prompt_repo_config");
                // One repository primary key is collected per linked row, in row order, and each
                // key is cast to Long.
                final List<Long> repoIds = new ArrayList<>(repos.size());
                for (DynamicObject repoRow : repos) {
                    final DynamicObject repo = repoRow.getDynamicObject("repoid");
                    repoIds.add((Long) repo.getPkValue());
                }
                BigDecimal count = promptInfo.getBigDecimal("remembercount");
                Prompt prompt = new Prompt();
                prompt.setId((Long) this.getModel().getValue("id"));
                prompt.setLlm(llm);
                prompt.setServiceNumber(serviceNumber);
                prompt.setLlmStyle(llmStyle);
                prompt.setCustomStyle(customStyle);
                prompt.setPrompt(promptTemplate);
                // remembercount is read as a BigDecimal and truncated to int for the prompt.
                prompt.setRemembercount(count.intValue());
                prompt.setRepoIds(repoIds);
                final String outmessage = ResManager.loadKDString(
                        "GPT提示输出",
                        "GaiPromptTemplatePlugin_1", "ai-gai-plugin", new Object[0]);
                // Testing always uses one fixed string output, prompt_output, whatever output
                // variables the form configures.
                prompt.setPromptOutVarList(Collections
                        .singletonList(new PromptOutVar("prompt_output", outmessage, OutFieldType.STRING.getType(), false)));
                prompt.setCreateTime((Date) this.getModel().getValue("createtime"));
                Result result;
                try {
                    result = this.sendAsync(input, prompt, stream, variableMap);
                    // A FAKE_OK result is reported to the playground as an LLM error carrying the
                    // result's own message.
                    if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                        resultMap = ResultVoHelper.buildFakeErrMsg(Errors.LLM_ERROR.getCode(),
                                result.getErrorCode().getMessage(), null);
                    }
                } catch (Exception e) {
                    logger.error("GaiPrompt错误", e);
                    // Business exceptions keep their own error code and message, re-reading the
                    // session from the page cache. Any other exception is reported with the
                    // general LLM error code and the exception's message.
                    if (e instanceof KDBizException) {
                        IPageCache chatSessionInfo = this.getView().getPageCache();
                        chatSessionId = chatSessionInfo.get("chatSessionId");
                        String errorCode = ((KDBizException) e).getErrorCode().getCode();
                        String message = ((KDBizException) e).getErrorCode().getMessage();
                        resultMap = ResultVoHelper.buildErrMsg(errorCode, message, chatSessionId, context);
                    } else {
                        resultMap = ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), e.getMessage(), chatSessionId, context);
                    }
                }
                break;
            case stopStream: {
                // 中止提示词测试大模型输出
                String taskId = requestData.getString("taskId");
                // The stop request is sent with flow id 0, addressed by the task id from the
                // request, and only the handler's result is logged.
                context = FlowCacheData.getContext(chatSessionId);
                StopStreamMessage stopStreamMessage = new StopStreamMessage();
                stopStreamMessage.setTaskId(taskId);
                stopStreamMessage.setFlowId(0L);
                Result stopResult = HandlerFactory.runHandler(context, stopStreamMessage);
                String message = ResManager.loadKDString(
                        "提示词测试关闭流信息输出:{}。",
                        "GaiServiceInfoPlugin_6", "ai-gai-plugin", new Object[0]);
                logger.info(message, JsonUtil.toJson(stopResult));
                break;
            }
            case showAgreement:
                String pageId = this.getView().getPageCache().get("showAgreement");
                // The page-cache flag prevents opening the agreement twice. It is removed in
                // closedCallBack when any non-list dialog closes.
                if (StringUtils.isNotEmpty(pageId)) {
                    break;
                }
                this.getView().getPageCache().put("showAgreement", "true");
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_privacy_agreement");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
                fsp.setCustomParam("agreementType", "userAgreement");
                // There is no break here, so execution continues into default and an empty map is
                // returned.
                this.getView().showForm(fsp);
            default:
                resultMap = new HashMap<>();
                break;
        }
        return resultMap;
    }

    /**
     * Reads the session id kept in the page cache; it returns null when none has been stored.
     */
    private String getChatSessionId() {
        String chatSessionId;
        IPageCache chatSessionInfo = this.getView().getPageCache();
        chatSessionId = chatSessionInfo.get("chatSessionId");
        return chatSessionId;
    }

    private Result sendAsync(String input, Prompt prompt, boolean stream, Map<String, String> varParams) {

        IPageCache chatSessionInfo = this.getView().getPageCache();
        String chatSessionId = chatSessionInfo.get("chatSessionId");

        // The callback addresses the playground control and asks for output parsing. Replies
        // therefore stream back into gai_gpt_playground under the same session.
        final PromptTestCallbackMessage callbackMessage = new PromptTestCallbackMessage("gai_gpt_playground");
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setParseOutput(true);

        final LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(input);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(stream);
        llmMessage.setParamMap(varParams);

        // The user's input is stored as a chat message before the handler runs, under the
        // session's cached context.
        MessageService.insertMessage(chatSessionId, input, "", null, null, ChatMessageTypeEnum.USER, EnableEnum.NO);
        return HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), llmMessage);
    }

    private void setStatus() {
        boolean isEncrypted = (boolean) this.getModel().getValue("isencrypted");
        boolean isPreset = (boolean) this.getModel().getValue("ispreset");
        boolean isView = getView().getFormShowParameter().getStatus() == OperationStatus.VIEW;

        // The real prompt is cached before the placeholder is written; reversing these steps would
        // lose the text that playgroundChat sends.
        if (isEncrypted) {
            String promptInfo = this.getModel().getDataEntity(true).getString("prompt_tag");
            this.getView().getPageCache().put(key_prompt_encrypted_context, promptInfo);
            this.getModel().setValue("prompt", ResManager.loadKDString("该提示词已被加密", "GaiPromptTemplatePlugin_3", "ai-gai-plugin", new Object[0]));
            this.getModel().setValue("prompt_tag", ResManager.loadKDString("该提示词已被加密", "GaiPromptTemplatePlugin_3", "ai-gai-plugin", new Object[0]));
            this.getView().updateView("prompt");
            this.getView().updateView("prompt_tag");
        }

        // Encrypted, preset and view-mode prompts all lose the entry editing buttons. View mode
        // also locks template loading, optimization, style and save controls.
        if (isEncrypted || isPreset || isView) {
            this.getView().setEnable(false, new String[] { "newentry", "deleteentry", "moveentryup", "moveentrydown",
                    "newentry_out", "deleteentry_out", "moveentryup_out", "moveentrydown_out", "advconbaritemap2","tap_newrepo",
                    "advconbaritemap3", "advconbaritemap4", "advconbaritemap5" });// 变量不可删除，也不可配置高级
            // 设置不可编辑
            if (isView) {// 查看状态，设置不可编辑
                this.getView().setEnable(false,new String[] { "fromtemplate", "lab_advanced", "buttonap1", "labelap1",VECTORAP_OPTIMIZE,
                        "baritemap1", "baritemap", "bar_save",FLEX_OPTIMIZE,"vectorap"});
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // List lookups return a ListSelectedRowCollection and are handled by action id. Each of
        // them returns before the dialog handling below.
        if(returnData instanceof ListSelectedRowCollection) {
            if(TO_TEMPLATE.equals(actionId)) {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                if (!listSelectedRowCollection.isEmpty()) {
                    ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                    // The selected group's key is cast to long. The current record is then copied
                    // into a new saved template under that group.
                    long templateGroupId = (long) listSelectedRow.getPrimaryKeyValue();
                    DynamicObject promptDo = this.getModel().getDataEntity(true);
                    copy2PromptOrTemplate(promptDo, GaiFormIdEnum.GAI_PROMPT_TEMPLATE, templateGroupId);
                }
            } else if(FROM_TEMPLATE.equals(actionId)){
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                if (!listSelectedRowCollection.isEmpty()) {
                    // The three entries are emptied first, because copy2PromptOrTemplate appends
                    // rows to the current form rather than replacing them.
                    this.getModel().deleteEntryData("var_configs");
                    this.getModel().deleteEntryData("out_var_configs");
                    this.getModel().deleteEntryData(KEY_PROMPT_REPO_CONFIG);
                    ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                    Object templatePk = listSelectedRow.getPrimaryKeyValue();
                    DynamicObject templateDo = BusinessDataServiceHelper.loadSingle(templatePk,
                            GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
                    copy2PromptOrTemplate(templateDo, GaiFormIdEnum.GAI_PROMPT, 0L);
                }
            } else {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                if (!listSelectedRowCollection.isEmpty()) {
                    Object[] idArr = new Object[listSelectedRowCollection.size()];
                    for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(i);
                        idArr[i] = listSelectedRow.getPrimaryKeyValue();
                    }
                    // The repository lookup replaces every linked row with the new selection, so
                    // deselected repositories disappear.
                    this.getModel().deleteEntryData(KEY_PROMPT_REPO_CONFIG);
                    if (idArr != null && idArr.length > 0) {
                        String billFormId = "gai_repo_info";
                        DynamicObject[] doArr = BusinessDataServiceHelper.load(idArr, BusinessDataServiceHelper
                                .newDynamicObject(billFormId).getDynamicObjectType());
                        if (doArr != null && doArr.length > 0) {
                            // Loaded records are placed back in selection order by matching ids.
                            // For example, selection [7, 3] loaded as [3, 7] yields arr = [record
                            // 7, record 3], so row 0 gets repository 7.
                            DynamicObject[] arr = new DynamicObject[doArr.length];
                            for (int i = 0; i < doArr.length; i++) {
                                for (int j = 0; j < idArr.length; j++) {
                                    if (doArr[i].getString("id").equals(idArr[j].toString())) {
                                        arr[j] = doArr[i];
                                    }
                                }
                            }

                            this.getModel().batchCreateNewEntryRow(KEY_PROMPT_REPO_CONFIG, arr.length);
                            for (int i = 0; i < arr.length; i++) {
                                DynamicObject repoDObj = arr[i];
                                this.getModel().setValue("repoid", repoDObj, i);
                                this.getModel().setValue("doc_total", repoDObj.getInt("file_total"), i);
                                this.getModel().setValue("repotype", repoDObj.getString("type"), i);
                            }
                        }
                    }
                }
            }
            return;
        }

        // The agreement flag is cleared on every non-list close, so invokeCustom can open the
        // agreement again later.
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)) {
            final CustomControl customControl = (CustomControl) this.getControl("gai_gpt_playground");
            returnData = evt.getReturnData();
            // Closing the agreement without a choice sends nothing to the playground.
            if (returnData == null) {
                return;
            }
            String chatSessionId = this.getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);

        } else if (prompt_content_form.equals(actionId)) {
            // The editor's text replaces prompt_tag, and a client callback refreshes the prompt
            // fields and entries. Empty text also queues the callback that clears both prompt
            // fields.
            this.getModel().setValue("prompt_tag", evt.getReturnData());
            this.getView().addClientCallBack("prompt_tag");
            if(evt.getReturnData() == null || StringUtils.isEmpty((String)evt.getReturnData())) {
                this.getView().addClientCallBack(UPDATE_PROMPT_VALUE_2_EMPTY);
            }
        } else if("simpleChatResult".equals(actionId)) {
            if (evt.getReturnData() != null) {
                // The optimization chat returns a JSON object, and its "message" becomes the new
                // prompt text.
                JSONObject resultJo = (JSONObject) evt.getReturnData();
                String message = resultJo.getString("message");
                this.getModel().setValue("prompt_tag", message);
                this.getView().addClientCallBack("prompt_tag");
                if (StringUtils.isEmpty(message)) {
                    this.getView().addClientCallBack(UPDATE_PROMPT_VALUE_2_EMPTY);
                }
            }
        } else if ("gai_prompt_style_callback".equals(actionId)) {
            if (evt.getReturnData() != null) {
                // isChanged is set to false before model_style changes, so propertyChanged does
                // not reopen the style form. Its other branch clears customstyle and sets the
                // guard back to true. customstyle is therefore written afterwards, so the returned
                // style is kept.
                isChanged = false;
                JSONObject resultJo = (JSONObject) evt.getReturnData();
                this.getModel().setValue("model_style",LlmStyle.CUSTOM.getValue().toUpperCase());
                this.getModel().setValue("customstyle", SerializationUtils.toJsonString(resultJo));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e.getName().equals(UPDATE_PROMPT_VALUE_2_EMPTY)) {
            // Both prompt fields are nulled and the whole view is redrawn.
            this.getModel().setValue("prompt", null);
            this.getModel().setValue("prompt_tag", null);
            this.getView().updateView();
        } else if (e.getName().equals("prompt_tag")) {
            this.getView().updateView("prompt");
            this.getView().updateView("prompt_tag");
            this.getView().updateView("var_configs");
            this.getView().updateView("out_var_configs");
            this.getView().updateView(KEY_PROMPT_REPO_CONFIG);
        }
    }


    private void copy2PromptOrTemplate(DynamicObject sourceDo, GaiFormIdEnum targetFormId, long templateGroupId) {
        // Copying into a prompt fills the current form's data entity. Copying into any other form
        // fills a new object, which is saved and then opened. groupId 0 means no group.
        boolean toPrompt = targetFormId == GaiFormIdEnum.GAI_PROMPT;
        DynamicObject targetDataEntity = this.getModel().getDataEntity(true);
        DynamicObject targetDo = toPrompt ? targetDataEntity : BusinessDataServiceHelper.newDynamicObject(targetFormId.getId());
        //复制名称
        targetDo.set("name", sourceDo.getLocaleString("name"));
        targetDo.set("desc", sourceDo.getString("desc"));
        if(templateGroupId != 0) {
            targetDo.set("group", templateGroupId);
        } else {
            targetDo.set("group", null);
        }
        targetDo.set("language_model", sourceDo.getString("language_model"));
        targetDo.set("model_style", sourceDo.getString("model_style"));
        targetDo.set("prompt", sourceDo.getString("prompt"));
        targetDo.set("prompt_tag", sourceDo.getString("prompt_tag"));
        targetDo.set("remembercount", sourceDo.getBigDecimal("remembercount"));
        targetDo.set("isencrypted", sourceDo.get("isencrypted"));
        targetDo.set("blgids", sourceDo.get("blgids"));
        targetDo.set("service_name", sourceDo.get("service_name"));

        //复制提示词业务参数
        DynamicObjectCollection varConfigsDoc = sourceDo.getDynamicObjectCollection("var_configs");
        DynamicObjectCollection tplVarConfigsDoc = targetDo.getDynamicObjectCollection("var_configs");
        for(DynamicObject tempDo: varConfigsDoc) {
            DynamicObject newDo = tplVarConfigsDoc.addNew();
            newDo.set("var", tempDo.get("var"));
            newDo.set("var_name", tempDo.get("var_name"));
            newDo.set("var_type", tempDo.get("var_type"));
        }
        //复制输出变量
        DynamicObjectCollection outVarConfigsDoc = sourceDo.getDynamicObjectCollection("out_var_configs");
        DynamicObjectCollection tplOutVarConfigsDoc = targetDo.getDynamicObjectCollection("out_var_configs");
        for(DynamicObject tempDo: outVarConfigsDoc) {
            DynamicObject newDo = tplOutVarConfigsDoc.addNew();
            newDo.set("out_var", tempDo.get("out_var"));
            newDo.set("out_var_name", tempDo.get("out_var_name"));
            newDo.set("out_var_type", tempDo.get("out_var_type"));
            newDo.set("out_json_analysis", tempDo.get("out_json_analysis"));
        }
        //复制知识库配置
        DynamicObjectCollection repoConfigDoc = sourceDo.getDynamicObjectCollection(KEY_PROMPT_REPO_CONFIG);
        DynamicObjectCollection tplRepoConfigDoc = targetDo.getDynamicObjectCollection(KEY_PROMPT_REPO_CONFIG);
        for(DynamicObject tempDo: repoConfigDoc) {
            DynamicObject newDo = tplRepoConfigDoc.addNew();
            newDo.set("repoid", tempDo.get("repoid"));
            newDo.set("repo_name", tempDo.get("repo_name"));
            newDo.set("repotype", tempDo.get("repotype"));
        }
        // An id that is missing or not positive is replaced with a new long id, and masterid falls
        // back to the same value. A new template thus gets id = masterid = the generated key,
        // while an existing prompt keeps its own.
        long targetPk = ID.genLongId();
        long targetMasterId = targetDo.getLong("masterid");
        targetDo.set("id", (targetDo.getPkValue() == null || (long)targetDo.getPkValue() <= 0L) ? targetPk : targetDo.getPkValue());
        targetDo.set("masterid", targetMasterId <= 0 ? targetPk : targetMasterId);
        targetDo.set("status", sourceDo.get("status"));
        targetDo.set("enable", sourceDo.get("enable"));
        targetDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());

        //只有在复制单据时才更新创建信息
        resetCreateInfo(targetDo, true, true);

        if(toPrompt) {
          // The session id and control states are read before updateView and written back after
          // it. The playground keeps its session and the controls their state in the refreshed
          // form.
          String oldChatSessionId = getChatSessionId();
          String oldControlstates = this.getView().getPageCache().get("controlstates");
          this.getView().updateView();
          this.getView().getPageCache().put("chatSessionId", oldChatSessionId);
          this.getView().getPageCache().put("controlstates", oldControlstates);
        } else {
            String number = targetDo.getString("number");
            // An empty number, or one containing the random-code label, is replaced with a number
            // from the code rule for the target form and current organization.
            if(StringUtils.isEmpty(number) || StringUtils.contains(number, ResManager.loadKDString("随机码", "GaiPromptTemplatePlugin_15173853", "ai-gai-plugin", new Object[0]))) {
                number = CodeRuleServiceHelper.getNumber(targetFormId.getId(), targetDo, String.valueOf(RequestContext.get().getOrgId()));
            }
            targetDo.set("number", number);

            SaveServiceHelper.save(new DynamicObject[]{ targetDo });
            // After saving, base-data registration uses the useorg set by resetCreateInfo.
            Long useOrgId = ((DynamicObject) targetDo.get("useorg")).getLong("id");
            BaseDataServiceHelper.baseDataAddnewHandler(targetDo, useOrgId);

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(targetDo.getPkValue());
            billShowParameter.setFormId(targetFormId.getId());
            OpenStyle openStyle = new OpenStyle();
            // A template opens in a new main tab in edit mode, while other target forms replace
            // the current form.
            openStyle.setShowType(targetFormId == GaiFormIdEnum.GAI_PROMPT_TEMPLATE ? ShowType.MainNewTabPage : ShowType.InCurrentForm);
            billShowParameter.setOpenStyle(openStyle);
            billShowParameter.setStatus(OperationStatus.EDIT);
            getView().showForm(billShowParameter);
        }
    }

    /**
     * The two flags choose whether the user fields and the organization fields are reset. Creation
     * and modification times are always set to the current time.
     */
    private void resetCreateInfo(DynamicObject updateDo, boolean resetUser, boolean resetOrg) {
        RequestContext rc = RequestContext.get();
        if(resetUser) {
            updateDo.set("creator", rc.getCurrUserId());
            updateDo.set("modifier", rc.getCurrUserId());
        }
        if(resetOrg) {
            updateDo.set("org", getCreateOrg());
            updateDo.set("createorg", getCreateOrg());
            updateDo.set("useorg", getCreateOrg());
        }
        updateDo.set("createtime", KDDateUtils.now());
        updateDo.set("modifytime", KDDateUtils.now());
    }

    private DynamicObject getCreateOrg() {
        // The organization is loaded with only id, name and number. It is loaded once per plugin
        // instance and reused by later copies.
        if(createOrg == null) {
            createOrg = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(),
                    "bos_org", String.format("%s,%s,%s", "id", "name", "number"));
        }
        return createOrg;
    }

}
