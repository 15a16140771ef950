package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Base of the tree list of a hierarchical structured repository's data ({@code gai_repo_treedata}),
 * opened with the custom parameters StructRepoID and StructRepoNumber: shows the rows of that
 * repository only, heads the data columns with the repository's field names and hides the unused
 * ones, and keeps the organisation new rows are created in under "createOrg" in the page cache.
 */
public abstract class AbstractStructRepoDataTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("structrepo", "=", this.getStructRepoId()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Map<String, String> captions = new HashMap<>();
        for (StructRepoField field : this.getStructRepoFields()) {
            captions.put(field.getFieldName(), field.getName());
        }
        List<IListColumn> columns = args.getListColumns();
        columns.removeIf(column -> column.getListFieldKey().startsWith("datafield")
                && !captions.containsKey(column.getListFieldKey()));
        for (IListColumn column : columns) {
            String caption = captions.get(column.getListFieldKey());
            if (caption != null) {
                column.setCaption(new LocaleString(caption));
            }
        }
    }

    /** The id of the repository whose data the list shows. */
    protected long getStructRepoId() {
        Object id = this.getView().getFormShowParameter().getCustomParam("StructRepoID");
        return id == null ? 0L : Long.parseLong(id.toString());
    }

    /** The bill number of the repository whose data the list shows. */
    protected String getStructRepoNumber() {
        return this.getView().getFormShowParameter().getCustomParam("StructRepoNumber");
    }

    /** The repository's fields in their order. */
    protected List<StructRepoField> getStructRepoFields() {
        return GaiStructRepoHelper.queryStructRepoFields(this.getStructRepoId());
    }
}
