package kd.ai.gai.plugin.process.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.nl2api.enumtype.DataSourceTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.UploadTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.XtypeEnum;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.Entity;
import kd.ai.gai.core.nl2api.model.EntityCatalog;
import kd.ai.gai.core.nl2api.model.Field;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 查询对象字段选择插件(基本)
 */
public class QueryobjFieldSelDlgFormPlugin extends BaseFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, BeforeBindDataListener, F7SelectedListRemoveListener
        , F7SelectedListSortListener, RowClickEventListener
{
    public static final String SPLIT_STR_U0001 = "\\u0001";

    public static final String SPLIT_COMMA = ",";

    public static final String DLG_RESULT = "dlgResult";

    public static final String KEY_TOOLBARAP = "toolbarap";

    /** 源数据主实体编码 */
    public static final String ENTITY_NUMBER = "entityNumber";

    public static final String NUMBER = "number";

    /** 实体编码 */
    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";

    private static final String KEY_FLEX_EMPTY = "flexempty";

    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";

    private static final String KEY_FLEX_TREE = "flextree";

    private static final String KEY_FLEX_TREEEMPTY = "flextreeempty";

    /** 实体基本信息 */
    private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";

    /** 表基本信息 */
    private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";

    /** 字段数量 */
    private static final String KEY_LABELAP_FIELD_COUNT = "labelapfieldcount";

    /** 树形视图模型 */
    private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";

    private static final String CACHE_KEY_CURR_ENTITY_KEY = "currEntityKey";

    private static final String CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX = "selectedFieldList_";

    private static final String CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX = "allFieldList_";

    private static final String CACHE_KEY_ALL_ENTITY_KEY_LIST = "allEntityKey";

    private static final String CACHE_KEY_IS_INIT = "isInit";

    private static final String CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST = "selectedValueTextItemList";

    private static final String KEY_FIELD_ENTRYENTITY = "fieldentryentity";

    private static final String KEY_SHOW_ENTITY_NUMBER = "showentitynumber";

    private static final String KEY_BTN_OK = "btnok";

    private static final String KEY_BTN_CANCEL = "btncancel";

    public static final String KEY_F7_SELECTEDLISTAP = "f7selectedlistap";

    public boolean isInit() {
        String isInit = getCache().get(CACHE_KEY_IS_INIT);
        return Boolean.parseBoolean(isInit);
    }

    public String getCurrEntityKey() {
        return getCache().get(CACHE_KEY_CURR_ENTITY_KEY);
    }

    public List<PlainField> getSelectedPlainFieldList(String entityKey) {
        return getCache().getAsList(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }

    public List<PlainField> getAllPlainFieldList(String entityKey) {
        return getCache().getAsList(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }

    public List<String> getAllEntityKeyList() {
        return getCache().getAsList(CACHE_KEY_ALL_ENTITY_KEY_LIST, String.class);
    }

    public List<ValueTextItem> getSelectedValueTextItemList() {
        return getCache().getAsList(CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST, ValueTextItem.class);
    }

    private void putEntityToCache(Map<String, String> data, Entity entity) {
        JSONObject o = (JSONObject) JSON.toJSON(entity);
        o.remove("children");
        data.put("EntityCache_" + entity.getKey(), o.toJSONString());
    }

    private Entity getEntityFromCache(String entityKey) {
        String s = getCache().get("EntityCache_" + entityKey);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseObject(s, Entity.class);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
            @Override
            public void selectRowsChange(SelectRowsEvent evt) {
                SelectRowsEventListener.super.selectRowsChange(evt);
                String currEntityKey = getCurrEntityKey();
                List<PlainField> allPlainFieldList = getAllPlainFieldList(currEntityKey);
                Map<String, PlainField> fieldIdPlainFieldMap = allPlainFieldList.stream()
                        .collect(Collectors.toMap(PlainField::getFieldId, Function.identity(), (key1, key2) -> key2));
                List<Integer> newRows = evt.getNewRows();
                List<Integer> oldRows = evt.getOldRows();
                List<Integer> subtractRows = null;
                boolean isAddField = false;
                if (newRows.size() > oldRows.size()) {
                    subtractRows = (List<Integer>) CollectionUtils.subtract(newRows, oldRows);
                    isAddField = true;
                } else {
                    subtractRows = (List<Integer>) CollectionUtils.subtract(oldRows, newRows);
                }
                if (CollectionUtils.isNotEmpty(subtractRows)) {
                    int row = subtractRows.get(0);
                    List<PlainField> selectedPlainFieldList = new ArrayList<>();
                    if (subtractRows.size() == 1) {
                        EntryData entryData = entryGrid.getEntryData();
                        DynamicObject[] dataEntitys = entryData.getDataEntitys();
                        DynamicObject rowDo = dataEntitys[row];
                        String fieldId = rowDo.getString("fieldid");
                        selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                        Optional<PlainField> first = selectedPlainFieldList.stream()
                                .filter(plainField -> fieldId.equals(plainField.getFieldId())).findFirst();
                        // 选中状态，则取消选中
                        if (first.isPresent()) {
                            selectedPlainFieldList =
                                    selectedPlainFieldList.stream().filter(e -> !StringUtils.equalsIgnoreCase(e.getFieldId(), fieldId)).collect(Collectors.toList());
                        }
                        else {
                            String fieldKey = rowDo.getString("fieldkey");
                            String fieldName = rowDo.getString("fieldname");
                            String fieldType = rowDo.getString("fieldtype");
                            Map<String, Object> enumKv = fieldIdPlainFieldMap.get(fieldId).getEnumKv();
                            PlainField plainField = new PlainField();
                            plainField.setFieldId(fieldId);
                            plainField.setFieldKey(fieldKey);
                            plainField.setFieldName(fieldName);
                            plainField.setFieldType(fieldType);
                            plainField.setEntityKey(currEntityKey);
                            plainField.setEnumKv(enumKv);
                            plainField.setMust(rowDo.getBoolean("filedismust"));
                            selectedPlainFieldList.add(plainField);
                        }
                    }
                    // 全选或全取消
                    else if (subtractRows.size() > 1) {
                        if (isAddField) {
                            if (newRows != null && newRows.size() == allPlainFieldList.size()) {
                                selectedPlainFieldList = allPlainFieldList;
                            }
                            else {
                                for (int i = 0; i < newRows.size(); i++) {
                                    selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i)));
                                }
                            }
                        }
                        else {
                            // 取消全部
                            if (subtractRows.size() == allPlainFieldList.size()) {
                                if (CollectionUtils.isEmpty(newRows)) {
                                    selectedPlainFieldList.clear();
                                }
                                else {
                                    selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                                }
                            }
                            else {
                                selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                                selectedPlainFieldList.clear();
                                if (CollectionUtils.isNotEmpty(newRows)) {
                                    for (int i = 0; i < newRows.size(); i++) {
                                        selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i)));
                                    }
                                }
                            }
                        }
                    }
                    cacheSelectRowData(row, selectedPlainFieldList);
                }
            }
        });
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        evt.getRow();
    }

    private void cacheSelectRowData(int focusRowIndex, List<PlainField> selectedPlainFieldList) {
        String currEntityKey = getCurrEntityKey();
        getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList);
        Entity entity = getEntityFromCache(currEntityKey);
        if (entity != null) {
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity, focusRowIndex);
        }
        showInF7SelectList();
    }

    private void cacheSelectRowData(int focusRowIndex, List<PlainField> selectedPlainFieldList, String currEntityKey) {
        getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList);
        Entity entity = getEntityFromCache(currEntityKey);
        if (entity != null) {
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity, focusRowIndex);
        }
        showInF7SelectList();
    }

    private void cacheSelectRowData(List<PlainField> selectedPlainFieldList) {
        List<String> entityList = getAllEntityKeyList();
        for (String currEntityKey : entityList) {
            getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList);
            Entity entity = getEntityFromCache(currEntityKey);
            if (entity != null) {
                log.info("##### entity:{}", JSONObject.toJSONString(entity));
                initEntityFieldData(entity, 0);
            }
        }
        showInF7SelectList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = getView().getControl(KEY_TREEVIEWAP_MODEL);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);

        addItemClickListeners(KEY_TOOLBARAP);
        addClickListeners(KEY_BTN_CANCEL, KEY_BTN_OK);
        F7SelectedList f7SelectedList = getControl(KEY_F7_SELECTEDLISTAP);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        f7SelectedList.addF7SelectedListSortListener(this);

        EntryGrid entryGrid = (EntryGrid) getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    private void showInF7SelectList() {
        List<ValueTextItem> valueTextItemList = getSelectedValueTextItemList();
        valueTextItemList.clear();
        F7SelectedList f7SelectedList = getControl(KEY_F7_SELECTEDLISTAP);
        List<String> allEntityKeyList = getAllEntityKeyList();
        for (String entityKey : allEntityKeyList) {
            List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
            if (CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
                for (PlainField plainField : selectedPlainFieldList) {
                    ValueTextItem item = new ValueTextItem(plainField.getFieldId(), plainField.getFieldName());
                    valueTextItemList.add(item);
                }
            }
        }
        f7SelectedList.addItems(valueTextItemList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            case KEY_BTN_OK:
                String entityNumber = getEntityNumber();
                List<String> allEntityKeyList = getAllEntityKeyList();
                List<PlainField> allPlainFieldList = new ArrayList<>();
                for (String entityKey : allEntityKeyList) {
                    List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
                    if (CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
                        allPlainFieldList.addAll(selectedPlainFieldList);
                    }
                }
                DataSourceMetadata metadata = new DataSourceMetadata();
                List<FieldInfo> fieldInfoList = new ArrayList<>();
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setEntityNumber(entityNumber);
                fieldInfo.setPlainFieldList(allPlainFieldList);
                fieldInfoList.add(fieldInfo);
                metadata.setFieldInfoList(fieldInfoList);

                String metadataTag = JSONObject.toJSONString(metadata);
                JSONObject dataJo = new JSONObject();
                dataJo.put(ENTITY_NUMBER, entityNumber);
                dataJo.put("metadata_tag", metadataTag);
                getCache().put(DLG_RESULT, dataJo.toJSONString());
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
        getView().returnDataToParent(getCache().get(DLG_RESULT));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_BD_ENTITYNUMBER)) {
            DynamicObject newDo = (DynamicObject) changeData[0].getNewValue();
            String entityNumber = newDo != null ? newDo.getString(NUMBER) : "";
            getCache().removeWithKeyPrefix(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX);
            loadModelData(entityNumber);
        }
        else if (StringUtils.equalsIgnoreCase(name, KEY_SHOW_ENTITY_NUMBER)) {
        }
        // 数据来源类型改变
        else if (StringUtils.equalsIgnoreCase(name, "type")) {
            String type = (String) changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
                getModel().setValue("splitchar", SPLIT_STR_U0001);
            }
            else if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())) {
                getModel().setValue("splitchar", SPLIT_COMMA);
            }
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        log.info("");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getCache().put(CACHE_KEY_IS_INIT, "true");
        String entityNumber = getEntityNumber();
        loadModelData(entityNumber);
        String currEntityKey = getCurrEntityKey();
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
        cacheSelectRowData(0, selectedPlainFieldList);
        getCache().remove(CACHE_KEY_IS_INIT);
    }

    private String getEntityNumber() {
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(ENTITY_NUMBER);
        DynamicObject entityDo = (DynamicObject) getModel().getValue(KEY_BD_ENTITYNUMBER);
        if (entityDo != null) {
            entityNumber = entityDo.getString(NUMBER);
        }
        return entityNumber;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String entityKey = (String) treeNodeEvent.getNodeId();
        log.info("#####treeNodeClick entityKey : {}" + entityKey);
        Entity entity = getEntityFromCache(entityKey);
        if (entity != null) {
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity, 0);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
    }

    private EntityCatalog loadDatasourceModelData(String entityNumber) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // 最外层EntityCatalog
        EntityCatalog entityEntityCatalog = new EntityCatalog();
        entityEntityCatalog.setId(entityNumber);
        entityEntityCatalog.setText(mainEntityType.getName());
        entityEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        entityEntityCatalog.setParentid(mainEntityType.getAppId());
        Entity entity = getEntityStructByMainEntityType(entityEntityCatalog, mainEntityType);
        String bizAppNumber = mainEntityType.getBizAppNumber();
        QFilter filter = new QFilter("number", "=", bizAppNumber);
        DynamicObject bizAppDo = QueryServiceHelper.queryOne("bos_devportal_bizapp",
                "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible",
                filter.toArray());
        String bizAppId = bizAppDo.getString("id");
        String bizCloudId = bizAppDo.getString("bizcloud");

        DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID(bizCloudId);
        // 根EntityCatalog
        EntityCatalog allEntityCatalog = new EntityCatalog();
        allEntityCatalog.setId("0");
        allEntityCatalog.setParentid("0");
        allEntityCatalog.setText("全部");
        allEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        allEntityCatalog.setEntity(null);
        allEntityCatalog.setChildren(null);
        List<EntityCatalog> bizCloudEntityCatalogList = new ArrayList<>(); // allEntityCatalog.children
        // 云
        EntityCatalog bizCloudCatalog = new EntityCatalog();
        bizCloudCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizCloudCatalog.setId(bizCloudDo.getString("id"));
        bizCloudCatalog.setParentid("0");
        bizCloudCatalog.setText(bizCloudDo.getString("name"));
        bizCloudCatalog.setEntity(null);
        List<EntityCatalog> bizAppEntityCatalogList = new ArrayList<>(); // bizCloudCatalog.children
        // 应用
        EntityCatalog bizAppEntityCatalog = new EntityCatalog();
        bizAppEntityCatalog.setId(bizAppId);
        bizAppEntityCatalog.setParentid(bizCloudId);
        bizAppEntityCatalog.setText(bizAppDo.getString("name"));
        bizAppEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizAppEntityCatalog.setEntity(null);
        List<EntityCatalog> bizObjectList = new ArrayList<>(); // bizAppEntityCatalog.children
        // 业务对象
        EntityCatalog bizObjectEntityCatalog = new EntityCatalog();
        bizObjectEntityCatalog.setId(entityNumber);
        bizObjectEntityCatalog.setParentid(bizAppId);
        bizObjectEntityCatalog.setText(mainEntityType.getDisplayName().getLocaleValue());
        bizObjectEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        bizObjectEntityCatalog.setEntity(entity);
        bizObjectEntityCatalog.setChildren(null);
        bizObjectList.add(bizObjectEntityCatalog);

        // 设置层级
        if (!CollectionUtils.isEmpty(bizObjectList)) {
            // 业务对象添加到应用
            bizAppEntityCatalog.setChildren(bizObjectList);
            bizAppEntityCatalogList.add(bizAppEntityCatalog);
        }
        if (!CollectionUtils.isEmpty(bizAppEntityCatalogList)) {
            // 应用添加到云
            bizCloudCatalog.setChildren(bizAppEntityCatalogList);
        }
        if (!CollectionUtils.isEmpty(bizCloudCatalog.getChildren())) {
            // 云添加到根
            bizCloudEntityCatalogList.add(bizCloudCatalog);
        }
        allEntityCatalog.setChildren(bizCloudEntityCatalogList);
        return allEntityCatalog;
    }

    private void loadModelData(String entityNumber) {
        updateBizObjValue(entityNumber);
        getView().setVisible(Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY, KEY_FLEX_ENTITY_STRUCTURE,
                KEY_FLEX_TREE);
        if (StringUtils.isNotEmpty(entityNumber)) {
            getView().setVisible(Boolean.FALSE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
            getView().setVisible(Boolean.TRUE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            EntityCatalog entityCatalog = loadDatasourceModelData(entityNumber);
            TreeView tv = getView().getControl(KEY_TREEVIEWAP_MODEL);
            tv.deleteAllNodes();

            String rootId = entityCatalog.getId();
            TreeNode rootNode = new TreeNode(null, rootId,
                    ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin"), Boolean.TRUE);
            rootNode.setIsOpened(Boolean.TRUE);
            Entity initEntity = null;
            TreeNode initTreeNode = null;
            List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
            Map<String, String> cache = new HashMap<>();
            List<String> allEntityKeyList = new ArrayList<>();
            for (EntityCatalog bizCloudEntityCatalog : bizCloudList) {
                TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(), bizCloudEntityCatalog.getKey(),
                        bizCloudEntityCatalog.getText(), Boolean.TRUE);
                tn1.setIcon("kdfont kdfont-jiaoben_yewuyun");
                tn1.setIsOpened(Boolean.TRUE);

                List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
                for (EntityCatalog appEntityCatalog : appList) {
                    TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(), appEntityCatalog.getKey(),
                            appEntityCatalog.getText(), Boolean.TRUE);
                    tn2.setIsOpened(Boolean.TRUE);
                    tn2.setIcon("kdfont kdfont-yingyongguanli");
                    List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                    for (EntityCatalog entityEntityCatalog : entityList) {
                        Entity entity = entityEntityCatalog.getEntity();
                        if (entity == null) {
                            continue;
                        }
                        String entityKey = entity.getKey();
                        String entityId = entity.getId();
                        String entityName = entityEntityCatalog.getText();
                        entityName = String.format("%s(%s)", entityName, entityId);
                        allEntityKeyList.add(entityKey);
                        TreeNode tn3 =
                                new TreeNode(entityEntityCatalog.getParentid(), entityKey, entityName, Boolean.TRUE);
                        tn2.addChild(tn3);
                        tn3.setIsOpened(Boolean.TRUE);
                        if (initEntity == null) {
                            initEntity = entity;
                            initTreeNode = tn3;
                            initPlainFieldCache(); // 已选字段缓存初始化
                            initEntityFieldData(initEntity, 0);
                        }
                        entity.setEntityId(entity.getId());
                        putEntityToCache(cache, entity);
                        List<Entity> entityChildrenList = entity.getChildren();
                        if (!CollectionUtils.isEmpty(entityChildrenList)) {
                            for (Entity childrenEntity : entityChildrenList) {
                                allEntityKeyList.add(childrenEntity.getKey());
                                childrenEntity.setEntityId(entity.getId());
                                putEntityToCache(cache, childrenEntity);
                                List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                                boolean isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren());
                                String childrenEntityId = childrenEntity.getId();
                                String childrenEntityName = childrenEntity.getName();
                                childrenEntityName = String.format("%s(%s)", childrenEntityName, childrenEntityId);
                                TreeNode tn4 = new TreeNode(entity.getKey(), childrenEntity.getKey(), childrenEntityName,
                                        isParent);
                                tn3.addChild(tn4);
                                tn4.setIsOpened(Boolean.TRUE);
                                if (!CollectionUtils.isEmpty(subEntityChildrenList)) {
                                    for (Entity subChildrenEntity : subEntityChildrenList) {
                                        allEntityKeyList.add(subChildrenEntity.getKey());
                                        subChildrenEntity.setEntityId(entity.getId());
                                        putEntityToCache(cache, subChildrenEntity);
                                        List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
                                        boolean subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList);
                                        String subChildrenEntityId = subChildrenEntity.getId();
                                        String subChildrenEntityName = subChildrenEntity.getName();
                                        subChildrenEntityName =
                                                String.format("%s(%s)", subChildrenEntityName, subChildrenEntityId);
                                        TreeNode tn5 =
                                                new TreeNode(entity.getKey(), subChildrenEntity.getKey(),
                                                        subChildrenEntityName, subEntityIsParent);
                                        tn4.addChild(tn5);
                                        tn5.setIsOpened(Boolean.TRUE);
                                    }
                                }
                            }
                        }

                    }
                    tn1.addChild(tn2);
                }
                rootNode.addChild(tn1);
            }
            getCache().put(CACHE_KEY_ALL_ENTITY_KEY_LIST, allEntityKeyList);
            tv.addNode(rootNode);
            tv.setRootVisible(Boolean.FALSE);
            if (initTreeNode != null) {
                tv.focusNode(initTreeNode);
            }
            getCache().put(cache);
        }
        else {
            getView().setVisible(Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            getView().setVisible(Boolean.TRUE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
        }
    }

    private void updateBizObjValue(String entityNumber) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                    new QFilter(NUMBER, "=", entityNumber).toArray());
            getModel().setValue(KEY_BD_ENTITYNUMBER, bosEntityobject);
            getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }

    private void initPlainFieldCache() {
        FormShowParameter fsp = getView().getFormShowParameter();
        String metadataStr = (String) fsp.getCustomParam("metadata_tag");
        if (StringUtils.isNotEmpty(metadataStr)) {
            DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            String entityNumber = getEntityNumber();
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            Optional<FieldInfo> first =
                    fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                Map<String, List<PlainField>> map =
                        plainFieldList.stream().collect(Collectors.groupingBy(PlainField::getEntityKey));
                Set<Map.Entry<String, List<PlainField>>> entries = map.entrySet();
                for (Map.Entry<String, List<PlainField>> entry : entries) {
                    String entityKey = entry.getKey();
                    getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, entry.getValue());
                }
            }
        }
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    private void initEntityFieldData(Entity entity, int focusRowIndex) {
        if (entity == null) {
            return;
        }
        Label entityBaseInfoLabel = getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
        entityBaseInfoLabel.setText(String.format("%s：%s(%s)",
                ResManager.loadKDString("实体", "ApplicationConfigPlugin_12", "ai-ids-plugin"), entity.getName(),
                entity.getId()));

        Label tableBaseInfoLabel = getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
        tableBaseInfoLabel.setText(String.format("%s：%s",
                ResManager.loadKDString("表名", "ApplicationConfigPlugin_13", "ai-ids-plugin"), entity.getTableName()));

        List<Field> fieldList = emptyIfNull(entity.getFields());
        setLabelText(KEY_LABELAP_FIELD_COUNT, String.format("字段数量：%s", fieldList.size()));
        String currEntityKey = entity.getKey();
        getCache().put(CACHE_KEY_CURR_ENTITY_KEY, currEntityKey);
        getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        int size = fieldList.size();
        IDataModel dataModel = getModel();
        dataModel.batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
        List<String> selectedFieldIdList = new ArrayList<>();
        Map<String, PlainField> plainFieldMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
            selectedFieldIdList =
                    selectedPlainFieldList.stream().map(PlainField::getFieldId).collect(Collectors.toList());
            plainFieldMap = selectedPlainFieldList.stream()
                    .collect(Collectors.toMap(PlainField::getFieldId, p -> p, (k1, k2) -> k1));
        }
        int[] selectRows = new int[selectedFieldIdList.size()];
        int selectRowIndex = 0;
        List<PlainField> allPlainFieldList = new ArrayList<>(10);
        for (int i = 0; i < fieldList.size(); i++) {
            Field field = fieldList.get(i);
            String fieldName = field.getName();
            String fieldId = field.getFieldName();
            String fieldKey = field.getKey();
            String fieldType = field.getFieldType();
            boolean filedIsMust = field.getMust();
            Map<String, Object> enumKv = field.getEnumKv();
            PlainField plainField = plainFieldMap.get(fieldId);
            if (plainField != null && StringUtils.isNotEmpty(plainField.getFieldType())) {
                fieldType = plainField.getFieldType();
            }
            if (plainField == null) {
                plainField = new PlainField();
            }
            plainField.setFieldId(fieldId);
            plainField.setFieldKey(fieldKey);
            plainField.setFieldName(fieldName);
            plainField.setFieldType(fieldType);
            plainField.setEntityKey(currEntityKey);
            plainField.setMust(filedIsMust);
            plainField.setEnumKv(enumKv);
            allPlainFieldList.add(plainField);
            dataModel.setValue("fieldid", fieldId, i);
            dataModel.setValue("fieldkey", fieldKey, i);
            dataModel.setValue("fieldname", fieldName, i);
            dataModel.setValue("enumkv", enumKv != null && !enumKv.isEmpty() ? JSONObject.toJSONString(enumKv) : null,
                    i);
            dataModel.setValue("fieldtype", fieldType, i);
            dataModel.setValue("filedismust", filedIsMust, i);
            if (selectedFieldIdList.contains(field.getFieldName())) {
                selectRows[selectRowIndex++] = i;
            }
            getView().setEnable(Boolean.FALSE, i, "fieldid");
            getView().setEnable(Boolean.FALSE, i, "fieldname");
            getView().setEnable(Boolean.FALSE, i, "fieldtype");
        }
        getCache().put(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + currEntityKey, allPlainFieldList);
        getView().updateView(KEY_FIELD_ENTRYENTITY);
        selectRows = Arrays.copyOf(selectRows, selectRowIndex);
        entryGrid.selectRows(selectRows, focusRowIndex);
    }

    public Entity getEntityStructByMainEntityType(EntityCatalog entityCatalog, MainEntityType mainEntityType) {
        Entity entity = null;
        if (mainEntityType != null && StringUtils.isNotEmpty(mainEntityType.getAlias())) {
            entity = new Entity();
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            Map<String, EntityType> idBillEntityTypeMap = new HashMap<>();
            Map<String, List<EntityType>> idEntryTypeListMap = new HashMap<>();
            Map<String, List<EntityType>> idSubEntityTypeListMap = new HashMap<>();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String key = entry.getKey();
                EntityType entityType = entry.getValue();
                if (entityType instanceof SubEntryType) {
                    log.info("#####" + entityType.getName() + "是子单据体");
                    String parentName = entityType.getParent().getName(); // 所属单据体名称
                    List<EntityType> entityTypeList =
                            idSubEntityTypeListMap.getOrDefault(parentName, new ArrayList<>());
                    entityTypeList.add(entityType);
                    idSubEntityTypeListMap.put(parentName, entityTypeList);
                }
                else if (entityType instanceof EntryType) {
                    log.info("#####" + entityType.getName() + "是单据体");
                    String parentName = entityType.getParent().getName(); // 单据头名称
                    List<EntityType> entityTypeList = idEntryTypeListMap.getOrDefault(parentName, new ArrayList<>());
                    entityTypeList.add(entityType);
                    idEntryTypeListMap.put(parentName, entityTypeList);
                }
                else if (entityType instanceof BillEntityType) {
                    log.info("#####" + entityType.getName() + "是单据头");
                    idBillEntityTypeMap.put(key, entityType);
                }
            }
            Map<String, List<Field>> entityFieldListMap = new HashMap<>();
            String displayName = "";
            if (mainEntityType.getDisplayName() != null) {
                displayName = mainEntityType.getDisplayName().getLocaleValue();
            }
            getEntityFieldListMap(mainEntityType.getName(), displayName, mainEntityType.getProperties(),
                    entityFieldListMap);

            String keyPrefixId = entityCatalog.getParentid();
            for (Map.Entry<String, EntityType> entry : idBillEntityTypeMap.entrySet()) {
                String billEntityTypeName = entry.getKey();
                EntityType billEntity = entry.getValue();
                String billEntityKey = keyPrefixId + "." + billEntityTypeName;
                fillEntity(entityCatalog.getParentid(), billEntityKey, entity, billEntity, entityFieldListMap, "");

                List<Entity> entryEntityList = new ArrayList<>();

                List<EntityType> entryTypeList = idEntryTypeListMap.get(billEntityTypeName);
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(entryTypeList)) {
                    for (EntityType entityType : entryTypeList) {
                        String entryName = entityType.getName();
                        Entity entryEntity = new Entity();
                        String entryEntityKey =
                                keyPrefixId + "." + billEntityTypeName + "." + entityType.getName();
                        fillEntity(entityType.getParent().getName(), entryEntityKey, entryEntity, entityType,
                                entityFieldListMap, entryName);

                        String entityTypeName = entityType.getName();
                        List<EntityType> subEntityTypeList = idSubEntityTypeListMap.get(entityTypeName);
                        List<Entity> subEntityList = new ArrayList<>();
                        if (!kd.bos.orm.util.CollectionUtils.isEmpty(subEntityTypeList)) {
                            for (EntityType subEntityType : subEntityTypeList) {
                                String subEntryName = subEntityType.getName();
                                Entity subEntity = new Entity();
                                String subEntityKey = keyPrefixId + "." + billEntityTypeName + "." + entityTypeName
                                        + "_" + subEntityType.getName();
                                fillEntity(subEntityType.getParent().getName(), subEntityKey, subEntity,
                                        subEntityType, entityFieldListMap, entryName + "." + subEntryName);
                                List<Field> subEntityFieldList = subEntity.getFields();
                                subEntity.setFields(subEntityFieldList);
                                subEntity.setChildren(new ArrayList<>());
                                if (StringUtils.isNotEmpty(subEntity.getTableName())) {
                                    subEntityList.add(subEntity);
                                }
                            }
                        }
                        List<Field> entryEntityFieldList = entryEntity.getFields();
                        entryEntity.setFields(entryEntityFieldList);
                        entryEntity.setChildren(subEntityList);
                        entryEntityList.add(entryEntity);
                    }
                }
                entity.setChildren(entryEntityList);
            }
            entityCatalog.setEntity(entity);
        }
        return entity;
    }

    private String getParentEntityId(IDataEntityType dataEntityType) {
        String parentId = "";
        while (dataEntityType != null) {
            String pid = dataEntityType.getName();
            if (StringUtils.isEmpty(parentId)) {
                parentId = pid;
            }
            else {
                parentId = String.format("%s.%s", pid, parentId);
            }
            dataEntityType = dataEntityType.getParent();
        }
        if (!StringUtils.contains(parentId, ".")) {
            parentId = "";
        }
        else {
            parentId = parentId.substring(parentId.indexOf('.') + 1);
        }
        return parentId;
    }

    public static String getFieldTypeNameByDp(IDataEntityProperty dp) {
        String typeName = "String";
        if (dp instanceof BigIntProp || dp instanceof LongProp) {
            typeName = "Long";
        }
        else if (dp instanceof IntegerProp) {
            typeName = "Integer";
        }
        else if (dp instanceof DecimalProp) {
            typeName = "Decimal";
        }
        else if (dp instanceof DateProp) {
            typeName = "date";
        }
        else if (dp instanceof DateTimeProp) {
            typeName = "dateTime";
        }
        else if (dp instanceof BooleanProp) {
            typeName = "Boolean";
        }
        return typeName;
    }

    public static String getFieldTypeNameByDbType(Integer dbType) {
        if (dbType == null) {
            return "STRING";
        }
        String typeName = "";
        switch (dbType) {
            case 0: // 普通字段属性对应Unknown类型
            case Types.VARCHAR:
            case Types.NVARCHAR:
                typeName = "STRING";
                break;
            case Types.INTEGER:
                typeName = "INT";
                break;
            case Types.DECIMAL:
                typeName = "DECIMAL";
                break;
            case Types.DATE:
                typeName = "DATE";
                break;
            case Types.TIMESTAMP:
                typeName = "DATETIME";
                break;
            case Types.BIGINT:
                typeName = "LONG";
                break;
            case 1:
                typeName = "BOOLEAN";
                break;
            default:
                typeName = "STRING";
                break;
        }
        return typeName;
    }

    /**
     * 递归获取实体的字段列表
     *
     * @param entityName        实体名称
     * @param entityDisplayName 实体显示名称
     * @param properties        字段集合
     * @param entityFieldListMap 结果集
     */
    private void getEntityFieldListMap(String entityName, String entityDisplayName,
            DataEntityPropertyCollection properties, Map<String, List<Field>> entityFieldListMap) {
        List<Field> fieldList = new ArrayList<>();
        List<String> keyList = new ArrayList<>();

        for (IDataEntityProperty dp : properties) {
            if (dp.getName().contains("f7")) {
                log.info("");
            }
            String parentEntityId = getParentEntityId(dp.getParent());
            // 单据体
            if (dp instanceof EntryProp) {
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if (entry.getDisplayName() != null) {
                    displayName = entry.getDisplayName().getLocaleValue();
                }
                getEntityFieldListMap(entry.getName(), displayName, entryProperties, entityFieldListMap);
            }
            // 过完单据体，再过滤一些不显示不用的字段
            else {
                if (!canShow(dp)) {
                    continue;
                }
                String originKey = dp.getName();
                String mainKey = originKey;
                String pkName = "";
                if (dp.getParent() != null && dp.getParent().getPrimaryKey() != null) {
                    pkName = dp.getParent().getPrimaryKey().getName();
                }
                String mainDisplayName = getDisplayName(dp);
                if (StringUtils.equalsIgnoreCase(pkName, mainKey) && StringUtils.isNotEmpty(entityDisplayName)) {
                    mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
                }
                if (StringUtils.isNotEmpty(parentEntityId)) {
                    mainKey = String.format("%s.%s", parentEntityId, mainKey);
                }
                // 业务系统字段
                String mainName = dp.getAlias();
                if (StringUtils.isEmpty(mainName)) {
                    mainName = mainKey.replaceAll("\\.", "_");
                }
                // 数据库字段
                if (originKey.equalsIgnoreCase("id") || originKey.equalsIgnoreCase("seq")) {
                    if (StringUtils.isNotEmpty(parentEntityId)) {
                        mainName = String.format("f%s_%s", entityName, originKey);
                    }
                }
                else {
                    mainName = String.format("f%s", originKey);
                }
                mainName = mainName.toLowerCase();
                // 基础资料字段
                if (dp instanceof BasedataProp) {
                    if (dp.getName().contains("f7")) {
                        log.info("");
                    }

                    BasedataProp bd = (BasedataProp) dp;
                    DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                    DataEntityPropertyCollection subPS = ref.getProperties();
                    String baseEntityName = bd.getBaseEntityId();
                    String baseEntityDisplayName = baseEntityName;
                    if (StringUtils.isNotEmpty(baseEntityName)) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                        if (dataEntityType != null && dataEntityType.getDisplayName() != null) {
                            baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                        }
                    }
                    for (IDataEntityProperty subDP : subPS) {
                        if (!canShow(subDP)) {
                            continue;
                        }
                        String fieldType = getFieldTypeNameByDp(subDP);
                        String subKey = subDP.getName();
                        String subDisplayName = getDisplayName(subDP);
                        String subName = subDP.getAlias();
                        if (StringUtils.isEmpty(subName)) {
                            subName = subKey.replaceAll("\\.", "_");
                        }
                        boolean isMustInput = false;
                        java.lang.reflect.Field fieldReflect = FieldUtils.getField(FieldProp.class, "mustInput", true);
                        try {
                            isMustInput = (Boolean) fieldReflect.get(subDP);
                        } catch (Exception e) {
                            log.error(e);
                        }
                        Field field = new Field();
                        field.setEnumKv(null);
                        field.setName(String.format("%s.%s", mainDisplayName, subDisplayName));
                        if (StringUtils.equalsIgnoreCase("id", subKey)) {
                            field.setRefEntityId(baseEntityName);
                            field.setRefEntityName(baseEntityDisplayName);
                        }
                        field.setFieldName(String.format("%s.%s", mainKey, subKey));
                        String key = String.format("%s_%s", mainName, subName);
                        key = key.toLowerCase();
                        field.setKey(key);
                        field.setFieldType(fieldType);
                        field.setBaseFieldKey(null);
                        field.setMust(isMustInput);
                        if (!keyList.contains(field.getKey())) {
                            fieldList.add(field);
                            keyList.add(field.getKey());
                        }
                    }
                }
                // 一般字段
                else {
                    if (dp.isDbIgnore()) {
                        continue;
                    }
                    Map<String, Object> enumKv = new HashMap<>();
                    if (dp instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) dp).getComboItems();
                        if (comboItems != null && !comboItems.isEmpty()) {
                            comboItems.forEach(comboItem -> enumKv.put(comboItem.getValue(),
                                    comboItem.getName() != null ? comboItem.getName().getLocaleValue() : ""));
                        }
                    }
                    boolean isMustInput = false;
                    java.lang.reflect.Field fieldReflect = FieldUtils.getField(FieldProp.class, "mustInput", true);
                    try {
                        isMustInput = (Boolean) fieldReflect.get(dp);
                    } catch (Exception e) {
                        log.error(e);
                    }
                    String fieldType = getFieldTypeNameByDp(dp);
                    Field field = new Field();
                    field.setEnumKv(enumKv);
                    field.setName(mainDisplayName);
                    field.setFieldName(mainKey);
                    field.setKey(mainName);
                    field.setFieldType(fieldType);
                    field.setBaseFieldKey(null);
                    field.setMust(isMustInput);
                    if (!keyList.contains(field.getKey())) {
                        fieldList.add(field);
                        keyList.add(field.getKey());
                    }
                }
            }
        }
        entityFieldListMap.put(entityName, fieldList);
    }

    private boolean canShow(IDataEntityProperty dp) {
        return true;
    }

    private String getDisplayName(IDataEntityProperty dp) {
        LocaleString displayName = dp.getDisplayName();
        if (displayName != null) {
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }

    /**
     * 填充实体
     *
     * @param entity                 单据对象
     * @param entityType             实体类型对象
     * @param entityIdFieldListMap 实体字段集合
     */
    private Field fillEntity(String parentId, String entityKey, Entity entity, EntityType entityType,
            Map<String, List<Field>> entityIdFieldListMap, String rootName) {
        String entityNumber = entityType.getName();
        List<Field> fieldList = entityIdFieldListMap.get(entityNumber);
        String entityName = entityType.getDisplayName().getLocaleValue();
        entity.setId(entityNumber);
        entity.setKey(entityKey);
        entity.setName(entityName);
        entity.setUploadType(UploadTypeEnum.ALL.getKey()); // 先默认为全量
        entity.setIncrementField(null); // 全量不需要设置增量字段
        entity.setParentId(parentId);
        Field pkField = getPkField(entityType, rootName);
        if (pkField != null) {
            entity.setPkFieldName(pkField.getFieldName());
            entity.setPkFieldType(pkField.getFieldType());
        }
        entity.setTableName(entityType.getAlias());
        entity.setIsFormGroup(0);
        entity.setFields(fieldList);
        entity.setChildren(null);
        return pkField;
    }

    private Field getPkField(EntityType entityType, String rootName) {
        String primaryKey = entityType.getPrimaryKey().getAlias(); // 主键字段物理名称
        String primaryFieldName = entityType.getPrimaryKey().getName();
        if (StringUtils.isNotEmpty(rootName)) {
            primaryFieldName = rootName + "." + primaryFieldName;
        }
        String pkFieldType = getFieldTypeNameByDbType(entityType.getPrimaryKey().getDbType());
        // 主键字段
        Field pkField = new Field();
        pkField.setKey(primaryKey);
        pkField.setBaseFieldKey(null);
        pkField.setEnumKv(null);
        pkField.setFieldName(primaryFieldName);
        pkField.setName(entityType.getDisplayName().getLocaleValue());
        pkField.setFieldType(pkFieldType);
        return pkField;
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        String currEntityKey = getCurrEntityKey();
        List<String> allEntityKeyList = getAllEntityKeyList();
        List<PlainField> selectedPlainFieldList = new ArrayList<>(16);
        if (f7SelectedListRemoveEvent.getParam() == null) {
            for (String entityKey : allEntityKeyList) {
                selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
                selectedPlainFieldList.clear();
            }
            cacheSelectRowData(selectedPlainFieldList);
            cacheSelectRowData(0, selectedPlainFieldList, currEntityKey);
        }
        else {
            for (String entityKey : allEntityKeyList) {
                selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
                for (PlainField plainField : selectedPlainFieldList) {
                    if (plainField.getFieldId().equals((String) f7SelectedListRemoveEvent.getParam())) {
                        selectedPlainFieldList = selectedPlainFieldList.stream().filter(
                                e -> !StringUtils.equalsIgnoreCase(e.getFieldId(), (String) f7SelectedListRemoveEvent.getParam())).collect(Collectors.toList());
                        cacheSelectRowData(0, selectedPlainFieldList, entityKey);
                    }
                }
            }
        }
    }

    @Override
    public void sort(F7SelectedListSortEvent f7SelectedListSortEvent) {

    }
}
