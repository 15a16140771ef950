/*
 * Base form plugin for editing one flow node's properties. It creates a NodePropertyDesigner bound
 * to the view on first use and hands node id, type, flow, caching and reference lookups to it.
 * When a form opens, a cached entity replaces the new data if one exists; the subclass's combo
 * hook then runs, followed by the designer's initData. After binding, cached or new data is marked
 * as changed. Subclasses supply validation, saving to the Flow and initData, and reuse the helpers
 * for combo options, reference refill and name checks.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGaiProcessSetPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AbstractGaiProcessSetPlugin.class);
    //实体字段标识(名称)
    protected static final String KEY_NAME = "name";

    /**
     * Null until getNodePropertyDesigner first runs; destory releases it only if it was created.
     */
    private NodePropertyDesigner nodePropertyDesigner;

    /**
     * 系统预置参数集合
     */
    protected static Set<String> systemVarList = new HashSet<>();
    static {
        // validateNodeVarName lower-cases the input before looking it up here, so entries must be
        // lower case to match; "user_input" is listed both with and without the system prefix.
        systemVarList.add("system.user_input");
        systemVarList.add("system.chat_history");
        systemVarList.add("user_input");
        systemVarList.add("system.chat_sessionid");
        systemVarList.add("system.skill_id");
        systemVarList.add("system.user_chat_history");
        systemVarList.add("system.chat_environment");
        systemVarList.add("system.files");
        systemVarList.add("system.execute_date");
    }

    protected NodePropertyDesigner getNodePropertyDesigner() {
        // The designer is built with the view current at the first call and reused after that, so
        // every accessor below shares one instance and its state.
        if(this.nodePropertyDesigner == null){
            this.nodePropertyDesigner = new NodePropertyDesigner(getView());
        }
        return this.nodePropertyDesigner;
    }

    protected int getNodeId() {
        return getNodePropertyDesigner().getNodeId();
    }

    protected ProcessNodeType getNodeType() {
        return getNodePropertyDesigner().getNodeType();
    }

    protected Flow getFlow() {
        return getNodePropertyDesigner().getFlow();
    }
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject objCacheEntity = getNodePropertyDesigner().loadEntityFromCache();
        // With no cached entity, the framework's default new data is kept.
        if(objCacheEntity != null){
            e.setDataEntity(objCacheEntity);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The subclass fills combo options before the designer initialises data.
        setComboItem();
        getNodePropertyDesigner().initData();
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 数据来自缓存或为新增时，标识为已更改
        if(getNodePropertyDesigner().isDataLoadedFromCache() || getNodePropertyDesigner().isAddNew()){
            getModel().setDataChanged(true);
        }
    }

    @Override
    public void destory() {
        super.destory();
        // The null check avoids creating a designer only to release it.
        if(nodePropertyDesigner != null){
            nodePropertyDesigner.release();
        }
    }

    /**
     * Empty hook called from afterCreateNewData; subclasses override it to fill their combo
     * fields.
     */
    protected void setComboItem(){

    }

    protected  List<ComboItem> getComboItem(RefrenceDataConfig config){
        //获取可引用的数据项列表
        List<RefrenceParam> refrenceParamList = getNodePropertyDesigner().getRefrenceParamManager().getCanRefrenceParamList(getNodePropertyDesigner().getNodeId(), config);
        // Each referenceable param for the current node becomes one ComboItem, with its display
        // name as the label and its param value as the value; an empty param list gives an empty
        // list.
        List<ComboItem> comboItemList = new ArrayList<>(refrenceParamList.size());
        for(RefrenceParam refrenceParam : refrenceParamList){
            ComboItem comboItem = new ComboItem(new LocaleString(refrenceParam.getParamDisplayName()), refrenceParam.getParamValue());
            // The image key is set only when it is non-blank, so items without one keep the
            // ComboItem default.
            if(StringUtils.isNotBlank(refrenceParam.getParamImageKey())){
                comboItem.setImageKey(refrenceParam.getParamImageKey());
            }
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }

    protected  List<ComboItem> getComboItem(){
        // Uses a default RefrenceDataConfig, so filtering falls to the manager's defaults.
        return getComboItem(new RefrenceDataConfig());
    }

    protected void loadRefrenceParams(Action action, String entryKey, String nameKey, String refrenceParamKey ){
        List<VarMapper> inputVar = action.getInParamMap();
        // With a null in-param map the entry grid is left untouched.
        if (inputVar != null){
            // 为有引用参数的行回填引用值
            int count = getModel().getEntryRowCount(entryKey);
            // Each row's name is matched to a mapping by input variable name, and the mapping's
            // output node id and variable name are encoded into the reference column; rows with no
            // mapping keep their current value.
            for(int i=0;i<count;i++){
                String name = (String) getModel().getValue(nameKey,i);
                VarMapper var = getVarMapper(name, inputVar);
                if(var != null) {
                    String param = RefrenceParam.getParamValue(var.getOutNodeId(), var.getOutVarName());
                    getModel().setValue(refrenceParamKey, param, i);
                }
            }
        }
    }

    protected VarMapper getVarMapper(String name, List<VarMapper> inputVar) {
        if(inputVar == null){
            return null;
        }
        // Linear scan in list order, so with duplicate input names the first mapping wins; no
        // match gives null.
        for(VarMapper var : inputVar){
            if(var.getInVarName().equals(name)){
                return var;
            }
        }
        return null;
    }

    protected void sendNodeNameToCustomControl(String name){
        getNodePropertyDesigner().sendModifyNameAction(name);
    }

    /**
     * 校验变量名有效性
     * @param propertyName
     * @param entityName
     * @param data
     */
    protected void validateNodeVarName(String propertyName, String entityName, ChangeData data) {
        // A null or empty new value skips both the system-name and duplicate checks.
        if(data.getNewValue() == null || kd.bos.dataentity.utils.StringUtils.isEmpty(data.getNewValue().toString())){
            return;
        }
        //不能为预置变量
        String newValue = data.getNewValue().toString();
        // The check ignores case, so "System.Files" lower-cases to "system.files" and is rejected.
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(newValue) && systemVarList.contains(newValue.toLowerCase())){
            //参数名与系统参数名重名
            getView().showTipNotification(String.format(ResManager.loadKDString("%s为预置变量，不允许输入。","AbstractGaiProcessSetPlugin_0","ai-gai-plugin",new Object[0]), newValue));
            // 回退为更改前的值
            getModel().setValue(propertyName,data.getOldValue());
        }

        //不能重复
        DynamicObjectCollection rows = getModel().getEntryEntity(entityName);
        // An empty entry has no other rows to compare against.
        if(rows.isEmpty()){
            return;
        }
        // The edited row is skipped by its index, and the other rows are compared
        // case-sensitively. For example, with rows "a" and "b", editing row 1 to "a" matches row
        // 0, shows the tip and reverts.
        for(int i=0;i<rows.size();i++) {
            if(data.getRowIndex() == i){
                continue;
            }
            if(rows.get(i).getString(propertyName).equals(newValue)){
                getView().showTipNotification(ResManager.loadKDString("同节点的参数名不可重复。", "AbstractGaiProcessSetPlugin_1", "ai-gai-plugin", new Object[0]));
                // 回退为更改前的值
                getModel().setValue(propertyName,data.getOldValue());
                // 重复时，只提示，返回
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if(propertyName.equals(KEY_NAME)){
            // Only the first entry of the change set is inspected.
            ChangeData data = e.getChangeSet()[0];
            // A non-empty name is pushed to the designer so the flow's node label follows the
            // edit; an empty or null name is rejected and the old value is restored.
            if(data.getNewValue() != null && ! kd.bos.dataentity.utils.StringUtils.isEmpty(data.getNewValue().toString())){
                // 全局节点名称改变监听
                sendNodeNameToCustomControl(data.getNewValue().toString());
            }else{
                getView().showTipNotification(ResManager.loadKDString("名称不能为空", "AbstractGaiProcessSetPlugin_3", "ai-gai-plugin", new Object[0]));
                //回退为上一个值
                getModel().setValue(propertyName,data.getOldValue());
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // 删除行，标识数据已经更改
        getModel().setDataChanged(true);
    }

    /**
     * 基于特有的流程对象进行校验
     * @param nodeType
     * @param nodeId
     * @return
     */
    public abstract NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId);
    /**
     * 保存数据，从UI到流程对象
     * @param flow
     */
    public abstract void saveDataToFlow(Flow flow);

    /**
     * 初始化数据，从流程对象到UI
     */
    public abstract  void initData();

    /**
     * Does nothing by default; subclasses may override it to store a NodeConfigData.
     */
    public void cacheData(NodeConfigData nodeData){

    }
}
