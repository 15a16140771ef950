/*
 * Guards the list page of structured knowledge repositories and routes clicks on a row's link to
 * the page where that repository's data is maintained. On a link click it reloads the record by
 * primary key. It cancels with a tip unless the data status is SUCCESS. Otherwise it opens a list
 * in a new main tab, chosen by repository type, and passes the repository id and number as custom
 * parameters. Before the modify and delete toolbar items run, it reloads the selected records and
 * cancels when any of them is still PROCESSING. Modify also needs exactly one selected row.
 */
package kd.ai.gai.plugin.repo;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiStructRepoListPlugin extends AbstractListPlugin
{
    /**
     * Entity used to reload repository records in both handlers, so status and type come from
     * stored data rather than from list columns.
     */
    private static final String STRUCT_REPO_FORM_ID ="gai_struct_repo";
    private static final String CONTROL_REPO_TYPE ="repotype";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs)
    {
        super.billListHyperLinkClick(hyperLinkClickArgs);

        // The cast relies on the click coming from a bill list, whose current row supplies both
        // the primary key and the number used below.
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)hyperLinkClickArgs.getHyperLinkClickEvent();
        Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        String repoNUmber = linkClickEvent.getCurrentRow().getNumber();

        // The list row only carries key and number, so the full record is loaded to read the
        // repository type and the data status.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, STRUCT_REPO_FORM_ID);

        String repoType = dynamicObject.getString(CONTROL_REPO_TYPE);
        String dataStatus = dynamicObject.getString("datastatus");
        // The comparison ignores case, and a null status does not equal SUCCESS, so such a record
        // is also refused.
        if (!StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.SUCCESS.getStatus()))
        {//如果不是可用状态
            // Cancelling stops the default link action of opening the record itself.
            hyperLinkClickArgs.setCancel(true);
            this.getView().showTipNotification("知识库不是可用状态，不能进行数据维护。");
            return;
        }
        // A type matching neither LEVEL nor TABLE leaves the click uncancelled, so the default
        // link action proceeds.
        if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.LEVEL.getType()))
        {
            hyperLinkClickArgs.setCancel(true);

            ListShowParameter bsp = new ListShowParameter();
            bsp.setFormId("bos_templatetreelist");
            // Receiving forms read these keys by name; the tree-data batch edit plugin reads
            // StructRepoID and casts it to Long.
            bsp.setCustomParam("StructRepoID", pkId);
            bsp.setCustomParam("StructRepoNumber", repoNUmber);
            bsp.setBillFormId("gai_repo_treedata");
            // Opening in a new main tab keeps the repository list open alongside the data page.
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
        else if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.TABLE.getType()))
        {
            hyperLinkClickArgs.setCancel(true);

            ListShowParameter bsp = new ListShowParameter();
            bsp.setFormId("bos_list");
            bsp.setCustomParam("StructRepoID", pkId);
            bsp.setCustomParam("StructRepoNumber", repoNUmber);
            bsp.setBillFormId("gai_table_repo");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, "modify"))
        {
            // Zero or several selected rows cancel the modify, each with a tip shown for 3000
            // milliseconds.
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            int count = selectedRows.size();
            if (count == 0)
            {//没有选择数据
                this.getView().showTipNotification("请选择要执行的数据。", 3000);
                evt.setCancel(true);
                return;
            }
            else if (count > 1)
            {//批量选择
                this.getView().showTipNotification("不支持批量操作，请重新选择数据。", 3000);
                evt.setCancel(true);
                return;
            }

            ListSelectedRow row = selectedRows.get(0);
            Object pk = row.getPrimaryKeyValue();

            // The record is reloaded so the check sees the current status, not what the list last
            // displayed.
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
            String dataStatus = repo.getString("datastatus");
            // Only PROCESSING blocks a modify; every other status lets it run.
            if (StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus()))
            {//处理中的数据不允许修改
                this.getView().showTipNotification("处理中的数据不允许修改。");
                evt.setCancel(true);
            }
        }
        else if (StringUtils.equalsIgnoreCase(operationKey, "delete"))
        {
            ListSelectedRowCollection collection = ((IListView)this.getView()).getSelectedRows();
            // Any single PROCESSING record cancels the whole delete and ends the loop, so a mixed
            // selection deletes nothing. Records that no longer load are skipped.
            for (int i = 0;i < collection.size();i++)
            {
                ListSelectedRow row = collection.get(i);
                Object pk = row.getPrimaryKeyValue();

                DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
                if (null != repo)
                {
                    String datastatus = repo.getString("datastatus");
                    if (StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus()))
                    {
                        this.getView().showTipNotification("处理中的数据不允许删除。");
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
