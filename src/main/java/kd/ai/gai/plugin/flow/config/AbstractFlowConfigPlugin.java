/*
 * Base plugin for a flow node's property form. It keeps a list of parameter-tree contexts, which
 * the constructor fills with an input tree and an output tree. Each form event (listener setup,
 * combo setup, data binding, row add, delete and move, clicks, property changes, close callbacks)
 * loops over those contexts and builds new binder, loader, saver, selector or validator helpers
 * from each tree's config. initData loads the current node's parameter definitions into the grids,
 * and saveDataToFlow writes them back and then rejects duplicate names. Subclasses adjust
 * behaviour through the protected hooks near the end.
 */
package kd.ai.gai.plugin.flow.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.param.ParamTreeBinder;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.param.ParamTreeRefSelector;
import kd.ai.gai.plugin.flow.config.param.ParamTreeSaver;
import kd.ai.gai.plugin.flow.config.param.ParamTreeValidator;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点配置抽象插件，抽取出流程和节点的共性代码
 */
public abstract class AbstractFlowConfigPlugin<T extends Action> extends AbstractGaiProcessSetPlugin
        implements RowClickEventListener {

    protected static final Log log = LogFactory.getLog(AbstractFlowConfigPlugin.class);

    // 参数树配置
    public static final ParamTreeConfig PARAM_TREE_INPUT_CONFIG = ParamTreeConfig.createInputConfig();
    /**
     * Both configs are static, so every instance of this plugin and its subclasses registers the
     * same two config objects.
     */
    public static final ParamTreeConfig PARAM_TREE_OUTPUT_CONFIG = ParamTreeConfig.createOutputConfig();

    // 参数树上下文列表
    private final List<ParamTreeContext> paramTreeContexts = new ArrayList<>();

    protected static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
    protected static final String TOOLBAR_INPUT = "toolbar_input";
    protected static final String TOOLBAR_OUTPUT = "toolbar_output";

    protected static final String KEY_INPUT_NEW_ENTRY = "input_newentry";
    protected static final String KEY_INPUT_INSERT_ENTRY = "input_insertentry";
    protected static final String KEY_INPUT_DELETE_ENTRY = "input_deleteentry";

    protected static final String KEY_OUTPUT_NEW_ENTRY = "output_newentry";
    protected static final String KEY_OUTPUT_INSERT_ENTRY = "output_insertentry";
    protected static final String KEY_OUTPUT_DELETE_ENTRY = "output_deleteentry";

    /**
     * Custom form parameter that getNodeId reads; the form must be opened with it set to an
     * Integer.
     */
    protected static final String NODE_ID = "nodeId";

    /**
     * 构造函数
     */
    public AbstractFlowConfigPlugin() {
        // This runs during construction, so an override of registerParamTreeConfig() executes
        // before the subclass's own field initializers and must not depend on them.
        registerParamTreeConfig();
    }

    /**
     * 注册参数树配置
     */
    protected void registerParamTreeConfig() {
        // 注册输入参数树配置
        registerParamTreeConfig(PARAM_TREE_INPUT_CONFIG,
                Action::getInputParamGroup,
                action -> ParamDirection.INPUT);

        // 注册输出参数树配置
        registerParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG,
                Action::getOutputParamGroup,
                action -> ParamDirection.OUTPUT);
    }

    /**
     * 注册参数树配置
     */
    protected final void registerParamTreeConfig(ParamTreeConfig config,
                                                 Function<Action, String> paramGroupProvider,
                                                 Function<Action, ParamDirection> directionProvider) {
        // Registration order decides the order in which every handler visits the trees. It also
        // decides which tree's error check() reports first, and which context
        // saveParamTreeConfig(String, ...) picks for a key.
        paramTreeContexts.add(new ParamTreeContext(config, paramGroupProvider, directionProvider));
    }

    /**
     * 初始化方法，设置页面缓存
     */
    @Override
    public void initialize() {
        // 设置行数据时不自动添加新行
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * 注册事件监听器 为所有参数树注册引用点击监听器和行点击监听器
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first, then each tree is wired to this plugin.
        super.registerListener(e);

        // 为每个参数树设置监听器
        for (ParamTreeContext paramTreeContext : paramTreeContexts) {
            // Each helper is built only to register this plugin, so clicks on reference fields
            // reach click() and grid row clicks reach entryRowClick().
            ParamTreeConfig config = paramTreeContext.getConfig();

            // 注册引用点击监听器
            ParamTreeRefSelector.create(config, getView(), getModel())
                    .registerReferenceClickListener(this);

            // 注册行点击监听器
            ParamTreeBinder.create(config, getView(), getModel(),
                            needLockParamTypeAfterBind(config.getEntryEntityKey()))
                    .registerEntryRowClickListener(this);
        }
    }

    /**
     * 设置组合项
     */
    @Override
    protected void setComboItem() {
        // Base combo items are set first; the parameter-type items below are then loaded into each
        // tree.
        super.setComboItem();

        // 为每个参数树设置参数类型组合项
        for (ParamTreeContext context : paramTreeContexts) {
            // This hook receives the entry key, so a subclass can offer different type lists per
            // tree.
            List<ComboItem> paramTypeComboItem = getParamTypeComboItem(context.getConfig().getEntryEntityKey());
            ParamTreeLoader.create(context.getConfig(), getView(), getModel())
                    .loadParamTypeComboItem(paramTypeComboItem);
        }
    }

    /**
     * 数据绑定后处理
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // This flag is read from the flow designer's model, not this form's model. It is unboxed,
        // so the field must hold a non-null Boolean.
        super.afterBindData(e);

        // 如果是预设模式，禁用高级属性面板
        Boolean ispreset = (Boolean) getGaiProcessView().getModel().getValue("ispreset");
        if (ispreset) {
            // In preset mode the base, input and output advanced panels are all disabled together.
            getView().setEnable(Boolean.FALSE, "baseinfoadv", "inputadv", "outputadv");
        }

        // 初始化各参数树的绑定状态
        for (ParamTreeContext context : paramTreeContexts) {
            // The lock columns come from getNeedLockColumnMap for this tree's entry. An empty list
            // is used when the map has no entry, and the default map is always empty.
            ParamTreeConfig config = context.getConfig();

            // 初始化绑定
            ParamTreeBinder.create(config, getView(), getModel(),
                            needLockParamTypeAfterBind(config.getEntryEntityKey()))
                    .initBinding(getNeedLockColumnMap().getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));

            // 加载常量值
            ParamTreeLoader.create(config, getView(), getModel())
                    .loadConstantValue();
        }
    }

    /**
     * 行点击事件处理
     *
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks whose source is an EntryGrid are handled; other sources are ignored.
        int rowIndex = evt.getRow();
        Object source = evt.getSource();

        if (source instanceof EntryGrid) {
            EntryGrid entryGrid = (EntryGrid) source;
            // The clicked grid's entry key goes to every tree's binder, not only the matching one,
            // along with the row index.
            String entryKey = entryGrid.getEntryKey();

            // 为每个参数树处理行点击事件
            for (ParamTreeContext context : paramTreeContexts) {
                ParamTreeConfig config = context.getConfig();

                // 设置插入按钮可见性
                ParamTreeBinder.create(config, getView(), getModel(),
                                needLockParamTypeAfterBind(config.getEntryEntityKey()))
                        .setEntryInsertVisible(entryKey, rowIndex);
            }
        }
    }

    /**
     * 添加行后处理
     *
     * @param e 添加行事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only the first added row's index is used, so if one event adds several rows, only the
        // first gets the new-row binding and insert-button update.
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();

        // 为每个参数树处理新添加的行
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            // New rows are bound with an empty lock-column list rather than the
            // getNeedLockColumnMap entry that full rebinding uses.
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, getView(), getModel(),
                    needLockParamTypeAfterBind(config.getEntryEntityKey()));

            // 初始化新行绑定
            paramTreeBinder.initBindingForNewRow(entryName, rowIndex, new ArrayList<>(1));

            // 设置插入按钮可见性
            paramTreeBinder.setEntryInsertVisible(entryName, rowIndex);
        }
    }

    /**
     * 删除行后处理
     *
     * @param e 删除行事件参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The deleted row's index is not taken from the event; -1 is passed to
        // setEntryInsertVisible in its place.
        String entryKey = e.getEntryProp().getName();

        // 为每个参数树处理行删除事件
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, getView(), getModel(),
                    needLockParamTypeAfterBind(config.getEntryEntityKey()));

            // 设置插入按钮可见性
            paramTreeBinder.setEntryInsertVisible(entryKey, -1);
        }
    }

    /**
     * 上移行后处理
     *
     * @param e 移动行事件参数
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        // Moving a row shifts row indexes, so each tree's whole binding is rebuilt instead of a
        // single row's.
        super.afterMoveEntryUp(e);

        // 为每个参数树处理行上移事件
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();

            // 重新初始化绑定
            ParamTreeBinder.create(config, getView(), getModel(),
                            needLockParamTypeAfterBind(config.getEntryEntityKey()))
                    .initBinding(getNeedLockColumnMap().getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
        }
    }

    /**
     * 下移行后处理
     *
     * @param e 移动行事件参数
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        // Same full rebind as moving up, with the same lock-column lookup.
        super.afterMoveEntryDown(e);

        // 为每个参数树处理行下移事件
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();

            // 重新初始化绑定
            ParamTreeBinder.create(config, getView(), getModel(),
                            needLockParamTypeAfterBind(config.getEntryEntityKey()))
                    .initBinding(getNeedLockColumnMap().getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
        }
    }

    /**
     * 初始化数据
     * 加载流程数据，并为每个参数树设置初始数据
     */
    @Override
    public void initData() {
        Flow flow = getFlow();
        // getAction resolves the node from the nodeId form parameter, so this assumes that
        // parameter is set.
        T action = getAction(flow);

        // 按参数分组加载各参数树数据
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            // The group comes from the provider given at registration, for example
            // action.getInputParamGroup() for the input tree.
            String paramGroup = context.getParamGroup(action);
            // Definitions are read per group, so each tree shows only the parameters stored under
            // its own group.
            List<ParamDefinition> paramDefinitions = action.getParamByGroup(paramGroup);

            // 过滤参数定义
            paramDefinitions = filterInitParamDefinitions(config.getEntryEntityKey(), paramDefinitions);

            // 加载树数据
            ParamTreeLoader.create(config, getView(), getModel())
                    .loadTreeData(flow, paramDefinitions);
        }
    }

    /**
     * 过滤初始化的参数定义
     *
     * @param entryEntityKey    实体键
     * @param paramDefinitions  参数定义列表
     * @return 过滤后的参数定义列表
     */
    protected List<ParamDefinition> filterInitParamDefinitions(String entryEntityKey,
                                                                List<ParamDefinition> paramDefinitions) {
        // The default keeps every definition. Subclasses can drop entries per tree before they are
        // loaded into the grid.
        return paramDefinitions;
    }

    /**
     * 保存数据到流程
     * 将各参数树的数据保存到对应的流程和节点
     *
     * @param flow 流程对象
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        // Order matters here. Every tree is saved into the action before checkParamName runs, so a
        // duplicate-name exception is thrown after the action has already been changed.
        Action action = getAction(flow);

        // 保存各参数树数据到对应的流程和节点
        for (ParamTreeContext context : paramTreeContexts) {
            saveParamTreeConfig(context, flow, action);
        }

        // 校验参数名重复
        checkParamName(action);

        // 更新分组参数
        action.setInputParamGroup(action.getInputParamGroup());
        action.setOutputParamGroup(action.getOutputParamGroup());
    }

    /**
     * 获取所有输入参数
     *
     * @param action 动作对象
     * @return 输入参数列表
     */
    protected List<ParamDefinition> getAllInputParams(Action action) {
        // Hook for the input list that checkParamName checks; an override can widen or narrow it.
        return action.getInputParams();
    }

    /**
     * 获取所有输出参数
     *
     * @param action 动作对象
     * @return 输出参数列表
     */
    protected List<ParamDefinition> getAllOutputParams(Action action) {
        return action.getOutputParams();
    }

    /**
     * 检查参数名是否重复
     *
     * @param action 动作对象
     */
    private void checkParamName(Action action) {
        // Input and output names are checked separately, so one name may appear once as input and
        // once as output. For example, inputs [a, b, a] throw on the second "a".
        List<ParamDefinition>  inputParams = getAllInputParams(action);
        List<ParamDefinition>  outputParams = getAllOutputParams(action);
        // Both sets are sized to their lists, since at most that many distinct names can be added.
        Set<String> inParamNameSet = new HashSet<>(inputParams.size());
        Set<String> outParamNameSet = new HashSet<>(outputParams.size());
        for (ParamDefinition inputParam : inputParams) {
            if (inParamNameSet.contains(inputParam.getName())) {
                throw new KDBizException(ResManager.loadKDString("参数名称重复：%s","AbstractFlowConfigPlugin_1",
                        "ai-gai-plugin", inputParam.getName()));
            }
            inParamNameSet.add(inputParam.getName());
        }

        // Same duplicate check for outputs, using the same message key with the output's name.
        for (ParamDefinition outputParam : outputParams) {
            if (outParamNameSet.contains(outputParam.getName())) {
                throw new KDBizException(ResManager.loadKDString("参数名称重复：%s","AbstractFlowConfigPlugin_1",
                        "ai-gai-plugin",outputParam.getName()));
            }
            outParamNameSet.add(outputParam.getName());
        }
    }

    /**
     * 保存指定实体条目的参数树配置
     *
     * @param entityEntry 实体条目键
     * @param flow 流程对象
     * @param action 动作对象
     */
    protected void saveParamTreeConfig(String entityEntry, Flow flow, Action action) {
        // Only the first context whose entry key equals entityEntry is saved. An unknown key saves
        // nothing and raises no error. entityEntry must be non-null.
        for (ParamTreeContext context : paramTreeContexts) {
            if (entityEntry.equals(context.getConfig().getEntryEntityKey())) {
                saveParamTreeConfig(context, flow, action);
                break;
            }
        }
    }

    /**
     * 保存参数树配置
     *
     * @param context 参数树上下文
     * @param flow 流程对象
     * @param action 动作对象
     */
    protected void saveParamTreeConfig(ParamTreeContext context, Flow flow, Action action) {
        // The tree's group is cleared before the saver writes it, so rows removed in the grid do
        // not remain as parameters. afterSaveParamTreeConfig then runs for this tree only.
        ParamTreeConfig config = context.getConfig();
        String paramGroup = context.getParamGroup(action);
        // The direction comes from the registered provider and tells the saver whether it writes
        // input or output parameters.
        ParamDirection direction = context.getParamDirection(action);

        // 清除之前的参数
        action.clearGroupParams(paramGroup);

        // 创建参数保存器并保存数据
        ParamTreeSaver.create(config, getView(), getModel())
                .saveTreeData(getGaiProcessView(), flow, action, direction, paramGroup);

        // 保存后处理钩子方法
        afterSaveParamTreeConfig(config, flow, action);
    }

    /**
     * 参数树配置保存后的处理
     * 子类可重写此方法以添加额外的保存后处理逻辑
     *
     * @param config 参数树配置
     * @param flow 流程对象
     * @param action 动作对象
     */
    protected void afterSaveParamTreeConfig(ParamTreeConfig config, Flow flow, Action action) {
        // 子类可重写
    }

    /**
     * 点击事件处理
     * 处理字段点击事件，主要用于引用选择
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        // The base click handling runs first; only TextEdit sources are then matched against each
        // tree's reference field.
        super.click(evt);
        // 处理配置参数的点击事件
        if (evt.getSource() instanceof TextEdit) {
            String referenceFieldKey = ((TextEdit) evt.getSource()).getKey();
            for (ParamTreeContext context : paramTreeContexts) {
                // 判断点击字段是否匹配参数树配置的引用字段
                if (!referenceFieldKey.equals(context.getConfig().getReferenceParam())) {
                    continue;
                }
                // 检查输入连接线
                Action action = getAction(getFlow());
                // A null or empty incoming transfer list means no input line is connected, and
                // nothing could be referenced.
                if (action.getTransferInList() == null || action.getTransferInList().isEmpty()) {
                    IFormView flowDesignerView = getGaiProcessView();
                    // The error belongs to the designer view, so sendFormAction below pushes that
                    // view's pending actions to the client.
                    flowDesignerView.showErrorNotification(ResManager.loadKDString("请先连接输入连接线。","AbstractFlowConfigPlugin_0",
                            "ai-gai-plugin"));
                    getView().sendFormAction(flowDesignerView);
                    // Returning here also skips any later trees that share the same reference key.
                    return;
                }

                // 显示引用树视图
                ParamTreeRefSelector.create(context.getConfig(), getView(), getModel())
                        .showReferenceTreeView(this,((TextEdit) evt.getSource()).getKey(),
                                context.getConfig().getReferenceParamFullPath(), getReferenceDataConfig(context.getConfig().getEntryEntityKey()),
                                getNodeId());
            }
        }
    }

    /**
     * 属性改变后的处理
     * 处理各参数树字段的值变化，包括类型、常量模式等
     *
     * @param e 属性改变事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // A null or empty change set ends handling early, so the data-changed flag is not set.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        // Only the first change is handled. In a batch change across several rows, only the first
        // row's index and value reach the binders.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // The property name is tested against each tree's keys in a fixed order: type, constant
        // flag, name, reference. Only the first match acts per tree, and each tree's keys must be
        // non-null.
        String propertyName = e.getProperty().getName();

        // 遍历所有参数树配置，检查是否有字段变化
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, getView(), getModel(),
                    needLockParamTypeAfterBind(config.getEntryEntityKey()));
            if (config.getTypeKey().equals(propertyName)) {
                // 参数类型变化
                rowIndex = changeData.getRowIndex();
                paramTreeBinder.handleParamTypeChanged(rowIndex);
            } else if (config.getIsConstantKey().equals(propertyName)) {
                // 处理常量模式切换
                rowIndex = changeData.getRowIndex();
                // The toggle handler receives the property name and this tree's lock columns, so
                // constant mode can respect the columns a subclass locks.
                paramTreeBinder.handleConstantModeToggle(propertyName, rowIndex,
                        getNeedLockColumnMap().getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
            } else if (config.getNameKey().equals(propertyName)) {
                // 参数名称变化
                ParamTreeValidator.create(config, getView(), getModel())
                        .validateNodeVarName(systemVarList, propertyName, changeData,
                                context.getParamDirection(getAction(getFlow())));
            } else if (config.getReferenceParam().equals(propertyName)) {
                // 引用参数变化
                rowIndex = changeData.getRowIndex();
                paramTreeBinder.handleReferenceParamChanged(changeData, rowIndex,
                        getNeedLockColumnMap().getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
            }
        }

        // This runs after any non-empty change, even one on a field no tree handles.
        getModel().setDataChanged(true);
    }

    /**
     * 关闭回调处理
     * 处理引用选择器关闭后的回调，更新相关字段
     *
     * @param evt 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 处理引用选择返回结果
        Flow flow = getFlow();
        // The flow and node are resolved once and shared by every tree's selector for this
        // callback.
        Action action = getAction(flow);
        for (ParamTreeContext context : paramTreeContexts) {
            // Every tree's selector receives the close event, along with this tree's
            // needChangeParamTypeOnClosedCallBack answer.
            ParamTreeConfig config = context.getConfig();
            // 交给引用选择器处理回调
            ParamTreeRefSelector.create(config, getView(), getModel())
                    .closedCallBack(flow, action, evt,
                            needChangeParamTypeOnClosedCallBack(config.getEntryEntityKey()));
        }
    }

    /**
     * 节点校验
     * 验证节点配置是否有效
     *
     * @param noteType 节点类型
     * @param nodeId 节点ID
     * @return 校验结果信息，包含状态和错误消息
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // The result starts as PASS with an empty message. It switches to ERROR with check()'s
        // message only when check() reports one; the node type argument is not used.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        Optional<String> errorMessage = check();
        if (errorMessage.isPresent()) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(errorMessage.get());
        }
        return validateInfo;
    }

    /**
     * 校验输入输出参数变量
     *
     * @return 错误消息（如果有）
     */
    protected Optional<String> check() {
        // Trees are validated in registration order, and the first error found is returned, so
        // later trees go unchecked.
        for (ParamTreeContext context : paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            Optional<String> errorMessage = ParamTreeValidator.create(config, getView(), getModel())
                    .validateParameters();
            if (errorMessage.isPresent()) {
                return errorMessage;
            }
        }

        return Optional.empty();
    }

    /**
     * 获取引用数据配置
     *
     * @param entryEntityKey 实体条目键
     * @return 引用数据配置对象
     */
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        // The default ignores entryEntityKey. It fills in the current node id and that node's
        // block node id.
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setNodeId(getNodeId());
        config.setBlockNodeId(getAction(getFlow()).getBlockNodeId());
        return config;
    }

    /**
     * 获取参数类型组合项
     *
     * @param entryEntityKey 实体条目键
     * @return 参数类型组合项列表
     */
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // By default every tree gets the same parameter-type list.
        return GaiFieldTypeInitUtils.createParamTypeComboItem();
    }

    /**
     * 判断在绑定后是否需要锁定参数类型
     *
     * @param entityKey 实体键
     * @return 是否需要锁定参数类型
     */
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        // Default answer for every tree. It is passed to every ParamTreeBinder this class creates.
        return true;
    }

    /**
     * 判断在关闭回调时是否需要更改参数类型
     *
     * @param entityKey 实体键
     * @return 是否需要更改参数类型
     */
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Default answer for every tree, passed to each selector's closedCallBack.
        return true;
    }

    /**
     * 获取流程设计器视图
     *
     * @return 流程设计器视图
     */
    protected final IFormView getGaiProcessView() {
        // The designer view is looked up through the editing context's ViewService, so it is the
        // view of the whole flow, not of this node form.
        return this.getNodePropertyDesigner().getFlowEditingContext()
                .getService(ViewService.class).getDesignerView();
    }

    /**
     * 获取节点ID
     *
     * @return 节点ID
     */
    @Override
    protected final int getNodeId() {
        // The cast to Integer and the unboxing require the nodeId parameter to be a non-null
        // Integer.
        return (Integer) this.getView().getFormShowParameter().getCustomParam(NODE_ID);
    }

    /**
     * 获取当前节点
     *
     * @param flow 流程对象
     * @return 当前节点
     */
    protected final T getAction(Flow flow) {
        int nodeId = getNodeId();
        // The start and end nodes are matched by id before the general lookup. For example, if
        // nodeId equals the start's id, the start node is returned.
        if (nodeId == flow.getStart().getId()) {
            return (T) flow.getStart();
        }
        if (nodeId == flow.getEnd().getId()) {
            return (T) flow.getEnd();
        }
        // The casts to T are unchecked, so a mismatch between T and the node's actual class only
        // shows up where the result is used as T.
        return (T) flow.findActionById(nodeId);  // 根据节点ID获取节点数据
    }

    /**
     * 获取需要锁定的列映射
     *
     * @return 需要锁定的列映射
     */
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // A new empty map is returned each call, so by default no columns are locked and every
        // lookup falls back to an empty list.
        return new HashMap<>(0);
    }
}
