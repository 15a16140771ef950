// Stand-in for the host's list view: a list form opened for an entity, running its list plug-ins, operations on the selected rows, bills and lookups.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ListView extends FormView implements IListView {
    /** The key of a list form's list control. */
    public static final String LIST_KEY = "billlistap";
    /** The list form an entity opens in when neither the show parameter nor its metadata name one. */
    private static final String DEFAULT_LIST_FORM = "bos_list";
    /** Operations a list knows without metadata, by key, with their type. */
    private static final Map<String, String> STANDARD_OPERATIONS = new LinkedHashMap<>();
    /** Operation types that work on the selected rows and need at least one. */
    private static final List<String> ROW_OPERATIONS = Arrays.asList("delete", "save", "submit", "audit",
            "unaudit", "enable", "disable", "modify", "view");

    static {
        for (String key : new String[]{"new", "modify", "view", "delete", "refresh", "close", "exportlist",
            "submit", "audit", "enable", "disable"}) {
            STANDARD_OPERATIONS.put(key, key);
        }
    }

    private final TreeListModel treeModel;

    protected ListView(ListShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
        this.treeModel = meta.json.getBooleanValue("tree") ? new TreeListModel(parameter.getBillFormId()) : null;
    }

    /**
     * Opens a list form for the show parameter's entity: the list form's plug-ins, or the entity's
     * list plug-ins where the form declares none, run in the host's order; the list loads while the form binds.
     */
    public static ListView open(ListShowParameter parameter, FormView parent) {
        Meta entity = Meta.get(parameter.getBillFormId());
        if (parameter.getFormId() == null) {
            String form = entity.json.getString("listForm");
            parameter.setFormId(form == null ? DEFAULT_LIST_FORM : form);
        }
        Meta meta = Meta.get(parameter.getFormId());
        if (meta.json.getBooleanValue("lookUp")) {
            parameter.setLookUp(true);
        }
        ListView view = new ListView(parameter, meta, parent);
        if (entity.entityMeta().type("createorg") != null) {
            // as the host's list of org-controlled data: the org new rows are created in
            view.getPageCache().put("createOrg", String.valueOf(kd.bos.context.RequestContext.get().getOrgId()));
        }
        // a list form runs the plug-ins it declares; one that declares none runs the entity's list plug-ins
        view.start(meta.plugins.isEmpty() ? entity.listPlugins : meta.plugins);
        return view;
    }

    /**
     * Binds the lists of a form while it binds its data: the tree of a tree list, then the filter
     * containers, then the list controls; a lookup list then selects the rows it was given.
     */
    public static void bindLists(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).prepareBinding();
        }
        for (FilterContainer container : declared(view, FilterContainer.class)) {
            container.bindData();
        }
        for (BillList list : declared(view, BillList.class)) {
            list.bindData();
        }
        if (view instanceof ListView) {
            ((ListView) view).selectGivenRows();
        }
    }

    /** The controls a form's metadata declares with a type of this class (by its simple or full name). */
    public static <T extends Control> List<T> declared(FormView view, Class<T> type) {
        List<T> controls = new ArrayList<>();
        for (Map.Entry<String, String> c : view.meta().controls.entrySet()) {
            if (type.getSimpleName().equals(c.getValue()) || type.getName().equals(c.getValue())) {
                controls.add(type.cast(view.getControl(c.getKey())));
            }
        }
        return controls;
    }

    /** Before its lists bind: the list toolbars reach the list plug-ins, and the group tree loads. */
    private void prepareBinding() {
        record("list of " + getBillFormId() + (getListShowParameter().isLookUp() ? " (lookup)" : ""));
        listenToolbars();
        if (treeModel == null) {
            return;
        }
        RefreshNodeEvent evt = new RefreshNodeEvent(this);
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(evt);
            }
        }
        record("tree " + treeModel.getRoot());
    }

    private void selectGivenRows() {
        List<Object> keys = new ArrayList<>();
        for (Object key : getListShowParameter().getSelectedRows()) {
            if (key != null && Store.get().load(getBillFormId(), key) != null) {
                keys.add(key);
            }
        }
        if (!keys.isEmpty()) {
            getBillList().selectRowsByKeys(keys);
        }
    }

    // ---------------------------------------------------------------- the list

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    @Override
    public String getBillFormId() {
        return getListShowParameter().getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** The list form's list control. */
    public BillList getBillList() {
        return getControl(LIST_KEY);
    }

    /** The group tree of a tree list form, or null. */
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    /** A list's view shows its rows anew as the host renders it again. */
    @Override
    public void updateView() {
        refresh();
    }

    /** A person clicks a node of the group tree: the list shows that node's rows. */
    public void treeNodeClick(String nodeId) {
        if (treeModel == null) {
            throw new IllegalStateException(getFormId() + " has no tree");
        }
        treeModel.setCurrentNodeId(nodeId);
        record("tree node " + nodeId);
        RefreshNodeEvent evt = new RefreshNodeEvent(this);
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(evt);
            }
        }
        getBillList().clearSelection();
        getBillList().getEntryState().setCurrentPageIndex(1);
        refresh();
    }

    /**
     * A person picks rows: in a lookup list they go back to the form that opened it, which then
     * closes; in any other list they become the selection and the last one gets the click.
     */
    public void select(List<Object> keys) {
        if (getListShowParameter().isLookUp() && !getListShowParameter().isMultiSelect() && keys.size() > 1) {
            showTipNotification("只能选择一行数据。");
            return;
        }
        BillList list = getBillList();
        list.selectRowsByKeys(keys);
        if (getListShowParameter().isLookUp()) {
            returnDataToParent(list.getSelectedRows());
            close();
        } else if (list.getCurrentSelectedRowInfo() != null) {
            list.rowClicked(list.getCurrentSelectedRowInfo().getRowKey());
        }
    }

    // ---------------------------------------------------------------- bills

    /**
     * Opens the bill of a row (or a new bill for a null key) in a new tab, after the list
     * plug-ins' beforeShowBill; status null means edit for a row, add-new for a new bill.
     */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(status != null ? status : pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, p);
        for (IFormPlugin plugin : new ArrayList<>(plugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(evt);
            }
        }
        if (evt.isCancel()) {
            record("show bill cancelled");
            return;
        }
        showForm(p);
    }

    // ---------------------------------------------------------------- operations

    /** The operation a toolbar item runs: the item's key when the listed entity or the list knows it, else "". */
    public String operationOf(String itemKey) {
        return operationType(itemKey) != null ? itemKey : "";
    }

    private String operationType(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        JSONObject op = Meta.get(getBillFormId()).operations.get(k);
        if (op == null) {
            op = meta().operations.get(k);
        }
        if (op != null) {
            return op.getString("type") == null ? "donothing" : op.getString("type");
        }
        return STANDARD_OPERATIONS.get(k);
    }

    private static FormOperate create(String type) {
        switch (type) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "audit":
                return new Audit();
            case "delete":
                return new Delete();
            case "new":
                return new New();
            case "enable":
            case "disable":
                return new StatusConvert();
            case "donothing":
                return new Donothing();
            default:
                return new FormOperate();
        }
    }

    /**
     * Runs an operation of the list: before-operation for the list plug-ins, the operation by its
     * type on the selected rows (data operations through the operation service, then a refresh;
     * new / modify / view open the bill; refresh, export, close), then after-operation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        if (type == null) {
            type = "donothing";
        }
        BillList list = getBillList();
        ListSelectedRowCollection selected = list.getSelectedRows();
        FormOperate operate = create(type);
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setView(this);
        operate.setOption(option);
        operate.setListSelectedData(selected);
        operate.setListFocusRow(list.getCurrentSelectedRowInfo());
        OperationResult result = new OperationResult();
        if (ROW_OPERATIONS.contains(type) && selected.isEmpty()) {
            showTipNotification("请选择要执行的数据。");
            result.setSuccess(false);
            return result;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : new ArrayList<>(plugins())) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            record("op " + operateKey + ": cancelled" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            return result;
        }
        switch (type) {
            case "new": {
                JSONObject op = Meta.get(getBillFormId()).operations.get(operateKey.toLowerCase(Locale.ROOT));
                if (op != null && op.getString("form") != null) {
                    // the entity's new opens its quick-create form; the list hears it close under the op's "callback"
                    kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
                    p.setFormId(op.getString("form"));
                    p.getOpenStyle().setShowType(ShowType.Modal);
                    p.setCloseCallBack(new kd.bos.form.CloseCallBack((String) null, op.getString("callback")));
                    showForm(p);
                } else {
                    showBill(null, OperationStatus.ADDNEW);
                }
                break;
            }
            case "modify":
                showBill(list.getCurrentSelectedRowInfo().getPrimaryKeyValue(), OperationStatus.EDIT);
                break;
            case "view":
                showBill(list.getCurrentSelectedRowInfo().getPrimaryKeyValue(), OperationStatus.VIEW);
                break;
            case "refresh":
                if (treeModel != null) {
                    // as the host's tree list, a refresh reloads the tree, so nodes saved since are found
                    treeModel.refresh();
                    record("tree " + treeModel.getRoot());
                }
                list.refresh();
                break;
            case "exportlist":
                // as the host, the page keeps the key of the operation under way
                getPageCache().put("CurOperateKey", operateKey);
                export();
                break;
            case "delete":
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                DynamicObject[] rows = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(),
                        Store.get().type(getBillFormId()));
                result = Operations.execute(getBillFormId(), operateKey, rows, option);
                if ("delete".equals(type)) {
                    list.clearSelection();
                }
                list.refresh();
                break;
            default:
                break;
        }
        record("op " + operateKey + ": " + (result.isSuccess() ? "success" : "failed " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins())) {
            p.afterDoOperation(after);
        }
        if ("close".equals(type)) {
            close();
        }
        return result;
    }

    /**
     * Exports every row the list's query finds to an Excel file under the data folder: the rows
     * are queried, the headers (the visible columns) may be changed before the file is written,
     * and the list plug-ins hear when it is.
     */
    private void export() {
        BillList list = getBillList();
        DynamicObjectCollection rows = list.queryAll();
        AfterQueryOfExportEvent queried = new AfterQueryOfExportEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(queried);
            }
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (IListColumn c : list.getListColumns()) {
            if (!(c instanceof ListColumn) || ((ListColumn) c).getVisible() != 0) {
                headers.put(c.getListFieldKey(), c.getCaption() == null ? c.getListFieldKey() : c.getCaption().toString());
            }
        }
        File dir = new File(Settings.get("data.dir"), "export");
        dir.mkdirs();
        File file = new File(dir, getBillFormId() + "_" + System.currentTimeMillis() + ".xlsx");
        BeforeExportFileEvent before = new BeforeExportFileEvent(this, file, headers);
        for (IFormPlugin p : new ArrayList<>(plugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeExportFile(before);
            }
        }
        writeExcel(file, before.getCustomHeaderMap(), rows);
        ExportFileEvent after = new ExportFileEvent(this, file, before.getCustomHeaderMap());
        for (IFormPlugin p : new ArrayList<>(plugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterExportFile(after);
            }
        }
        record("export " + file.getPath() + " (" + rows.size() + " rows)");
    }

    /** The host's export layout: sheet "sheet1", row 0 "entity name # entity number", row 2 the field keys, row 3 the captions, the rows from row 4. */
    private void writeExcel(File file, Map<String, String> headers, DynamicObjectCollection rows) {
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet("sheet1");
            Meta entity = Meta.get(getBillFormId());
            sheet.createRow(0).createCell(0).setCellValue(entity.name + " # " + entity.id);
            Row keys = sheet.createRow(2);
            Row head = sheet.createRow(3);
            int col = 0;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                keys.createCell(col).setCellValue(header.getKey());
                head.createCell(col++).setCellValue(header.getValue());
            }
            int r = 4;
            for (DynamicObject row : rows) {
                Row line = sheet.createRow(r++);
                col = 0;
                for (String key : headers.keySet()) {
                    Object v = valueOf(row, key);
                    line.createCell(col++).setCellValue(v == null ? "" : v.toString());
                }
            }
            book.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    private static Object valueOf(DynamicObject row, String path) {
        String first = path.split("\\.")[0];
        if (!row.containsProperty(first)) {
            return null;
        }
        Object v = QFilter.valueOfPath(row, path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    // ---------------------------------------------------------------- toolbar

    @Override
    public void newRequest() {
        super.newRequest();
        listenToolbars();
    }

    /** The list's toolbars (declared Toolbar controls) send their item clicks to the list plug-ins. */
    private void listenToolbars() {
        for (Toolbar toolbar : declared(this, Toolbar.class)) {
            for (IFormPlugin p : plugins()) {
                if (p instanceof ItemClickListener && !toolbar.hasItemClickListener((ItemClickListener) p)) {
                    toolbar.addItemClickListener((ItemClickListener) p);
                }
            }
        }
    }
}
