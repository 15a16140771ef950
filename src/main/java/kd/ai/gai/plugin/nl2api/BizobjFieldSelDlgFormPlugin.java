package kd.ai.gai.plugin.nl2api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import kd.ai.gai.core.nl2api.enumtype.FieldTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.UploadTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.XtypeEnum;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.Entity;
import kd.ai.gai.core.nl2api.model.EntityCatalog;
import kd.ai.gai.core.nl2api.model.Field;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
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

/**
 * 业务对象字段选择弹框
 */
public class BizobjFieldSelDlgFormPlugin extends BaseFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
    BeforeBindDataListener, F7SelectedListRemoveListener, F7SelectedListSortListener,
    RowClickEventListener
{

    public static final String SPLIT_STR_U0001 = "\\u0001";
    public static final String SPLIT_COMMA = ",";

    public final static String DLG_RESULT = "dlgResult";

    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";
    private final static String KEY_FLEX_EMPTY = "flexempty";
    private final static String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";
    private final static String KEY_FLEX_TREE = "flextree";
    private final static String KEY_FLEX_TREEEMPTY = "flextreeempty";
    private final static String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";
    private final static String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";
    private final static String KEY_LABELAP_FIELD_COUNT = "labelapfieldcount";

    private final static String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";

    private static final String CACHE_KEY_CURR_ENTITY_KEY = "currEntityKey"; // 当前选中的实体key
    private static final String CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX = "selectedFieldList_";
    private static final String CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX = "allFieldList_";
    private static final String CACHE_KEY_ALL_ENTITY_KEY_LIST = "allEntityKey"; // 全部实体key
    private static final String CACHE_KEY_IS_INIT = "isInit"; // 是否在初始化中
    private static final String CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST = "selectedValueTextItemList";

    private final static String KEY_FIELD_ENTRYENTITY = "fieldentryentity";
    private final static String KEY_SHOW_ENTITY_NUMBER = "showentitynumber";

    private final static String KEY_BTN_OK = "btnok";
    private final static String KEY_BTN_CANCEL = "btncancel";

    public final static String KEY_TOOLBARAP = "toolbarap";

    public final static String KEY_F7_SELECTEDLISTAP = "f7selectedlistap";

    public final static String ENTITY_NUMBER = "entityNumber";
    public final static String NUMBER = "number";

    public boolean isInit(){
        String isInit = this.getCache().get(CACHE_KEY_IS_INIT);
        return Boolean.parseBoolean(isInit);
    }

    public String getCurrEntityKey(){
        return this.getCache().get(CACHE_KEY_CURR_ENTITY_KEY);
    }

    /**
     * 获取页面中选中的字段列表
     */
    public List<PlainField> getSelectedPlainFieldList(String entityKey){
        return this.getCache().getAsList(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }

    /**
     * 获取实体全部字段
     */
    public List<PlainField> getAllPlainFieldList(String entityKey){
        return this.getCache().getAsList(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }

    /**
     * 获取全部实体key列表
     */
    public List<String> getAllEntityKeyList(){
        return this.getCache().getAsList(CACHE_KEY_ALL_ENTITY_KEY_LIST, String.class);
    }

    public List<ValueTextItem> getSelectedValueTextItemList(){
        return this.getCache().getAsList(CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST, ValueTextItem.class);
    }

    /**
     * 把实体放到cache中，方便树点击时显示对应实体信息
     */
    private void putEntityToCache(Map<String, String> data, Entity entity){
        JSONObject o = (JSONObject)JSON.toJSON(entity);
        // 移除children，不用存太多数据在cache
        o.remove("children");
        data.put("EntityCache_" + entity.getKey(), o.toJSONString());
    }

    /**
     * 从cache中获取实体
     */
    private Entity getEntityFromCache(String entityKey){
        String s = this.getCache().get("EntityCache_" + entityKey);
        if(StringUtils.isEmpty(s)){
            return null;
        }
        return JSON.parseObject(s, Entity.class);
    }

    @Override
    public void initialize(){
        super.initialize();

        EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addSelectRowsListener(new SelectRowsEventListener(){
            @Override
            public void selectRowsChange(SelectRowsEvent evt){
                SelectRowsEventListener.super.selectRowsChange(evt);
                String currEntityKey = getCurrEntityKey();
                List<PlainField> allPlainFieldList = getAllPlainFieldList(currEntityKey);
                Map<String, PlainField> fieldIdPlainFieldMap =
                    allPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldId, Function.identity(), (key1, key2) -> key2));

                List<Integer> newRows = evt.getNewRows();
                List<Integer> oldRows = evt.getOldRows();
                // 找出增加或减少的行
                List<Integer> subtractRows = null;
                boolean isAddField = false; // 是新增还是删除
                if(newRows.size() > oldRows.size()){
                    // 最新选中行数量大于原先选中行数量
                    subtractRows = (List<Integer>)CollectionUtils.subtract(newRows, oldRows);
                    isAddField = true;
                }else{
                    subtractRows = (List<Integer>)CollectionUtils.subtract(oldRows, newRows);
                }

                // 没有修改
                if(CollectionUtils.isEmpty(subtractRows)){
                    return;
                }
                List<PlainField> selectedPlainFieldList = new ArrayList<>();
                int row = subtractRows.get(0);
                if(subtractRows.size() == 1){
                    // 取第一项
                    EntryData entryData = entryGrid.getEntryData();
                    DynamicObject[] dataEntitys = entryData.getDataEntitys();
                    DynamicObject rowDo = dataEntitys[row];
                    String fieldId = rowDo.getString("fieldid");
                    // 现有的选中字段
                    selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                    Optional<PlainField> first = selectedPlainFieldList.stream().filter(plainField -> fieldId.equals(plainField.getFieldId())).findFirst();
                    if(first.isPresent()){
                        // 选中项已选过，则去掉
                        selectedPlainFieldList = selectedPlainFieldList.stream().filter(e -> !StringUtils.equalsIgnoreCase(e.getFieldId(), fieldId)).collect(Collectors.toList());
                    }else{
                        // 选中项没有选过，则添加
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

                        selectedPlainFieldList.add(plainField);
                    }
                }else if(subtractRows.size() > 1){
                    if(isAddField){
                        // 全选
                        if(newRows != null && newRows.size() == allPlainFieldList.size()){
                            selectedPlainFieldList = allPlainFieldList;
                        }else{
                            selectedPlainFieldList = new ArrayList<>();
                            for(int i = 0; i < newRows.size(); i++){
                                selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i)));
                            }
                        }
                    }else{
                        // 清除选中项
                        if(subtractRows.size() == allPlainFieldList.size()){
                            if(CollectionUtils.isEmpty(newRows)){
                                // 取消选中的数量等于全部字段数量
                                selectedPlainFieldList = new ArrayList<PlainField>();
                            }else{
                                selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                            }
                        }else{
                            selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                            selectedPlainFieldList.clear();
                            if(CollectionUtils.isNotEmpty(newRows)){
                                for(int i = 0; i < newRows.size(); i++){
                                    selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i)));
                                }
                            }
                        }
                    }
                }

                cacheSelectRowData(row, selectedPlainFieldList);
            }
        });
    }

    @Override
    public void entryRowClick(RowClickEvent evt){
        evt.getRow();
    }

    /**
     * 切换行时对行缓存，再刷新f7selectlist
     */
    private void cacheSelectRowData(int focusRowIndex, List<PlainField> selectedPlainFieldList){
        String currEntityKey = this.getCurrEntityKey();

        this.getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList);
        // 切换行数据
        Entity entity = this.getEntityFromCache(currEntityKey);
        if(entity != null){
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            this.initEntityFieldData(entity, focusRowIndex);
        }

        showInF7SelectList();
    }

    @Override
    public void registerListener(EventObject e){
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

        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    private void showInF7SelectList(){
        List<ValueTextItem> valueTextItemList = getSelectedValueTextItemList();
        valueTextItemList.clear();

        F7SelectedList f7SelectedList = getControl(KEY_F7_SELECTEDLISTAP);
        // 取出全部实体，再把字段显示在f7SelectedList中
        List<String> allEntityKeyList = getAllEntityKeyList();
        for(String entityKey : allEntityKeyList){
            List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
            if(CollectionUtils.isNotEmpty(selectedPlainFieldList)){
                for(PlainField plainField : selectedPlainFieldList){
                    ValueTextItem item = new ValueTextItem(plainField.getFieldId(), plainField.getFieldName());
                    valueTextItemList.add(item);
                }
            }
        }
        f7SelectedList.addItems(valueTextItemList);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String btnKey = ctl.getKey();
        switch(btnKey){
            case KEY_BTN_OK:
                String entityNumber = getEntityNumber();
                List<String> allEntityKeyList = getAllEntityKeyList();
                List<PlainField> allPlainFieldList = new ArrayList<>();
                for(String entityKey : allEntityKeyList){
                    List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
                    if(CollectionUtils.isNotEmpty(selectedPlainFieldList)){
                        allPlainFieldList.addAll(selectedPlainFieldList);
                    }
                }

                if(CollectionUtils.isEmpty(allPlainFieldList)){
                    getView().showTipNotification("至少选择一个字段。");
                    return;
                }

                DataSourceMetadata metadata = new DataSourceMetadata();
                List<FieldInfo> fieldInfoList = new ArrayList<>();
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setEntityNumber(entityNumber);
                fieldInfo.setPlainFieldList(allPlainFieldList);
                fieldInfoList.add(fieldInfo);

                metadata.setFieldInfoList(fieldInfoList);

                String metadataTag = JSONObject.toJSONString(metadata);

                // 关闭弹框前回传数据
                JSONObject dataJo = new JSONObject();
                dataJo.put(ENTITY_NUMBER, entityNumber);
                dataJo.put("metadata_tag", metadataTag);
                this.getCache().put(DLG_RESULT, dataJo.toJSONString());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        e.setCheckDataChange(false);
        super.beforeClosed(e);
        this.getView().returnDataToParent(this.getCache().get(DLG_RESULT));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();

        if(StringUtils.equalsIgnoreCase(name, KEY_BD_ENTITYNUMBER)){
            DynamicObject newDo = (DynamicObject)changeData[0].getNewValue();
            String entityNumber = (newDo != null) ? newDo.getString("number") : "";
            this.getCache().removeWithKeyPrefix(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX);
            loadModelData(entityNumber);
        }else if(StringUtils.equalsIgnoreCase(name, KEY_SHOW_ENTITY_NUMBER)){
            return;
        }else if(StringUtils.equalsIgnoreCase(name, "type")){
            String type = (String)changeData[0].getNewValue();
            if(StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())){
                getModel().setValue("splitchar", SPLIT_STR_U0001);
            }else if(StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())){
                getModel().setValue("splitchar", SPLIT_COMMA);
            }

        }
    }

    @Override
    public void createNewData(BizDataEventArgs e){
        super.createNewData(e);
        log.info("");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        this.getCache().put(CACHE_KEY_IS_INIT, "true");

        String entityNumber = getEntityNumber();

        loadModelData(entityNumber);

        String currEntityKey = getCurrEntityKey();
        // 初始化时选中初始化项
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
        cacheSelectRowData(0, selectedPlainFieldList);

        this.getCache().remove(CACHE_KEY_IS_INIT);
    }

    private String getEntityNumber(){
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam(ENTITY_NUMBER);

        DynamicObject entityDo = (DynamicObject)getModel().getValue(KEY_BD_ENTITYNUMBER);
        if(entityDo != null){
            entityNumber = entityDo.getString(NUMBER);
        }
        return entityNumber;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent){
        String entityKey = (String)treeNodeEvent.getNodeId();
        log.info("#####treeNodeClick entityKey : {}" + entityKey);

        Entity entity = this.getEntityFromCache(entityKey);
        if(entity != null){
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            this.initEntityFieldData(entity, 0);
        }
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent){

    }

    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent){

    }

    private EntityCatalog loadDatasourceModelData(String entityNumber){

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        EntityCatalog entityEntityCatalog = new EntityCatalog();
        entityEntityCatalog.setId(entityNumber);
        entityEntityCatalog.setText(mainEntityType.getName());
        entityEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        entityEntityCatalog.setParentid(mainEntityType.getAppId());

        // 获取实体结构
        Entity entity = this.getEntityStructByMainEntityType(entityEntityCatalog, mainEntityType);

        // 获取应用
        String bizAppNumber = mainEntityType.getBizAppNumber();
        QFilter filter = new QFilter("number", "=", bizAppNumber);
        DynamicObject bizAppDo = QueryServiceHelper.queryOne("bos_devportal_bizapp",
            "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible",
            filter.toArray());

        String bizAppId = bizAppDo.getString("id");
        String bizCloudId = bizAppDo.getString("bizcloud");

        // 获取应用云
        DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID(bizCloudId);

        // 0
        EntityCatalog allEntityCatalog = new EntityCatalog();
        allEntityCatalog.setId("0");
        allEntityCatalog.setParentid("0");
        allEntityCatalog.setText("全部");
        allEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        allEntityCatalog.setEntity(null);
        allEntityCatalog.setChildren(null);

        // 0/kd :: 应用云
        List<EntityCatalog> bizCloudEntityCatalogList = new ArrayList<EntityCatalog>();
        EntityCatalog bizCloudCatalog = new EntityCatalog();
        bizCloudCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizCloudCatalog.setId(bizCloudDo.getString("id"));
        bizCloudCatalog.setParentid("0");
        bizCloudCatalog.setText(bizCloudDo.getString("name"));
        bizCloudCatalog.setEntity(null);

        // 0/kd/bos :: 应用
        List<EntityCatalog> bizAppEntityCatalogList = new ArrayList<EntityCatalog>();
        EntityCatalog bizAppEntityCatalog = new EntityCatalog();
        bizAppEntityCatalog.setId(bizAppId);
        bizAppEntityCatalog.setParentid(bizCloudId);
        bizAppEntityCatalog.setText(bizAppDo.getString("name"));
        bizAppEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizAppEntityCatalog.setEntity(null);

        // 0/kd/bos/bos_user : 实体
        List<EntityCatalog> bizObjectList = new ArrayList<EntityCatalog>();
        EntityCatalog bizObjectEntityCatalog = new EntityCatalog();
        bizObjectEntityCatalog.setId(entityNumber);
        bizObjectEntityCatalog.setParentid(bizAppId);
        bizObjectEntityCatalog.setText(mainEntityType.getDisplayName().getLocaleValue());
        bizObjectEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        bizObjectEntityCatalog.setEntity(entity);
        bizObjectEntityCatalog.setChildren(null);
        bizObjectList.add(bizObjectEntityCatalog);

        if(!CollectionUtils.isEmpty(bizObjectList)){
            bizAppEntityCatalog.setChildren(bizObjectList);
            bizAppEntityCatalogList.add(bizAppEntityCatalog);
        }

        if(!CollectionUtils.isEmpty(bizAppEntityCatalogList)){
            bizCloudCatalog.setChildren(bizAppEntityCatalogList);
        }

        if(!CollectionUtils.isEmpty(bizCloudCatalog.getChildren())){
            bizCloudEntityCatalogList.add(bizCloudCatalog);
        }

        allEntityCatalog.setChildren(bizCloudEntityCatalogList);

        return allEntityCatalog;
    }

    private void loadModelData(String entityNumber){
        updateBizObjValue(entityNumber);

        getView().setVisible(Boolean.FALSE, new String[] {KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE});
        if(StringUtils.isNotEmpty(entityNumber)){
            getView().setVisible(Boolean.FALSE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
            getView().setVisible(Boolean.TRUE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
        }else{
            getView().setVisible(Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            getView().setVisible(Boolean.TRUE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
            return;
        }

        EntityCatalog entityCatalog = this.loadDatasourceModelData(entityNumber);
        TreeView tv = getView().getControl(KEY_TREEVIEWAP_MODEL);
        tv.deleteAllNodes();
        String rootId = entityCatalog.getId();

        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin"), true);
        rootNode.setIsOpened(true);

        Entity initEntity = null;
        TreeNode initTreeNode = null;

        List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
        Map<String, String> cache = new HashMap<>();

        List<String> allEntityKeyList = new ArrayList<>();

        for(EntityCatalog bizCloudEntityCatalog : bizCloudList){
            TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(), bizCloudEntityCatalog.getKey(), bizCloudEntityCatalog.getText(), Boolean.TRUE);
            tn1.setIcon("kdfont kdfont-jiaoben_yewuyun");
            tn1.setIsOpened(true);
            List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
            for(EntityCatalog appEntityCatalog : appList){
                // 应用
                TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(), appEntityCatalog.getKey(), appEntityCatalog.getText(), Boolean.TRUE);
                tn2.setIsOpened(true);
                tn2.setIcon("kdfont kdfont-yingyongguanli");

                List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                for(EntityCatalog entityEntityCatalog : entityList){
                    // 单据
                    Entity entity = entityEntityCatalog.getEntity();
                    if(entity == null){
                        continue;
                    }
                    String entityKey = entity.getKey();
                    String entityId = entity.getId();
                    String entityName = entityEntityCatalog.getText();

                    entityName = String.format("%s(%s)", entityName, entityId);

                    allEntityKeyList.add(entityKey);

                    // 显示在树里
                    TreeNode tn3 = new TreeNode(entityEntityCatalog.getParentid(), entityKey, entityName, Boolean.TRUE);
                    tn2.addChild(tn3);
                    tn3.setIsOpened(true);
                    // 选第一个
                    if(initEntity == null){
                        initEntity = entity;
                        initTreeNode = tn3;
                        // 加载一次初始化的缓存，后面加载其他实体优先使用缓存数据
                        initPlainFieldCache();
                        // 初始化时选中界面
                        this.initEntityFieldData(initEntity, 0);
                    }

                    entity.setEntityId(entity.getId());
                    // 把实体信息丢缓存
                    this.putEntityToCache(cache, entity);

                    List<Entity> entityChildrenList = entity.getChildren();
                    if(!CollectionUtils.isEmpty(entityChildrenList)){
                        for(Entity childrenEntity : entityChildrenList){
                            allEntityKeyList.add(childrenEntity.getKey());
                            childrenEntity.setEntityId(entity.getId());
                            this.putEntityToCache(cache, childrenEntity);

                            List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                            boolean isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren());
                            String childrenEntityId = childrenEntity.getId();
                            String childrenEntityName = childrenEntity.getName();
                            childrenEntityName = String.format("%s(%s)", childrenEntityName, childrenEntityId);

                            TreeNode tn4 = new TreeNode(entity.getKey(), childrenEntity.getKey(), childrenEntityName, isParent);
                            tn3.addChild(tn4);
                            tn4.setIsOpened(true);

                            if(!CollectionUtils.isEmpty(subEntityChildrenList)){
                                for(Entity subChildrenEntity : subEntityChildrenList){
                                    allEntityKeyList.add(subChildrenEntity.getKey());
                                    subChildrenEntity.setEntityId(entity.getId());
                                    this.putEntityToCache(cache, subChildrenEntity);

                                    List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
                                    boolean subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList);
                                    String subChildrenEntityId = subChildrenEntity.getId();
                                    String subChildrenEntityName = subChildrenEntity.getName();
                                    subChildrenEntityName = String.format("%s(%s)", subChildrenEntityName, subChildrenEntityId);

                                    TreeNode tn5 = new TreeNode(entity.getKey(), subChildrenEntity.getKey(), subChildrenEntityName, subEntityIsParent);
                                    tn4.addChild(tn5);
                                    tn5.setIsOpened(true);
                                }
                            }
                        }
                    }
                }
                tn1.addChild(tn2);
            }
            rootNode.addChild(tn1);
        }
        // 记录全部实体列表
        this.getCache().put(CACHE_KEY_ALL_ENTITY_KEY_LIST, allEntityKeyList);

        tv.addNode(rootNode);
        tv.setRootVisible(false);

        // 选中第一项
        if(initTreeNode != null){
            tv.focusNode(initTreeNode);
        }

        this.getCache().put(cache);
    }

    /**
     * 把传入的实体更新到下拉框中
     */
    private void updateBizObjValue(String entityNumber){
        if(StringUtils.isNotEmpty(entityNumber)){
            DynamicObject bosEntityobject =
                    BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", entityNumber).toArray());
            getModel().setValue(KEY_BD_ENTITYNUMBER, bosEntityobject);
            getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }

    private void initPlainFieldCache(){
        FormShowParameter fsp = getView().getFormShowParameter();
        String metadataStr = (String)fsp.getCustomParam("metadata_tag");
        if(StringUtils.isNotEmpty(metadataStr)){
            DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            String entityNumber = getEntityNumber();
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if(first.isPresent()){
                FieldInfo fieldInfo = first.get();
                List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                Map<String, List<PlainField>> map = plainFieldList.stream().collect(Collectors.groupingBy(PlainField::getEntityKey));
                Set<Map.Entry<String, List<PlainField>>> entries = map.entrySet();
                for(Map.Entry<String, List<PlainField>> entry : entries){
                    String entityKey = entry.getKey();
                    this.getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, entry.getValue());
                }
            }
        }
    }

    public static <T> List<T> emptyIfNull(List<T> list){
        if(list == null){
            return new ArrayList<T>();
        }
        return list;
    }

    private void initEntityFieldData(Entity entity, int focusRowIndex){
        if(entity == null){
            return;
        }
        Label entityBaseInfoLabel = getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
        entityBaseInfoLabel.setText(
            String.format("%s：%s(%s)", ResManager.loadKDString("实体", "ApplicationConfigPlugin_12", "ai-ids-plugin"), entity.getName(), entity.getId()));

        Label tableBaseInfoLabel = (Label)getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
        tableBaseInfoLabel.setText(String.format("%s：%s", ResManager.loadKDString("表名", "ApplicationConfigPlugin_13", "ai-ids-plugin"), entity.getTableName()));

        List<Field> fieldList = emptyIfNull(entity.getFields());
        setLabelText(KEY_LABELAP_FIELD_COUNT, String.format("字段数量：%s", fieldList.size()));

        // 记录最后一次选中的主键
        String currEntityKey = entity.getKey();
        this.getCache().put(CACHE_KEY_CURR_ENTITY_KEY, currEntityKey);

        getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);

        int size = fieldList.size();
        IDataModel dataModel = this.getModel();
        this.getModel().batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);
        // 缓存中选中的字段
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);

        List<String> selectedFieldIdList = new ArrayList<>();
        Map<String, PlainField> plainFieldMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(selectedPlainFieldList)){
            selectedFieldIdList = selectedPlainFieldList.stream().map(PlainField::getFieldId).collect(Collectors.toList());
            plainFieldMap = selectedPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldId, a -> a, (k1, k2) -> k1));
        }

        int[] selectRows = new int[selectedFieldIdList.size()];
        int selectRowIndex = 0;
        List<PlainField> allPlainFieldList = new ArrayList<>(10);
        for(int i = 0; i < fieldList.size(); i++){
            Field field = fieldList.get(i);

            String fieldName = field.getName();
            String fieldId = field.getFieldName();
            String fieldKey = field.getKey();
            String fieldType = field.getFieldType();
            Map<String, Object> enumKv = field.getEnumKv();

            PlainField plainField = plainFieldMap.get(fieldId);
            if(plainField != null && StringUtils.isNotEmpty(plainField.getFieldType())){
                // 字段已选择过字段类型
                fieldType = plainField.getFieldType();
            }

            if(plainField == null){
                plainField = new PlainField();
            }
            plainField.setFieldId(fieldId);
            plainField.setFieldKey(fieldKey);
            plainField.setFieldName(fieldName);
            plainField.setFieldType(fieldType);
            plainField.setEntityKey(currEntityKey);
            plainField.setEnumKv(enumKv);

            allPlainFieldList.add(plainField);

            dataModel.setValue("fieldid", fieldId, i);
            dataModel.setValue("fieldkey", fieldKey, i);
            dataModel.setValue("fieldname", fieldName, i);
            dataModel.setValue("enumkv", (enumKv == null || enumKv.isEmpty()) ? null : JSONObject.toJSONString(enumKv), i);
            dataModel.setValue("fieldtype", fieldType,i);

            if(selectedFieldIdList.contains(field.getFieldName())){
                selectRows[selectRowIndex++] = i;
            }

            getView().setEnable(Boolean.FALSE, i, new String[] {"fieldid"});
            getView().setEnable(Boolean.FALSE, i, new String[] {"fieldname"});
            getView().setEnable(Boolean.FALSE, i, new String[] {"fieldtype"});
        }
        // 记录全部的字段列表
        this.getCache().put(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + currEntityKey, allPlainFieldList);

        getView().updateView(KEY_FIELD_ENTRYENTITY);
        entryGrid.selectRows(Arrays.copyOf(selectRows, selectRowIndex), focusRowIndex);
    }

    /**
     * 根据主实体类型构建实体结构（单据头、单据体、子单据体）
     */
    public Entity getEntityStructByMainEntityType(EntityCatalog entityCatalog, MainEntityType mainEntityType){
        Entity entity = null;
        if(mainEntityType != null && StringUtils.isNotEmpty(mainEntityType.getAlias())){
            entity = new Entity();
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            Map<String, EntityType> idBillEntityTypeMap = new HashMap<>();
            Map<String, List<EntityType>> idEntryTypeListMap = new HashMap<>();
            Map<String, List<EntityType>> idSubEntityTypeListMap = new HashMap<>();
            // 处理单据头、单据体和子单据体
            for(Map.Entry<String, EntityType> entry : allEntities.entrySet()){
                String k = entry.getKey();
                EntityType v = entry.getValue();
                if(v instanceof SubEntryType){
                    log.info("#####" + v.getName() + "是子单据体");
                    String parentName = v.getParent().getName();
                    List<EntityType> et = idSubEntityTypeListMap.getOrDefault(parentName, new ArrayList<>());
                    et.add(v);
                    idSubEntityTypeListMap.put(parentName, et);

                }else if(v instanceof EntryType){
                    log.info("#####" + v.getName() + "是单据体");
                    String parentName = v.getParent().getName();
                    List<EntityType> et = idEntryTypeListMap.getOrDefault(parentName, new ArrayList<>());
                    et.add(v);
                    idEntryTypeListMap.put(parentName, et);
                }else if(v instanceof BillEntityType){
                    log.info("#####" + v.getName() + "是单据头");
                    idBillEntityTypeMap.put(k, v);
                }
            }
            // 实体名-字段列表
            Map<String, List<Field>> entityFieldListMap = new HashMap<>();

            String displayName = "";
            if(mainEntityType.getDisplayName() != null){
                displayName = mainEntityType.getDisplayName().getLocaleValue();
            }
            // 获取字段
            getEntityFieldListMap(mainEntityType.getName(), displayName, mainEntityType.getProperties(), entityFieldListMap);
            // 填充单据头

            String keyPrefixId = entityCatalog.getParentid();// 应用id
            for(Map.Entry<String, EntityType> entry : idBillEntityTypeMap.entrySet()){
                String billEntityTypeName = entry.getKey();
                EntityType billEntity = entry.getValue();
                String billEntityKey = keyPrefixId + "_" + billEntityTypeName;

                // 填充构建单据头实体
                fillEntity(entityCatalog.getParentid(), billEntityKey, entity, billEntity, entityFieldListMap, "");

                List<Entity> entryEntityList = new ArrayList<>();
                // 填充构建单据体实体
                List<EntityType> entryTypeList = idEntryTypeListMap.get(billEntityTypeName);
                if(!kd.bos.orm.util.CollectionUtils.isEmpty(entryTypeList)){
                    for(EntityType entityType : entryTypeList){
                        String entryName = entityType.getName();
                        Entity entryEntity = new Entity();
                        String entryEntityKey = keyPrefixId + "_" + billEntityTypeName + "_" + entityType.getName();
                        // 构建单据体实体
                        fillEntity(entityType.getParent().getName(), entryEntityKey, entryEntity, entityType, entityFieldListMap, entryName);

                        String entityTypeName = entityType.getName();
                        // 填充构建子单据体实体
                        List<EntityType> subEntityTypeList = idSubEntityTypeListMap.get(entityTypeName);
                        List<Entity> subEntityList = new ArrayList<>();
                        if(!kd.bos.orm.util.CollectionUtils.isEmpty(subEntityTypeList)){
                            for(EntityType subEntityType : subEntityTypeList){
                                String subEntryName = subEntityType.getName();
                                Entity subEntity = new Entity();
                                // 构建子单据体实体
                                String subEntityKey =
                                    keyPrefixId + "_" + billEntityTypeName + "_" + entityTypeName + "_" + subEntityType.getName();
                                fillEntity(subEntityType.getParent().getName(), subEntityKey, subEntity, subEntityType, entityFieldListMap,
                                    entryName + "." + subEntryName);

                                List<Field> subEntityFieldList = subEntity.getFields();
                                subEntity.setFields(subEntityFieldList);
                                subEntity.setChildren(new ArrayList<>());
                                if(StringUtils.isNotEmpty(subEntity.getTableName())){
                                    subEntityList.add(subEntity);
                                }
                            }
                        }
                        List<Field> entryEntityFieldList = entryEntity.getFields();
                        entryEntity.setFields(entryEntityFieldList);
                        entryEntity.setChildren(subEntityList);

                        if(StringUtils.isNotEmpty(entryEntity.getTableName())){
                            entryEntityList.add(entryEntity);
                        }

                    }
                }
                entity.setChildren(entryEntityList);
            }
            entityCatalog.setEntity(entity);
        }

        return entity;
    }

    private String getParentEntityId(IDataEntityType dataEntityType){
        String parentId = "";
        while(dataEntityType != null){
            String pid = dataEntityType.getName();
            if(StringUtils.isEmpty(parentId)){
                parentId = pid;
            }else{
                parentId = String.format("%s.%s", pid, parentId);
            }
            dataEntityType = dataEntityType.getParent();
        }
        if(!StringUtils.contains(parentId, ".")){
            parentId = "";
        }else{
            parentId = parentId.substring(parentId.indexOf('.') + 1);
        }
        return parentId;
    }

    public static String getFieldTypeNameByDp(IDataEntityProperty dp){
        String typeName = FieldTypeEnum.STRING.getId();
        if((dp instanceof BigIntProp) || (dp instanceof LongProp)){
            typeName = FieldTypeEnum.LONG.getId();
        }else if(dp instanceof IntegerProp){
            typeName = FieldTypeEnum.INT.getId();
        }else if((dp instanceof DecimalProp)){
            typeName = FieldTypeEnum.DECIMAL.getId();
        }else if((dp instanceof DateProp)){
            typeName = FieldTypeEnum.DATE.getId();
        }else if((dp instanceof DateTimeProp)){
            typeName = FieldTypeEnum.DATETIME.getId();
        }else if((dp instanceof BooleanProp)){
            typeName = FieldTypeEnum.BOOLEAN.getId();
        }
        return typeName;
    }

    public static String getFieldTypeNameByDbType(Integer dbType){
        if(dbType == null){
            return "STRING";
        }
        String typeName = "";
        switch(dbType){
            case 0: // NULL
            case 12: // VARCHAR
            case -9: // NVARCHAR
                typeName = "STRING";
                break;
            case -5: // BIGINT
                typeName = "LONG";
                break;
            case 4: // INT
                typeName = "INT";
                break;
            case 3: // DECIMAL
                typeName = "DECIMAL";
                break;
            case 93: // TIMESTAMP
                typeName = "DATETIME";
                break;
            case 91: // DATE
                typeName = "DATE";
                break;
            case 1: // CHAR
                typeName = "BOOLEAN";
                break;
            default:
                typeName = "STRING";
        }
        return typeName;
    }

    /**
     * 获取实体对应的字段列表
     * 
     * @param entityName
     *            实体名称
     * @param entityFieldListMap
     *            存放实体对应的字段结构
     */
    private void getEntityFieldListMap(String entityName, String entityDisplayName, DataEntityPropertyCollection properties,
        Map<String, List<Field>> entityFieldListMap){
        List<Field> fieldList = new ArrayList<>();
        List<String> keyList = new ArrayList<>();
        for(IDataEntityProperty dp : properties){
            if(dp.getName().contains("f7")){
                log.info("");
            }
            String parentEntityId = this.getParentEntityId(dp.getParent());

            if(dp instanceof EntryProp){
                EntryProp entry = (EntryProp)dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();

                String displayName = "";
                if(entry.getDisplayName() != null){
                    displayName = entry.getDisplayName().getLocaleValue();
                }
                getEntityFieldListMap(entry.getName(), displayName, entryProperties, entityFieldListMap);
            }else if(!canShow(dp)){
                continue;
            }else{
                // 原编码
                String originKey = dp.getName();
                // 字段编码，前缀+原编码
                String mainKey = originKey;
                String pkName = "";
                if(dp.getParent() != null && dp.getParent().getPrimaryKey() != null){
                    pkName = dp.getParent().getPrimaryKey().getName();
                }
                // 原名称
                String mainDisplayName = getDisplayName(dp);

                if(StringUtils.equalsIgnoreCase(pkName, mainKey) && StringUtils.isNotEmpty(entityDisplayName)){
                    mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
                }

                if(StringUtils.isNotEmpty(parentEntityId)){
                    mainKey = String.format("%s.%s", parentEntityId, mainKey);
                }

                // 字段名，以entityKey.field.key这种格式，用下划线代替.
                String mainName = dp.getAlias();
                if(StringUtils.isEmpty(mainName)){
                    mainName = mainKey.replaceAll("\\.", "_");
                }

                if(originKey.equalsIgnoreCase("id") || originKey.equalsIgnoreCase("seq")){
                    if(StringUtils.isNotEmpty(parentEntityId)){
                        mainName = String.format("f%s_%s", entityName, originKey);
                    }
                }else{
                    mainName = String.format("f%s", originKey);
                }
                mainName = mainName.toLowerCase();

                if(dp instanceof BasedataProp){
                    if(dp.getName().contains("f7")){
                        log.info("");
                    }
                    BasedataProp bd = (BasedataProp)dp;
                    DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                    DataEntityPropertyCollection subPS = ref.getProperties();

                    String baseEntityName = bd.getBaseEntityId();
                    String baseEntityDisplayName = baseEntityName;

                    if(StringUtils.isNotEmpty(baseEntityName)){
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                        if(dataEntityType != null && dataEntityType.getDisplayName() != null){
                            baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                        }
                    }

                    for(IDataEntityProperty subDP : subPS){
                        if(!canShow(subDP)){
                            continue;
                        }

                        String fieldType = getFieldTypeNameByDp(subDP);

                        String subKey = subDP.getName();
                        String subDisplayName = getDisplayName(subDP);

                        String subName = subDP.getAlias();
                        // 字段名，以entityKey.field.key这种格式，用下划线代替.
                        if(StringUtils.isEmpty(subName)){
                            subName = subKey.replaceAll("\\.", "_");
                        }

                        Field field = new Field();
                        field.setEnumKv(null);
                        field.setName(String.format("%s.%s", mainDisplayName, subDisplayName));
                        if(StringUtils.equalsIgnoreCase("id", subKey)){
                            // 只适用id字段
                            field.setRefEntityId(baseEntityName);
                            field.setRefEntityName(baseEntityDisplayName);
                        }
                        field.setFieldName(String.format("%s.%s", mainKey, subKey));
                        String key = String.format("%s_%s", mainName, subName);
                        key = key.toLowerCase();
                        field.setKey(key);
                        field.setFieldType(fieldType);
                        field.setBaseFieldKey(null);
                        // 去掉重复字段
                        if(!keyList.contains(field.getKey())){
                            fieldList.add(field);
                            keyList.add(field.getKey());
                        }
                    }
                }else if(dp.isDbIgnore()){
                    continue;
                }else{

                    Map<String, Object> enumKv = new HashMap<>();
                    if(dp instanceof ComboProp){
                        List<ValueMapItem> comboItems = ((ComboProp)dp).getComboItems();
                        if(comboItems != null && !comboItems.isEmpty()){
                            comboItems.forEach(comboItem -> {
                                enumKv.put(comboItem.getValue(), comboItem.getName() != null ? comboItem.getName().getLocaleValue() : "");
                            });
                        }
                    }
                    String fieldType = getFieldTypeNameByDp(dp);
                    Field field = new Field();
                    field.setEnumKv(enumKv);
                    field.setName(mainDisplayName);
                    field.setFieldName(mainKey);
                    field.setKey(mainName);
                    field.setFieldType(fieldType);
                    field.setBaseFieldKey(null);
                    // 去掉重复字段
                    if(!keyList.contains(field.getKey())){
                        fieldList.add(field);
                        keyList.add(field.getKey());
                    }
                }
            }
        }
        entityFieldListMap.put(entityName, fieldList);
    }

    /**
     * 判断实体属性字段能否展示
     */
    private boolean canShow(IDataEntityProperty dp){
        return !(dp instanceof DynamicLocaleProperty) && StringUtils.isNotEmpty(dp.getAlias());
    }

    /**
     * 获取属性字段名称的显示值，如果为空则返回字段编码
     */
    private String getDisplayName(IDataEntityProperty dp){
        LocaleString displayName = dp.getDisplayName();
        if(displayName != null){
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }

    /**
     * 填充实体
     * 
     * @param parentId
     *            父级id
     */
    private Field fillEntity(String parentId, String entityKey, Entity entity, EntityType entityType,
        Map<String, List<Field>> entityIdFieldListMap, String rootName){
        // 实体编码
        String entityNumber = entityType.getName();
        List<Field> fieldList = entityIdFieldListMap.get(entityNumber);
        String entityName = entityType.getDisplayName().getLocaleValue();
        entity.setId(entityNumber);
        entity.setKey(entityKey);
        entity.setName(entityName);
        entity.setUploadType(UploadTypeEnum.ALL.getKey());
        entity.setIncrementField(null);
        entity.setParentId(parentId);

        Field pkField = this.getPkField(entityType, rootName);
        if(pkField != null){
            entity.setPkFieldName(pkField.getFieldName());
            entity.setPkFieldType(pkField.getFieldType());
        }

        entity.setTableName(entityType.getAlias());
        entity.setIsFormGroup(0);
        entity.setFields(fieldList);
        entity.setChildren(null);
        return pkField;
    }

    private Field getPkField(EntityType entityType, String rootName){
        String primaryKey = entityType.getPrimaryKey().getAlias();
        String primaryFieldName = entityType.getPrimaryKey().getName();
        if(StringUtils.isNotEmpty(rootName)){
            primaryFieldName = rootName + "." + primaryFieldName;
        }
        String pkFieldType = getFieldTypeNameByDbType(entityType.getPrimaryKey().getDbType());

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
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent){

    }

    @Override
    public void sort(F7SelectedListSortEvent f7SelectedListSortEvent){

    }

}
