/*
 * Backs the user like and dislike feedback list with a custom data provider and opens the matching
 * session log when a session code is clicked. Before each page load the provider turns an
 * assistant filter, which holds the name the user typed, into an id filter by looking up assistant
 * configs. After loading, it replaces each row's stored assistant id with that assistant's name.
 * The hyperlink handler goes from the feedback row to its gai_log record by session code and opens
 * gai_log_view in a new tab.
 */
package kd.ai.gai.plugin.trace;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 用户点赞点踩列表插件
 */
public class GaiUserFeedBackPlugin extends AbstractListPlugin {

    /**
     * Every page load of the list then goes through FeedBackDataProvider.getData instead of the
     * default query.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 自定义数据集
        args.setListDataProvider(new FeedBackDataProvider());
    }

    /**
     * Rewrites the list's filters before querying and rewrites one column of the returned rows
     * after querying, both inside getData.
     */
    public static class FeedBackDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List<QFilter> qFilters = this.getQFilters();
            List<QFilter> newFilterList = new ArrayList<>(5);
            List<String> assistantIds = new ArrayList<>();
            boolean assistantFiltered = false;
            for (QFilter qFilter : qFilters) {
                String properties = qFilter.getProperty();
                switch (properties) {
                    case "assistantid": {
                        //本来就是id，填写之后是name，所以这里需要查询出name对相关的id
                        String assistantProperties = "id,name";
                        // The filter object is changed in place, so the user's operator and value
                        // are kept and only the field changes: for example assistantid = "Sales"
                        // becomes name = "Sales" and is run against gai_gpt_assistant_config.
                        qFilter.setProperty("name");
                        // Remembers that an assistant filter existed, so that zero matching
                        // assistants can be told apart from no assistant filter at all.
                        assistantFiltered = true;

                        DynamicObject[] assistantCollection = BusinessDataServiceHelper.load("gai_gpt_assistant_config",
                            assistantProperties, qFilter.toArray());
                        for (DynamicObject assistantDynamicObject : assistantCollection) {
                            String id = assistantDynamicObject.getString("id");
                            String name = assistantDynamicObject.getString("name");
                            assistantIds.add(id);
                        }
                        break;
                    }
                    default: {
                        // Filters on any other field pass through unchanged.
                        newFilterList.add(qFilter);
                        break;
                    }
                }
            }
            // The original list is emptied before setQFilters, so only the rewritten set is
            // applied to the query.
            this.getQFilters().clear();
            // When an assistant filter was given but no assistant name matches, a condition that
            // matches no row is added.
            if (assistantIds.size() != 0) {
                // For example, if two configs named like the input have ids 101 and 102, the list
                // is limited to assistantid in (101, 102).
                QFilter agentQfilter = new QFilter("assistantid", "in", assistantIds);
                newFilterList.add(agentQfilter);
            } else if (assistantFiltered) {
                newFilterList.add(new QFilter("assistantid", "=", "").and(new QFilter("assistantid", "!=", "")));
            }
            this.setQFilters(newFilterList);
            DynamicObjectCollection rows = super.getData(start, limit);
            // 通过业务模型id获取模型名称，来展示
            for (DynamicObject childDynamicObject : rows) {
                // Each row costs one more config lookup; the id must parse as a long, and the
                // column ends up empty when the id is blank or no config has it.
                String assistantId = childDynamicObject.getString("assistantid");
                if (StringUtils.isNotEmpty(assistantId)) {
                    long assistantInt = Long.parseLong(assistantId);
                    QFilter assistantQFilter = new QFilter("id", "=", assistantInt);
                    DynamicObject assistantDynamic = BusinessDataServiceHelper.loadSingle("gai_gpt_assistant_config",
                        assistantQFilter.toArray());
                    if (assistantDynamic != null) {
                        String assistantName = assistantDynamic.getString("name");
                        childDynamicObject.set("assistantid", assistantName);
                    } else {
                        childDynamicObject.set("assistantid", "");
                    }
                } else {
                    childDynamicObject.set("assistantid", "");
                }
            }
            // The number format provider is built from the same rows that are returned.
            this.getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), rows));
            return rows;
        }
    }

    /**
     * 会话编码列超链接点击事件处理
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the session code column is handled here; clicks on other columns keep their default
        // behaviour.
        if ("chatsessionid".equals(fieldName)) {
            HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
            BillList billList = (BillList)clickEvent.getSource();
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            // The list's primary key is expected to be a Long.
            long pkId = (Long)selectedRow.getPrimaryKeyValue();
            DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId,"gai_chat_msg_feedback");
            if(rowData!=null){
                // 打开会话记录详情的界面
                String chatSessionId = rowData.getString("chatsessionid");
                QFilter qFilter = new QFilter("chatsessionid", "=", chatSessionId);
                // The log record found by session code supplies the sessionid, which is passed to
                // the view as its id parameter.
                DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle("gai_log", qFilter.toArray());
                if (logDynamicObject != null) {
                    String sessionId = logDynamicObject.getString("sessionid");
                    long session = Long.parseLong(sessionId);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("gai_log_view");
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCustomParam("id", session);
                    showParameter.setCustomParam("chatSessionId", chatSessionId);
                    showParameter.setCustomParam("origin", "session");
                    // The tab caption shows the first eight characters of the session code.
                    showParameter.setCaption(String.format("会话详情-%s", chatSessionId.substring(0, 8)));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                } else {
                    // Raised when the feedback row has a session code that no gai_log record
                    // carries.
                    throw new KDBizException("没有对应的chatsessionid");
                }
            }
            // Cancelled whether or not a form was opened, so the list's default hyperlink action
            // never runs for this column.
            args.setCancel(true);
        }
    }
}
