// Stand-in for the host's entry grid: the rows of an entry, its selection, row clicks, hyperlinks and paging.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {
    private String entryKey;
    private boolean splitPage = true;
    private int pageRow = 20;
    private int pageIndex = 1;
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    /** The entry the grid shows; its own key unless told otherwise. */
    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** Tells the client how many rows a page shows. */
    public void setPageRows(int pageRows) {
        this.pageRow = pageRows;
        record("page rows " + pageRows);
    }

    /** The rows of the entry as the grid shows them. */
    public EntryData getEntryData() {
        List<DynamicObject> rows = getModel().getEntryEntity(getEntryKey());
        return new EntryData(rows.toArray(new DynamicObject[0]));
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getEntryKey()));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    /** Selects rows and focuses one, as code asks; as the host, no select-rows listener hears of it. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
        record("select rows " + Arrays.toString(selectRows) + (focusRow >= 0 ? " focus " + focusRow : ""));
    }

    /** A person ticks rows of the grid: the selection changes and the select-rows listeners hear of it. */
    public void pickRows(int[] rows, int focusRow) {
        int[] old = selectRows;
        selectRows(rows, focusRow);
        if (!Arrays.equals(old, selectRows)) {
            SelectRowsEvent evt = new SelectRowsEvent(this, toList(selectRows), toList(old));
            for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
                l.selectRowsChange(evt);
            }
        }
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>(rows.length);
        for (int r : rows) {
            list.add(r);
        }
        return list;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** A person clicks a row: it is selected and focused, then the row-click listeners hear of it. */
    public void rowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** A person clicks the hyperlink of a field in a row, which focuses and selects the row. */
    public void hyperLinkClick(String fieldName, int row) {
        if (row >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), row);
            selectRows = new int[]{row};
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        record("column " + fieldKey + " " + property + " = " + value);
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        record("cell styles " + JSON.toJSONString(cellStyles));
    }

    /**
     * Loads a page of rows; a grid that pages from its own query overrides this and returns true.
     * The stand-in grid shows the model's rows, so there is nothing to load.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** A person (or the page's first binding) asks for a page of the grid. */
    public void fetchPage(int pageIndex) {
        this.pageIndex = pageIndex;
        if (onFetchPageData(pageIndex, pageRow)) {
            record("page " + pageIndex + " (" + getModel().getEntryRowCount(getEntryKey()) + " rows)");
        }
    }

    /** The page binds its data: a paged grid fetches its first page. */
    public void bindData() {
        if (splitPage) {
            fetchPage(pageIndex);
        }
    }
}
