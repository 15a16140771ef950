/*
 * Shows a modal list for picking fields of a business entity, whose number arrives in the "entity"
 * custom parameter. initialize hooks the OK button and the bill list's column-creation and
 * before-bind events. createListColumns defines four columns, and the before-bind handler swaps in
 * PropertyProvider. That provider builds the rows from the entity's metadata properties rather
 * than from a database query. On OK, the selected rows become a list of maps returned to the
 * parent form, and the modal closes.
 */
package kd.ai.gai.plugin.search;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.list.ListDataProvider;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaiFieldChosePlugin extends AbstractFormPlugin implements CreateListColumnsListener, BeforeBindDataListener {
    private static final Logger log = LoggerFactory.getLogger(GaiFieldChosePlugin.class);
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BILL_LIST = "billlistap";


    @Override
    public void initialize() {
        super.initialize();
        Button button = (Button) this.getView().getControl(KEY_BTN_OK);
        button.addClickListener(this);

        // The column and data-provider listeners must be registered here, before the list creates
        // its columns and binds data.
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST);
        billList.addCreateListColumnsListener(this);
        billList.addBeforeBindDataListener(this);

    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs columnsArgs) {
        List<IListColumn> columns = columnsArgs.getListColumns();

        // Each column key matches a property set on the gai_repo_schema rows built in
        // PropertyProvider. The id and repo_name columns are hidden, so only number and name are
        // shown.
        ListColumn col0 = createListColumn("id", "id", 0);
        col0.setVisible(0);
        columns.add(col0);

        ListColumn col1 = createListColumn("repo_name", "字段", 1);
        col1.setVisible(0);
        columns.add(col1);

        ListColumn col2 = createListColumn("number", "标识", 2);
        columns.add(col2);

        ListColumn col3 = createListColumn("name", "名称", 3);
        columns.add(col3);
    }

    /**
     * 创建基础数据列表列
     *
     * @param key       键
     * @param caption   描述
     * @param colIndex  排列顺序
     * @return  列数据
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));

        return col;
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST);
        // Replaces the list's default data provider, so rows come from PropertyProvider.getData
        // instead of the list's own query.
        billList.addCreateListDataProviderListener(providerArgs -> providerArgs.setListDataProvider(new PropertyProvider()));

    }

    /**
     * An inner, non-static class so it can read the plugin's view and its custom parameters.
     */
    public  class PropertyProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            log.info(Constant.RepoSchema.LOG_PREFIX + "字段选择模态框打开,接受到参数:[{}]", JSON.toJSONString(customParams));

            // The "entity" parameter must be present, since toString is called on it; it is used
            // as the entity number for the metadata lookup.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(customParams.get("entity").toString());
            DataEntityPropertyCollection properties = mainType.getProperties();
            DynamicObjectCollection doCollection = new DynamicObjectCollection();
            for (IDataEntityProperty property : properties) {

                String alias = property.getAlias();
                String name = property.getName();
                LocaleString displayName = property.getDisplayName();
                // Falls back to the property name when no display name is set.
                String displayNameStr = ObjectUtils.isEmpty(displayName) ? name : displayName.toString();


                // Entry properties are skipped whole, and their own fields are not listed either.
                if ( property instanceof EntryProp) {
                    continue;
                }

                // 处理基础资料含有子字段
                if (property instanceof BasedataProp) {
                    DynamicObjectType entryDO = ((BasedataProp) property).getDynamicComplexPropertyType();
                    DataEntityPropertyCollection entryProperties = entryDO.getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String entryAlias = entryProperty.getAlias();
                        String entryName = entryProperty.getName();
                        LocaleString entryDisplayName = entryProperty.getDisplayName();
                        String entryDisplayNameStr = ObjectUtils.isEmpty(entryDisplayName) ? entryName : entryDisplayName.toString();

                        if (StringUtils.isBlank(entryAlias)) {
                            continue;
                        }
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType("gai_repo_schema");
                        DynamicObject dynamicObject = new DynamicObject(entityType);
                        // A random long serves as the row id, since these rows are built in memory
                        // and have no stored key.
                        dynamicObject.set("id", RandomUtils.nextLong());
                        dynamicObject.set("repo_name", entryAlias);
                        dynamicObject.set("number", name +  "." + entryName);
                        dynamicObject.set("name", displayNameStr + "." + entryDisplayNameStr);
                        doCollection.add(dynamicObject);
                    }
                }


                // This check comes after the subfield loop, so a basedata property without an
                // alias still contributes its aliased subfields.
                if (StringUtils.isBlank(alias)) {
                    continue;
                }

                MainEntityType entityType = EntityMetadataCache.getDataEntityType("gai_repo_schema");
                DynamicObject dynamicObject = new DynamicObject(entityType);
                dynamicObject.set("id", RandomUtils.nextLong());
                dynamicObject.set("repo_name", alias);
                dynamicObject.set("number", name);
                dynamicObject.set("name", displayNameStr);

                doCollection.add(dynamicObject);
            }
            // The collection and count are stored on the query result as well as returned, so the
            // list can show its total.
            this.getQueryResult().setCollection(doCollection);
            this.getQueryResult().setDataCount(doCollection.size());
            return doCollection;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        if (StringUtils.equals(KEY_BTN_OK,source.getKey())) {
            log.info(Constant.RepoSchema.LOG_PREFIX+"点击字段选择弹框确定按钮");
            BillList billList = (BillList) this.getControl(KEY_BILL_LIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // One map per selected row, in selection order; with no selection the list is empty.
            List<Map<String, Object>> rowMaps = Lists.newArrayListWithExpectedSize(selectedRows.size());

            for (ListSelectedRow selectedRow : selectedRows) {
                Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(2);
                // fieldKey is the row's number, either a property name or a dotted "parent.child"
                // path; fieldName and fieldShowName both take the row's getName() value.
                rowMap.put("fieldKey", selectedRow.getNumber());
                rowMap.put("fieldName", selectedRow.getName());
                rowMap.put("fieldShowName", selectedRow.getName());
                rowMaps.add(rowMap);
            }

            // The parent receives this list as the return data of its close callback.
            getView().returnDataToParent(rowMaps);
            getView().close();
        }

    }
}
