/*
 * List plugin for user feedback records. The tracelog and monitorlog operations, and the traceid
 * and chattraceid hyperlink columns, each reload the record by its row's primary key. They then
 * open either the gai_log_view trace form or the monitoring log query page. A custom data provider
 * widens content searches to the contenttype field and reshapes each row's answer and content
 * before display.
 */
package kd.ai.gai.plugin.op;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 单据列表插件
 */
public class GaiUserFeedbackListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();

        // Only Donothing operations are handled here; every other operation passes through
        // unchanged.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            ListSelectedRow listFocusRow = donothing.getListFocusRow();
            // The primary key must be a Long here, or the cast throws ClassCastException.
            long pk = (long) listFocusRow.getPrimaryKeyValue();
            DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(pk, GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
            if (StringUtils.equalsIgnoreCase(operateKey, "tracelog")) {
                long traceId = fbDo.getLong("traceid");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_log_view");
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("chatSessionId", fbDo.getString("chatsessionid"));
                showParameter.setCustomParam("origin", "trace");

                // id carries the numeric traceid field, while chatTraceId carries the chattraceid
                // string; a trace id of 123 gives the caption "Trace详情-123".
                showParameter.setCustomParam("id", traceId);
                showParameter.setCustomParam("chatTraceId", fbDo.getString("chattraceid"));
                showParameter.setCaption(String.format("Trace详情-%s", traceId));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);

            } else if (StringUtils.equalsIgnoreCase(operateKey, "monitorlog")) {
                // The monitoring page is queried by chattraceid, which is sent as its traceId
                // parameter.
                String monitorTraceId = fbDo.getString("chattraceid");
                String clientFullContextPath = RequestContext.get().getClientFullContextPath();
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(clientFullContextPath)) {
                    // One trailing slash is dropped so the join does not produce a double slash:
                    // "ctx/" becomes "ctx", then "/monitor/eye/..." is appended.
                    clientFullContextPath = kd.bos.dataentity.utils.StringUtils.endsWith(clientFullContextPath, "/") ? clientFullContextPath.substring(0, clientFullContextPath.length() - 1) : clientFullContextPath;
                    this.getView().openUrl(String.format("%s/monitor/eye/#/logQuery-new?traceId=%s", clientFullContextPath, monitorTraceId));
                } else {
                    this.getView().showTipNotification("clientFullContextPath为空，无法跳转至monitor");
                }


            }
        }


    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();

        if (StringUtils.equalsIgnoreCase(fieldName, "traceid")) {
            // 当前选中行
            ListSelectedRow selectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            long pk = (long) selectedRow.getPrimaryKeyValue();
            DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(pk, GaiFormIdEnum.GAI_USER_FEEDBACK.getId());

            long traceId = fbDo.getLong("traceid");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_log_view");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("chatSessionId", fbDo.getString("chatsessionid"));
            showParameter.setCustomParam("origin", "trace");

            showParameter.setCustomParam("id", traceId);
            showParameter.setCustomParam("chatTraceId", fbDo.getString("chattraceid"));
            showParameter.setCaption(String.format("Trace详情-%s", traceId));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);


            // Cancelling after the form opens skips the list's default hyperlink handling for this
            // column.
            args.setCancel(true);
        } else if (StringUtils.equalsIgnoreCase(fieldName, "chattraceid")) {
            // 当前选中行
            ListSelectedRow selectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            long pk = (long) selectedRow.getPrimaryKeyValue();
            DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(pk, GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
            String monitorTraceId = fbDo.getString("chattraceid");
            String clientFullContextPath = RequestContext.get().getClientFullContextPath();
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(clientFullContextPath)) {
                clientFullContextPath = kd.bos.dataentity.utils.StringUtils.endsWith(clientFullContextPath, "/") ? clientFullContextPath.substring(0, clientFullContextPath.length() - 1) : clientFullContextPath;
                this.getView().openUrl(String.format("%s/monitor/eye/#/logQuery-new?traceId=%s", clientFullContextPath, monitorTraceId));
            } else {
                this.getView().showTipNotification("clientFullContextPath为空，无法跳转至monitor");
            }

            args.setCancel(true);
        }


    }

    /**
     * Data provider for this list. It rewrites filters on content into content-or-contenttype
     * filters, and it reshapes each loaded row.
     */
    public static class BillListDataProvider extends ListDataProvider {

        @Override
        public List<QFilter> getQFilters() {

            List<QFilter> qFilters = super.getQFilters();
            // Every filter on "content" is carried over. Each is removed below and added back
            // widened to contenttype.
            List<QFilter> contentQFilterList = qFilters.stream().filter(qFilter -> StringUtils.equalsIgnoreCase(qFilter.getProperty(), "content")).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(contentQFilterList)) {
                qFilters = qFilters.stream().filter(qFilter -> !StringUtils.equalsIgnoreCase(qFilter.getProperty(), "content")).collect(Collectors.toList());
                for (QFilter contentQFilter : contentQFilterList) {
                // The copy keeps the operator and value: a content filter such as "like abc"
                // becomes the same test on contenttype.
                QFilter contentTypeQFilter = new QFilter("contenttype", contentQFilter.getCP(), contentQFilter.getValue());


                // Nested conditions are rebuilt on contenttype with the same and/or joins, so a
                // compound search is tested the same way on both fields.
                List<QFilter.QFilterNest> nests = contentQFilter.getNests(true);
                if (CollectionUtils.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter contentNestQFilter = nest.getFilter();
                        if (nest.isAnd()) {
                            contentTypeQFilter.and(new QFilter("contenttype", contentNestQFilter.getCP(), contentNestQFilter.getValue()));
                        } else {
                            contentTypeQFilter.or(new QFilter("contenttype", contentNestQFilter.getCP(), contentNestQFilter.getValue()));
                        }
                    }
                }

                // A row now matches when either content or contenttype satisfies the search.
                qFilters.add(contentQFilter.or(contentTypeQFilter));
                }
            }
            return qFilters;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.stream().forEach(fbDo -> {
                String answer = fbDo.getString("answer");
                //Excel单元格最大长度为32767，超出部分截断并附加告警
                if (StringUtils.length(answer) > 32767) {
                    answer = String.format("%s...%s", answer.substring(0, 32667), String.format(ResManager.loadKDString("告警：内容长度超出Excel单元格支持的最大长度（%s），请在系统内查看完整内容。",
                            "GaiUserFeedbackListPlugin_1", "ai-gai-plugin", new Object[0]), 32767));
                    fbDo.set("answer", answer);
                }

                // Only one leading pair is removed, so "\n\n\nx" becomes "\nx".
                if (StringUtils.startsWithIgnoreCase(answer, "\n\n")) {
                    answer = answer.substring(2);
                    fbDo.set("answer", answer);
                }
                String contentType = fbDo.getString("contenttype");
                String content = fbDo.getString("content");

                // content becomes null only when both fields are empty. Otherwise both are
                // formatted into one text, and a null part prints as "null".
                fbDo.set("content", !(StringUtils.isNotEmpty(contentType) || StringUtils.isNotEmpty(content)) ? null : String.format(ResManager.loadKDString("类型：%s\n内容：%s","GaiUserFeedbackListPlugin_0",
                        "ai-gai-plugin",new Object[0]), contentType, content));
            });
            return rows;
        }

    }

    /**
     * Installs the provider above, so the filter and row rules apply to this list's data.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillListDataProvider());
    }
}
