/*
 * Drives a dialog where a user defines one HTTP API for a tool. The API has basic fields (name,
 * description, URL, method, content type) plus an input parameter tree and an output parameter
 * tree, each held in a tree entry grid whose rows link to their parent through a pid. When the
 * caller passes an "apiInfo" JSON, afterCreateNewData copies its fields in and expands the nested
 * parameter schemas into tree rows; otherwise each tree starts with one empty row. Choosing POST
 * or another method rewrites the type and param way combo options and resets every input row's
 * param way, and changing a type to or from object adds or prunes child rows. The OK button
 * validates required fields, rebuilds the same JSON shape from the rows in setReturnData, returns
 * it to the parent form and closes the dialog.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;

public class GaiToolAddApiPlugin extends AbstractBillPlugIn {
    private static final String FORM_ID = "gai_tool_add_api";
    /**
     * Keys of the operation columns of the input and output trees; afterCreateNewData hides them,
     * together with the two button bars, when the API comes from the preset source.
     */
    private final static String inputoperation = "in_oper_column";
    private final static String outputoperation = "out_oper_column";
    /**
     * Field keys of the header method combo and of the input tree columns; the output tree has
     * only name, type and description columns, so it has no param way or default.
     */
    private final static String KEY_METHOD = "api_method";
    private final static String KEY_IN_VAR_TYPE = "api_in_var_type";
    private final static String KEY_IN_VAR_PARAM_WAY = "api_in_var_param_way";
    private final static String KEY_IN_VAR_DESC = "api_in_var_desc";
    private final static String KEY_OUT_VAR_DESC = "api_out_var_desc";
    private final static String KEY_IN_VAR_NAME = "api_in_var_name";
    private final static String KEY_OUT_VAR_NAME = "api_out_var_name";
    private final static String KEY_OUT_VAR_TYPE = "api_out_var_type";
    private final static String KEY_IN_VAR_DEFAULT = "api_in_var_default";
    /**
     * Entry keys of the two tree grids; rows in each carry an id and a pid, and pid 0 marks a
     * top-level parameter.
     */
    private final static String INPUTTREE = "inputtree";
    private final static String OUTPUTTREE = "outputtree";
    /**
     * Key of the OK button; click() lowercases the clicked control key before comparing it with
     * this value.
     */
    private final static String btnok = "btnok";
    /**
     * Operation keys for deleting a row together with its whole subtree from either tree.
     */
    private static final String DELETEENTRYINPUT = "deleteentryinput";
    private static final String DELETEENTRYOUTPUT = "deleteentryoutput";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is what routes OK presses to click(); without it the dialog could not
        // return its data.
        Button btnok = getControl(GaiToolAddApiPlugin.btnok);
        btnok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hidden by default; only selectPostMethod makes it visible again.
        this.getView().setVisible(false, "content_type");
        // Section titles are written into model fields as localized strings so they follow the
        // user's language.
        this.getModel().setValue("title", ResManager.loadKDString("添加接口", "GaiToolAddApiPlugin_14", "ai-gai-plugin"));
        this.getModel().setValue("base_info", ResManager.loadKDString("基础信息", "GaiToolAddApiPlugin_15", "ai-gai-plugin"));
        this.getModel().setValue("input_var", ResManager.loadKDString("输入参数", "GaiToolAddApiPlugin_16", "ai-gai-plugin"));
        this.getModel().setValue("output_var", ResManager.loadKDString("输出参数", "GaiToolAddApiPlugin_17", "ai-gai-plugin"));
        // A null apiInfo means a new API is being added; a non-null one is an existing definition
        // in the same shape that setReturnData produces.
        JSONObject apiInfo = (JSONObject) getView().getFormShowParameter().getCustomParam("apiInfo");
        if (null != apiInfo) {
            String source = apiInfo.getString("source");
            // The source is compared case-insensitively. For preset APIs the content panel and
            // both trees are disabled and the buttons and operation columns are hidden, but the
            // fields below are still filled so the definition can be viewed.
            if (!StringUtils.isEmpty(source) && ToolConstant.ToolSource.KINGDEE.getSource().equalsIgnoreCase(source)) {
                // 预置来源的接口不允许编辑，并隐藏操作按钮和操作列
                getView().setEnable(false, "contentpanel", GaiToolAddApiPlugin.INPUTTREE, GaiToolAddApiPlugin.OUTPUTTREE);
                getView().setVisible(false, "buttonap", "buttonap1", GaiToolAddApiPlugin.inputoperation, GaiToolAddApiPlugin.outputoperation);
            }
            String method = apiInfo.getString("method");
            this.getModel().setValue("api_name", apiInfo.getString("name"));
            this.getModel().setValue("api_description", apiInfo.getString("description"));
            this.getModel().setValue("api_url", apiInfo.getString("location"));
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_METHOD, method);
            this.getModel().setValue("test_status", apiInfo.getString("testStatus"));
            this.getModel().setValue("enable", apiInfo.getString("enable"));
            // This value is overwritten by selectPostMethod or selectGetMethod below, which is why
            // the POST branch sets it again; for any other method the stored content type is
            // replaced by x-www-form-urlencoded.
            this.getModel().setValue("content_type", apiInfo.getString("contentType"));
            // Fills the param way combo options before the rows are built, so the paramWay values
            // that buildInputParamTree writes match an offered item.
            setParamWay(method);
            // Only the exact upper-case string POST takes this branch; a null, empty or lower-case
            // method falls through to the GET setup.
            if (StringUtils.isNotEmpty(method) && HttpMethod.POST.name().equals(method)) {
                selectPostMethod();
                if (StringUtils.isNotEmpty(apiInfo.getString("contentType"))) {
                    this.getModel().setValue("content_type", apiInfo.getString("contentType"));
                }
            } else {
                selectGetMethod();
            }
            JSONObject inputParams = apiInfo.getJSONObject("inputParams");
            // A parent row of -1 means top level, so rows are appended rather than inserted under
            // a parent.
            buildInputParamTree(inputParams, GaiToolAddApiPlugin.INPUTTREE, -1);
            JSONObject outputParams = apiInfo.getJSONObject("outputParams");
            buildOutputParamTree(outputParams, GaiToolAddApiPlugin.OUTPUTTREE, -1);
        } else {
            // A new API starts with one blank top-level row in each tree so the user has something
            // to edit.
            this.getModel().createNewEntryRow(GaiToolAddApiPlugin.INPUTTREE);
            this.getModel().createNewEntryRow(GaiToolAddApiPlugin.OUTPUTTREE);
        }

    }

    /**
     * 根据接口信息初始化输入参数树
     *
     * @param inputParams input参数
     * @param entryKey    实体key
     */
    @SuppressWarnings("unchecked")
    private void buildInputParamTree(JSONObject inputParams, String entryKey, int paranRow) {
        // Entries are walked in the JSON object's iteration order, and each one becomes one row.
        // Nested properties recurse with the new row as parent, so children land under their
        // parent row.
        Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            // The param way is read from the outer parameter, even for arrays whose other details
            // come from items.
            String paramWay = inputParam.getString("paramWay");
            JSONObject paramObject;
            // For arrays the row shows the item type wrapped as array<...>, and the item schema
            // supplies desc, default and properties; e.g.
            // {"type":"array","items":{"type":"number"}} becomes "array<float>".
            if (type.equals("array")) {
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if ("number".equals(type)) {
                    type = "float";
                }
                type = "array<" + type + ">";
            } else {
                paramObject = inputParam;
            }
            // JSON "number" is shown as "float" because the type combos offer float, not number;
            // buildParamJson maps it back on save.
            if ("number".equals(type)) {
                type = "float";
            }
            String name = entry.getKey();
            int newEntryRow = 0;
            // insertEntryRow adds a child under the parent row and returns the new row's index,
            // which the recursion then uses as the parent of deeper properties.
            if (paranRow != -1) {
                // 在父行下插入子行
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_NAME, name, newEntryRow);
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_TYPE, type, newEntryRow);
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_DESC, paramObject.getString("desc"), newEntryRow);
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_DEFAULT, paramObject.getString("default"), newEntryRow);
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, paramWay, newEntryRow);
            // Children come from paramObject, so an array<object> row gets its children from
            // items.properties and an object row gets them from its own properties.
            if (paramObject.containsKey("properties")) {
                JSONObject properties = paramObject.getJSONObject("properties");
                buildInputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    /**
     * 根据接口信息初始化输出参数树
     *
     * @param outputParams 输出结果
     * @param entryKey     实体key
     */
    @SuppressWarnings("unchecked")
    private void buildOutputParamTree(JSONObject outputParams, String entryKey, int paranRow) {
        // Same walk as buildInputParamTree: number maps to float and array types are wrapped as
        // array<...> in the same way, but output rows carry only name, type and description.
        Set<Map.Entry<String, Object>> entries = outputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            JSONObject paramObject;
            if (type.equals("array")) {
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if ("number".equals(type)) {
                    type = "float";
                }
                type = "array<" + type + ">";
            } else {
                paramObject = inputParam;
            }
            if ("number".equals(type)) {
                type = "float";
            }
            String name = entry.getKey();
            int newEntryRow = 0;
            if (paranRow != -1) {
                // 在父行下插入子行
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_OUT_VAR_NAME, name, newEntryRow);
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_OUT_VAR_TYPE, type, newEntryRow);
            // Output rows have no default or param way, so only desc is copied from the item or
            // parameter schema.
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_OUT_VAR_DESC, paramObject.getString("desc"), newEntryRow);
            if (paramObject.containsKey("properties")) {
                JSONObject properties = paramObject.getJSONObject("properties");
                buildOutputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled here; other clicks have no effect.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.lowerCase(key).equals(GaiToolAddApiPlugin.btnok)) {
            // A true result means a required value is missing and an error was already shown, so
            // the dialog stays open.
            if (checkRequiredParam()) {
                return;
            }
            // checkRequiredParam has already rejected an empty URL, so this test passes on this
            // path and the data is returned before the view closes.
            if (StringUtils.isNotEmpty((String) this.getModel().getValue("api_url"))) {
                setReturnData();
            }
            this.getView().close();
        }
    }

    /**
     * Checks run in a fixed order: name, description, URL, method, then each input row, then each
     * output row. They stop at the first gap, show one error and return true; false means
     * everything required is present.
     */
    private boolean checkRequiredParam() {
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("api_name");
        // The name is a multi-language value; it fails when no language is set or when the value
        // for the current language is empty.
        if (name.size() == 0 || StringUtils.isEmpty(name.getLocaleValue())) {
            String message = ResManager.loadKDString("接口名称不能为空", "GaiToolAddApiPlugin_3", "ai-gai-plugin");
            this.getView().showErrorNotification(message);
            return true;
        } else if (StringUtils.isEmpty((String) this.getModel().getValue("api_description"))) {
            String message = ResManager.loadKDString("接口描述不能为空", "GaiToolAddApiPlugin_13", "ai-gai-plugin");
            this.getView().showErrorNotification(message);
            return true;
        } else if (StringUtils.isEmpty((String) this.getModel().getValue("api_url"))) {
            String message = ResManager.loadKDString("接口路径不能为空", "GaiToolAddApiPlugin_4", "ai-gai-plugin");
            this.getView().showErrorNotification(message);
            return true;
        } else if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_METHOD))) {
            String message = ResManager.loadKDString("请求方法不能为空", "GaiToolAddApiPlugin_12", "ai-gai-plugin");
            this.getView().showErrorNotification(message);
            return true;
        } else if (this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE).size() > 0) {
            for (int i = 0; i < this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE).size(); i++) {
                if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_IN_VAR_NAME, i))) {
                    String message = ResManager.loadKDString("输入参数名不能为空", "GaiToolAddApiPlugin_5", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                } else if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_IN_VAR_TYPE, i))) {
                    String message = ResManager.loadKDString("输入参数类型不能为空", "GaiToolAddApiPlugin_6", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                } else if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_IN_VAR_DESC, i))) {
                    String message = ResManager.loadKDString("输入参数说明不能为空", "GaiToolAddApiPlugin_7", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, i))) {
                    String message = ResManager.loadKDString("输入传入方法不能为空", "GaiToolAddApiPlugin_8", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                }
            }
        }
        // Output rows are checked even when the input tree is empty, since this test sits outside
        // the else-if chain above.
        if (this.getModel().getEntryEntity(GaiToolAddApiPlugin.OUTPUTTREE).size() > 0) {
            for (int i = 0; i < this.getModel().getEntryEntity(GaiToolAddApiPlugin.OUTPUTTREE).size(); i++) {
                if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_OUT_VAR_NAME, i))) {
                    String message = ResManager.loadKDString("输出参数名不能为空", "GaiToolAddApiPlugin_9", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                } else if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_OUT_VAR_TYPE, i))) {
                    String message = ResManager.loadKDString("输出参数类型不能为空", "GaiToolAddApiPlugin_10", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                } else if (StringUtils.isEmpty((String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_OUT_VAR_DESC, i))) {
                    String message = ResManager.loadKDString("输出参数说明不能为空", "GaiToolAddApiPlugin_11", "ai-gai-plugin");
                    this.getView().showErrorNotification(message);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        // Insert operations are vetoed here by cancelling them, while the delete operations
        // perform the row removal themselves in this method.
        String opKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (opKey.equals("insertentryinput")) {
            TreeEntryGrid treeEntryGrid = this.getControl(GaiToolAddApiPlugin.INPUTTREE);
            // With several rows selected, the last selected one is treated as the parent.
            int[] rows = treeEntryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                String message = ResManager.loadKDString("请先选择一行数据", "GaiToolAddApiPlugin_19", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
                return;
            }
            String type = (String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_IN_VAR_TYPE, rows[rows.length - 1]);
            if (StringUtils.isEmpty(type)) {
                String message = ResManager.loadKDString("请先选择参数类型", "GaiToolAddApiPlugin_1", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else if (!StringUtils.lowerCase(type).contains("object")) {
                String message = ResManager.loadKDString("基本类型字段不允许创建子层级", "GaiToolAddApiPlugin_0", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            }
        } else if (opKey.equals("insertentryoutput")) {
            // Same checks as for the input tree, applied to the output tree's type column.
            TreeEntryGrid treeEntryGrid = this.getControl(GaiToolAddApiPlugin.OUTPUTTREE);
            int[] rows = treeEntryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                String message = ResManager.loadKDString("请先选择一行数据", "GaiToolAddApiPlugin_19", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
                return;
            }
            String type = (String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_OUT_VAR_TYPE, rows[rows.length - 1]);
            if (StringUtils.isEmpty(type)) {
                String message = ResManager.loadKDString("请先选择参数类型", "GaiToolAddApiPlugin_1", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else if (!StringUtils.lowerCase(type).contains("object")) {
                String message = ResManager.loadKDString("基本类型字段不允许创建子层级", "GaiToolAddApiPlugin_0", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            }
        } else if (opKey.equals(GaiToolAddApiPlugin.DELETEENTRYINPUT)) {
            TreeEntryGrid treeEntryGrid = this.getControl(GaiToolAddApiPlugin.INPUTTREE);
            int[] rows = treeEntryGrid.getSelectRows();
            DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
            // Groups every row by its pid so deleteChildTree can find a node's children through
            // the node's id; top-level rows share the list under pid 0.
            Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
            for (DynamicObject input : inputArrays) {
                if (null == pidMap.get(input.getLong("pid"))) {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(input);
                    pidMap.put(input.getLong("pid"), list);
                } else {
                    pidMap.get(input.getLong("pid")).add(input);
                }
            }
            // The last selected row is the one deleted, along with its descendants.
            DynamicObject deleteObj = (DynamicObject) inputArrays.get(rows[rows.length - 1]);
            // A child that is the only row under its parent is kept, so an object parameter
            // retains at least one property; top-level rows are exempt from this rule.
            if (0 != deleteObj.getLong("pid") && pidMap.get(deleteObj.getLong("pid")).size() == 1) {
                String message = ResManager.loadKDString("当前父节点下唯一子节点，不允许删除！", "GaiToolAddApiPlugin_18", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else {
                List<Integer> deleteRows = new ArrayList<>();
                this.deleteChildTree(pidMap, deleteObj, deleteRows);
                // The collected indices are sorted from highest to lowest before being handed to
                // deleteEntryRows.
                int[] deleteRowArray = deleteRows.stream().sorted(Comparator.reverseOrder()).mapToInt(Integer::intValue).toArray();
                this.getModel().deleteEntryRows(GaiToolAddApiPlugin.INPUTTREE, deleteRowArray);
            }

        } else if (opKey.equals(GaiToolAddApiPlugin.DELETEENTRYOUTPUT)) {
            // Mirrors the input-tree deletion for the output tree.
            TreeEntryGrid treeEntryGrid = this.getControl(GaiToolAddApiPlugin.OUTPUTTREE);
            int[] rows = treeEntryGrid.getSelectRows();
            DynamicObjectCollection outputArrays = this.getModel().getEntryEntity(GaiToolAddApiPlugin.OUTPUTTREE);
            Map<Long, List<DynamicObject>> pidMap = new HashMap<>(outputArrays.size());
            for (DynamicObject output : outputArrays) {
                if (null == pidMap.get(output.getLong("pid"))) {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(output);
                    pidMap.put(output.getLong("pid"), list);
                } else {
                    pidMap.get(output.getLong("pid")).add(output);
                }
            }
            DynamicObject deleteObj = (DynamicObject) outputArrays.get(rows[rows.length - 1]);
            if (0 != deleteObj.getLong("pid") && pidMap.get(deleteObj.getLong("pid")).size() == 1) {
                String message = ResManager.loadKDString("当前父节点下唯一子节点，不允许删除！", "GaiToolAddApiPlugin_18", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else {
                List<Integer> deleteRows = new ArrayList<>();
                this.deleteChildTree(pidMap, deleteObj, deleteRows);
                int[] deleteRowArray = deleteRows.stream().sorted(Comparator.reverseOrder()).mapToInt(Integer::intValue).toArray();
                this.getModel().deleteEntryRows(GaiToolAddApiPlugin.OUTPUTTREE, deleteRowArray);

            }
        }
    }

    /**
     * Collects into deleteRows the row index of deleteObj and of every descendant, with children
     * before their parent. A row's index is the value at property ordinal 1 minus one. Example: A
     * (value 3) has children B (4, itself parent of C at 5) and D (6). Children are visited last
     * first, so D adds 5, B recurses and adds 4 then 3, and finally A adds 2, giving [5, 4, 3, 2].
     */
    private void deleteChildTree(Map<Long, List<DynamicObject>> pidMap, DynamicObject deleteObj, List<Integer> deleteRows) {
        if (pidMap.get(deleteObj.getLong("id")) != null) {
            List<DynamicObject> list = pidMap.get(deleteObj.getLong("id"));
            // A child with its own children recurses, which also adds that child itself at the
            // end; a leaf child is added directly.
            for (int i = list.size() - 1; i >= 0; i--) {
                DynamicObject input = list.get(i);
                List<DynamicObject> childList = pidMap.get(input.getLong("id"));
                if (null != childList) {
                    deleteChildTree(pidMap, input, deleteRows);
                } else {
                    deleteRows.add(input.getInt(1) - 1);
                }
            }
        }
        deleteRows.add(deleteObj.getInt(1) - 1);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        // After a child input row is inserted under a POST API, its param way is set to body; this
        // setValue call gives no row index.
        if (opKey.equals("insertentryinput")) {
            String method = (String) this.getModel().getValue(GaiToolAddApiPlugin.KEY_METHOD);
            if (HttpMethod.POST.name().equals(method)) {
                this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
                this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, "body");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change is handled as if only
        // its first row changed.
        ChangeData data = (e.getChangeSet())[0];
        TreeEntryGrid inputtreeEntryGrid = this.getControl(GaiToolAddApiPlugin.INPUTTREE);
        TreeEntryGrid outputtreeEntryGrid = this.getControl(GaiToolAddApiPlugin.OUTPUTTREE);
        this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
        this.getModel().getEntryEntity(GaiToolAddApiPlugin.OUTPUTTREE);
        // newValue is null when the field was cleared.
        String newValue = data.getNewValue() == null ? null : data.getNewValue().toString();
        switch (propertyName) {
            // Rewrites the type options first, then the param way options for the new method.
            case GaiToolAddApiPlugin.KEY_METHOD:
                if (StringUtils.isNotEmpty(newValue) && HttpMethod.POST.name().equals(newValue)) {
                    selectPostMethod();
                } else {
                    selectGetMethod();
                }
                setParamWay(newValue);
                break;
            case GaiToolAddApiPlugin.KEY_IN_VAR_TYPE:
                // Switching an input row to object or array<object> (in any letter case) inserts
                // one empty child under the first selected row, sets both rows to body and expands
                // the parent. Switching between the two object types also takes this branch and
                // adds another child.
                if (StringUtils.isNotEmpty(newValue) && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()))) {
                    int[] rows = inputtreeEntryGrid.getSelectRows();
                    // insertEntryRow returns the new child's index, which is used right after to
                    // set that child's param way.
                    int newEntryRow = this.getModel().insertEntryRow(GaiToolAddApiPlugin.INPUTTREE, rows[0]);
                    this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, "body", rows[0]);
                    this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, "body", newEntryRow);
                    inputtreeEntryGrid.expand(rows[0]);
                } else if (null != data.getOldValue() && StringUtils.isNotEmpty(data.getOldValue().toString()) && ("object".equals(data.getOldValue().toString()) || "array<object>".equals(data.getOldValue().toString()))) {
                    int[] rows = inputtreeEntryGrid.getSelectRows();
                    DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
                    Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                    for (DynamicObject input : inputArrays) {
                        if (null == pidMap.get(input.getLong("pid"))) {
                            List<DynamicObject> list = new ArrayList<>();
                            list.add(input);
                            pidMap.put(input.getLong("pid"), list);
                        } else {
                            pidMap.get(input.getLong("pid")).add(input);
                        }
                    }
                    // The pruned subtree belongs to the last selected row, whereas the insert
                    // branch above works on the first selected row.
                    DynamicObject deleteObj = (DynamicObject) inputArrays.get(rows[rows.length - 1]);
                    List<Integer> deleteRows = new ArrayList<>();
                    this.deleteChildTree(pidMap, deleteObj, deleteRows);
                    int[] deleteRowArray = deleteRows.stream().filter(v -> !v.equals(rows[rows.length - 1])).sorted(Comparator.reverseOrder()).mapToInt(Integer::intValue).toArray();
                    this.getModel().deleteEntryRows(GaiToolAddApiPlugin.INPUTTREE, deleteRowArray);
                }
                break;
            case GaiToolAddApiPlugin.KEY_OUT_VAR_TYPE:
                // Output rows follow the same rules without a param way: one child row is inserted
                // when the type becomes an object type, and descendants are pruned when it stops
                // being one.
                if (StringUtils.isNotEmpty(newValue) && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()))) {
                    int[] rows = outputtreeEntryGrid.getSelectRows();
                    this.getModel().insertEntryRow(GaiToolAddApiPlugin.OUTPUTTREE, rows[0]);
                    outputtreeEntryGrid.expand(rows[0]);
                } else if (null != data.getOldValue() && StringUtils.isNotEmpty(data.getOldValue().toString()) && ("object".equals(data.getOldValue().toString()) || "array<object>".equals(data.getOldValue().toString()))) {
                    int[] rows = outputtreeEntryGrid.getSelectRows();
                    DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(GaiToolAddApiPlugin.OUTPUTTREE);
                    Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                    for (DynamicObject input : inputArrays) {
                        if (null == pidMap.get(input.getLong("pid"))) {
                            List<DynamicObject> list = new ArrayList<>();
                            list.add(input);
                            pidMap.put(input.getLong("pid"), list);
                        } else {
                            pidMap.get(input.getLong("pid")).add(input);
                        }
                    }
                    DynamicObject deleteObj = (DynamicObject) inputArrays.get(rows[rows.length - 1]);
                    List<Integer> deleteRows = new ArrayList<>();
                    this.deleteChildTree(pidMap, deleteObj, deleteRows);
                    int[] deleteRowArray = deleteRows.stream().filter(v -> !v.equals(rows[rows.length - 1])).sorted(Comparator.reverseOrder()).mapToInt(Integer::intValue).toArray();
                    this.getModel().deleteEntryRows(GaiToolAddApiPlugin.OUTPUTTREE, deleteRowArray);
                }
                break;
        }
    }

    /**
     * Non-POST setup: the content type is hidden and fixed to x-www-form-urlencoded, then
     * setParamTypeItem limits types to scalars and resets param ways to query.
     */
    private void selectGetMethod() {
        this.getView().setVisible(false, "content_type");
        this.getModel().setValue("content_type", "x-www-form-urlencoded");
        setParamTypeItem();
    }

    /**
     * POST shows the content type and defaults it to JSON. It also sets every input row's
     * param way to "body" and offers scalar, object and array types.
     */
    private void selectPostMethod() {
        // Each call shows the content type and resets it to application/json, replacing any value
        // loaded before.
        this.getView().setVisible(true, "content_type");
        this.getModel().setValue("content_type", "application/json");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, "body", i);//设置POST请求的传入方式为body
        }
        // Despite the variable name, this is the input type combo, not the param way combo.
        ComboEdit paramWayEdit = getControl(GaiToolAddApiPlugin.KEY_IN_VAR_TYPE);
        this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
        // The combo values are lower-case, and propertyChanged, beforeDoOperation and
        // buildParamJson compare against these exact spellings, such as "array<object>".
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem stringItem = new ComboItem();
        stringItem.setValue("string");
        stringItem.setCaption(new LocaleString("String"));
        comboItemList.add(stringItem);

        ComboItem integerItem = new ComboItem();
        integerItem.setValue("integer");
        integerItem.setCaption(new LocaleString("Integer"));
        comboItemList.add(integerItem);

        ComboItem floatItem = new ComboItem();
        floatItem.setValue("float");
        floatItem.setCaption(new LocaleString("Float"));
        comboItemList.add(floatItem);

        ComboItem booleanItem = new ComboItem();
        booleanItem.setValue("boolean");
        booleanItem.setCaption(new LocaleString("Boolean"));
        comboItemList.add(booleanItem);

        ComboItem objectItem = new ComboItem();
        objectItem.setValue("object");
        objectItem.setCaption(new LocaleString("Object"));
        comboItemList.add(objectItem);

        ComboItem arraystringItem = new ComboItem();
        arraystringItem.setValue("array<string>");
        arraystringItem.setCaption(new LocaleString("Array<String>"));
        comboItemList.add(arraystringItem);

        ComboItem arrayintegerItem = new ComboItem();
        arrayintegerItem.setValue("array<integer>");
        arrayintegerItem.setCaption(new LocaleString("Array<Integer>"));
        comboItemList.add(arrayintegerItem);

        ComboItem arrayfloatItem = new ComboItem();
        arrayfloatItem.setValue("array<float>");
        arrayfloatItem.setCaption(new LocaleString("Array<Float>"));
        comboItemList.add(arrayfloatItem);

        ComboItem arraybooleanItem = new ComboItem();
        arraybooleanItem.setValue("array<boolean>");
        arraybooleanItem.setCaption(new LocaleString("Array<Boolean>"));
        comboItemList.add(arraybooleanItem);

        ComboItem arrayobjectItem = new ComboItem();
        arrayobjectItem.setValue("array<object>");
        arrayobjectItem.setCaption(new LocaleString("Array<Object>"));
        comboItemList.add(arrayobjectItem);

        paramWayEdit.setComboItems(comboItemList);
    }

    /**
     * 根据接口请求类型设置输入参数的可选传入方式
     *
     * @param paramType 接口请求类型
     */
    protected void setParamWay(String paramType) {
        // POST offers only body; every other method, including null, offers query, path and
        // header.
        ComboEdit paramWayEdit = getControl(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY);
        List<ComboItem> comboItemList = new ArrayList<>();
        if (HttpMethod.POST.name().equals(paramType)) {
            ComboItem postItem = new ComboItem();
            postItem.setValue("body");
            postItem.setCaption(new LocaleString("body"));
            comboItemList.add(postItem);
        } else {
            ComboItem queryItem = new ComboItem();
            queryItem.setValue("query");
            queryItem.setCaption(new LocaleString("query"));
            comboItemList.add(queryItem);

            ComboItem pathItem = new ComboItem();
            pathItem.setValue("path");
            pathItem.setCaption(new LocaleString("path"));
            comboItemList.add(pathItem);

            ComboItem headerItem = new ComboItem();
            headerItem.setValue("header");
            headerItem.setCaption(new LocaleString("header"));
            comboItemList.add(headerItem);
        }
        paramWayEdit.setComboItems(comboItemList);
    }

    /**
     * get请求类型仅支持基础类型作为参数，这里设置输入参数类型的可选类型
     *
     */
    protected void setParamTypeItem() {
        // Every input row's param way is reset to query, so any path or header choice is lost on
        // each call; the type combo then offers only the four scalar types.
        ComboEdit paramWayEdit = getControl(GaiToolAddApiPlugin.KEY_IN_VAR_TYPE);
        DynamicObjectCollection inputEntity = this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);
        for (int i = 0; i < inputEntity.size(); i++) {
            this.getModel().setValue(GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, "query", i);
        }
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem stringItem = new ComboItem();
        stringItem.setValue("string");
        stringItem.setCaption(new LocaleString("String"));
        comboItemList.add(stringItem);
        ComboItem integerItem = new ComboItem();
        integerItem.setValue("integer");
        integerItem.setCaption(new LocaleString("Integer"));
        comboItemList.add(integerItem);
        ComboItem floatItem = new ComboItem();
        floatItem.setValue("float");
        floatItem.setCaption(new LocaleString("Float"));
        comboItemList.add(floatItem);
        ComboItem booleanItem = new ComboItem();
        booleanItem.setValue("boolean");
        booleanItem.setCaption(new LocaleString("Boolean"));
        comboItemList.add(booleanItem);
        paramWayEdit.setComboItems(comboItemList);
    }

    private void openAPIPreset(Boolean ispreset) {
        if (ispreset) {
            // 预置工具不支持编辑
            this.getView().setEnable(false, "api_name", "api_description", "api_url", GaiToolAddApiPlugin.KEY_METHOD, "content_type", "inputtree", "buttonap", "outputtree", "buttonap1");
        }
    }

    /**
     * 获取界面的参数转为json对象，并返回到父页面
     */
    private void setReturnData() {
        // Builds the same JSON shape that afterCreateNewData reads: method, name, description,
        // location, contentType, inputParams, outputParams, enable and testStatus.
        JSONObject apiInfo = new JSONObject();
        apiInfo.put("method", this.getModel().getValue(GaiToolAddApiPlugin.KEY_METHOD));
        apiInfo.put("name", ((OrmLocaleValue) this.getModel().getValue("api_name")).getLocaleValue());
        // testStatus and enable get placeholder values here, which are replaced with the model
        // values just before returning.
        apiInfo.put("testStatus", "");
        // operationId is the method followed by the URL with every "/" turned into "_"; e.g. POST
        // with "/v1/items" gives "POST_v1_items".
        String readlocation = ((String) this.getModel().getValue("api_url")).replaceAll("/", "_");
        apiInfo.put("operationId", this.getModel().getValue(GaiToolAddApiPlugin.KEY_METHOD) + readlocation);
        apiInfo.put("description", this.getModel().getValue("api_description"));
        apiInfo.put("enable", "0");
        apiInfo.put("location", this.getModel().getValue("api_url"));
        apiInfo.put("contentType", this.getModel().getValue("content_type"));
        JSONObject inputParams = new JSONObject();
        DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(GaiToolAddApiPlugin.INPUTTREE);

        buildParamJson(inputParams, inputArrays, GaiToolAddApiPlugin.KEY_IN_VAR_TYPE, GaiToolAddApiPlugin.KEY_IN_VAR_DESC, GaiToolAddApiPlugin.KEY_IN_VAR_NAME, GaiToolAddApiPlugin.KEY_IN_VAR_PARAM_WAY, GaiToolAddApiPlugin.KEY_IN_VAR_DEFAULT);
        apiInfo.put("inputParams", inputParams);
        DynamicObjectCollection outputArrays = this.getModel().getEntryEntity(GaiToolAddApiPlugin.OUTPUTTREE);
        JSONObject outputParams = new JSONObject();

        // Passing null keys makes buildParamJson omit paramWay and default for outputs.
        buildParamJson(outputParams, outputArrays, GaiToolAddApiPlugin.KEY_OUT_VAR_TYPE, GaiToolAddApiPlugin.KEY_OUT_VAR_DESC, GaiToolAddApiPlugin.KEY_OUT_VAR_NAME, null, null);
        apiInfo.put("outputParams", outputParams);
        apiInfo.put("enable", this.getModel().getValue("enable"));
        apiInfo.put("testStatus", this.getModel().getValue("test_status"));
        // The JSON goes back to the form that opened this dialog; click() closes the view right
        // after.
        getView().returnDataToParent(apiInfo);
    }

    /**
     * Turns flat tree rows into nested parameter JSON inside inputParams. Rows are read in
     * collection order, and a child is attached through its parent's id in inputTreeMap, so a
     * parent row must come before its children; rows with an empty type are skipped.
     */
    private void buildParamJson(JSONObject inputParams, DynamicObjectCollection inputArrays, String typeKey, String descKey, String nameKey, String paramWayKey, String defaultKey) {
        HashMap<Long, JSONObject> inputTreeMap = new HashMap<>();
        for (DynamicObject in : inputArrays) {
            JSONObject inputParam = new JSONObject();
            String paramType = in.getString(typeKey);
            if (StringUtils.isEmpty(paramType)) {
                continue;
            }
            JSONObject treeLeave;
            // Any type containing "array" becomes {"type":"array","items":{...}}, with the item
            // type taken from between the angle brackets and float written as number; e.g.
            // "array<float>" gives items type "number". Children of an array<object> therefore go
            // under items.
            if (StringUtils.lowerCase(paramType).contains("array")) {
                inputParam.put("type", "array");
                JSONObject items = new JSONObject();
                String itemsType = StringUtils.lowerCase(paramType).replace("array<", "").replace(">", "");
                items.put("type", "float".equals(itemsType) ? "number" : itemsType);
                items.put("desc", in.getString(descKey));
                treeLeave = items;
                inputParam.put("items", items);
            } else {
                treeLeave = inputParam;
                inputParam.put("type", paramType);
                inputParam.put("desc", in.getString(descKey));
            }
            // paramWay is put on the outer parameter, which is where buildInputParamTree reads it
            // back.
            if (StringUtils.isNotEmpty(paramWayKey)) {
                inputParam.put("paramWay", in.getString(paramWayKey));
            }
            try {
                // Defaults are written only for scalar types; arrays already have type "array" at
                // this point and are skipped.
                if (StringUtils.isNotEmpty(defaultKey) && !inputParam.getString("type").contains("array") && !inputParam.getString("type").contains("object")) {
                    switch (inputParam.getString("type")) {
                        case "string":
                            inputParam.put("default", in.getString(defaultKey));
                            break;
                        case "integer":
                            inputParam.put("default", in.getInt(defaultKey));
                            break;
                        // A float default is read as a Number, and the type is renamed to number
                        // in the same step.
                        case "float":
                            inputParam.put("default", (Number) in.get(defaultKey));
                            inputParam.put("type", "number");
                            break;
                        case "boolean":
                            inputParam.put("default", in.getBoolean(defaultKey));
                            break;
                    }
                }
            } catch (ClassCastException e) {
                String message = ResManager.loadKDString("参数默认值与参数类型不匹配。", "GaiToolAddApiPlugin_2", "ai-gai-plugin");
                this.getView().showTipNotification(message);
            }
            // Catches float rows that the switch did not rename, such as output rows, where
            // defaultKey is null.
            if ("float".equals(inputParam.getString("type"))) {
                inputParam.put("type", "number");
            }
            // pid 0 marks a top-level parameter; any other pid names the row whose schema receives
            // this one under "properties", which is created on first use.
            if (in.getLong("pid") != 0) {
                JSONObject parent = inputTreeMap.get(in.getLong("pid"));
                JSONObject properties = parent.getJSONObject("properties");
                if (null == properties) {
                    properties = new JSONObject();
                }
                properties.put(in.getString(nameKey), inputParam);
                parent.put("properties", properties);
            } else {
                inputParams.put(in.getString(nameKey), inputParam);
            }
            // The map stores treeLeave, the schema that holds properties: the items object for
            // arrays, or the parameter itself otherwise.
            inputTreeMap.put(in.getLong("id"), treeLeave);
        }
    }
}
