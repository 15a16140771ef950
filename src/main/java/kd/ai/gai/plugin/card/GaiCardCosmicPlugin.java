/*
 * Drives a form that lists assistants on the left and shows the selected assistant's skills on the
 * right, either as a grid or as cards. Selecting an assistant row loads its skills through
 * SkillService, adds tool, prompt and knowledge counts for agent skills from AgentService, and
 * prompt and operation counts for process skills from their stored flow definitions, then sorts
 * them by order and fills both entries. The built skill list is kept in two instance fields keyed
 * by assistant id, so the two entry loads for one click share a single query; forceRefreshData
 * clears it. The current display mode is kept in the page cache, and clicks either switch that
 * mode or open the selected skill or assistant in a new tab.
 */
package kd.ai.gai.plugin.card;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * One instance is registered as the click, hyperlink, row click and list row click listener, so
 * every interaction on this form comes back to the methods below.
 */
public class GaiCardCosmicPlugin extends AbstractFormPlugin implements ItemClickListener, RowClickEventListener, ClickListener, HyperLinkClickListener, ListRowClickListener {

    private static final String KEY_BUTTON_COSMIC = "btncosmic";
    private static final String KEY_FLEX_AGENTLIST = "flex_agentlist";
    private static final String KEY_VECT_LIST = "vect_list";
    private static final String KEY_VECT_CARD = "vect_card";
    private static final String KEY_BUTTONAP = "buttonap";
    private static final String KEY_ASS = "open_ass";
    private static final String KEY_CARDENTRYROWAP = "cardentryrowap";

    /**
     * 智能助手的列表标题字段
     */
    private static final String KEY_LABEL_AGENTLIST_TITLE = "lbl_agentlist_title";

    private static final String KEY_LABEL_ASSLIST_TITLE = "lbl_asslist_title";

    private static final String KEY_BTN_ADDASSISTANT = "btn_addassistant";
    private static final String KEY_VECTOR_BTN_ADDASSISTANT = "vector_btn_addassistant";
    private static final String KEY_FLEX_BTN_ADDASSISTANT = "flex_btn_addassistant";

    private static final String KEY_BTN_ADDAGENT = "btn_addagent";
    private static final String KEY_FLEX_ADDAGENT = "flex_addagent";
    private static final String KEY_VECTOR_ADDAGENT = "vector_addagent";

    private static final String KEY_LBL_ADDGENT = "lbl_addgent";

    private static final String KEY_LBL_ADDPROCESS = "lbl_addprocess";

    private static final String KEY_AGENTLIST = "agentlist";

    private static final String KEY_AGENTID = "agentid";
    private static final String KEY_PICTURE = "picture";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SKILLTYPE = "skilltype";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MODIFIER = "modifier";
    private static final String KEY_MODIFYTIME = "modifytime";
    private static final String KEY_AGENTCARDLIST = "agentcardlist";
    /**
     * Same value as KEY_AGENTCARDLIST, so both constants name the one card entry control.
     */
    private static final String KEY_ASS_CARDLIST = "agentcardlist";
    private static final String KEY_CARD_AGENTID = "card_agentid";
    private static final String KEY_CARD_PICTURE = "card_picture";
    private static final String KEY_CARD_NUMBER = "card_number";
    private static final String KEY_CARD_NAME = "card_name";
    private static final String KEY_CARD_DESCRIPTION = "card_description";
    private static final String KEY_CARD_SKILLTYPE = "card_skilltype";
    private static final String KEY_CARD_PLUGIN = "card_plugin";
    private static final String KEY_CARD_OPERATION = "card_operation";
    private static final String KEY_CARD_PROMPT = "card_prompt";
    private static final String KEY_CARD_KNOWLEDGE = "card_knowledge";
    private static final String KEY_IMAGEAPCANGQIONG = "imageapcangqiong";
    /**
     * 列表显示方式缓存键
     */
    private static final String CacheKey_LISTMODE = "listmode";

    /**
     * Field on the gai_process record that holds the flow definition as a Base64 encoded string,
     * decoded in getProcessCosmicSkill.
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";
    /**
     * Skills built for cosmicSkillListAssistantId; null means nothing is cached and the next
     * getCosmicSkillList call queries again.
     */
    private List<GaiCardCosmicPlugin.CosmicSkill> cosmicSkillList;
    /**
     * Assistant id the cached list belongs to; it only counts while cosmicSkillList is not null.
     */
    private long cosmicSkillListAssistantId;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Every key here is routed to click, which acts only on the keys its switch names.
        addClickListeners(KEY_BUTTON_COSMIC,
                KEY_VECT_LIST, KEY_VECT_CARD, KEY_ASS, KEY_BUTTONAP,
                KEY_BTN_ADDASSISTANT, KEY_VECTOR_BTN_ADDASSISTANT, KEY_FLEX_BTN_ADDASSISTANT,
                KEY_LBL_ADDGENT, KEY_LBL_ADDPROCESS);
        // Hyperlinks in the grid reach hyperLinkClick, which reacts only to the number column.
        EntryGrid entryGrid = this.getControl(KEY_AGENTLIST);
        entryGrid.addHyperClickListener(this);
        // The assistant list gets row, list row and click listeners; listRowClick is the one that
        // loads the skills for the chosen assistant.
        BillList billList = this.getControl("billlistap_ass");
        billList.addRowClickListener(this);
        billList.addListRowClickListener(this);
        billList.addClickListener(this);
    }

    /**
     * 功能说明：智能助手 左侧分录单击事件
     */
    public void listRowClick(ListRowClickEvent evt){
        // An empty selection is ignored; only the first selected row is used, and its primary key
        // is cast to Long, so the assistant list must be keyed by a long id.
        if (!((BillList)evt.getSource()).getSelectedRows().isEmpty()) {
            long ass_pkId = (Long) ((BillList)evt.getSource()).getSelectedRows().get(0).getPrimaryKeyValue();
            // Both loads ask getCosmicSkillList for the same id, so the first call queries the
            // services and the second reuses the cached list.
            loadAgentCardList(ass_pkId);
            loadAgentList(ass_pkId);
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens the skill using the grid's current selection, so the clicked row must already be
        // selected.
        if (hyperLinkClickEvent.getFieldName().equals(KEY_NUMBER)) {
            showSelectedSkillinfo(ListMode.List);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source control's key chooses the action; keys without a case fall out of the switch
        // with no effect.
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case KEY_BUTTONAP:
                showSelectedSkillinfo(ListMode.Card);
                break;
            case KEY_VECT_LIST:
                switchAgentListMode(ListMode.List);
                break;
            case KEY_VECT_CARD:
                switchAgentListMode(ListMode.Card);
                break;

            case KEY_BTN_ADDASSISTANT:
            case KEY_VECTOR_BTN_ADDASSISTANT:
            case KEY_FLEX_BTN_ADDASSISTANT:
                break;
            // Opens the configuration page of the assistant selected in the left list.
            case KEY_BUTTON_COSMIC:

                showSelectedAssInfo();

                break;


        }
    }

    /**
     * The mode argument picks which control to read, not the mode stored in the page cache: the
     * card entry for Card and the grid for List. It takes the id and type of the first selected
     * row, stops when nothing is selected or the id is 0, and opens the agent form or the
     * gai_process form in edit mode in a new main tab.
     */
    private void showSelectedSkillinfo(ListMode listMode) {
        Long agentId = 0L;
        String type;
        if (listMode == ListMode.Card) {
            CardEntry cardEntry = (CardEntry) this.getControl(KEY_ASS_CARDLIST);
            int[] selRowIndex = cardEntry.getSelectRows();
            if (selRowIndex.length == 0) {
                return;
            }
            // Card rows use the card_ prefixed fields; only the first selected index is read even
            // when several rows are selected.
            agentId = cardEntry.getEntryData().getDataEntitys()[selRowIndex[0]].getLong(KEY_CARD_AGENTID);
            type = cardEntry.getEntryData().getDataEntitys()[selRowIndex[0]].getString(KEY_CARD_SKILLTYPE);
        } else {
            EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_AGENTLIST);
            int[] selRowIndex = entryGrid.getSelectRows();
            if (selRowIndex.length == 0) {
                return;
            }
            agentId = entryGrid.getEntryData().getDataEntitys()[selRowIndex[0]].getLong(KEY_AGENTID);
            type = entryGrid.getEntryData().getDataEntitys()[selRowIndex[0]].getString(KEY_SKILLTYPE);
        }

        // A zero id means the row carries no skill, so nothing is opened.
        if (agentId == 0L) {
            return;
        }

        // The type field was filled from Skill.getType, so it is compared with the enum's string
        // form; every type other than AGENT opens the process form.
        if (type.equals(Skill.Type.AGENT.toString())) {
            new ShowBillAction(GaiFormIdEnum.GAI_AGENT.getId(), ShowType.MainNewTabPage, agentId, OperationStatus.EDIT).operate(this.getView());
        } else {
            new ShowBillAction("gai_process", ShowType.MainNewTabPage, agentId, OperationStatus.EDIT).operate(this.getView());
        }
    }

    /**
     * Opens the first selected assistant's config page, titled with its name. It does nothing when
     * no row is selected in the assistant list, or if the assistant no longer exists.
     */
    private void showSelectedAssInfo(){
        BillList billList = this.getControl("billlistap_ass");
        if (billList.getSelectedRows().isEmpty()) {
            return;
        }
        Object pkId = billList.getSelectedRows().get(0).getPrimaryKeyValue();
        Assistant assistant = AssistantService.getOne((Long)pkId);
        if (assistant!=null) {
            new ShowBillAction("gai_gpt_assistant_config", ShowType.MainNewTabPage, pkId, OperationStatus.EDIT, assistant.getName()).operate(this.getView());
        }
    }

    /**
     * Only acts when the requested mode differs from the cached one: it stores the new mode, shows
     * exactly one of the grid and the card entry, and colors the active icon with the user's theme
     * color and the other grey. Example: on first load the cache is empty, getListMode returns
     * List, the request is Card, so the cards appear and the grid is hidden.
     */
    private void switchAgentListMode(ListMode newMode) {

        ListMode oldMode = getListMode();

        if (oldMode != newMode) {
            setListMode(newMode);
            boolean bListMode = newMode == ListMode.List;
            boolean bCardMode = newMode == ListMode.Card;
            getView().setVisible(bListMode, new String[]{KEY_AGENTLIST});
            getView().setVisible(bCardMode, new String[]{KEY_AGENTCARDLIST});
            // Color.decode parses strings such as "#999999", so the theme color read below must
            // have that form.
            FormPulginUtil.setForeColor(getView(), KEY_VECT_LIST, bListMode ? Color.decode(getThemeColor()) : Color.decode("#999999"));
            FormPulginUtil.setForeColor(getView(), KEY_VECT_CARD, bCardMode ? Color.decode(getThemeColor()) : Color.decode("#999999"));
        }
    }

    public String getThemeColor() {
        // Reads the current user's theme settings and returns the value stored under the "color"
        // key.
        Map<String, Object> map = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId());
        return (String) map.get("color");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reloads the assistant list, forces card mode, then selects the first assistant and
        // writes the assistant count into the list title.
        super.afterBindData(e);
        refreshData();
        switchAgentListMode(ListMode.Card);
        BillList billList = (BillList) this.getControl("billlistap_ass");
        // With three rows the title reads "助手列表，共3个"; the whole block is skipped when the list has
        // no row collection.
        if (billList.getCurrentListAllRowCollection()!=null) {
            billList.entryRowClick(0);
            billList.selectRows(0);
            int size = billList.getCurrentListAllRowCollection().size();
            Label label  = (Label) this.getControl("lbl_asslist_title");
            label.setText("助手列表，共"+size+"个");
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only the "refreshFromGridContainer" event is handled; it reloads with the skill cache
        // cleared.
        if (e.getKey().equals("refreshFromGridContainer")) {
            forceRefreshData();
        }
    }

    private void forceRefreshData() {
        // Clearing the cached list makes the next getCosmicSkillList call query again even for the
        // same assistant id.
        cosmicSkillList = null;
        refreshData();
    }

    private void refreshData() {
        // Reloads the assistant list, then clicks and selects row 0 so the first assistant is
        // current again after the reload.
        BillList billList = (BillList) this.getControl("billlistap_ass");
        billList.refreshData();
        billList.entryRowClick(0);
        billList.selectRows(0);
    }

    /**
     * Rebuilds the card entry for the given assistant: the entry data is deleted, rows are created
     * for the skill count, then the collection is cleared and refilled with new DynamicObjects of
     * the entry's type, and the model cache and view are updated so the cards show the new rows.
     */
    private void loadAgentCardList(long assId) {

        List<GaiCardCosmicPlugin.CosmicSkill> cosmicSkillList = getCosmicSkillList(assId);

        getModel().deleteEntryData("agentcardlist");

        if (!cosmicSkillList.isEmpty()) {
            getModel().batchCreateNewEntryRow("agentcardlist", cosmicSkillList.size());
        }

        DynamicObjectCollection rows = getModel().getEntryEntity("agentcardlist");
        // The entry type is looked up by name so each new row matches the card entry's field
        // layout.
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get("agentcardlist");
        rows.clear();

        for (int i = 0; i < cosmicSkillList.size(); i++) {
            GaiCardCosmicPlugin.CosmicSkill cosmicSkill = cosmicSkillList.get(i);
            DynamicObject row = new DynamicObject(entryType);

            row.set(KEY_CARD_AGENTID, cosmicSkill.getSkill().getId());
            String picUrl = cosmicSkill.getSkill().getPicture();

            // A skill with no picture gets the common agent picture, built from the client context
            // path plus that picture path.
            if (StringUtils.isEmpty(picUrl)) {
                picUrl = getHost() + SystemAgentEnum.COMMON_AGENT.getPicture();
            }

            row.set(KEY_CARD_PICTURE, picUrl);
            row.set(KEY_CARD_NAME, cosmicSkill.getSkill().getName());
            row.set(KEY_CARD_DESCRIPTION, cosmicSkill.getSkill().getServiceDes());
            row.set(KEY_CARD_SKILLTYPE, cosmicSkill.getSkill().getType());

            // Agent skills carry tool, prompt and knowledge counts and process skills carry prompt
            // and operation counts; counts that were never set stay 0.
            row.set(KEY_CARD_PLUGIN, cosmicSkill.getToolCount());
            row.set(KEY_CARD_PROMPT, cosmicSkill.getPromptCount());
            row.set(KEY_CARD_KNOWLEDGE, cosmicSkill.getRepoCount());
            row.set(KEY_CARD_OPERATION, cosmicSkill.getOperationCount());
            rows.add(row);
        }

        getModel().updateEntryCache(rows);
        getView().updateView(KEY_AGENTCARDLIST);
    }
    /**
     * Drops one trailing slash from the client context path, so "a/b/" becomes "a/b" before a
     * picture path is appended.
     */
    private String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    private void setListMode(ListMode listMode) {
        // The mode is stored by enum name in the page cache so it persists across requests of this
        // page.
        this.getPageCache().put(CacheKey_LISTMODE, listMode.name());
    }

    private ListMode getListMode() {
        String sCacheValue = this.getPageCache().get(CacheKey_LISTMODE);

        // A missing value defaults to List and is written back, so later reads find it; any stored
        // value must be an enum name for valueOf.
        if (StringUtils.isEmpty(sCacheValue)) {
            setListMode(ListMode.List);
            return ListMode.List;
        }

        return ListMode.valueOf(sCacheValue);
    }

    /**
     * Same rebuild as loadAgentCardList but for the grid, which also shows the skill number and no
     * counts.
     */
    private void loadAgentList(long assId) {

        List<GaiCardCosmicPlugin.CosmicSkill> cosmicSkillList = getCosmicSkillList(assId);

        getModel().deleteEntryData("agentlist");

        if (!cosmicSkillList.isEmpty()) {
            getModel().batchCreateNewEntryRow("agentlist", cosmicSkillList.size());
        }

        DynamicObjectCollection rows = getModel().getEntryEntity("agentlist");
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get("agentlist");
        rows.clear();

        for (GaiCardCosmicPlugin.CosmicSkill cosmicSkill : cosmicSkillList) {
            DynamicObject row = new DynamicObject(entryType);

            row.set(KEY_AGENTID, cosmicSkill.getSkill().getId());
            String picUrl = cosmicSkill.getSkill().getPicture();

            if (StringUtils.isEmpty(picUrl)) {
                picUrl = getHost() + SystemAgentEnum.COMMON_AGENT.getPicture();
            }

            row.set(KEY_PICTURE, picUrl);
            row.set(KEY_NUMBER, cosmicSkill.getSkill().getNumber());
            row.set(KEY_NAME, cosmicSkill.getSkill().getName());
            row.set(KEY_DESCRIPTION, cosmicSkill.getSkill().getServiceDes());
            row.set(KEY_SKILLTYPE, cosmicSkill.getSkill().getType());
            rows.add(row);
        }

        getModel().updateEntryCache(rows);
        getView().updateView(KEY_AGENTLIST);
    }
    /**
     * Returns the cached list of the same assistant. The first call after a cache clear, or for
     * another assistant, queries SkillService.
     */
    private List<GaiCardCosmicPlugin.CosmicSkill> getCosmicSkillList(long assistantId) {

        // Reuse needs both a non-null list and a matching id; switching assistants always triggers
        // a new query.
        if (cosmicSkillList != null && cosmicSkillListAssistantId == assistantId) {
            return cosmicSkillList;
        }
        cosmicSkillListAssistantId = assistantId;

        cosmicSkillList = new ArrayList<>(10);
        // Both extra filters are passed as null, so only the assistant id narrows the skill query.
        List<Skill> skillList = SkillService.getList(assistantId, null, null);
        if (skillList != null && !skillList.isEmpty()) {
            cosmicSkillList = convertSkillListToCosmicSkillList(skillList);
            return cosmicSkillList;
        }

        // An assistant with no skills is cached as an empty list, so repeated loads for it do not
        // query again until the cache is cleared.
        cosmicSkillList = Collections.emptyList();
        return cosmicSkillList;
    }

    /**
     * 获取技能列表中的智能体字典
     */
    private Map<Long, Agent> getAgentMap(List<Skill> skillList) {

        // Only AGENT skills are collected; their string ids are parsed with Long.parseLong, which
        // throws on a non-numeric id.
        List<Long> agentSkillIdList = new ArrayList<>(skillList.size());

        for (Skill skill : skillList) {
            if (skill.getType() == Skill.Type.AGENT) {
                agentSkillIdList.add(Long.parseLong(skill.getId()));
            }
        }

        List<Agent> agentList = getAgentList(agentSkillIdList);
        // Agents are keyed by agentId so getAgentCosmicSkill can find each one by its skill id; a
        // duplicate agentId keeps the last agent.
        Map<Long, Agent> mapAgent = new HashMap<>(agentList.size());

        ListIterator<Agent> listIterator = agentList.listIterator();
        while (listIterator.hasNext()) {
            Agent agent = listIterator.next();
            mapAgent.put(agent.getAgentId(), agent);
        }

        return mapAgent;
    }

    private List<Agent> getAgentList(List<Long> agentIdList) {
        // Asks AgentService for the agents with the given ids using a page size of -1; a result
        // with a null list yields an empty list instead.
        PageQuery query = new PageQuery();
        query.setPageSize(-1);
        query.setIdList(agentIdList);

        PageResult<Agent> agentPageResult = AgentService.getAgentPage(query);
        List<Agent> agentList = Collections.emptyList();
        if (agentPageResult.getList() != null) {
            agentList = agentPageResult.getList();
        }

        return agentList;
    }

    /**
     * 获取技能列表中的流程的统计信息
     */
    private List<GaiCardCosmicPlugin.CosmicSkill> getProcessCosmicSkill(List<Skill> skillList) {
        // Only PROCESS skills are counted here; agent skills are handled by getAgentCosmicSkill.
        List<Skill> processSkillList = skillList.stream().filter(skill -> skill.getType() == Skill.Type.PROCESS).collect(Collectors.toList());

        List<Long> processSkillIdList = new ArrayList<>(processSkillList.size());
        for (Skill skill : processSkillList) {
            processSkillIdList.add(Long.parseLong(skill.getId()));
        }

        // With no process skills the record lookup is skipped entirely.
        if (processSkillIdList.isEmpty()) {
            return Collections.emptyList();
        }

        String sSelectFields = String.format("%s,%s", "id", KEY_PROCESS_FLOWSTR);
        // Loads only the id and flow fields of the matching gai_process records; the map is looked
        // up with Long keys, so the records' ids must be long values.
        Map<Object, DynamicObject> processMap =
                BusinessDataServiceHelper.loadFromCache("gai_process", sSelectFields,
                        new QFilter[]{new QFilter("id", "in", processSkillIdList.toArray())});
        List<GaiCardCosmicPlugin.CosmicSkill> cosmicSkills = new ArrayList<>(processSkillList.size());

        ListIterator<Skill> skillListIterator = processSkillList.listIterator();
        while (skillListIterator.hasNext()) {

            Skill skill = skillListIterator.next();
            GaiCardCosmicPlugin.CosmicSkill cosmicSkill = new GaiCardCosmicPlugin.CosmicSkill(skill);
            DynamicObject process = processMap.getOrDefault(Long.parseLong(skill.getId()), null);
            // A skill with no record or an empty flow is still listed, with its prompt and
            // operation counts left at 0.
            if (process != null) {
                String sFlow = process.getString(KEY_PROCESS_FLOWSTR);
                if (StringUtils.isNotEmpty(sFlow)) {
                    // Each JavaPluginAction counts as an operation and each LLMAction as a prompt;
                    // other action types add nothing. Example: two LLM actions and one Java plugin
                    // action give prompts 2 and operations 1.
                    Flow flow = JsonUtil.fromBase64String(sFlow);

                    List<Action> actions = flow.getActions();
                    int promptCount = 0;
                    int operationCount = 0;
                    for (Action action : actions) {
                        if (action instanceof JavaPluginAction) {
                            operationCount++;
                        }

                        if (action instanceof LLMAction) {
                            promptCount++;
                        }
                    }

                    cosmicSkill.setPromptCount(promptCount);
                    cosmicSkill.setOperationCount(operationCount);
                }
            }

            cosmicSkills.add(cosmicSkill);
        }

        return cosmicSkills;
    }

    /**
     * 获取技能列表中的智能体的统计信息
     */
    private List<GaiCardCosmicPlugin.CosmicSkill> getAgentCosmicSkill(List<Skill> skillList) {

        // Only AGENT skills are kept before the agents are fetched in one batch through
        // getAgentMap.
        List<Skill> agentSkillList = skillList.stream().filter(skill -> skill.getType() == Skill.Type.AGENT).collect(Collectors.toList());
        Map<Long, Agent> mapAgent = getAgentMap(agentSkillList);

        List<GaiCardCosmicPlugin.CosmicSkill> cosmicSkillList = new ArrayList<>(agentSkillList.size());
        ListIterator<Skill> skillListIterator = agentSkillList.listIterator();

        while (skillListIterator.hasNext()) {

            Skill skill = skillListIterator.next();
            GaiCardCosmicPlugin.CosmicSkill cosmicSkill = new GaiCardCosmicPlugin.CosmicSkill(skill);
            // A skill whose agent was not returned is still listed, with its tool, prompt and
            // knowledge counts left at 0.
            Agent agent = mapAgent.getOrDefault(Long.parseLong(skill.getId()), null);

            if (agent != null) {

                List<Tool> toolList = agent.getToolList();
                // A null list counts as zero items; the same rule is applied to the prompt and
                // knowledge lists below.
                int count = toolList == null ? 0 : toolList.size();
                cosmicSkill.setToolCount(count);

                List<Prompt> promptList = agent.getPromptList();
                count = promptList == null ? 0 : promptList.size();
                cosmicSkill.setPromptCount(count);

                List<Repo> repoList = agent.getRepoList();
                count = repoList == null ? 0 : repoList.size();
                cosmicSkill.setRepoCount(count);
            }

            cosmicSkillList.add(cosmicSkill);

        }

        return cosmicSkillList;
    }

    /**
     * 将技能列表转化为智能体统计信息列表
     */
    private List<GaiCardCosmicPlugin.CosmicSkill> convertSkillListToCosmicSkillList(List<Skill> skillList) {

        // Null or empty input gives an immutable empty list without querying either service.
        if (skillList == null || skillList.isEmpty()) {
            return Collections.emptyList();
        }

        List<GaiCardCosmicPlugin.CosmicSkill> allSkillList = new ArrayList<>(skillList.size());
        // 获取技能列表中的智能体技能数据
        List<GaiCardCosmicPlugin.CosmicSkill> agentSkillList = getAgentCosmicSkill(skillList);
        // 获取技能列表中的流程技能数据
        List<GaiCardCosmicPlugin.CosmicSkill> processSkillList = getProcessCosmicSkill(skillList);

        // Agents are added first and processes after; List.sort is stable, so agent A(order 2),
        // agent B(order 1) and process P(order 1) end up as B, P, A.
        allSkillList.addAll(agentSkillList);
        allSkillList.addAll(processSkillList);

        allSkillList.sort(Comparator.comparingInt(skill -> skill.getSkill().getOrder()));

        return allSkillList;
    }

    /**
     * 列表显示方式
     */
    private enum ListMode {
        List,
        Card
    }

    /**
     * Pairs a Skill with the counts shown on its card; every count starts at 0 and is set only by
     * the builder for that skill's type.
     */
    private static class CosmicSkill {

        Skill skill;
        int toolCount;
        int promptCount;
        int repoCount;
        int operationCount;

        public Skill getSkill() {
            return skill;
        }

        public void setSkill(Skill skill) {
            this.skill = skill;
        }

        public CosmicSkill(Skill skill) {
            this.skill = skill;
        }

        /**
         * 获取 toolCount
         *
         * @return toolCount
         */
        public int getToolCount() {
            return toolCount;
        }

        /**
         * 设置 toolCount
         *
         * @param toolCount toolCount
         */
        public void setToolCount(int toolCount) {
            this.toolCount = toolCount;
        }

        /**
         * 获取 promptCount
         *
         * @return promptCount
         */
        public int getPromptCount() {
            return promptCount;
        }

        /**
         * 设置 promptCount
         *
         * @param promptCount promptCount
         */
        public void setPromptCount(int promptCount) {
            this.promptCount = promptCount;
        }

        /**
         * 获取 repoCount
         *
         * @return repoCount
         */
        public int getRepoCount() {
            return repoCount;
        }

        /**
         * 设置 repoCount
         *
         * @param repoCount repoCount
         */
        public void setRepoCount(int repoCount) {
            this.repoCount = repoCount;
        }

        /**
         * 获取 operationCount
         *
         * @return operationCount
         */
        public int getOperationCount() {
            return operationCount;
        }

        /**
         * 设置 operationCount
         *
         * @param operationCount operationCount
         */
        public void setOperationCount(int operationCount) {
            this.operationCount = operationCount;
        }
    }
}
