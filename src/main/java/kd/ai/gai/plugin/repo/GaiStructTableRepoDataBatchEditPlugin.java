/*
 * Backs a form that adds or edits rows of a structured table knowledge repository in a grid, then
 * saves them in bulk as gai_table_repo records. On opening it reads the repository id and mode
 * from the show parameters, hides the datafield01 to datafield20 columns the repository does not
 * define, relabels the rest, and caches the shown field names as JSON in the page cache for later
 * steps. In edit mode it loads the chosen records into the grid; in add mode it starts a new row.
 * The save button builds one record per grid row from each shown field and its _tag twin, inserts
 * new rows and updates existing ones, then writes the saved primary keys back into each row's
 * dataid. On close, the positive dataids are passed to a mutex release, and text edits over 5000
 * characters are cut back.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps its working state in the page cache under the keys below, except for the recursion flag.
 */
public class GaiStructTableRepoDataBatchEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiStructTableRepoDataBatchEditPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page-cache key for the repository id, stored as text in afterCreateNewData and parsed back
     * with Long.parseLong before any save.
     */
    private static final String CURRENT_REPO_ID_CACHE = "curren_repo_id";
    private static final String TOOL_BAR = "toolbarap";
    private static final String BTN_SAVE = "btnsave";
    /**
     * Page-cache key for a JSON array of the field names the repository defines;
     * initStructRepoDataFields writes it, and showEditTableRepoData, buildQueryProperties,
     * editData and newData parse it, so it must be set before they run.
     */
    private static final String CURRENT_SHOW_FIELDS_CACEH = "current_show_fields_cache";
    /**
     * Page-cache key for the mode, "edit" or "add", compared case-insensitively; save switches it
     * from add to edit after an insert.
     */
    private static final String CURRENT_EDIT_MODEL = "current_edit_model";
    private static final String CONTROL_BTN_DELETE = "btndelete";
    private static final String CONTROL_BTN_ADD = "btnadd";
    private static final String CONTROL_FIELD_DATASTATUS = "datastatus";
    /**
     * Page-cache key for the JSON map from column field name to display name built in
     * initStructRepoDataFields.
     */
    private static final String SHOW_COLUMN_CACHE = "show_column_cache";

    /**
     * Set while propertyChanged writes a truncated value back, so the change event raised by that
     * write skips the length check; reset to false at the end of every propertyChanged call.
     */
    private boolean isSetValueInPropertyChanged;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick, where only the save button is handled.
        addItemClickListeners(TOOL_BAR);
        addClickListeners(CONTROL_BTN_DELETE, CONTROL_BTN_ADD);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long repoId = (Long) formShowParameter.getCustomParam("StructRepoID");
        // Cached as text because the page cache holds strings; editData and newData parse it back.
        getPageCache().put(CURRENT_REPO_ID_CACHE, String.valueOf(repoId));


        // Must run before showEditTableRepoData, which reads the field list this call caches.
        initStructRepoDataFields(repoId);
        // 初始化数据
        String model = (String) formShowParameter.getCustomParam("model");
        getPageCache().put(CURRENT_EDIT_MODEL, model);
        // Any mode other than edit or add leaves the grid empty with all buttons visible.
        if (StringUtils.equalsIgnoreCase(model, "edit")) {
            // 隐藏 add、delete按钮
            getView().setVisible(Boolean.FALSE, CONTROL_BTN_ADD, CONTROL_BTN_DELETE);

            // 已选择的ID集合
            String repoDataIdsList = (String) formShowParameter.getCustomParam("StructRepoDataIDS");
            // The selected record ids arrive as a JSON array string, for example "[101,102]",
            // parsed into Long values.
            List<Long> repoDataIdList = JSONObject.parseArray(repoDataIdsList, Long.class);
            // 显示编辑数据
            showEditTableRepoData(repoDataIdList);
        } else if (StringUtils.equalsIgnoreCase(model, "add")) {
            // New rows have no status yet, so the status column is hidden in add mode.
            getView().setVisible(Boolean.FALSE, CONTROL_FIELD_DATASTATUS);
            // 调用新行
            getView().invokeOperation("newentry");
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                save();
                break;
            default:
                break;
        }

    }

    /**
     * Appends one grid row per loaded record, fills each shown field, the status and dataid, and
     * disables rows in processing status; a null or empty id list loads nothing.
     */
    private void showEditTableRepoData(List<Long> repoDataIdList) {
        if (repoDataIdList == null || repoDataIdList.isEmpty()) {
            return;
        }

        String showFiledCache = getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
        List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

        // 加载数据
        QFilter idFilter = new QFilter("id", "in", repoDataIdList);
        String properties = buildQueryProperties();
        // Loads only the properties named by buildQueryProperties, for the records whose id is in
        // the list.
        DynamicObject[] data = BusinessDataServiceHelper.load("gai_table_repo", properties, new QFilter[]{idFilter});
        // 显示数据
        if (data == null || data.length <= 0) {
            return;
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < data.length; i++) {
            // 设置新增一行
            DynamicObject row = data[i];
            DynamicObject rowData = collection.addNew();

            for (String field : dataFields) {
                // Both the short field and its _tag companion are filled from the stored _tag
                // value, so each grid row starts with the long text in both columns.
                Object value = row.getString(String.format("%s_tag", field));
                rowData.set(field, value);
                rowData.set(String.format("%s_tag", field), value);
            }

            // 当前行数据ID
            Object dataPk = row.getPkValue();
            // 状态
            String dataStatus = row.getString("datastatus");

            if (StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())) {
                // Passes loop index i as the grid row whose fields are disabled.
                setDisabledFields(i, dataFields);
            }

            rowData.set("datastatus", dataStatus);

            // 数据行ID
            rowData.set("dataid", dataPk);

        }

        // Rows were added straight to the collection, so the model cache is refreshed and the grid
        // redrawn for them to appear.
        getModel().updateEntryCache(collection);
        getView().updateView(ENTRY_ENTITY);

    }

    /**
     * Turns off editing of each listed column in one grid row.
     */
    private void setDisabledFields(int row, List<String> dataFields) {
        for (String field : dataFields) {
            getView().setEnable(Boolean.FALSE, row, field);
        }
    }

    /**
     * Builds the comma-separated property list for the load; for shown fields [datafield01,
     * datafield02] it returns
     * "datafield01_tag,datafield02_tag,datafield01,datafield02,number,name,datastatus,id".
     */
    private String buildQueryProperties() {
        // 此处假设已经缓存 对应的字段
        String showFiledCache = getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
        List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

        List<String> fields = new ArrayList<>(0);
        for (String field : dataFields) {
            fields.add(String.format("%s_tag", field));
        }

        fields.addAll(dataFields);
        fields.add("number");
        fields.add("name");
        // 状态字段
        fields.add("datastatus");
        // 加入主键
        fields.add("id");

        return StringUtils.join(fields, ",");
    }

    /**
     * Dispatches on the cached mode; after an add the mode becomes edit whatever the save result,
     * so a later save goes through editData, which updates rows with a dataid and inserts only
     * rows still without one.
     */
    private void save() {
        // 根据当前界面模式，判断执行新增或修改操作
        String model = getPageCache().get(CURRENT_EDIT_MODEL);
        if (StringUtils.equalsIgnoreCase(model, "edit")) {
            getView().setVisible(Boolean.FALSE, CONTROL_BTN_DELETE);
            editData();
        } else if (StringUtils.equalsIgnoreCase(model, "add")) {
            newData();
            getPageCache().put(CURRENT_EDIT_MODEL, "edit");
        }
        // Add and delete buttons are hidden after a save in either mode.
        getView().setVisible(Boolean.FALSE, CONTROL_BTN_DELETE, CONTROL_BTN_ADD);

    }

    /**
     * Picks the creating organization: the parent page's cached createOrg value when the form has
     * a parent page and that value parses to a positive id, otherwise the org id of the current
     * request context; a cached "0" falls through to the context org.
     */
    private long getCreateOrgId() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        long createOrg = 0;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(parentPageId)) {
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
            String createOrgCache = pageCache.get("createOrg");

            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(createOrgCache)) {
                // 获取父页面上下文组织
                createOrg = Long.parseLong(createOrgCache);
            }
        }

        if (createOrg <= 0) {
            // 获取当前上下文组织ID
            createOrg = RequestContext.getOrCreate().getOrgId();
        }

        return createOrg;
    }

    /**
     * Splits grid rows into updates and inserts by dataid, skips rows in processing status, saves
     * the two groups as separate batches, and shows success only when both succeed.
     */
    private void editData() {
        // 获取数据
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();
        if (datas == null || datas.length <= 0) {
            return;
        }

        String repo = (String) getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);

        String showFiledCache = getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
        List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);


        List<DynamicObject> batchEditData = new ArrayList<>(0);
        // 批量新增的数据。key：row_xxxx；value：数据对象
        Map<String, DynamicObject> indexAddData = new HashMap<>(0);

        // 当前用户
        long userId = UserServiceHelper.getCurrentUserId();
        long createOrgId = getCreateOrgId();
        // Loaded once and shared by every new record in this batch.
        DynamicObject dObjCreateOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");

        for (int i = 0; i < datas.length; i++) {
            DynamicObject rowData = datas[i];
            // 处理中的数据不保存
            String dataStatus = rowData.getString("datastatus");
            if (StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())) {
                continue;
            }

            // 行的数据ID
            Long dataId = rowData.getLong("dataid");
            // A null or zero dataid marks a row never saved; any other value is the primary key of
            // an existing record.
            if (dataId == null || dataId == 0) {
                // 新增的数据
                // 构建数据
                DynamicObject tableData = buildAddRowData(repoId, i, dataFields, userId, dObjCreateOrg);
                indexAddData.put(String.format("row_%s", i), tableData);
            } else {
                // 更新已存在的数据
                // 查询详细数据 根据每行ID
                DynamicObject tableData = buildModifyRowData(userId, dataId, i, dataFields);
                batchEditData.add(tableData);

            }

        }

        boolean addSuccess = Boolean.TRUE;
        if (!indexAddData.isEmpty()) {
            // 新增数据
            List<DynamicObject> batchAddDataList = indexAddData.entrySet().stream().map(new Function<Map.Entry<String, DynamicObject>, DynamicObject>() {
                @Override
                public DynamicObject apply(Map.Entry<String, DynamicObject> stringDynamicObjectEntry) {
                    return stringDynamicObjectEntry.getValue();
                }
            }).collect(Collectors.toList());

            DynamicObject[] batchData = batchAddDataList.toArray(new DynamicObject[0]);
            logger.info("批量新增表格知识数据：{}", batchData);
            OperationResult result = SaveServiceHelper.saveOperate("save", "gai_table_repo",
                    batchData, OperateOption.create());
            logger.info("批量新增表格知识数据操作返回：{}", JSONObject.toJSONString(result));
            // Row ids are written back only after a successful insert; on failure those rows keep
            // no dataid and are treated as new on the next save.
            if (result.isSuccess()) {
                // 更新ID
                updateModifyAndAddDataId(indexAddData);
            } else {
                logger.info("新增失败");
                addSuccess = Boolean.FALSE;
            }
        }

        // The update batch runs even when the insert batch failed; each result sets its own flag.
        boolean modifySuccess = Boolean.TRUE;
        if (!batchEditData.isEmpty()) {
            DynamicObject[] batchData = batchEditData.toArray(new DynamicObject[0]);
            logger.info("批量修改表格知识数据：{}", batchData);
            OperationResult result = SaveServiceHelper.saveOperate("save", "gai_table_repo",
                    batchData, OperateOption.create());
            logger.info("批量修改表格知识数据操作返回：{}", JSONObject.toJSONString(result));
            if (!result.isSuccess()) {
                logger.info("修改失败");
                modifySuccess = Boolean.FALSE;
            }
        }

        if (modifySuccess && addSuccess) {
            getView().showSuccessNotification("保存成功。");
        } else {
            getView().showErrorNotification("保存失败。");
        }


    }

    /**
     * For each grid row index i with an entry "row_i", sets dataid to the primary key read from
     * the object that was passed to the insert, then refreshes the grid cache and view.
     */
    private void updateModifyAndAddDataId(Map<String, DynamicObject> indexAddData) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject row = collection.get(i);

            // 设置新增数据ID到行对象上
            String rowKey = String.format("row_%s", i);

            if (indexAddData.containsKey(rowKey)) {
                // 获取保存的数据对象ID
                DynamicObject bd = indexAddData.get(rowKey);
                row.set("dataid", bd.getPkValue());
            }
        }

        getModel().updateEntryCache(collection);
        getView().updateView(ENTRY_ENTITY);

    }

    /**
     * Builds a new record from every grid row, with no status filter, and saves them in one batch;
     * on success each row gets its record's key.
     */
    private void newData() {
        // 获取数据
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();
        if (datas == null || datas.length <= 0) {
            return;
        }
        long createOrgId = getCreateOrgId();
        DynamicObject dObjCreateOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");

        String repo = (String) getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        String showFiledCache = getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
        List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

        // Index i of batchData matches grid row i, which updateRowDataId uses to pair records with
        // rows.
        DynamicObject[] batchData = new DynamicObject[datas.length];
        long userId = UserServiceHelper.getCurrentUserId();
        for (int i = 0; i < datas.length; i++) {
            // 表格知识数据
            DynamicObject tableData = buildAddRowData(repoId, i, dataFields, userId, dObjCreateOrg);
            batchData[i] = tableData;
        }

        // 调用批量保存
        logger.info("批量保存表格知识数据：{}", batchData);
        OperationResult result = SaveServiceHelper.saveOperate("save", "gai_table_repo",
                batchData, OperateOption.create());
        logger.info("批量保存表格知识数据操作返回：{}", JSONObject.toJSONString(result));
        if (result.isSuccess()) {
            // 设置行的数据ID
            updateRowDataId(batchData);
            getView().showSuccessNotification("保存成功。");
        } else {
            getView().showErrorNotification("保存失败。");
        }

    }

    /**
     * Loads the stored record by dataId, overwrites each shown field and its _tag from the given
     * grid row with no blank fallback, then stamps modifier, modify time and the modify operation
     * marker.
     */
    private DynamicObject buildModifyRowData(Long userId, Long dataId, int row, List<String> dataFields) {

        DynamicObject tableData = BusinessDataServiceHelper.loadSingle(dataId, "gai_table_repo");

        for (String fieldName : dataFields) {
            // 数据
            Object shortValue = this.getModel().getValue(fieldName, row);
            Object longValue = this.getModel().getValue(String.format("%s_tag", fieldName), row);
            tableData.set(fieldName, shortValue);
            tableData.set(String.format("%s_tag", fieldName), longValue);

        }

        tableData.set("modifier", userId);
        tableData.set("modifytime", new Date());
        tableData.set("operation", "modify");

        return tableData;
    }

    /**
     * Creates a fresh gai_table_repo object from the given grid row: each shown field with its
     * _tag copy, a fixed name, the repository id, the none status, the enabled flag, creator,
     * creating organization and the add operation marker.
     */
    private DynamicObject buildAddRowData(Long repoId, int row, List<String> dataFields, long userId, DynamicObject dObjCreateOrg) {
        DynamicObject tableData = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");

        for (String fieldName : dataFields) {
            // 数据
            Object shortValue = this.getModel().getValue(fieldName, row);
            Object longValue = this.getModel().getValue(String.format("%s_tag", fieldName), row);

            // 长文本为空时，默认赋值短文本
            if (longValue == null || kd.bos.dataentity.utils.StringUtils.isBlank(longValue.toString())) {
                // A row typed only into the short column still saves that text in both properties.
                longValue = shortValue;
            }

            tableData.set(fieldName, shortValue);
            tableData.set(String.format("%s_tag", fieldName), longValue);
        }

        tableData.set("name", "知识数据");
        tableData.set("structrepo", repoId);
        tableData.set("datastatus", RepoConstant.RepoDataStatus.NONE.getStatus());
        tableData.set("enable", "1");
        tableData.set("creator", userId);
        tableData.set("createorg", dObjCreateOrg);
        tableData.set("ctrlstrategy", 5);
        tableData.set("operation", "add");

        return tableData;
    }


    /**
     * Assigns batchData[i]'s primary key to grid row i for every row; it expects batchData to have
     * at least as many entries as the grid has rows, which holds when newData has just built one
     * per row.
     */
    private void updateRowDataId(DynamicObject[] batchData) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject row = collection.get(i);

            // 设置新增数据ID到行对象上
            DynamicObject data = batchData[i];
            Object dataPk = data.getPkValue();

            row.set("dataid", dataPk);
        }

        getModel().updateEntryCache(collection);
        getView().updateView(ENTRY_ENTITY);
    }


    /**
     * 隐藏不使用的列并调整列名称
     */
    private void initStructRepoDataFields(Long repoId) {
        // The repository's configured fields decide both which columns show and their headers.
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        logger.info("fields:{}", JSONObject.toJSONString(fields));

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);

        // 隐藏不使用的列
        List<String> hiddenFields = getHiddenColumns(fields);
        List<String> showFields = getShowColumns(fields);
        getPageCache().put(CURRENT_SHOW_FIELDS_CACEH, JSONObject.toJSONString(showFields));

        logger.info("隐藏的列：{}", hiddenFields);
        if (hiddenFields != null && !hiddenFields.isEmpty()) {
            hiddenFields.stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String field) {
                    // Setting the "vi" column property to false hides that column.
                    entryGrid.setColumnProperty(field, "vi", false);
                }
            });
        }

        // 改名
        Map<String, String> map = getChangeColumns(fields);
        // 调整列名称
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String field = entry.getKey();
                String name = entry.getValue();
                entryGrid.setColumnProperty(field, "header", new LocaleString(name));
            }
        }
        logger.info("列名称关系：{}", JSONObject.toJSONString(map));
        getPageCache().put(SHOW_COLUMN_CACHE, JSONObject.toJSONString(map));

    }

    /**
     * 获取隐藏的列集合
     */
    private List<String> getHiddenColumns(List<StructRepoField> fields) {
        // 默认是20个列
        int size = 20;

        // Starts from datafield01 to datafield20, zero-padded below 10 so index 9 gives
        // datafield09 and index 10 gives datafield10, then removes each configured field name; a
        // repository using datafield01 and datafield03 leaves 18 hidden columns, and null or empty
        // input hides all 20.
        List<String> fieldList = new ArrayList<>(0);
        for (int i = 0; i < size; i++) {
            int index = i + 1;
            if (index < 10) {
                fieldList.add(String.format("datafield0%s", index));
            } else {
                fieldList.add(String.format("datafield%s", index));
            }
        }

        if (fields != null && !fields.isEmpty()) {
            for (StructRepoField repo : fields) {
                String fieldName = repo.getFieldName();
                if (fieldList.contains(fieldName)) {
                    fieldList.remove(fieldName);
                }
            }

            logger.info("隐藏的列为：{}", JSONObject.toJSONString(fieldList));

        }

        return fieldList;
    }

    /**
     * 获取显示的列集合
     */
    private List<String> getShowColumns(List<StructRepoField> fields) {
        // Keeps configured order and any duplicates; returns an empty list when fields is null or
        // empty.
        List<String> fieldList = new ArrayList<>(0);
        if (fields != null && !fields.isEmpty()) {
            for (StructRepoField repo : fields) {
                String fieldName = repo.getFieldName();
                fieldList.add(fieldName);
            }
        }

        return fieldList;
    }

    /**
     * Maps each configured field name to its display name; a repeated field name keeps the last
     * name.
     */
    private Map<String, String> getChangeColumns(List<StructRepoField> fields) {
        Map<String, String> map = new HashMap<>(0);
        if (fields != null && !fields.isEmpty()) {
            for (StructRepoField repo : fields) {
                String columnName = repo.getFieldName();
                String name = repo.getName();
                map.put(columnName, name);
            }
        }
        return map;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Collects the dataid of each grid row whose id is positive, so rows never saved are left
        // out of the release.
        List<Object> dataIds = new ArrayList<>();
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        DynamicObject[] rows = grid.getEntryData().getDataEntitys();
        Arrays.asList(rows).stream().forEach(new Consumer<DynamicObject>() {
            @Override
            public void accept(DynamicObject dynamicObject) {
                long pkDataId = dynamicObject.getLong("dataid");
                if (pkDataId > 0L) {
                    dataIds.add(pkDataId);
                }

            }
        });
        // 释放数据互斥标记
        StructRepoUtil.batchReleaseDataMutex("gai_table_repo", "modify", dataIds);

    }

    /**
     * Caps any datafield column edit at 5000 characters: a 6000-character entry is cut to its
     * first 5000, written back and redrawn with a tip; the write-back raises this event again, and
     * the flag makes that nested call skip the check.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (propertyName.startsWith("datafield") && !isSetValueInPropertyChanged) {
            // Only the first change in the set is checked; a null new value counts as empty text.
            ChangeData changeData = e.getChangeSet()[0];
            String wordsValue = Objects.toString(changeData.getNewValue(), "");

            if (wordsValue.length() > 5000) {
                this.getView().showTipNotification("文本长度不得超过5000字符，已截断。");
                this.isSetValueInPropertyChanged = true;
                wordsValue = wordsValue.substring(0, 5000);
                this.getModel().setValue(propertyName, wordsValue);
                this.getView().updateView(propertyName);
            }
        }
        // Cleared on every call, the nested one included, so the next user edit is checked again.
        this.isSetValueInPropertyChanged = false;
    }


}
