/*
 * Drives the agent list page. On open, each agent whose picture path matches the preset-path
 * pattern goes through the preset-avatar check. Before a delete, it cancels the operation if any
 * selected agent is referenced by an agent-type skill and lists those agents' numbers in a tip.
 * When a child form closes with action "refresh", it opens in edit mode the agent id that the
 * create dialog left in session cache, then refreshes the list. A static helper builds combo items
 * for active, non-limited language models.
 */
package kd.ai.gai.plugin.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class GaiAgentListPlugin extends AbstractListPlugin {

    public static final String KEY_TBL_SYNC = "sync";
    public static final String KEY_NEW_AGENT = "newagent";

    public static Map<String, String> mapLlm = new HashMap<>(16);

    /**
     * 构建语言模型下拉项
     */
    public static List<ComboItem> createLlmComboItem(){
        // 获取语言模型列表
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        // The capacity is the full list size, but the result can be shorter after filtering.
        List<ComboItem> list = new ArrayList<>(serviceList.size());

        for (Map<String, Object> service : serviceList){
            // "limit" is unboxed to a primitive boolean, so every entry has to carry a Boolean
            // value there.
            boolean isLimit = (boolean)service.get("limit");
            //跳过受限模型
            if(isLimit){
                continue;
            }
            ComboItem comboItem = new ComboItem();
            //只取当前启用的
            if(Boolean.TRUE.equals(service.get("active"))){
                comboItem.setCaption(new LocaleString(service.get("name") + ResManager.loadKDString("（实例已配置）", "GaiAgentFormPlugin_36", "ai-gai-plugin")));
                comboItem.setValue((String)service.get("number"));
                list.add(comboItem);
            }
        }
        return list;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //加载使用预置头像的智能体
        DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), "id,picture",
                new QFilter("picture", "like", "/kingdee/%").toArray());
        // Only agents whose picture matches the preset-path pattern are loaded, with just id and
        // picture, and each is passed to AgentService.checkPictureIfPreset.
        if (agentDoArr != null && agentDoArr.length > 0){
            for (DynamicObject agentDo : agentDoArr){
                //检查智能体预置头像
                AgentService.checkPictureIfPreset(agentDo);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Delete operations with a non-empty selection are checked; every other operation
        // passes untouched.
        if (source instanceof Delete){
            Delete delete = (Delete) source;
            ListSelectedRowCollection listSelectedData = delete.getListSelectedData();
            if (listSelectedData != null && listSelectedData.size() > 0){
                Object[] pkArray = listSelectedData.getPrimaryKeyValues();
                List<Long> usedAgentIdList = new ArrayList<>(3);
                // This finds skills of type AGENT whose skillid is one of the selected primary
                // keys, so each skillid is the id of an agent that a skill uses.
                DynamicObjectCollection skillDoArr = QueryServiceHelper.query(GaiFormIdEnum.GAI_SKILL.getId(), "id,skillid",
                        new QFilter("skilltype", "=", Skill.Type.AGENT.name())
                        .and("skillid", "in", Arrays.asList(pkArray)).toArray());
                
                if (skillDoArr != null){
                    for (DynamicObject skillDo : skillDoArr){
                        usedAgentIdList.add(skillDo.getLong("skillid"));
                    }
                }
                // The referencing agents are loaded in full by id, using the agent entity type
                // taken from a fresh empty object, so their numbers can be shown.
                DynamicObject[] usedAgentDoArr = BusinessDataServiceHelper.load(usedAgentIdList.toArray(), BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId()).getDynamicObjectType());
                List<String> numberList = new ArrayList<>(3);
                if (usedAgentDoArr != null){
                    for (DynamicObject usedAgentDo : usedAgentDoArr){
                        numberList.add(usedAgentDo.getString("number"));
                    }
                }
                // Any referenced agent cancels the whole delete. Numbers are joined with commas,
                // for example "A001,A002", into the tip, which stays for 10000 ms.
                if (CollectionUtils.isNotEmpty(numberList)) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("%s已被使用，不允许删除", "Common_DELETE_1", "ai-gai-plugin"), StringUtils.join(numberList.toArray(), ",")
                            ), 10000);
                    args.setCancel(true);
                }                
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The cached id is read and then removed, so each new agent is opened only once even if
        // "refresh" callbacks repeat.
        if (StringUtils.equalsIgnoreCase("refresh", actionId)){
            // 若存在新建的智能体，则打开其编辑页面，然后刷新列表
            String lastNewAgentId = SessionCache.get().get("LAST_ADD_AGENT_ID");
            SessionCache.get().remove("LAST_ADD_AGENT_ID");

            if (lastNewAgentId != null && lastNewAgentId.length() > 0){
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(GaiFormIdEnum.GAI_AGENT.getId());
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.EDIT);

                // The id was stored as a string by the create dialog, so it is parsed back to long
                // for the edit page, which opens in a new main tab.
                billShowParameter.setPkId(Long.parseLong(lastNewAgentId));
                this.getView().showForm(billShowParameter);
            }
            ((IListView)this.getView()).refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        

    }
}
