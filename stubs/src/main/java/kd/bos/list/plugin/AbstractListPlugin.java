// Stand-in for the host's list plug-in base: the list events a list form raises, and its selection.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin
        implements ItemClickListener, ListRowClickListener, SearchClickListener {

    /** Before the list queries: the filters may be changed in place. */
    public void setFilter(SetFilterEvent e) {
    }

    /** Before the list makes its columns: they may be changed in place. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** Before the list queries: a plug-in may put its own data provider in place. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A person clicked a link of a row; cancelling keeps the row's bill from opening. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** Before the list opens a row's bill (or a new one): its show parameter may be changed. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** The list's filter container made its common filter columns. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** An export of the list has queried its rows. */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    /** An export of the list is about to write its file. */
    public void beforeExportFile(BeforeExportFileEvent e) {
    }

    /** An export of the list has written its file. */
    public void afterExportFile(ExportFileEvent e) {
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The primary key of the row that has the focus, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
