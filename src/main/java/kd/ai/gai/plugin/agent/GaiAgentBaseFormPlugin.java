/*
 * Handles a small dialog that builds and saves one new custom agent record. Clicking the confirm
 * button reads the picture, name and description from the model, picks the owning organization,
 * fills fixed defaults, takes the first active language model and saves. The new primary key goes
 * into the session cache under LAST_ADD_AGENT_ID before the view closes. Clicking the picture area
 * opens a modal selector, and its close callback writes the chosen picture to the model and the
 * background colour into the page cache under "bgcolor", where the confirm path later reads it. A
 * new record starts with the common agent's avatar.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 新建智能体基础单据界面
 */
public class GaiAgentBaseFormPlugin extends AbstractFormPlugin {

    /**
     * Written to only after a save that returns at least one object.
     */
    private static final Log log = LogFactory.getLog(GaiAgentBaseFormPlugin.class);
    
    //控件标识
    //确认按钮
    private static final String KEY_BTN_OK = "btnok";
    //picture 智能体形象编码
    private static final String KEY_PICTURE = "picture";
    //名称
    private static final String KEY_NAME = "name";
    //描述
    private static final String KEY_DESCRIPTION = "description";
    //智能体头像点击
    private static final String KEY_FLEX_PICTURE_CLICK = "flexpictureclick";
    //背景色
    private static final String KEY_BACKGROUND = "background";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the confirm button and the picture area go through the same click handler, which
        // tells them apart by control key.
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_FLEX_PICTURE_CLICK});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        RequestContext rc = RequestContext.get();
        if (StringUtils.equalsIgnoreCase(key, KEY_BTN_OK)) {
            //构建智能体数据
            //确定使用组织
            String useOrgId;
            // With a parent page, the organization is this page's cached "newOrgValue" if it is
            // non-empty, otherwise the parent page's cached "createOrg". With no parent, it is the
            // request's organization. Example: no new selection and a parent cache holding
            // createOrg "100" gives useOrgId "100".
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            if (StringUtils.isNotBlank(parentPageId)) {
                String newOrgValue = this.getPageCache().get("newOrgValue");
                // 未选择新组织，使用原组织值
                if (StringUtils.isEmpty(newOrgValue)) {
                    // The parent page's cache is looked up through the current session by the
                    // parent page id.
                    IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                    useOrgId = pageCache.get("createOrg");
                } else {
                    useOrgId = newOrgValue;
                }
            } else {
                useOrgId = String.valueOf(rc.getOrgId());
            }

	        // 主数据主键
            long id = ID.genLongId();
            //智能体形象
            String picture = (String) this.getModel().getValue(KEY_PICTURE);

            //智能体名
            String name = (String) this.getModel().getValue(KEY_NAME);
            //描述
            OrmLocaleValue description = (OrmLocaleValue) this.getModel().getValue(KEY_DESCRIPTION);

            //构建智能体数据对象
            DynamicObject agentDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId());
            // The code rule number is built for the agent form using the request's organization,
            // not useOrgId. The same number is stored both as "number" and as "agentname".
            String number = CodeRuleServiceHelper.getNumber(GaiFormIdEnum.GAI_AGENT.getId(), agentDo, String.valueOf(RequestContext.get().getOrgId()));
            //智能体形象
            agentDo.set("picture", picture);
            //智能体名
            agentDo.set("name", name);
            //编号
            agentDo.set("number", number);
            //交互名
            agentDo.set("agentname", number);
            //描述
            agentDo.set("description", description);
            
            //智能体类型
            agentDo.set("type", AgentTypeEnum.CUSTOM.getId());
            //角色模式
            agentDo.set("rolemode", RoleModeEnum.REACT.getId());
            
            //背景色
            String bgColor = this.getPageCache().get("bgcolor");
            // Falls back to the fixed default colour when the picture selector never stored a
            // non-empty "bgcolor".
            agentDo.set("bgcolor",
                        StringUtils.isNotEmpty(bgColor) ? bgColor : "#EAF6FF");
            agentDo.set("creator", UserServiceHelper.getCurrentUser("id"));
            
            // masterid receives the id generated above with ID.genLongId, not the primary key
            // assigned at save.
            agentDo.set("masterid", id);
            //启用 - 禁用
            agentDo.set("enable", EnableEnum.NO.getKeyStr());
            //可见性 - 所有用户可见
            agentDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());            
	        //所属组织
            agentDo.set("org", rc.getOrgId());
            // createorg and useorg both take the chosen useOrgId, while org above is always the
            // request's organization.
            agentDo.set("createorg", useOrgId);
            agentDo.set("useorg", useOrgId);
            
            //创作风格
            agentDo.set("llmstyle", LlmStyle.BALANCE.getValue());
            
            // 获取语言模型列表
            String llmNumber = null;
            String llmName = null;
            // Entries are scanned in list order, and the first whose "active" equals Boolean.TRUE
            // wins. False, null or non-Boolean values are skipped. Example: [{active:false},
            // {active:true, number:"m2"}] gives llmNumber "m2".
            List<Map<String, Object>> serviceList = AiccService.getLlmList();
            for (Map<String, Object> service : serviceList) {
                if (Boolean.TRUE.equals(service.get("active"))) {
                    // 默认选择第一个模型作为智能体的模型
                    llmNumber = (String) service.get("number");
                    llmName = (String) service.get("name");
                    break;
                }
            }
	        
            // 确保模型信息存在
            if(StringUtils.isEmpty(llmNumber)) {
	            // With no active model, a message is shown and the method returns before anything
	            // is saved, so the dialog stays open.
	            this.getView().showConfirm(
                        ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。", "GaiAgentFormPlugin_1", "ai-gai-plugin"),
                        MessageBoxOptions.OK
                );
	            return;
            }
	        
            // 设置模型相关字段到智能体对象
            agentDo.set("llm", llmNumber);
            // Only the model's number and display name are copied; nothing else about the model is
            // stored on the agent.
            agentDo.set("llmname", llmName);

            //保存
            DynamicObject[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{agentDo});

	        //所属组织数据权限
            long orgId = rc.getOrgId();
            // The base-data add-new handler runs with the request's organization after the save
            // call, whether or not the save returned objects.
            BaseDataServiceHelper.baseDataAddnewHandler(agentDo, orgId);
            if (saveObjs != null && saveObjs.length > 0) {
                // The key is cast to Long and cached as a string. The list plugin reads and
                // removes LAST_ADD_AGENT_ID in its refresh callback to open the new agent.
                long pkValue = (Long) saveObjs[0].getPkValue();
                log.info("save success size: {} id:{}", saveObjs.length, pkValue);
                SessionCache.get().put("LAST_ADD_AGENT_ID", String.valueOf(pkValue));
                // The dialog closes only when the save result is non-empty.
                this.getView().close();
            }
        } else if (StringUtils.startsWithIgnoreCase(key, KEY_FLEX_PICTURE_CLICK)) {
            //点击智能体形象
	        showPictureSelector();
        }
    }
    
    /**
     * 显示智能体头像、背景色选择弹窗
     */
    private void showPictureSelector() {
        // The selector opens as a modal form and gets the current picture as a custom parameter.
        // The callback action id KEY_PICTURE routes its return to closedCallBack.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(GaiFormIdEnum.GAI_PICTURE_DLG.getId());
        fsp.setCustomParam("picture", this.getModel().getValue(KEY_PICTURE));
        fsp.setCloseCallBack(new CloseCallBack(this, KEY_PICTURE));

        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // The return data is expected to be a fastjson JSONObject with "picture" and "background".
        // A null return changes nothing.
        if (StringUtils.equalsIgnoreCase(KEY_PICTURE, actionId)) {
            //智能体形象选择返回
            JSONObject dataJo = (JSONObject)returnData;
            if (dataJo != null) {
                String picture = dataJo.getString("picture");
                String background = dataJo.getString("background");
                //设置实体值，界面控件自动刷新
	            if(StringUtils.isNotEmpty(background)){
		            // The picture is applied to the model only when a non-empty background came
		            // back. The background arrives without a leading '#', so "A1B2C3" becomes
		            // "#A1B2C3".
		            this.getModel().setValue("picture", picture);
		            background = String.format("#%s", background);
	            }
                //设置缓存
                this.getPageCache().put("bgcolor", background);

            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Every new record starts with the avatar that PictureAvatarService maps to the common
        // system agent's name.
        this.getModel().setValue(KEY_PICTURE, PictureAvatarService.getPictureByAgentName(SystemAgentEnum.COMMON_AGENT.getAgentName()));
    }
}
