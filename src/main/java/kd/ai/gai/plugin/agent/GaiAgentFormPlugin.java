/*
 * Drives the edit form for an agent record and keeps two custom controls in step with the form
 * model: the chat playground "gpt_gai" and the skill editor "agent_edit". Field edits, entry moves
 * and deletes, and saves call initAgentPlaygroud, which turns the current entity into an
 * AgentSample and pushes it to the playground. Skill changes call refreshAgentEditData, which
 * rebuilds the tool, task flow, prompt and knowledge base sections for the editor. Popups are
 * opened with close callbacks, and closedCallBack routes their results by action id. Front-end
 * requests arrive through customEvent and share the chat session id kept in the page cache under
 * "chatSessionId".
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.AgentSkill;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.InitAgentPlaygroud;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.prompt.PromptOptimizeTemplate;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.RepoTypeEnum;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can filter the lookup lists of the
 * tool, prompt and process fields, which registerListener attaches it to.
 */
public class GaiAgentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener   {

    private static final Log log = LogFactory.getLog(GaiAgentFormPlugin.class);

    private static final String KEY_LLM = "llm";
    private static final String KEY_ROLEMODE = "rolemode";
    private static final String KEY_USEORG = "useorg";
    private static final String KEY_TOOL = "tool";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_PROCESS = "process";
    private static final String KEY_REPO = "repo";
    private static final String KEY_OPENAPI = "openapi";
    private static final String KEY_SEND_MSG = "sendmsg";
    private static final String NEW_ENTRY_TOOL = "newentrytool";
    private static final String NEW_ENTRY_PROMPT = "newentryprompt";
    private static final String NEW_ENTRY_PROCESS = "newentryprocess";
    private static final String BTN_ADD_TOOL = "btnaddtool";
    private static final String BTN_ADD_PROCESS = "btnaddprocess";
    private static final String BTN_ADD_PROMPT ="btnaddprompt";
    private static final String BTN_ADD_REPO ="btnaddrepo";
    /**
     * The style prefixes are joined to each LLM_STYLE_ARR entry to build control keys, for example
     * "llmstyleflex_balance". click() recovers the style from the part after the first "_".
     * KEY_LLMSTYLE_PREFIX is also the name of the model field that stores the chosen style.
     */
    public static final String KEY_LLMSTYLE_PREFIX = "llmstyle";
    public static final String KEY_LLMSTYLE_FLEX_PREFIX = "llmstyleflex_";
    public static final String KEY_LLMSTYLE_LABEL_PREFIX = "llmstylelabel_";
    public static final String KEY_LLMSTYLE_VECTOR_PREFIX = "llmstylevector_";
    /**
     * Key of the skill-editor custom control. The CUSTOM_EVENT_* names below are the event names
     * that customEvent accepts from it.
     */
    public static final String CUSTOM_CONTROL_AGENT_EDIT = "agent_edit";
    public static final String CUSTOM_EVENT_ADD_SKILL = "addSkill";
    public static final String CUSTOM_EVENT_DEL_SKILL = "delSkill";
    public static final String CUSTOM_EVENT_VIEW_SKILL = "viewSkill";
    public static final String CUSTOM_EVENT_AGENT_EDIT = "agentEdit";
    public static final String CUSTOM_EVENT_REPO_EDIT = "repoAutoCallEdit";
    /**
     * JSON keys in the payload that refreshAgentEditData sends to agent_edit: the top-level
     * editable flag and the repoEditable flag under "config".
     */
    public static final String KEY_EDITABLE = "editable";
    public static final String KEY_REPO_EDITABLE = "repoEditable";
    public static final String KEY_BAR_SAVE = "bar_save";
    /**
     * Upper limit on rows that reference a tool, prompt or process, counted across all three
     * entries. Reaching exactly 30 is allowed. doSave cancels the save above the limit, while the
     * F7 callback only shows a warning.
     */
    private static final int TOOL_MAX_COUNT = 30;
    /**
     * Action id that links showTemplate to its branch in closedCallBack.
     */
    private static final String SELECT_TEMPLATE_CALLBACK_ACTION_ID = "select_template_callback";
    /**
     * Controls made read-only for system agents and for enabled agents. The StatusConvert branch
     * of afterDoOperation first enables this whole set again and then applies the rules.
     */
    private static final String[] EDIT_CONTROL_ARR = {"picture","number","name", "useorg", "llm", "llmstyle","flexllmstyle", "remembercount", "app","rolemode",
    		"prologue","description","roledesc", "bar_save", "gai_agent_repo", "gai_agent_start","gai_agent_tool","gai_agent_prompt","gai_agent_process",
    		"newentrystart", "newentryrepo", "deleteentryrepo", "deleteentrystart", "moveentryupstart", "moveentrydownstart",
    		"newentrytool", "deleteentrytool", "newentryprompt", "deleteentryprompt","newentryprocess", "deleteentryprocess"};//需要根据启用状态设置只读状态的控件
    
    /**
     * Controls locked for preset agents. Compared with EDIT_CONTROL_ARR it leaves out llm and
     * bar_save and adds agent_edit.
     */
    private static final String[] EDIT_CONTROL_ARR_LLM = {"picture","number","name", "useorg", "llmstyle","flexllmstyle", "remembercount", "app","rolemode",
    		"prologue","agent_edit","description","roledesc", "gai_agent_repo", "gai_agent_start","gai_agent_tool","gai_agent_prompt","gai_agent_process",
    		"newentrystart", "newentryrepo", "deleteentryrepo", "deleteentrystart", "moveentryupstart", "moveentrydownstart",
    		"newentrytool", "deleteentrytool", "newentryprompt", "deleteentryprompt","newentryprocess", "deleteentryprocess"
    };
    /**
     * Applied after the lock arrays for disabled, non-preset agents, so these controls become
     * editable again even on a system agent.
     */
    private static final String[] EDIT_CONTROL_ARR_2 = {KEY_LLM, "llmstyle", "flexllmstyle", KEY_BAR_SAVE, "prologue", "gai_agent_start", "newentrystart", "deleteentrystart", "moveentryupstart", "moveentrydownstart"};//Agent停用时可重新设为可编辑的控件
    
    
    private static final String[] LLM_STYLE_ARR = {"creativity", "balance", "precision"};//3个大模型风格
    /**
     * Fallback style used when the stored style is empty. It must match one entry of
     * LLM_STYLE_ARR, or no style control gets the selected look.
     */
    public static final String DEFAULT_LLM_STYLE = "balance";
    
    /**
     * ENABLE_COLOR is the background of the selected style's controls. DEFAULT_BORDER_COLOR is the
     * border of the unselected ones, and the selected one uses the user's theme color.
     */
    public static final String ENABLE_COLOR ="#FFFFFF";
    public static final String DISABLE_COLOR ="#999999";
    public static final String DEFAULT_BORDER_COLOR ="#d9d9d9";
    
    /**
     * Title container whose background follows the bgcolor field, through initFlexTitleBgColor.
     */
    public static final String KEY_FLEX_TITLE = "flextitle";
    /**
     * The *_TIPS keys name model fields, not controls. initControlTips fills them with localized
     * help text on each bind.
     */
    public static final String REMEMBER_COUNT_TIPS = "remembercounttips";
    public static final String LLM_TIPS = "llmtips";
    public static final String LLM_STYLE_TIPS = "llmstyletips";
    public static final String USEORG_TIPS = "useorgtips";
    public static final String APP_TIPS = "apptips";
    public static final String PROLOGUE_TIPS = "prologuetips";
    public static final String START_TIPS = "starttips";
    public static final String DESCRIPTION_TIPS = "descriptiontips";
    public static final String ADVANCED_CONFIG_TIPS = "advancedconfigtips";
    public static final String ROLEDESC_TIPS = "roledesctips";

    /**
     * KEY_PICTURE is both the avatar field and the close-callback id of the picture dialog.
     * KEY_BACKGROUND is the color key in that dialog's returned JSON.
     */
    private static final String KEY_PICTURE = "picture";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_FLEX_PICTURE_CLICK = "flexpictureclick";

    /**
     * Clicking either template flex opens showTemplate, and clicking either optimize flex opens
     * showOptimize. The Donothing operations "templateclick" and "optimizeclick" lead to the same
     * dialogs.
     */
    private static final String FLEX_TEMPLATE = "flextemplate";
    private static final String FLEX_OPTIMIZE = "flexoptimize";
    private static final String FLEX_WRAP_TEMPLATE = "flexwraptemplate";
    private static final String FLEX_WRAP_OPTIMIZE = "flexwrapoptimize";
    
    /**
     * Form opened for tools handled by this plugin's own tool editor, both from the tool selection
     * callback and from viewSkill.
     */
    private static final String TOOL_EDIT_FORM_ID = "gai_tool_edit";

    /**
     * Returns null when nothing has been stored under "chatSessionId" yet. cacheAssistantInfo and
     * cacheAgentInfo guard against an empty id; other callers pass it on unchecked.
     */
    private String getChatSessionId (){
        return getPageCache().get("chatSessionId");
    }

    /**
     * Runs super first, then wires listeners. The style controls are checked with instanceof, so a
     * missing or non-clickable style control is skipped. The four template and optimize flexes are
     * cast directly, so each must exist and support clicks, or registration throws.
     */
    @Override
	public void registerListener(EventObject evt) {
    	super.registerListener(evt);
    	BasedataEdit toolBD = (BasedataEdit) getView().getControl(KEY_TOOL);
    	toolBD.addBeforeF7SelectListener(this);
        BasedataEdit gptPromptBD = (BasedataEdit) getView().getControl(KEY_PROMPT);
        gptPromptBD.addBeforeF7SelectListener(this);
        BasedataEdit gptProcessBD = (BasedataEdit) getView().getControl(KEY_PROCESS);
        gptProcessBD.addBeforeF7SelectListener(this);

        //为listener添加了控件
    	String[] formClickArr = new String[] {KEY_SEND_MSG, BTN_ADD_TOOL,  BTN_ADD_PROCESS, BTN_ADD_PROMPT, BTN_ADD_REPO, KEY_FLEX_PICTURE_CLICK};
        // The base-class helper registers this plugin as click listener for each key in the array;
        // click() later dispatches on the key.
        addClickListeners(formClickArr);//添加按钮监听事件
    	
    	// Each of the three styles has a flex, a vector and a label control, and a click on any of
    	// them selects that style.
    	for(String llmStyle:LLM_STYLE_ARR) {
    		Control flex = getControl(KEY_LLMSTYLE_FLEX_PREFIX+llmStyle);
    		Control vector = getControl(KEY_LLMSTYLE_VECTOR_PREFIX+llmStyle);
    		Control label = getControl(KEY_LLMSTYLE_LABEL_PREFIX+llmStyle);

    		if(flex instanceof ISuportClick) {
        		((ISuportClick)flex).addClickListener(this);
        	}
    		
    		if(vector instanceof ISuportClick) {
        		((ISuportClick)vector).addClickListener(this);
        	}
    		
    		if(label instanceof ISuportClick) {
        		((ISuportClick)label).addClickListener(this);
        	}
    	}

        Control flexTemplate = this.getControl(FLEX_TEMPLATE);
        ((ISuportClick)flexTemplate).addClickListener(this);

        Control flexOptimize = this.getControl(FLEX_OPTIMIZE);
        ((ISuportClick)flexOptimize).addClickListener(this);

        Control flexWrapTemplate = this.getControl(FLEX_WRAP_TEMPLATE);
        ((ISuportClick)flexWrapTemplate).addClickListener(this);

        Control flexWrapOptimize = this.getControl(FLEX_WRAP_OPTIMIZE);
        ((ISuportClick)flexWrapOptimize).addClickListener(this);

   }
    
    /**
     * 删除分录后触发，刷新Agent对话框
     *
     * @param e The e to set
     */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// The whole playground is rebuilt from the full entity, not just from the deleted row.
		this.initAgentPlaygroud();
	}
    
	/**
	 * A copied agent loses its preset flag so that it is editable. For system-type copies, an
	 * empty role mode becomes REACT and an empty model becomes the first active service.
	 */
	@Override
	public void afterCopyData(EventObject arg0) {
		super.afterCopyData(arg0);
		String type = (String)this.getModel().getValue("type");
		Boolean isPreset  = (Boolean)this.getModel().getValue("ispreset");
		if(isPreset) {
			 this.getModel().setValue("ispreset", false);
		}
		if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
			String roleModel =  (String)this.getModel().getValue("rolemode");
			if(roleModel==null || roleModel.length()==0) {
				this.getModel().setValue("rolemode", RoleModeEnum.REACT.getId());
			}
			
			//设置默认的大模型
			String llm=  (String)this.getModel().getValue((KEY_LLM));
			if(this.getModel().getValue((KEY_LLM))==null || llm.length()==0) {
				// Services are scanned in the order AiccService returns them, and the first with
				// active == TRUE wins. If none is active, llm stays empty.
				List<Map<String,Object>> serviceList = AiccService.getLlmList();
		        for(Map<String,Object> service : serviceList) {
		        	boolean active = Boolean.TRUE.equals(service.get("active"));
		        	if(active) {
		        		this.getModel().setValue(KEY_LLM,(String)service.get("number"));
		        		break;
		        	}
		        }
			}
		}
	}

    /**
     * 上移分录时触发，刷新Agent对话框
     *
     * @method afterMoveEntryUp
     * @param event
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs event) {
        super.afterMoveEntryUp(event);
        this.initAgentPlaygroud();
    }

    /**
     * 分录下移触发，刷新Agent对话框
     *
     * @method afterMoveEntryDown
     * @param event
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs event) {
        super.afterMoveEntryDown(event);
        this.initAgentPlaygroud();
    }
    
    /**
     * Defaults for a new agent: the common agent's avatar, a light blue title background and the
     * default style. An orgId custom parameter, when the opener supplies one, becomes the creating
     * organization.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("picture", PictureAvatarService.getPictureByAgentName(SystemAgentEnum.COMMON_AGENT.getAgentName()));
        this.getModel().setValue("bgcolor", "#EAF6FF");
        // Besides styling the three style controls, this writes the uppercased style, here
        // "BALANCE", into the llmstyle field.
        this.setLlmStyleFocusStatus(DEFAULT_LLM_STYLE);
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        if(orgId!=null) {
        	this.getModel().setValue("createorg", orgId);
        }
    }


    /**
     * Stores SLIDEENV.AGENT as the "slideEnv" custom parameter every time this form initializes.
     */
    @Override
    public void initialize() {
        super.initialize();
        //自定义Ai Agent页面标识
        getView().getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.AGENT);
    }


    /**
     * Builds the model drop-down from the service list. A service with limit == true is kept only
     * when its comma-separated agentIdsTag contains this record's id as text. For example, tag
     * "101,205" keeps it for id 205 and drops it for id 300. Of the remaining services, only those
     * with active == TRUE become items, with a fixed suffix on the caption. Each map is expected
     * to carry a Boolean "limit" and, when limited, an "agentIdsTag".
     */
    public List<ComboItem> createLlmComboItem() {
    	List<Map<String,Object>> serviceList = AiccService.getLlmList();
    	// The capacity is only a size hint, and the returned list can be shorter than the service
    	// list.
    	List<ComboItem> list = new ArrayList<ComboItem>(serviceList.size());
    	String id = String.valueOf(this.getModel().getValue("id"));
        for(Map<String,Object> service : serviceList) {
        	boolean isLimit = (boolean)service.get("limit");
        	if(isLimit) {
        		String agentId= service.get("agentIdsTag").toString();
            	List<String> agentIds = Arrays.asList(agentId.split(",")); 
            	if(!agentIds.contains(id)) {
            		continue;
            	}
        	}
        	ComboItem comboItem = new ComboItem();
        	if(Boolean.TRUE.equals(service.get("active"))) {
        		comboItem.setCaption(new LocaleString(service.get("name")+"（实例已配置）"));
        		 comboItem.setValue((String)service.get("number"));
        		 list.add(comboItem);
        	}

        }
        return list;
    }

    /**
     * The order matters. The code and model settings come first, then the combo items, then the
     * playground context, its initial config, control locks, tips and visuals, each reading the
     * state left by the step before.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //自动生成编码（仅新智能体）
        if (StringUtils.isEmpty(dataEntity.getString("number"))) {
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dataEntity.getDataEntityType().getName(), dataEntity, null);
            String number = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
            this.getView().getModel().setValue("number", number);
        }

        String type = (String) this.getModel().getValue("type");
        // Only non-system agents must have a model. System agents may leave llm empty, which
        // beforeFieldPostBack also allows.
        if (!StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
            ComboEdit llm = (ComboEdit) getControl(KEY_LLM);
            llm.setMustInput(true);
            llm.setDroppable(false);
        }

        // The items are rebuilt on every bind, so changes to the service configuration or limit
        // tags show up when the form next loads.
        List<ComboItem> comboItems = this.createLlmComboItem();
        ComboEdit llmComboEdit = (ComboEdit) this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);
        // 初始化context
        GaiUtils.newContextInAgentPlayground(this.getView());
        //初始化智能体
        this.initGaiInitConfig();
        //设置控件隐藏或启用状态
        this.setControlEnableStatus();
        this.initControlTips();
        if (dataEntity != null) {
            this.resetFormTitle(dataEntity);
            // Applies the stored background to the title area and the name header.
            this.initFlexTitleBgColor(dataEntity.getString("bgcolor"));
            //设置大模型风格的选中状态
            this.setLlmStyleFocusStatus(dataEntity.getString(KEY_LLMSTYLE_PREFIX));
        }
    }

    /**
     * 根据智能体名称重置表单标题
     * @param dataEntity
     */
    private void resetFormTitle(DynamicObject dataEntity) {
        OrmLocaleValue name =  (OrmLocaleValue) dataEntity.getLocaleString("name");
        if(name!= null) {
            String nameLocaleValue = name.getLocaleValue();
            String agentStr = ResManager.loadKDString("智能体", "GaiAgentFormPlugin_20", "ai-gai-plugin", new Object[0]);
            String title = agentStr;
            
            if(StringUtils.isNotEmpty(nameLocaleValue)) {
            	if(StringUtils.length(nameLocaleValue) > 10 ) {
            		nameLocaleValue = nameLocaleValue.substring(0,10) + "...";
            	}
            	title = String.format("%s-%s", agentStr, nameLocaleValue);
            }
            
            getView().setFormTitle(new LocaleString(title));
        }
    }
    

    /**
     *	初始化控件tips
     *
     */
    private void initControlTips() {
    	this.getModel().setValue(REMEMBER_COUNT_TIPS, ResManager.loadKDString("在每次请求中用户和系统交互的总历史消息个数，有助于给模型提供对话的上文",
    			"GaiAgentFormPlugin_5", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(LLM_TIPS, ResManager.loadKDString("为智能体配置语言模型，请从下列选项中选择。",
    			"GaiAgentFormPlugin_6", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(LLM_STYLE_TIPS, ResManager.loadKDString("选择不同的模型风格。",
    			"GaiAgentFormPlugin_7", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(USEORG_TIPS, ResManager.loadKDString("选择业务单元，用于数据隔离。",
    			"GaiAgentFormPlugin_8", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(APP_TIPS, ResManager.loadKDString("选择应用，侧边栏助手的智能体将根据用户打开的应用过滤显示。",
    			"GaiAgentFormPlugin_9", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(PROLOGUE_TIPS, ResManager.loadKDString("填写引导语，侧边栏助手触发该智能体，会将引导语发给用户。",
    			"GaiAgentFormPlugin_10", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(START_TIPS, ResManager.loadKDString("结合智能体的功能，设置几个简洁明了的问题，引导用户使用。",
    			"GaiAgentFormPlugin_11", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(DESCRIPTION_TIPS, ResManager.loadKDString("简洁、清晰地描述其作用。",
    			"GaiAgentFormPlugin_16", "ai-gai-plugin", new Object[] {}));
    	this.getModel().setValue(ADVANCED_CONFIG_TIPS, ResManager.loadKDString("标准ReAct和FunctionCall","GaiAgentFormPlugin_18","ai-gai-plugin",new Object[]{}));
    	this.getModel().setValue(ROLEDESC_TIPS, ResManager.loadKDString("详细描述智能体角色设定、功能，帮助语言模型更好地了解其承担的工作任务。",
    			"GaiAgentFormPlugin_19", "ai-gai-plugin", new Object[] {}));
    	
    }
    
    /**
     * 初始化GaiInitConfig，并推送到对话控件
     */
    private void initGaiInitConfig(){
        String chatSessionId = getChatSessionId();
        GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, SLIDEENV.AGENT, chatSessionId );
        GaiUtils.setUserAgree(gaiInitConfig, RequestContext.get().getCurrUserId());
        Map<String, Object> resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
        this.playgroundSetData(resultMap);
        this.cacheAssistantInfo(chatSessionId, gaiInitConfig.getAssistantId());
    }
    
    /**
     * 设置控件启用状态
     */
    private void setControlEnableStatus() {
    	DynamicObject dataEntity =  (DynamicObject) this.getModel().getDataEntity(true);
        // Only records with a positive primary key go through the lock rules. The primary key is
        // cast to long, so it must be a Long.
        if(dataEntity.getPkValue()!=null&& (long)dataEntity.getPkValue()>0  ) {
        	String agentName = dataEntity.getString("agentname");
        	//重新设置大模型风格焦点
        	setLlmStyleFocusStatus(dataEntity.getString(KEY_LLMSTYLE_PREFIX));
        	
        	// enable is read as text and matched against EnableEnum.YES's key string,
        	// case-insensitively.
        	String type = (String) this.getModel().getValue("type");
        	String enableStr = (String) this.getModel().getValue("enable");
        	boolean enable = StringUtils.equalsIgnoreCase(enableStr, EnableEnum.YES.getKeyStr());
        	Boolean ispreset = (Boolean)this.getModel().getValue("ispreset");
        	
        	if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())|| enable) {//系统智能体或已启用时只读
        		this.getView().setEnable(Boolean.FALSE,EDIT_CONTROL_ARR);
        	}
        	
        	if (ispreset) {//如果是预置的，大模型、是否启用业务数据、是否启用、角色设定 、板块、编辑、保存按钮 不能编辑
        		this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR_LLM);
        	}
        	
        	//系统智能体「简单查询实体」，保存按钮可以编辑
        	if (!enable&&StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
        		this.getView().setEnable(Boolean.TRUE, new String[] {KEY_BAR_SAVE});
        	}
        	
        	//停用状态下，预置智能体保持只读，其余智能体放开部分控件
        	if(!enable) {
        		if(ispreset) {
        			this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR_LLM);
        		}else {
        			this.getView().setEnable(Boolean.TRUE, EDIT_CONTROL_ARR_2);
        		}
        		
        	}
        	
        }else {
        	
        	// Records without a positive key are always treated as custom agents, with no version.
        	this.getModel().setValue("type", AgentTypeEnum.CUSTOM.getId());
        	this.getModel().setValue("version",null);
        }
    }
    
    /**
     * Checks a model picked on the client before the platform accepts it.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    	super.beforeFieldPostBack(e);
    	String fieldName = e.getKey();

    	String type = (String) this.getModel().getValue("type");
    	
		// A system agent may clear its model without a prompt. Any other value must be in
		// AiccService's instance list. Otherwise the field view is refreshed back to the model
		// value, the postback is cancelled and a confirm box asks the user to configure the model.
		if (("llm").equals(fieldName)) {
			String language_model = (String)e.getValue();
			//系统智能体未选择大模型时，不提示
			if(StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())&&language_model.length()==0) {
				return;
			}
			List<String> instanceList = AiccService.getAiccInstanceList();
			if(!instanceList.contains(language_model)){//可能出现配置发生了变化
				this.getView().updateView(fieldName);
				e.setCancel(true);
				this.getView().showConfirm(ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。" , "GaiAgentFormPlugin_1",
        				"ai-gai-plugin", new Object[] {}), MessageBoxOptions.OK);
			}
		}
    }
    
    /**
     * Handles derived fields and then refreshes the playground. Values set here go back through
     * the model, so propertyChanged runs again for them, and a single user edit can refresh the
     * playground several times.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        if(StringUtils.equalsIgnoreCase(name,KEY_PICTURE) ) {//选择了新的picture后
        	
        	if(changeData[0]!= null) {
        		String picture = (String)changeData[0].getNewValue();
        		// A cleared avatar is replaced by the default picture for a null agent name and
        		// written back. That write fires this handler again with the new value.
        		if(picture == null) {
        			picture = PictureAvatarService.getPictureByAgentName(null);
        			this.getModel().setValue(KEY_PICTURE, picture);
        		}
                if(picture!=null) {
                    // The background color comes from the file name. For example,
                    // ".../robot_19d8c7.png" gives "robot_19d8c7", which splits on the first "_"
                    // into "19d8c7" and becomes "#19d8c7". A name without "_" keeps "#EAF6FF". The
                    // path is expected to contain a "." after its last "/".
                    String fileName = picture.substring(picture.lastIndexOf('/')+1, picture.lastIndexOf('.'));
                    //文件名规则  xxxx_19d8c7.png
                    String[] fileNameBgColorArr = fileName.split("_",2);
                    String bgColor = "#EAF6FF";//默认背景颜色
                    if(fileNameBgColorArr.length>1) {
                        bgColor = String.format("#%s",fileNameBgColorArr[1]);//设置颜色
                    }
                    // Setting bgcolor fires the bgcolor branch, which recolors the title area.
                    this.getModel().setValue("bgcolor", bgColor);
                }
        	}
        	
        }else if (StringUtils.equalsIgnoreCase(name,"bgcolor")&&changeData[0]!=null) {
            String bgColor = (String)changeData[0].getNewValue();
            this.initFlexTitleBgColor(bgColor);
        }else if (StringUtils.equalsIgnoreCase(name,"remembercount") && changeData[0]!= null) {
        	
        	// Negative memory counts are clamped to 0, while zero and positive values pass
        	// unchanged. The new value is expected to be a BigDecimal.
        	BigDecimal value = (BigDecimal)changeData[0].getNewValue();
        	if(value.compareTo(BigDecimal.ZERO) < 0) {
        		this.getModel().setValue("remembercount", 0);
        	}
        	
        }

        //字段更改后刷新Agent对话框
        this.initAgentPlaygroud();
    }

    /**
     * 初始化FlexTitleBgColor相关的背景色
     */
    private void initFlexTitleBgColor(String bgColor) {
        if(StringUtils.isNotEmpty(bgColor)) {
            HashMap<String,Object> fieldMap = new HashMap<>();
            fieldMap.put("bc", bgColor);
            this.getView().updateControlMetadata(KEY_FLEX_TITLE,fieldMap);

            Map<String,Object> bgMap = new HashMap<>(1);
            bgMap.put("bc",bgColor);
            Map<String, Object> itemMap = new HashMap<>(1);
            itemMap.put("item",bgMap);
            //同步渲染表头
            this.getView().updateControlMetadata("name",itemMap);
        }
    }
    
    /**
     * 刷新Agent对话框
     */
    private void initAgentPlaygroud() {
    	String chatSessionId = getChatSessionId();
    	DynamicObject agentDo = this.getModel().getDataEntity(true);

    	AgentSample agent = AgentService.trans2AgentSample(agentDo);
        InitAgentPlaygroud initAgentPlaygroud = new InitAgentPlaygroud();
        initAgentPlaygroud.setChatSessionId(chatSessionId);
        initAgentPlaygroud.setAgent(agent);
        Map<String,Object> customData = buildResult(ResultActionType.initAgentPlayground.name(), initAgentPlaygroud);
        this.playgroundSetData(customData);
    	
    }
    
    //	F7前事件
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		//获取多选基础资料对象
		IDataEntityProperty property = evt.getProperty();
		String name = property.getName();
        if(StringUtils.isNotEmpty(name)){
			//分录
			String entityKey = "gai_agent_" + name;
            List<QFilter> qFilters = new ArrayList<>();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection toolDoc = dataEntity.getDynamicObjectCollection(entityKey);
            List<Long> idList = new ArrayList<>(toolDoc.size());
            if (toolDoc != null) {
                for(DynamicObject toolDo : toolDoc) {
                    // Index 2 is taken as the row's basedata reference, the same convention used
                    // by getEntryNotNullRowCount, getSelectedIdArr and refreshAgentEditData. The
                    // primary key is cast to Long.
                    DynamicObject tempDo = toolDo.getDynamicObject(2);
                    if (tempDo != null) {
                        idList.add((Long) tempDo.getPkValue());
                    }
                }
                qFilters.add(new QFilter("id", "not in",idList));
            }

            //与智能体绑定组织过滤
            DynamicObject useOrgDo = (DynamicObject)this.getModel().getValue(KEY_USEORG);
            // The filter list, including the "not in" filter, is attached only inside this branch.
            // It then adds a use-organization filter and hides the approved-only switch. With no
            // use organization set, the list opens without these filters.
            if(useOrgDo!=null) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.setShowApproved(false);
                qFilters.add(new QFilter(KEY_USEORG,"=", useOrgDo.getPkValue()));
                listShowParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
	}
	
	/**
	 * 保存
	 * @param args
	 */
	private void doSave(BeforeDoOperationEventArgs args) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		RequestContext rc = RequestContext.get();
        // The organization id is captured before dataEntity may be replaced by the reloaded
        // record.
        long orgId = rc.getOrgId();

        // 保存前加载已存储的数据进行校验
        if(dataEntity.getPkValue()!=null && (long)dataEntity.getPkValue()>0  ) {
        	// The enabled check reads the persisted record, not the form, so it reflects the
        	// stored status even if the form shows another.
        	dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),GaiFormIdEnum.GAI_AGENT.getId());
        	boolean enable = dataEntity.getBoolean("enable");
        	if(enable) {
        		this.getView().showTipNotification(ResManager.loadKDString("数据已启用，不允许编辑", "GaiAgentFormPlugin_4",
        				"ai-gai-plugin", new Object[] {}));
        		args.setCancel(true);
        	}
        	
        	String agentName = dataEntity.getString("agentname");
        	if (StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
        		//系统智能体「简单查询实体」,必须至少有一个知识库。
        		String entryKey = "gai_agent_repo";
        		// Unlike the enabled check, the knowledge base rule reads the form's current,
        		// unsaved entry rows.
        		DynamicObjectCollection repoDoc = this.getModel().getEntryEntity(entryKey);
        		if(repoDoc==null || repoDoc.size()==0) {
        			this.getView().showTipNotification(ResManager.loadKDString("请至少添加一个知识库。", "GaiAgentFormPlugin_17",
            				"ai-gai-plugin", new Object[] {}));
            		args.setCancel(true);
				}
			}
        	
        }

        // For example, 20 tools, 8 prompts and 3 processes give 31, which is over 30, so the save
        // is cancelled. Rows with an empty reference are not counted.
        if(getToolsCount() > TOOL_MAX_COUNT) {
            this.getView().showTipNotification(ResManager.loadKDString(String.format("工具集中配置的工具和任务流总数不允许超过%s个",TOOL_MAX_COUNT) , "GaiAgentFormPlugin_2",
                    "ai-gai-plugin", new Object[] {}));
            args.setCancel(true);
        }

        if(!args.isCancel()) {
        	//保存数据
        	DynamicObject formEntity = this.getModel().getDataEntity(true);
        	SaveServiceHelper.save(new DynamicObject[]{formEntity});
        	BaseDataServiceHelper.baseDataAddnewHandler(formEntity,orgId);
        }
	}

	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Save operations are validated here, and other operations pass through unchanged.
		super.beforeDoOperation(args);
		
		Object source = args.getSource();
		
		//保存前校验
        if(source instanceof Save) {
        	this.doSave(args);
        }
	}

    /**
     * 获取工具、提示词、任务流的个数
     * @return
     */
    private int  getToolsCount(){
        int toolCount = this.getEntryNotNullRowCount("gai_agent_tool");
        int promptCount = this.getEntryNotNullRowCount("gai_agent_prompt");
        int processCount = this.getEntryNotNullRowCount("gai_agent_process");
        int toolsCount = toolCount+promptCount+processCount;
        return toolsCount;
    }

    /**
     * 根据分录，获取有数据的行数
     * @return
     */
    private int  getEntryNotNullRowCount(String entryKey){
       int count = 0;
       DynamicObject dataEntity = this.getModel().getDataEntity(true);
       DynamicObjectCollection doc = dataEntity.getDynamicObjectCollection(entryKey);
        if(doc!=null) {
            for(DynamicObject entryDo : doc) {
                DynamicObject tempDo = entryDo.getDynamicObject(2);
                if(tempDo!=null) {
                    count++;
                }
            }
        }
        return count;
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args){
		
		// Branches on the operation type: Save syncs derived fields and refreshes, StatusConvert
		// re-applies locks, and Donothing opens the template or optimize dialogs.
		Object source = args.getSource();
		
		//保存后，刷新右侧Agent对话框
        if(source instanceof Save) {
			DynamicObject agentDo = this.getModel().getDataEntity(true) ;
			String type = (String)this.getModel().getValue("type");		
			//自定义智能体保存后同步agentname和模型信息
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.CUSTOM.getId())){
				String number = agentDo.getString("number");
				agentDo.set("agentname", number);
				String llm= agentDo.getString("llm");
				List<Map<String,Object>> serviceList = AiccService.getLlmList();
				for(Map<String,Object> service : serviceList) {
					// Only the first service whose number equals llm is used. If none matches,
					// llmname and rolemode keep their previous values.
					if(llm.equals(service.get("number"))) {
						//模型名称在引用大模型的查询list中获取
						agentDo.set("llmname", (String)service.get("name"));
						Object modelTags = service.get("modelTags");
						//设置默认agent类型是react
						agentDo.set("rolemode", "react");
						// modelTags may hold the text "null", which is treated like a missing
						// value, and rolemode stays "react".
						if(modelTags != null && !modelTags.equals("null")) {
							JSONArray jsonArray = JSONArray.parseArray(modelTags.toString());
							//遍历jsonArray
							for (Object arr : jsonArray) {
								// rolemode becomes "functioncall" as soon as any tag has tagKey
								// "function_call", ignoring case, and the loop stops. For example,
								// [{"tagKey":"vision"},{"tagKey":"function_call"}] gives react and
								// then functioncall. A list without that tag leaves "react".
								String tagKey = ((JSONObject)arr).getString("tagKey");
								//如果遇到functioncall的值的时候代表该agent节点是functioncall类型
								if(tagKey.equalsIgnoreCase("function_call")){
									//跳出循环
									agentDo.set("rolemode", "functioncall");
									break;
								}
								agentDo.set("rolemode", "react");
						    }
						}
						break;
					}
				}
				RequestContext rc = RequestContext.get();
		        // The second save persists the derived fields, and the add-new handler runs again
		        // with the current organization.
		        SaveServiceHelper.save(new DynamicObject[]{agentDo});
		        long orgId = rc.getOrgId();
		          BaseDataServiceHelper.baseDataAddnewHandler(agentDo,orgId);
		          
		          // agentname is also written through the model so that the form field shows the
		          // new value.
		          this.getModel().setValue("agentname", number);
			}
			
			// Locks are re-applied only for enabled agents; a disabled agent keeps its current
			// editable state.
			if(agentDo.getBoolean("enable")) {
				this.setControlEnableStatus();
			}
			
			//刷新右侧Agent对话框
			this.initAgentPlaygroud();
			
		}else if (source instanceof StatusConvert) {
			//启用、停用，设置只读状态
			String type = (String)this.getModel().getValue("type");
			String agentName = (String)this.getModel().getValue("agentname");
			Boolean ispreset = (Boolean)this.getModel().getValue("ispreset");
			Boolean enable = Boolean.FALSE;
			
			// Everything in EDIT_CONTROL_ARR is first made editable, so the rules below start from
			// a known state.
			this.getView().setEnable(Boolean.TRUE,EDIT_CONTROL_ARR);
			
			// The target state comes from the operation's type ("enable" or another value) rather
			// than the field, because the model may not yet show the new status.
			if(StringUtils.equalsIgnoreCase(((StatusConvert)source).getType(), "enable")) {
				enable = Boolean.TRUE;
			}
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())||enable) {//系统智能体或已启用时只读
        		this.getView().setEnable(Boolean.FALSE,EDIT_CONTROL_ARR);
        	}
			
			
			if (ispreset) {//如果是预置的，大模型、是否启用业务数据、是否启用、角色设定 、板块、编辑、保存按钮 不能编辑
        		this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR_LLM);
        	}
            //系统智能体「简单查询实体」，保存按钮可以编辑
        	if (!enable&&StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
        		this.getView().setEnable(Boolean.TRUE, new String[] {KEY_BAR_SAVE});
        	}
        	
        	// After a status change, a disabled agent that is not preset gets the EDIT_CONTROL_ARR_2
        	// controls back.
        	if(!enable&&!ispreset) {
        		this.getView().setEnable(Boolean.TRUE, EDIT_CONTROL_ARR_2);
        	}
			// The skill editor is rebuilt so its editable and repoEditable flags follow the new
			// status.
			this.refreshAgentEditData();
		}else if (source  instanceof Donothing){
            Donothing donothing = (Donothing)source;
            String operateKey = donothing.getOperateKey();
            // Toolbar operations with these keys open the same dialogs as the flex clicks in
            // click().
            if(StringUtils.equalsIgnoreCase(operateKey,"templateclick")){
                this.showTemplate();
            }else if(StringUtils.equalsIgnoreCase(operateKey,"optimizeclick")){
                this.showOptimize();
            }
        }
	}
	
	/**
     * 操作按钮click调用
     *
     * @method  click
     * @param   evt 事件
     *
     */
	@Override
	public void click(EventObject evt) {

		// Dispatches on the key of the clicked control.
		String key = ((Control) evt.getSource()).getKey();
		// Any flex, vector or label key for a style starts with "llmstyle", and the part after the
		// first "_" is the style. For example, "llmstylelabel_precision" gives "precision".
		if (StringUtils.startsWithIgnoreCase(key, KEY_LLMSTYLE_PREFIX)) {
	        	String llmStyleValue = key.split("_",2)[1];
	        	this.setLlmStyleFocusStatus(llmStyleValue);
	        }else if(StringUtils.startsWithIgnoreCase(key,KEY_FLEX_PICTURE_CLICK)) {
	        	showPictureSelector();	
	        }else if(FLEX_TEMPLATE.equals(key) || FLEX_WRAP_TEMPLATE.equals(key)){ //模板点击
                showTemplate();
            }else if(FLEX_OPTIMIZE.equals(key) || FLEX_WRAP_OPTIMIZE.equals(key)){//自动优化点击
                showOptimize();
            }
	}

    /**
     * Opens the prompt template list as a 1080×700 modal lookup, passing enable=YES as a custom
     * parameter. The selection returns to the SELECT_TEMPLATE_CALLBACK_ACTION_ID branch of
     * closedCallBack, which appends the templates to the role text.
     */
    private void showTemplate(){
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
        lsp.setFormId("bos_templatetreelistf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setCustomParam("enable",EnableEnum.YES.getKeyStr());
        lsp.setLookUp(true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1080");
        //设置打开风格
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        CloseCallBack closeCallBack = new CloseCallBack(this,
                SELECT_TEMPLATE_CALLBACK_ACTION_ID);
        lsp.setCloseCallBack(closeCallBack);

        this.getView().showForm(lsp);
    }

    /**
     * Opens a modal simple-chat form that rewrites the role text with a model. It needs a model
     * and a non-empty roledesc and otherwise only shows a tip. The rewritten text returns through
     * the "simpleChatResult" callback.
     */
    private void showOptimize(){
        if(null==this.getModel().getValue(KEY_LLM)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择语言模型。" , "GaiAgentFormPlugin_39",
                    "ai-gai-plugin", new Object[] {}));
            return;
        }
        if(StringUtils.isEmpty((String)this.getModel().getValue("roledesc"))){
            this.getView().showTipNotification(ResManager.loadKDString("请先填写角色与任务设定信息。" , "GaiAgentFormPlugin_40",
                    "ai-gai-plugin", new Object[] {}));
            return;
        }

        OrmLocaleValue nameOlv = (OrmLocaleValue)this.getModel().getValue("name");
        String input = (String)this.getModel().getValue("roledesc_tag");
        String serviceNumber = (String)this.getModel().getValue(KEY_LLM);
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

        // A valid JSON object stored under the optimize-template parameter can replace the default
        // prompt and override the form's model. Either field falls back when it is empty.
        String userInput = Constant.GaiPrompt.TEMPLATE_DEFAULT_PROMPT;
        String templateValue = GaiParamConfigService.getConfigValue(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());
        if(StringUtils.isNotEmpty(templateValue) && StrUtils.isValidJSONObject(templateValue)){
            PromptOptimizeTemplate template = JSONObject.parseObject(templateValue,PromptOptimizeTemplate.class);
            userInput = StringUtils.isNotEmpty(template.getPrompt())? template.getPrompt():Constant.GaiPrompt.TEMPLATE_DEFAULT_PROMPT;
            serviceNumber = StringUtils.isNotEmpty(template.getLlm()) ? template.getLlm():serviceNumber;
        }

        // The placeholders are filled with the name in the current locale and with roledesc_tag.
        // If roledesc_tag is null, the "{{prompt}}" placeholder stays in the text.
        userInput = StringUtils.replace(userInput,"{{name}}",nameOlv.getLocaleValue());
        userInput = StringUtils.replace(userInput,"{{prompt}}",input);

        fsp.setCustomParam("userInput", userInput);
        fsp.setCustomParam("serviceNumber", serviceNumber);
        this.getView().showForm(fsp);
    }

    /**
     * 设置大模型风格的选中状态
     *
     * @param llmStyleValue 大模型风格对应的值
     */
    private void setLlmStyleFocusStatus(String llmStyleValue){
    	//设置默认值
    	if(StringUtils.isEmpty(llmStyleValue)) {
    		llmStyleValue = DEFAULT_LLM_STYLE;
    	}
    	// For "precision", creativity and balance get grey borders with no background change,
    	// while precision gets a white background and a border in the theme color. The field is
    	// set to "PRECISION".
    	for(String llmStyle:LLM_STYLE_ARR) {
    		Map<String,Object> fieldMap = new HashMap<>();
    		Map<String,Object> borderMap = new HashMap<>();
    		
        	// The llmstyle field is written while the unselected styles are processed, twice per
        	// call with the same uppercased value.
        	if(!StringUtils.equalsIgnoreCase(llmStyleValue,llmStyle)) {
        		//设置大模型风格的值
        		this.getModel().setValue(KEY_LLMSTYLE_PREFIX, llmStyleValue.toUpperCase());
        		
        		String color = DEFAULT_BORDER_COLOR;
        		Map<String,Map<String,String>> map2 = getBorderMap(color);
        		borderMap.put("s",map2);
        	}else {
        		fieldMap.put("bc", ENABLE_COLOR);//默认 ENABLE_COLOR
        		
        		//选中项边框使用当前主题颜色
        		Map<String,Map<String,String>> map2 = getBorderMap(getThemeColor());
        		borderMap.put("s",map2);
        	}
        	
        	// Background and border go to the flex in two separate metadata updates. The vector
        	// and label get only the background map, which is empty for unselected styles.
        	this.getView().updateControlMetadata(KEY_LLMSTYLE_FLEX_PREFIX+llmStyle,fieldMap);
        	
        	this.getView().updateControlMetadata(KEY_LLMSTYLE_FLEX_PREFIX+llmStyle,borderMap);
        	
        	this.getView().updateControlMetadata(KEY_LLMSTYLE_VECTOR_PREFIX+llmStyle,fieldMap);
        	this.getView().updateControlMetadata(KEY_LLMSTYLE_LABEL_PREFIX+llmStyle,fieldMap);
    	}
    }

	/**
	 * 设置大模型风格边框
	 * @param color
	 * @return
	 */
	private Map<String,Map<String,String>> getBorderMap(String color) {
		
		Map<String,String> map3 = new HashMap<>();
		map3.put("r", "1px_solid_"+color);
		map3.put("l", "1px_solid_"+color);
		map3.put("t", "1px_solid_"+color);
		map3.put("b", "1px_solid_"+color);
		Map<String,Map<String,String>> map2 = new HashMap<>();
		map2.put("b",map3);
		return map2;
	}

    /**
     * Opens a multi-select list of API records with the agent's current references pre-selected.
     * The close callback uses KEY_OPENAPI as its action id, so the selection is handled by
     * closedCallBack's generic list branch and written to the gai_agent_openapi entry.
     */
    private void showOpenAPISelectList(){
        Object[] selectedIdArr = this.getSelectedIdArr(KEY_OPENAPI);

        ListShowParameter lsp = new ListShowParameter();
        String billFormId = "openapi_apilist";

        lsp.setShowApproved(true);
        lsp.setBillFormId(billFormId);
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setMultiSelect(Boolean.TRUE);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1200");
        lsp.setSelectedRows(selectedIdArr);
        //设置打开风格
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), KEY_OPENAPI));
        lsp.setLookUp(true);
        this.getView().showForm(lsp);
    }

    /**
     * 点击添加技能跳转
     *
     * @param skillType 技能标识
     */
    private void showSkillF7(String skillType){
    	Object[] selectedIdArr = this.getSelectedIdArr(skillType);
    	
        ListShowParameter lsp = new ListShowParameter();
        String billFormId = this.getBillFormId(skillType);
    	
    	lsp.setShowApproved(true);
        List<QFilter> qFilters = new ArrayList<>(0);

        DynamicObject useOrgDo = (DynamicObject)this.getModel().getValue(KEY_USEORG);
        if(useOrgDo!=null) {
            //仅显示已启用的数据
            qFilters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
        }

        if(StringUtils.equalsIgnoreCase(skillType, KEY_REPO)){
        }
        
        if (qFilters != null && qFilters.size() > 0) {
        	lsp.getListFilterParameter().setQFilters(qFilters);
		}
		
        lsp.setSelectedRows(selectedIdArr);
        if(StringUtils.equalsIgnoreCase(skillType, KEY_TOOL) || StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)){ // 添加工具
            //预览列表
            if(StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)){

                this.showOpenAPISelectList();
            }else{
                //自定义工具选择
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("gai_tool_select_custom");

                // 根据分录集合构建选中的工具集合tag
                DynamicObject agentDo = this.getModel().getDataEntity(true);
                DynamicObjectCollection toolDoc = agentDo.getDynamicObjectCollection("gai_agent_tool");
                JSONArray selected_tool =new JSONArray();
                //操作id，支持多选，所以设置map结构
                Map<String,JSONObject> maps = new HashMap<>(16);

                if(toolDoc != null){
                    for(DynamicObject tempDo : toolDoc) {

                        String selected_tag =tempDo.getString("selected_tag");
                        if (selected_tag != null && selected_tag.length()>0) {
                            //解析json内容
                            JSONObject jsonObject = JSONObject.parseObject(selected_tag);

                            // 根据工具id，判断工具是否加入到Map容器中
                          String toolId = jsonObject.getString("toolId");
                          // For example, tags {"toolId":"7","operations":"a"} and
                          // {"toolId":"7","operations":"b"} become one object with operations
                          // "a,b". The first parsed object is the one updated.
                          JSONObject json = maps.get(toolId);
                          if(json == null){
                                //工具id
                          maps.put(toolId,jsonObject);
                       }else{
                        //操作id
                        String operationId = jsonObject.getString("operations");
                        json = maps.get(toolId);
                        //获取操作id
                        String operationIds = json.getString("operations");
                        json.put("operations",String.format("%s,%s",operationIds,operationId));
                        maps.put(toolId,json);
                        }
                        }
                    }
                    // The map is a HashMap, so the order in which tools reach the picker does not
                    // follow the entry order.
                    Set<Map.Entry<String,JSONObject>> entries = maps.entrySet();
                    for (Map.Entry<String,JSONObject> entry : entries){
                        selected_tool.add(entry.getValue());
                    }
                }
                //存在多个工具，选中内容
                if(selected_tool.size()>0){
                    formShowParameter.setCustomParam("selected_tool_config", selected_tool);
                }
                //是否显示任务流选项
                formShowParameter.setCustomParam("is_process", false);

                // The action id is the skill type, so the picker's result arrives in the KEY_TOOL
                // branch of closedCallBack.
                formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), skillType));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }


        	return ;
        }else {
            lsp.setBillFormId(billFormId);
            lsp.setFormId("bos_listf7");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(false);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700");
            inlineStyleCss.setWidth("1200");

            //设置打开风格
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            lsp.setLookUp(true);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), skillType));
            this.getView().showForm(lsp);
        }
    }

    /**
     * 获取当前主题颜色
     * @return
     */
    private String getThemeColor() {
		Map<String,Object> map = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId());
		return (String) map.get("color");
	}


    /**
     * Rebuilds the skill editor's payload from the live entity. It has tool, process, prompt and
     * repo sections with a title, description and list of AgentSkill, plus editable flags, and is
     * sent under the agentEdit action type.
     */
    private void refreshAgentEditData(){
    	String Agenttype = (String) this.getModel().getValue("type");

    	// Non-system agents have their model re-marked as mandatory and non-droppable each time
    	// the editor is rebuilt.
    	if (!StringUtils.equalsIgnoreCase(Agenttype, AgentTypeEnum.SYSTEM.getId())) {
    		ComboEdit llm = (ComboEdit)getControl(KEY_LLM);
    		llm.setMustInput(true);
    		llm.setDroppable(false);
		}
    	
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean enable = dataEntity.getBoolean("enable");
    	boolean ispreset= dataEntity.getBoolean("ispreset");
    	String  agentName = dataEntity.getString("agentname");
        String agentType = dataEntity.getString("type");
    	DynamicObjectCollection toolDoc = dataEntity.getDynamicObjectCollection("gai_agent_tool");
        DynamicObjectCollection processDoc = dataEntity.getDynamicObjectCollection("gai_agent_process");
        DynamicObjectCollection promptDoc = dataEntity.getDynamicObjectCollection("gai_agent_prompt");
        DynamicObjectCollection repoDoc = dataEntity.getDynamicObjectCollection("gai_agent_repo");
        
        JSONObject dataJo = new JSONObject();
        //工具
        JSONObject toolJo = new JSONObject();
        if(toolDoc!=null) {
            toolJo.put("title", ResManager.loadKDString("工具","GaiAgentFormPlugin_33",
            		"ai-gai-plugin", new Object[]{}));
            toolJo.put("description", ResManager.loadKDString("调用工具，扩展智能体的能力和使用场景。",
            		"GaiAgentFormPlugin_12",
            		"ai-gai-plugin", new Object[] {}));
            
            List<AgentSkill> agentSkillList = new ArrayList<>(toolDoc.size());
            if(toolDoc!=null) {
            	// Tool rows use the tool record under the "tool" field. Their skill id is the
            	// primary key, followed by "_" and the operations when the selected tag carries
            	// them. For example, key 123 with operations "a,b" gives "123_a,b", the form that
            	// delSkill and viewSkill later parse.
            	for(int i=0;i<toolDoc.size();i++) {
            		DynamicObject selectedDo = (DynamicObject)toolDoc.get(i);
            		DynamicObject tempDo = selectedDo.getDynamicObject("tool");
            		String selected_tag =selectedDo.getString("selected_tag");

            		if (tempDo != null) {
                        String operationName = null;
                        String operationDes = null;
                        String operationId = null;
            		    String type = tempDo.getString("tool_type");
                        if (selected_tag != null && selected_tag.length()>0) {
                            JSONObject json = JSONObject.parseObject(selected_tag);
                            //操作名称
                            operationName = json.getString("operationName");
                            //操作描述
                            operationDes = json.getString("operationDescription");
                            //操作id
                            operationId = json.getString("operations");

                        }
                            String name=null;
                            String description=null;
                            name = tempDo.getString("name");
                            // An operation description from the selected tag takes precedence over
                            // the tool's own description.
                            description = operationDes != null ? operationDes : tempDo.getString("description");
                            operationId = operationId!=null?tempDo.getPkValue()+"_"+operationId:tempDo.getPkValue()+"";

                            String typeName = ToolConstant.ToolType.getName(type);
                            AgentSkill agentSkill = new AgentSkill(operationId + "", name, tempDo.getString("number"), description,type,typeName,operationName);

                        agentSkillList.add(agentSkill);
            			
            		}
            	}
            }
        	toolJo.put("list", agentSkillList);
        }
        dataJo.put(KEY_TOOL, toolJo);
        
        //任务流
        JSONObject flowJo = new JSONObject();
        if(processDoc!=null) {
        	flowJo.put("title",  ResManager.loadKDString("任务流","GaiAgentFormPlugin_35",
        			"ai-gai-plugin", new Object[]{}));
        	flowJo.put("description", ResManager.loadKDString("调用工作流，执行固定任务。",
        			"GaiAgentFormPlugin_13",
        			"ai-gai-plugin", new Object[] {}));
        	// Task flows use their servicedesc field as the description, while prompts below use
        	// desc.
        	List<AgentSkill>  agentSkillList =new ArrayList<>(processDoc.size());
        	if(processDoc!=null) {
        		for(int i=0;i<processDoc.size();i++) {
        			DynamicObject selectedDo = (DynamicObject)processDoc.get(i);
        			DynamicObject tempDo = selectedDo.getDynamicObject(2);
        			if (tempDo != null) {
            			
        				AgentSkill skill = new AgentSkill(tempDo.getPkValue()+"", tempDo.getString("name"),tempDo.getString("number") , tempDo.getString("servicedesc"));
        				agentSkillList.add(skill);
        			}
        		}
        	}
        	flowJo.put("list", agentSkillList);
        }
        dataJo.put(KEY_PROCESS, flowJo);
        
        //提示词
        JSONObject promptJo = new JSONObject();
        if(promptDoc!=null) {
        	promptJo.put("title", ResManager.loadKDString("提示词","GaiAgentFormPlugin_38",
        			"ai-gai-plugin", new Object[]{}));
        	promptJo.put("description", ResManager.loadKDString("选择已配置的提示词。",
        			"GaiAgentFormPlugin_14",
        			"ai-gai-plugin", new Object[] {}));
        	List<AgentSkill>  agentSkillList =new ArrayList<>(promptDoc.size());
        	if(promptDoc!=null) {
        		for(int i=0;i<promptDoc.size();i++) {
        			DynamicObject selectedDo = (DynamicObject)promptDoc.get(i);
        			DynamicObject tempDo = selectedDo.getDynamicObject(2);
        			if (tempDo != null) {
            			
        				AgentSkill skill = new AgentSkill(tempDo.getPkValue()+"", tempDo.getString("name"),tempDo.getString("number") , tempDo.getString("desc"));
        				agentSkillList.add(skill);
        			}
        		}
        	}
        	promptJo.put("list", agentSkillList);
        }
        dataJo.put(KEY_PROMPT, promptJo);
        
        //知识库
        JSONObject knowledgeJo = new JSONObject();
        if(repoDoc!=null) {
        	knowledgeJo.put("title", ResManager.loadKDString("知识库","GaiAgentFormPlugin_31",
        			"ai-gai-plugin", new Object[]{}));
        	knowledgeJo.put("description", ResManager.loadKDString("选择可用的知识库作为上下文。",
        			"GaiAgentFormPlugin_15",
        			"ai-gai-plugin", new Object[] {}));
             List<AgentSkill>  agentSkillList =new ArrayList<>(repoDoc.size());
             if(repoDoc!=null) {
            	 for (int i = 0; i < repoDoc.size(); i++) {
                     DynamicObject selectedDo = (DynamicObject) repoDoc.get(i);
                     DynamicObject tempDo = selectedDo.getDynamicObject(2);
                     if (tempDo != null) {
                    	  //默认问答库
                         String type = "qa";
                         //获取知识库类型名称
                         String typeName = RepoTypeEnum.getName(type);
                         int fileCount = tempDo.getInt("knlcount");
                         AgentSkill skill = new AgentSkill(tempDo.getPkValue() + "", tempDo.getString("name"), tempDo.getString("number"), tempDo.getString("desc"), type, typeName, fileCount);
                         agentSkillList.add(skill);
                     }
                 }
             }
             knowledgeJo.put("list", agentSkillList);

             ///设置是否可以智能自动调用知识库
            knowledgeJo.put(CUSTOM_EVENT_REPO_EDIT, this.getModel().getValue("repoautocall"));
        }

        dataJo.put("skillTitle", ResManager.loadKDString("技能", "GaiAgentFormPlugin_32", "ai-gai-plugin", new Object[]{}));
        dataJo.put("memoryTitle", ResManager.loadKDString("记忆", "GaiAgentFormPlugin_34", "ai-gai-plugin", new Object[]{}));
        //已启用、系统智能体或预置智能体只读，其余可以编辑
        boolean editable = true;
        // The editor is read-only for enabled, system or preset agents. repoEditable follows that,
        // except that a disabled "query_entity" agent may always edit its knowledge bases.
        if(enable || StringUtils.equalsIgnoreCase(agentType, AgentTypeEnum.SYSTEM.getId()) || ispreset){
        	editable = false;
        }
        dataJo.put(KEY_EDITABLE, editable );
        
        //Agent的智能体配置是否可编辑
        JSONObject configJo =  new JSONObject();
        boolean repoEditable = editable;
        //系统智能体「简单查询实体」停用时，知识库可以编辑
    	if (!enable&&StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
    		repoEditable = true;
    	}
        configJo.put(KEY_REPO_EDITABLE, repoEditable);
        
        dataJo.put("config", configJo);
        
        dataJo.put(KEY_REPO, knowledgeJo);

        Map<String,Object> customData = buildResult(ResultActionType.agentEdit.name(), (Object)dataJo);
        this.agentEditSetData(customData);
    }

    /**
     * 获取选中行
     *
     * @return 选中行数组
     */
    private Object[] getSelectedIdArr(String skillType){
    	Object[] pkArr = new Object[] {};
    	DynamicObject dataEntity = this.getModel().getDataEntity(true);
    	DynamicObjectCollection selectedDoc = null;
    	if(StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
    		selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_tool");
    	}else if(StringUtils.equalsIgnoreCase(skillType, KEY_PROCESS)) {
    		selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_process");
    	}else if(StringUtils.equalsIgnoreCase(skillType, KEY_PROMPT)) {
    		selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_prompt");
    	}else if(StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
    		selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_repo");
    	}else if(StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)){
    	    selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_openapi");
        }
    	
    	if(selectedDoc!=null) {
    		pkArr = new Object[selectedDoc.size()];
    		for(int i=0;i<selectedDoc.size();i++) {
    			DynamicObject tempDo = (DynamicObject)selectedDoc.get(i).getDynamicObject(2);
    			if (tempDo != null) {
    				pkArr[i] = tempDo.getPkValue();
				}
			}
    	}
    	return pkArr;
    }
    
    /**
     * getBillFormId
     *
     * @param skillType 技能标识
     * @return String
     *
     */
    private String getBillFormId(String skillType) {
    	String billFormId = GaiFormIdEnum.GAI_TOOL.getId();
		if(StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
			billFormId = GaiFormIdEnum.GAI_TOOL.getId();
		} else if(StringUtils.equalsIgnoreCase(skillType, KEY_PROCESS)) { // 添加任务流
			billFormId = GaiFormIdEnum.GAI_PROCESS.getId();
		} else if(StringUtils.equalsIgnoreCase(skillType, KEY_PROMPT)) { // 添加提示词
			billFormId = GaiFormIdEnum.GAI_PROMPT.getId();
		} else if(StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) { // 添加知识库
			billFormId = "aikm_knl_manager";
		}else if(StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) { // 添加OpenAPI
            billFormId = "openapi_apilist";
        }
		return billFormId;
	}
    
    /**
     * Opens the avatar dialog with the current picture. Its JSON result comes back under the
     * "picture" action id.
     */
    private void showPictureSelector() {
    	
    	FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(GaiFormIdEnum.GAI_PICTURE_DLG.getId());
        fsp.setCustomParam("picture", this.getModel().getValue(KEY_PICTURE));
        fsp.setCloseCallBack(new CloseCallBack(this, "picture"));
        this.getView().showForm(fsp);

    }


    @Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		
		// Routes each popup result by the action id given when the popup was opened. A
		// list-selection result whose id matches none of the named branches is treated as a skill
		// type.
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();

		String billFormId = getBillFormId(KEY_TOOL);
		
		List<Object>idArrs =new ArrayList<>();
	
		if(StringUtils.equalsIgnoreCase(GaiAgentFormPlugin.KEY_TOOL, actionId)){
			// A DynamicObject means a tool was opened for viewing from the picker, and a JSONArray
			// means a new tool selection. Tools whose source matches the ToolConstant.ToolSource
			// constant open gai_tool_detail, and the rest open TOOL_EDIT_FORM_ID.
			if(returnData instanceof DynamicObject) {
				DynamicObject dynamicObject = (DynamicObject)returnData;
				long toolId = dynamicObject.getLong("id");
				String source = dynamicObject.getString("source");
                String toolName = dynamicObject.getString("name");
				if(!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source,ToolConstant.ToolSource.KINGDEE.getSource())){
					// 金蝶工具跳转工具市场详情页
					FormShowParameter fsp = new FormShowParameter();
					fsp.setFormId("gai_tool_detail");
					fsp.setCustomParam("id", toolId);
					fsp.setCaption(toolName);
					fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(fsp);
				}else{
					 // 自定义工具跳转
					FormShowParameter lsp = new FormShowParameter();
					lsp.setCustomParam("toolId",toolId);
					lsp.setFormId(TOOL_EDIT_FORM_ID);
					lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					lsp.setShowTitle(true);
					this.getView().showForm(lsp);
				}
			
			
			}else {
				
				JSONArray toolArray = (JSONArray)returnData;
				
				if(toolArray!=null) {
					DynamicObjectCollection toolDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("gai_agent_tool");
					// The entry is cleared before the tools are loaded. If none of the returned
					// ids load, the entry stays empty.
					toolDoc.clear();
					
					for(int i=0;i<toolArray.size();i++) {
						JSONObject toolJo = toolArray.getJSONObject(i);
                        idArrs.add(toolJo.getLongValue("toolId"));
					}
					Map<Object, DynamicObject> doArrs = BusinessDataServiceHelper.loadFromCache(idArrs.toArray(new Object[]{}), billFormId);
					
					if(doArrs!=null && !doArrs.isEmpty()) {
						for(int i=0;i<toolArray.size();i++) {
							JSONObject toolJo = toolArray.getJSONObject(i);
							JSONObject jo = new JSONObject();
                            // Each row stores a tag rebuilt from the picker item. For example,
                            // {"toolId":"7","operationId":"a",...} becomes
                            // {"toolId":"7","operations":"a","operationName":...}, which is the
                            // shape refreshAgentEditData and delSkill read.
                            jo.put("toolId",toolJo.getString("toolId"));

                            if(toolJo.getString("operationId") !=null){
                                jo.put("operations",toolJo.getString("operationId"));
                                jo.put("operationName",toolJo.getString("operationName"));
                                jo.put("operationDescription",toolJo.getString("operationDescription"));
                            }
							DynamicObject dynamicObject = new DynamicObject(toolDoc.getDynamicObjectType());
							//设置已选标识tag
							dynamicObject.set("selected_tag",jo.toJSONString());
							// The loaded map is keyed by primary key, so the Long toolId is used
							// for the lookup.
							dynamicObject.set("tool", doArrs.get(toolJo.getLong("toolId")));
							toolDoc.add(dynamicObject);
						}
						//设置父单据数据
						this.getModel().updateEntryCache(toolDoc);
						//刷新已加载的分录数据
						this.getView().updateView("gai_agent_tool");
					}
					
				}
				this.refreshAgentEditData();
			}
			
			
		}else if (StringUtils.equalsIgnoreCase(GaiAgentFormPlugin.KEY_PICTURE, actionId)){
        	//管理头像选择关闭回调
        	
        	JSONObject dataJo = (JSONObject)returnData;
        	if(dataJo!=null) {
        		
        		String picture = dataJo.getString(KEY_PICTURE);
        		String background = dataJo.getString(KEY_BACKGROUND);
                if(StringUtils.isNotEmpty(background)) {
            	    background = String.format("#%s", background);
                }
        		
        		// The picture is set first, and its change handler derives bgcolor from the file
        		// name. The dialog's background is written afterwards, so it wins even when it is
        		// empty.
        		this.getModel().setValue(KEY_PICTURE, picture);
        		this.getModel().setValue("bgcolor",background );
        	}
       		
        }else if("agreementClose".equals(actionId)){ // 用户协议关闭回调
            // The flag set by showAgreement is cleared so that the agreement dialog can open
            // again.
            this.getView().getPageCache().remove("showAgreement");
            CustomControl customControl = (CustomControl)this.getControl("gpt_gai");
            if(returnData == null){ // 点击关闭
                return;
            }
            String chatSessionId = getChatSessionId();
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            // 用户协议回调返回约定标识
            if("userAgree".equals(returnData)){
                gaiInitConfig.setUserAgree(true);
            }else if("userDisagree".equals(returnData)){
                gaiInitConfig.setUserAgree(false);
            }

            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            log.info("agreementClose resultMap:{}", JSONObject.toJSONString(resultMap));
            customControl.setData(resultMap);
		}else if(StringUtils.equals(actionId,SELECT_TEMPLATE_CALLBACK_ACTION_ID)){
            if(returnData != null){
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if(selectedRows.isEmpty()){
                    return;
                }
                // Appends the selected templates to the existing role text. For example, existing
                // "A" and template "T" with tag "x" give "A\r\n\r\n#####T#####\r\nx\r\n\r\n". Each
                // template is loaded one at a time by its key.
                StringBuilder toolStr = new StringBuilder();
                String roleTag = (String)this.getModel().getValue("roledesc_tag");
                if(StringUtils.isNotEmpty(roleTag) && roleTag.trim().length()>0){
                    toolStr.append(roleTag).append("\r\n\r\n");
                }
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object templatePk = selectedRow.getPrimaryKeyValue();
                    DynamicObject templateDo = BusinessDataServiceHelper.loadSingle(templatePk,GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
                    String templateTag = templateDo.getString("prompt_tag");
                    String templateName = templateDo.getString("name");
                    toolStr.append("#####").append(templateName).append("#####").append("\r\n");
                    toolStr.append(templateTag).append("\r\n\r\n");
                }
                this.getModel().setValue("roledesc_tag",toolStr);
            }
            this.getView().updateView();
        }else if("simpleChatResult".equals(actionId)){

            if(event.getReturnData() != null){
                JSONObject resultJo = (JSONObject)event.getReturnData();
                // The optimized text returned by the simple chat replaces roledesc_tag completely.
                this.getModel().setValue("roledesc_tag",resultJo.getString("message"));
                this.getView().updateView();
            }
        } else if(returnData instanceof ListSelectedRowCollection) {
        	// Here the action id is the skill type given by showSkillF7. The keys are kept in
        	// selection order, and the limit only produces a warning at this point, because doSave
        	// enforces it.
        	String skillType = actionId;
        	ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        	if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            	Object idArr[] = new Object[listSelectedRowCollection.size()];
                for(int i = 0; i < listSelectedRowCollection.size(); i++) {
                	ListSelectedRow listSelectedRow = listSelectedRowCollection.get(i);
                	idArr[i] = listSelectedRow.getPrimaryKeyValue();
                }
                this.skillEntrySetData(skillType, idArr);
         	// 总数校验
                if(getToolsCount() > TOOL_MAX_COUNT) {
                    this.getView().showTipNotification(ResManager.loadKDString(String.format("工具集中配置的工具和任务流总数不允许超过%s个",TOOL_MAX_COUNT) , "GaiAgentFormPlugin_2",
                            "ai-gai-plugin", new Object[] {}));
                }

            }
        }
    }
	
	/**
     * 技能分录设置数据
     *
     * @param skillType 技能标识
     *
     */
    private void skillEntrySetData(String skillType, Object[] idArr) {
        String entryKey = "gai_agent_" + skillType;
        //先删除分录
        this.getModel().deleteEntryData(entryKey);
        //根据技能按照idarr重新排序
        if (idArr != null && idArr.length > 0) {
            String billFormId = getBillFormId(skillType);
            DynamicObject[] doArr = BusinessDataServiceHelper.load(idArr, BusinessDataServiceHelper.newDynamicObject(billFormId).getDynamicObjectType());
            if (doArr != null && doArr.length > 0) {
                DynamicObject[] arr = new DynamicObject[doArr.length];
                for (int i = 0; i < doArr.length; i++) {
                    for (int j = 0; j < idArr.length; j++) {
                        // Ids are compared as strings, so keys passed as Long or as String both
                        // match.
                        if (doArr[i].getString("id").equals(idArr[j].toString())) {
                            arr[j] = doArr[i];
                        }
                    }
                }
                this.getModel().batchCreateNewEntryRow(entryKey, arr.length);
                for (int i = 0; i < arr.length; i++) {
                    DynamicObject skillDo = arr[i];
                    this.getModel().setValue(skillType, skillDo, i);
                }
            }
        }
        this.refreshAgentEditData();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	//不弹出是否保存
        super.beforeClosed(e);
        // Closing this form never asks whether to save changes.
        e.setCheckDataChange(false);
    }

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String controlKey = e.getKey();
		String eventName = e.getEventName();
		String args = e.getEventArgs();
		// Requests from the playground name a RequestActionType. A name that is not a constant of
		// that enum makes valueOf throw IllegalArgumentException.
		if("gpt_gai".equals(controlKey)) {
			
	        String chatSessionId = getChatSessionId();
	        Context context = FlowCacheData.getContext(chatSessionId);
			RequestActionType requestActionType = RequestActionType.valueOf(eventName);
			JSONObject requestData = JSON.parseObject(args);
			switch (requestActionType) {
			case initial: {
		        this.initGaiInitConfig();
		        break;
		    }
			case showAgreement: {
			    this.showAgreement();
			    break;
		    }
			case showNotification: {
			    this.showNotification(requestData);
			    break;
		    }
			case queryTraceLogs: {
	            // The run id arrives as text and is mapped to its trace for this session before
	            // the logs are queried.
	            long runId = Long.parseLong(requestData.getString("runId"));
	            long traceId = TraceUtil.getAgentTraceIdByRunId(chatSessionId, runId);
	            JSONObject traceLogs = MonitorServiceHelper.queryTraceLogs(traceId);
	            Map<String, Object> queryTraceLogs = ResultVoHelper.buildResult(ResultActionType.queryTraceLogs.name(), traceLogs, context);
	            this.playgroundSetData(queryTraceLogs);
	            break;
            }
			case showForm: {
				FormAnnotation formAnnotation = JSONObject.parseObject(args, FormAnnotation.class);
				AnnotationService.showFormByAnnotation(this.getView(), formAnnotation);
				break;
			}
			case newChat: {
			    // A new context is created, and the session id is read again from the page cache
			    // so that the reply carries the id now in use. The caller's timestamp is echoed
			    // when present.
			    GaiUtils.newContextInAgentPlayground(this.getView());
				chatSessionId = this.getChatSessionId();
				JSONObject dataJo = new JSONObject();
				String timestamp = requestData.getString("timestamp");
				if(StringUtils.isNotEmpty(timestamp)) {
					dataJo.put("timestamp", timestamp);
				}
				dataJo.put("id", chatSessionId);
	            Map<String, Object> resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context);
	            this.playgroundSetData(resultMap);
		        break;
		    }
			case chat: {
			    // A missing skillId defaults to 0. The business page id is set to 10000 and the
			    // agent id is cached, and the context with its current skill is stored back before
			    // the message runs.
			    long skillId = Long.parseLong(requestData.getOrDefault("skillId", StrUtils.longAsString(0L)).toString());
				Skill skill = new Skill();
				skill.setId(String.valueOf(skillId));
				skill.setType(Skill.Type.AGENT);
				skill.setSkillSrc(SkillSrcEnum.USER);
				//初始化当前页面id为 10000
				GaiUtils.refreshBizPageId(context, getView(), 10000L);
				
				//更新当前智能体信息
		        this.cacheAgentInfo(chatSessionId, String.valueOf(skillId));
				
			    context.setCurrentSkill(skill);
		        FlowCacheData.putContext(context.getChatSessionId(), context);
			    
			    String input = (String)requestData.getOrDefault("input", "");
			    ChatMessage chatMessage = new ChatMessage();
		        chatMessage.setSkillId(skillId);
		        chatMessage.setSkillType(Skill.Type.AGENT);
		        chatMessage.setUserInput(input);
		        chatMessage.setChatSessionId(chatSessionId);
                chatMessage.setInParaMap(null);
		        HandlerFactory.runHandler(context, chatMessage);
		        break;
		    }
			case initAgentPlayground: {
			    this.initAgentPlaygroud();
			    break;
			}
			case saveFile: {
				FileMetadata fileMetadata = JSONObject.parseObject(args, FileMetadata.class);
				this.saveFile(fileMetadata);
				break;
		    }
			case openTraceData: {
				this.openTraceData(chatSessionId);
				break;
			}
			case preview: {
				ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
				AbstractGaiAssistantPlugin.preview(this.getView(), item);
				break;
			}
            case stopStream: {
                //取消正在进行的对话
                ChatService.agentCancel(chatSessionId, 0L);
                // The context is read again after the cancel, then the given task and flow are
                // stopped.
                context = FlowCacheData.getContext(chatSessionId);
                String taskId = requestData.getString("taskId");
                String flowId = requestData.getString("flowId");
                FlowUtils.stopChat(context, taskId, flowId);
                break;
            }
			default:
				break;
			}
		}else if(CUSTOM_CONTROL_AGENT_EDIT.equalsIgnoreCase(controlKey)) {
			JSONObject requestData = JSON.parseObject(args);
			String repoAutoCall ;
			switch (eventName) {
			// addSkill returns without refreshing, because the skill is added when the picker
			// closes. delSkill returns because delSkill refreshes by itself.
			case CUSTOM_EVENT_ADD_SKILL:// 添加技能
				String skillType = requestData.getString("skillType");// 技能类型
				this.showSkillF7(skillType);
				return ;
			case CUSTOM_EVENT_DEL_SKILL:// 删除技能
			    skillType = requestData.getString("skillType");// 技能类型
				String skillIds = requestData.getString("skillIds");// 技能IDs
				List<String> skillIdList = Arrays.asList(StringUtils.split(skillIds, ","));
				this.delSkill(skillType, skillIdList);
				return ;
			case CUSTOM_EVENT_VIEW_SKILL:// 查看技能详情
			    skillType = requestData.getString("skillType");// 技能类型
				String skillId = requestData.getString("skillId");// 技能Id
				String billFormId = getBillFormId(skillType);
				if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {

                    // Tool skill ids may be "pk_operations", so only the part before the first "_"
                    // is the tool key.
                    String[] id = skillId.split("_");
					this.showToolSkill(id[0],billFormId,getView());
					
					repoAutoCall = requestData.getString("repoautocall");//是否智能调用 
					this.getModel().setValue("repoautocall",repoAutoCall);
				}else if(StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {//弹出知识库详情
					this.showRepo(skillId, billFormId, getView());
					
					repoAutoCall = requestData.getString("repoautocall");//是否智能调用 
					this.getModel().setValue("repoautocall",repoAutoCall);
				}else if(StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) {
				    this.showOpenApi(skillId, billFormId, getView());
                    repoAutoCall = requestData.getString("repoautocall");//是否智能调用
                    this.getModel().setValue("repoautocall",repoAutoCall);
                }else{
					new ShowBillAction(billFormId, ShowType.MainNewTabPage, skillId , OperationStatus.VIEW).operate(getView());
					
					repoAutoCall = requestData.getString("repoautocall");//是否智能调用 
					this.getModel().setValue("repoautocall",repoAutoCall);
				}
				break;
		    case CUSTOM_EVENT_REPO_EDIT:
		        repoAutoCall = requestData.getString("repoautocall");//是否智能调用 
				this.getModel().setValue("repoautocall",repoAutoCall);
				break;
		    // agentEdit changes nothing and only falls through to the refresh below, and unknown
		    // events return without one.
		    case CUSTOM_EVENT_AGENT_EDIT:
		        break;
			default:
				return;
			}
			//执行刷新
			this.refreshAgentEditData();
		}
	}

    /**
     * Opens the API record in a new tab as openapi_apilist, under this form's parent page, only
     * when it exists.
     */
    private void showOpenApi(Object pk,String billFormId,IFormView view){
        DynamicObject openApi = BusinessDataServiceHelper.loadSingle(pk, billFormId);
        if(openApi!=null) {
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();

            BaseShowParameter fsp = new BaseShowParameter();
            fsp.setFormId("openapi_apilist");
            fsp.setPkId(pk);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setParentPageId(parentPageId);
            this.getView().showForm(fsp);
        }
    }

	/**
	 * 查询，并展示工具详情
	 * @param pk
	 * @param billFormId
	 * @param view
	 */
	private void showToolSkill(Object pk,String billFormId,IFormView view) {

		DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, billFormId);
		if(tool!=null) {
		    String source = tool.getString("source");
            if(!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source,ToolConstant.ToolSource.KINGDEE.getSource())){
                // 金蝶工具跳转工具市场详情页
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_tool_detail");
                fsp.setCustomParam("id", pk);
                String toolName = tool.getString("name");
                fsp.setCaption(toolName);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            }else{
                String toolType = tool.getString("tool_type");
                if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setPkId(pk);
                    bsp.setFormId("gai_tool");
                    String toolName = tool.getString("name");
                    bsp.setCaption(toolName);
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(bsp);
                }else if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())){
                    // 自定义工具跳转
                    FormShowParameter lsp = new FormShowParameter();
                    lsp.setCustomParam("toolId",tool.getPkValue());
                    String toolName = tool.getString("name");
                    lsp.setCaption(toolName);
                    lsp.setFormId(TOOL_EDIT_FORM_ID);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    lsp.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(lsp);
                }
            }
		}
		
	}
	
	/**
	 * 弹出知识库
	 * @param pk
	 * @param billFormId
	 * @param view
	 */
	private void showRepo(Object pk,String billFormId,IFormView view) {

        DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, billFormId);
        if(repo!=null) {
        	// The knowledge base stores the id of its content entity. That entity's name becomes
        	// the bill form of the template list opened in a new tab.
        	String kmentityid = repo.getString("kmentityid");
        	MainEntityType qaKMEntityType = (MainEntityType) EntityMetadataCache.getDataEntityTypeById(kmentityid);
        	String name =qaKMEntityType.getName();
        	
            ListShowParameter bsp = new ListShowParameter();
            bsp.setFormId("aikm_templatelist");

            bsp.setBillFormId(name);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            bsp.setListFilterParameter(listFilterParameter);
            //在新的Tab页签显示
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
    }

    /**
	 * 根据技能Id删除指定技能
	 * @param skillType 技能类型
	 * @param skillIdList 技能id集合
	 *
	 */
	private void delSkill(String skillType, List<String> skillIdList) {

		String entryKey =  "gai_agent_" + skillType;
        if(skillType.equalsIgnoreCase("Tool")){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_tool");

            if(selectedDoc!= null){
                Iterator<DynamicObject> iterator = selectedDoc.iterator();
                while (iterator.hasNext()){
                    DynamicObject doc = iterator.next();
                    //当前工具选择标识
                    String selected_tag=doc.getString("selected_tag");
                    //是否分录中工具选择标识有值
                    if (selected_tag != null && selected_tag.length()>0) {
                        //获取操作id
                        String operationId = JSONObject.parseObject(selected_tag).getString("operations");
                        //获取toolId
                        String toolId = JSONObject.parseObject(selected_tag).getString("toolId");
                        if(skillIdList != null && skillIdList.contains(toolId+(operationId != null ? "_"+operationId : ""))){
                            iterator.remove();
                        }
                    }else {
                        // A row without a selected_tag is matched by its tool's primary key.
                        DynamicObject toolDo = doc.getDynamicObject("tool");
                        if(skillIdList != null && toolDo != null && skillIdList.contains(String.valueOf(toolDo.getPkValue()))){
                            iterator.remove();
                        }
                    }

                }
            }
            this.refreshAgentEditData();
        }else {
            Object[] selectedIdArr = this.getSelectedIdArr(skillType);

            this.getModel().deleteEntryData(entryKey);
            // Keys are cast to Long, so these entries must hold Long primary keys.
            List<Long> pkIdList = new ArrayList<>(selectedIdArr.length);
            if (selectedIdArr != null) {
                for (Object id : selectedIdArr) {
                    if (skillIdList != null && !skillIdList.contains(String.valueOf(id))) {
                        pkIdList.add((Long) id);
                    }
                }
            }
            this.skillEntrySetData(skillType, pkIdList.toArray());
        }
	}

    /**
     * The "showAgreement" page-cache flag makes repeated requests open one dialog. agreementClose
     * clears it.
     */
    private void showAgreement(){
        //确保仅打开一次弹窗
        String pageId = (String)this.getView().getPageCache().get("showAgreement");
        if(StringUtils.isNotEmpty(pageId)){
            return;
        }
        this.getView().getPageCache().put("showAgreement","true");

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_privacy_agreement");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
        fsp.setCustomParam("agreementType", "userAgreement");
        this.getView().showForm(fsp);
    }

    /**
     * method defaults to a tip, and duration defaults to 3500 ms and must be parsed as an Integer.
     * The error variant ignores duration, and an unknown method shows nothing.
     */
    private void showNotification(JSONObject requestData){
        String method = (String)requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
        int duration = (int)requestData.getOrDefault("duration", 3500);
        String msg = requestData.getString("msg");
        if(StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
            this.getView().showTipNotification(msg, duration);
        }else if(StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
            this.getView().showSuccessNotification(msg, duration);
        }else if(StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * Image names ending in jpg, png or jpeg, ignoring case, must not exceed 10 MiB (10,485,760
     * bytes), and any file must not exceed 150 MiB. A 12 MiB png is rejected, while a 12 MiB pdf
     * passes. Accepted files are stored through FileService, and the metadata with the stored id
     * and URLs is pushed back as saveFileResult.
     */
    private void saveFile(FileMetadata fileMetadata){
    	fileMetadata.setPurpose(PurposeEnum.USER.getId());

        String name = fileMetadata.getName();
        //图片大小不可超过10M
        if((name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("jpeg")) && fileMetadata.getFileSize()>(10L * 1024 * 1024)) {
    		this.getView().showTipNotification(ResManager.loadKDString("图片文件大小不允许超过10M。" , "GaiAgentFormPlugin_3",
    				"ai-gai-plugin", new Object[] {}));
			return;
		}
        //普通文件大小不可超过150M
        if(fileMetadata.getFileSize()>(150L * 1024 * 1024)) {
    		this.getView().showTipNotification(ResManager.loadKDString("普通文件大小不允许超过150M。" , "GaiAgentFormPlugin_4",
    				"ai-gai-plugin", new Object[] {}));
			return;
		}
        String chatSessionId = getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        // The metadata id is set to the session id, and the file id comes from FileService's
        // stored record.
        fileMetadata.setId(chatSessionId);
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(fileMetadata.getName());
        fileInfo.setFileSize(fileMetadata.getFileSize());
        fileInfo.setFileType(fileMetadata.getFileType());
        fileInfo.setFileUrl(fileMetadata.getFileUrl());
        //持久化存储文件
        fileInfo = FileService.save(fileInfo);
        fileMetadata.setFileId(StrUtils.longAsString(fileInfo.getId()));
        fileMetadata.setFileUrl(fileInfo.getFileUrl());
        fileMetadata.setPreviewUrl(fileInfo.getPreviewUrl());
        PushMsgService.pushResult(context, ResultActionType.saveFileResult.name(), fileMetadata);
    }

    /**
     * The caption shows the first 8 characters of the session id, so the id must be at least 8
     * long.
     */
    private void openTraceData(String chatSessionId){
        FormShowParameter showParameter =new FormShowParameter();
        showParameter.setFormId("gai_log_view");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("chatSessionId", chatSessionId);
        showParameter.setCustomParam("origin", "session");
        showParameter.setCaption(String.format(ResManager.loadKDString("会话详情-%s" , "GaiAgentFormPlugin_37",
                "ai-gai-plugin", new Object[] {}),chatSessionId.substring(0,8)));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

	/**
     * 向gpt_gai控件推送数据，展示智能体对话框
     *
     * @param customData 自定义data
     *
     */
    private void playgroundSetData(Map<String,Object> customData){
        // Sends the payload to gpt_gai. Callers build it with buildResult or ResultVoHelper.
        CustomControl customControl = (CustomControl)this.getControl("gpt_gai");
        customControl.setData(customData);
    }
    
    
    /**
     * 修改基础资料编辑页面数据，推送到agent_edit控件
     *
     * @param customData 自定义data
     *
     */
    private void agentEditSetData(Map<String,Object> customData){
        CustomControl customControl = (CustomControl)this.getControl(CUSTOM_CONTROL_AGENT_EDIT);
        customControl.setData(customData);
    }
    
	 /**
     * 更新助手信息
     *
     * @param chatSessionId 会话id
     * @param assistantId   助手id
     */
    private void cacheAssistantInfo(String chatSessionId, String assistantId){
        // Stores the assistant id under a fixed key in the session's app cache. Nothing happens
        // when the session id is empty or no cache exists for it.
        if(!StringUtils.isEmpty(chatSessionId)){
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            if(appCache != null){
                appCache.put("_chat_session_assistant_cache_", assistantId);
            }
        }
    }
	 /**
	  * 缓存智能体id
	  * @param chatSessionId
	  * @param agentId
	  */
    private void cacheAgentInfo(String chatSessionId, String agentId){
        // Same guard as cacheAssistantInfo. The chat case calls this with the selected skill id
        // before the handler runs.
        if(!StringUtils.isEmpty(chatSessionId)){
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            if(appCache != null){
                appCache.put("_chat_session_agent_cache_", agentId);
            }
        }
    }

    /**
     * Wraps one action into the envelope the custom controls read: "time" as millisecond text,
     * "actionList" holding one map with "type" and "data", and a fresh random "requestId" on every
     * call.
     */
    public static Map<String,Object> buildResult(String resultActionType, Object data){
        Map<String,Object> dataMap = new HashMap<>(16);
        dataMap.put("type",resultActionType);
        dataMap.put("data",data);
        Map<String,Object> map = new HashMap<>(16);
        map.put("time",System.currentTimeMillis() + "");
        map.put("actionList", Collections.singletonList(dataMap));
        map.put("requestId",UUID.randomUUID().toString());
        return map;
    }
}
