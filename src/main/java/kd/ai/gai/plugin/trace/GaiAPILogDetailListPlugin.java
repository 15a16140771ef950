/*
 * A list page of API call detail records from gai_api_detail. When the page is opened with the
 * custom parameters apiInfoId, startTime and endTime, it uses them as default values in the common
 * filter panel. It swaps in its own data provider, which rewrites each row's errcode into a
 * display label. A click on the chatsessionid hyperlink loads the clicked record and checks that a
 * session can be found for that chat session. It then opens gai_log_view as a new main tab, and
 * the default hyperlink action is cancelled.
 */
package kd.ai.gai.plugin.trace;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * API 调用明细的列表插件
 */
public class GaiAPILogDetailListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(GaiAPILogDetailListPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String API_INFO_CHACHE_KEY = "api_info_cache";
    private static final String API_INFO_ID_CHACHE_KEY = "api_info_id_cache";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 过滤容器初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Columns are matched with contains, so any field name that includes the fragment is
        // treated as that column.
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            // 初始化 gai_api_info 单据编号参数
            if (filterColumn.getFieldName().contains("apiinfo.number")) {
                // The value is passed on through toString, so the caller may supply any type. If
                // the parameter is absent, the column keeps its own default.
                Object apiInfoId = this.getView().getFormShowParameter().getCustomParam("apiInfoId");
                if (null != apiInfoId) {
                    filterColumn.setDefaultValue(apiInfoId.toString());
                }
            } else if (filterColumn.getFieldName().contains("createtime")) {
                // 初始化创建时间
                Object startTime = this.getView().getFormShowParameter().getCustomParam("startTime");
                Object endTime = this.getView().getFormShowParameter().getCustomParam("endTime");
                // A time default is set only when both bounds are present, added in start-then-end
                // order as a range. If only one bound is given, no default is set.
                if (startTime != null && endTime != null) {
                    List<Object> time = new ArrayList<>();
                    time.add(startTime);
                    time.add(endTime);
                    filterColumn.setDefaultValues(time);
                }
            }
        }
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
        // The event source is expected to be the bill list, and its current selected row gives the
        // key of the row whose link was clicked.
        BillList billList = (BillList) clickEvent.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // The primary key is unboxed to a primitive long and the full gai_api_detail record is
        // loaded for it.
        long pkId = (long) selectedRow.getPrimaryKeyValue();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "gai_api_detail");

        // Only the chatsessionid column opens a form. Clicks on other columns go straight to the
        // cancel below.
        if (StringUtils.equals(fieldName, "chatsessionid")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_log_view");
            showParameter.setStatus(OperationStatus.VIEW);
            String chatSessionId = rowData.getString("chatsessionid");
            showParameter.setCustomParam("chatSessionId", chatSessionId);
            switch (fieldName) {
                case "chatsessionid":
                    // 校验该 chatsessionid 是否存在对应的会话日志
                    QFilter chatsessionFilter = new QFilter("chatsessionid", "=", chatSessionId);
                    // The first check looks for a gai_log record with this chatsessionid. The
                    // session id that is opened is read from this record.
                    DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle("gai_log", chatsessionFilter.toArray());
                    if (logDynamicObject == null) {
                        throw new KDBizException(ResManager.loadKDString("没有对应的chatsessionid", "GaiAPILogDetailListPlugin_15173921", "ai-gai-plugin", new Object[0]));
                    }
                    // The second check needs a session id to be resolvable through SessionLogUtil.
                    // Its returned value only gates the open, and both failures raise the same
                    // localized message.
                    Long querySessionId = SessionLogUtil.querySessionIdByChatSessionId(chatSessionId);
                    if (querySessionId == null) {
                        throw new KDBizException(ResManager.loadKDString("没有对应的chatsessionid", "GaiAPILogDetailListPlugin_15173921", "ai-gai-plugin", new Object[0]));
                    }
                    // The viewer gets origin "session" and the gai_log record's sessionid as its
                    // id.
                    long sessionId = logDynamicObject.getLong("sessionid");
                    showParameter.setCustomParam("origin", "session");
                    showParameter.setCustomParam("id", sessionId);
                    String message = ResManager.loadKDString("会话详情", "GaiAPILogDetailListPlugin_0", "ai-gai-plugin", new Object[0]);
                    // The tab caption is the localized title, a hyphen, and at most the first eight
                    // characters of chatsessionid.
                    showParameter.setCaption(String.format("%s-%s", message, StringUtils.left(chatSessionId, 8)));
                    // The viewer opens as a new tab in the main page rather than in a dialog.
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                default:
                    break;
            }
        }
        // Cancelling stops the list's default link handling, even for columns that opened nothing.
        // An exception thrown above skips this line.
        args.setCancel(true);
    }

    /**
     * Loads gai_api_info records whose status is "C" and turns each into a string map with the
     * keys id, name, number and path.
     */
    private List<Map<String, String>> queryAPIInfoList() {

        List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
        QFilter[] filters = new QFilter[2];
        QFilter status = new QFilter("status", "=", "C");
        filters[0] = status;
        DynamicObject[] collection = BusinessDataServiceHelper.load("gai_api_info", "id,number,name,path,status", filters);
        if (collection != null) {
            for (DynamicObject service : collection) {
                String id = service.getString("id");
                String name = service.getString("name");
                String number = service.getString("number");
                String path = service.getString("path");
                Map<String, String> ser = new HashMap<>();
                ser.put("id", id);
                ser.put("name", name);
                ser.put("number", number);
                ser.put("path", path);
                datas.add(ser);
            }
        }
        return datas;
    }

    /**
     * apiinfo返回结果集转为以id为键的map
     *
     * @param list
     * @return
     */
    private Map<String, Map<String, String>> transformAPIInfoList(List<Map<String, String>> list) {
        // A null or empty list gives an empty map. A duplicate id keeps the last entry.
        Map<String, Map<String, String>> data = new HashMap<>(0);
        if (list != null && !list.isEmpty()) {
            for (Map<String, String> apiInfo : list) {
                String id = apiInfo.get("id");
                data.put(id, apiInfo);
            }
        }
        return data;
    }

    /**
     * A provider that post-processes each fetched page before the list displays it.
     */
    public static class BillListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // Example: a null or "" errcode becomes the localized exception label, "0" becomes the
            // localized success label, and any other code such as "500" is shown unchanged.
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.forEach(dynamicObject -> {
                String errcode = dynamicObject.getString("errcode");
                if (StringUtils.isEmpty(errcode)) {
                    errcode = ResManager.loadKDString("异常", "GaiAPIDetailListPlugin_Exception", "ai-gai-plugin", new Object[0]);
                } else {
                    errcode = errcode.equals("0") ? ResManager.loadKDString("成功", "GaiAPIDetailListPlugin_Ok", "ai-gai-plugin", new Object[0]) : errcode;
                }
                dynamicObject.set("errcode", errcode);
            });
            return rows;
        }
    }

    /**
     * Installs the provider for this list; without it, raw errcode values would be displayed.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillListDataProvider());
    }
}
