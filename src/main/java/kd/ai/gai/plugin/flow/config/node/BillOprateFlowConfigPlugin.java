/*
 * Configures a bill-operation node. The user picks a business bill and one of its operations, and
 * saving stores the bill's primary key and the operation key on BillOperateAction. The operation
 * dropdown is built from the chosen bill's operation metadata and keeps only types listed in
 * BillOperationType. It is filled after data binding and refilled whenever the bill changes. A
 * node with an empty input grid gets fixed default input and output parameters, and check requires
 * both the bill and the operation before running the base checks.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.process.BillOperationType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 单据操作打壳插件
 *
 **/
public class BillOprateFlowConfigPlugin extends AbstractFlowConfigPlugin<BillOperateAction> {
    /**
     * 业务单据
     */
    private static final String KEY_BIZ_BILL = "biz_bill";

    /**
     * 业务操作
     */
    private static final String KEY_BIZ_OPRATE = "biz_oprate";

    /**
     * Key in an operation's metadata map that holds its localized name, used for dropdown
     * captions.
     */
    public static final String NAME = "name";

    /**
     * Field of the chosen bill object holding the form id that is passed to EntityMetadataCache to
     * fetch the bill's operations.
     */
    private static final String KEY_NUMBER="number";


    /**
     * 初始化，输入参数
     */
    private static final List<ParamDefinition> init_inputVarList = new ArrayList<>(1);

    /**
     * 初始化，输出参数
     */
    private static final List<ParamDefinition> init_outputVarList = new ArrayList<>(6);

    static {
        // Built once when the class loads and shared by every instance, since loadActionInfo
        // passes these same lists to the tree loader. Input is one string array, ids. Outputs are
        // status, message, successIds and errorIds.
        init_inputVarList.add(ParamDefinitionBuilder.stringArray("ids")
                .description("单据id").build());

        init_outputVarList.add(ParamDefinitionBuilder.bool("status").description("成功/失败").build());
        init_outputVarList.add(ParamDefinitionBuilder.string("message").description("错误消息").build());
        init_outputVarList.add(ParamDefinitionBuilder.stringArray("successIds").description("成功单据ids").build());
        init_outputVarList.add(ParamDefinitionBuilder.stringArray("errorIds").description("失败单据ids").build());
    }

    @Override
    protected Optional<String> check() {
        // The bill is checked before the operation, so when both are empty only the bill message
        // is returned. The base checks run only when both are set.
        DynamicObject bizBillObj = (DynamicObject) this.getModel().getValue(KEY_BIZ_BILL);
        if(bizBillObj == null){
            return Optional.ofNullable(ResManager.loadKDString("业务单据不能为空。",
                    "GaiProcessToolSetPlugin_2",
                    "ai-gai-plugin", new Object[0]));
        }
        // 业务操作
        String bizOp = (String) this.getModel().getValue (KEY_BIZ_OPRATE);
        if(StringUtils.isEmpty(bizOp)){
            return Optional.ofNullable(ResManager.loadKDString("业务操作不能为空。",
                    "GaiProcessToolSetPlugin_1",
                    "ai-gai-plugin", new Object[0]));
        }
        return super.check();
    }

    /**
     * 回写数据至流程
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveBilloprateNode(flow);
    }

    /**
     * 保存单据操作结点的相关信息
     */
    private void saveBilloprateNode(Flow flow) {
        BillOperateAction billOprateAction = this.getAction(flow);
        // Without an action the save ends here, after the base class has already written the
        // grids.
        if(billOprateAction == null){
            return;
        }
        // 业务单据
        Object bizObj = this.getModel().getValue(KEY_BIZ_BILL);
        // An empty bill field leaves the action's stored bill as it was, while the operation below
        // is written even when empty.
        if (bizObj != null) {
            String pkValue = (String) ((DynamicObject) bizObj).getPkValue();
            billOprateAction.setBizBill(pkValue);
        }

        // 业务操作
        billOprateAction.setBizOperate((String)this.getModel().getValue(KEY_BIZ_OPRATE));
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    /**
     * 构建单据操作下拉菜单
     */
    private List<ComboItem> buildBillOperateComboItem() {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZ_BILL);
        // With no bill chosen the dropdown receives an empty list and shows no operations.
        if (bizObject == null) {

            return items;
        }
        String bizFormId = bizObject.getString(KEY_NUMBER);
        // 过滤出当前AI Flow支持的业务操作
        List<String> bizOperateList = Arrays.stream(BillOperationType.values())
            .map(BillOperationType::getType).collect(Collectors.toList());
        // Each operation's type is matched against the BillOperationType values, and operations of
        // any other type are left out.
        Predicate<Map<String, Object>> predicate = operationMeta -> {
            String operationType = (String) operationMeta.get("type");
            boolean isBizOperation = bizOperateList.contains(operationType);
            return isBizOperation;
        };
        // 单据操作
        Function<Map<String, Object>, ComboItem> mapper = operationMeta -> {
            ComboItem comboItem = new ComboItem();
            String key = (String) operationMeta.get("key");
            // The caption joins the localized name and the key, so name Save with key save shows
            // as Save(save), while the stored value is the key alone.
            comboItem.setCaption(
                    new LocaleString(String.format("%s(%s)",
                            LocaleString.fromMap(operationMeta.get(NAME)).getLocaleValue(), key)));
            comboItem.setValue(key);
            return comboItem;
        };
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizFormId);
        List<ComboItem> opList = dataEntityOperate.stream().filter(predicate).map(mapper).collect(Collectors.toList());
        items.addAll(opList);
        return items;
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        BillOperateAction billOprateAction = getAction(flow);
        this.getModel().setValue(KEY_BIZ_BILL,billOprateAction.getBizBill());
        this.getModel().setValue(KEY_BIZ_OPRATE,billOprateAction.getBizOperate());
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // Defaults load only when the input grid is still empty after the base initData, so a node
        // with saved inputs keeps its own parameters.
        if(CollectionUtils.isEmpty(inputDoc)){
            loadActionInfo(flow,billOprateAction);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Filling the dropdown after binding builds it from the bill value that initData already
        // set in the model. updateView then pushes the items to the client.
        initBillOpInfo();

    }

    /**
     * 加载结点信息
     */
    private void loadActionInfo(Flow flow,BillOperateAction billOprateAction){
        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadTreeData(flow, init_inputVarList);
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, init_outputVarList);
    }

    /**
     * 初始化下拉列表信息
     */
    private void initBillOpInfo(){
        ComboEdit bizOprateComboEdit =  this.getControl(KEY_BIZ_OPRATE);
        List<ComboItem> bizOpList = this.buildBillOperateComboItem();
        bizOprateComboEdit.setComboItems(bizOpList);
        this.getView().updateView(KEY_BIZ_OPRATE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the bill rebuilds the operation list from the new bill's form id.
        if(KEY_BIZ_BILL.equals(key)){
            ComboEdit bizOprateComboEdit =  this.getControl(KEY_BIZ_OPRATE);
            List<ComboItem> bizOpList = this.buildBillOperateComboItem();
            bizOprateComboEdit.setComboItems(bizOpList);
        }
    }


    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Tells the base class which columns to lock in each grid: the name and type columns of
        // both the input and the output grid.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(),PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(),PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }


}
