/*
 * Drives the settings form of an ask-user flow node, which has a "show" entry of messages to
 * display and an "output" entry of variables that the user's reply fills. initData loads the
 * node's AskUserAction into both entries, and seeds a default string output when the action has
 * none. Row and property events keep each show row's manual-input and source fields mutually
 * exclusive, and they block a second iframe message. nodeValidate runs check to report the first
 * incomplete row. saveDataToFlow writes the entries back into the same action, splitting each
 * source value on '#' into a node id and a variable name.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * @Description 询问用户节点信息设置
 */
public class GaiProcessAskUserSetPlugin extends AbstractGaiProcessSetPlugin {

  /**
   * Form show parameter read in initData; it must hold an Integer, because the value is cast to
   * int there.
   */
  private static final String NODE_ID = "nodeId";
  // 展示信息实体编码
  private static final String KEY_ENTRY_SHOW = "show";
  private static final String KEY_SHOW_NAME = "show_name";
  private static final String KEY_SHOW_TYPE = "show_type";
  private static final String KEY_SHOW_INPUT = "show_input";
  private static final String KEY_SHOW_ISINPUT = "show_isinput";
  private static final String KEY_SHOW_SOURCEPARAM = "show_sourceparam";
  // 输出参数实体编码
  private static final String KEY_ENTRY_OUTPUT = "output";
  // 允许用户输入
  private static final String KEY_ALLOW_USER_INPUT = "allowuserinput";
  // 输出参数类型
  private static final String KEY_OUTPUT_TYPE = "output_type";
  // 是否流式输出后自动关闭
  private static final String KEY_SSE_AUTO_CLOSE = "sseautoclose";

  /**
   * Fills three dropdowns. Source options come from the parent's getComboItem, show types are
   * limited to four message types, and output types are limited to string and integer.
   */
  @Override
  protected void setComboItem() {

    // 设置参数来源
    List<ComboItem> paramItems = getComboItem();
    final ComboEdit showSourceParam = (ComboEdit) this.getControl(KEY_SHOW_SOURCEPARAM);
    showSourceParam.setComboItems(paramItems);

    // 设置展示信息类型的下拉框
    List<ComboItem> itemList = createMessageTypeComboItem();
    final ComboEdit showTypeEdit = (ComboEdit) this.getControl(KEY_SHOW_TYPE);
    showTypeEdit.setComboItems(itemList);

    // 设置输出参数类型
    List<ComboItem> varItemList = GaiFieldTypeInitUtils.createVarTypeComboItem(new VarFieldType[]{
        VarFieldType.STRING, VarFieldType.INTEGER});
    final ComboEdit outputEdit = (ComboEdit) this.getControl(KEY_OUTPUT_TYPE);
    outputEdit.setComboItems(varItemList);

  }

  /**
   * Applies only to the show entry. The new row gets a default name from getName, and then the
   * enable state is recomputed for every row, so the new row's manual-input flag controls which of
   * its fields is editable.
   */
  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    String entryName = e.getEntryProp().getName();
    if (StringUtils.equalsIgnoreCase(entryName, KEY_ENTRY_SHOW)) {
      // Only the first added row is named, so a batch add leaves the other rows without a default
      // name.
      int row = e.getRowDataEntities()[0].getRowIndex();
      String name = getName(row);
      this.getModel().setValue(KEY_SHOW_NAME, name, row);
      setSourceEnable();
    }
  }

  /**
   * The output entry is read before the row is removed, so a size of 1 means the last output row
   * is about to go; check later rejects an empty output entry.
   */
  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    String entryName = e.getEntryProp().getName();
    if (StringUtils.equalsIgnoreCase(entryName, KEY_ENTRY_OUTPUT)) {
      DynamicObject dataEntity = getModel().getDataEntity(true);
      DynamicObjectCollection outputDoc = dataEntity.getDynamicObjectCollection(KEY_ENTRY_OUTPUT);
      if(outputDoc!= null && outputDoc.size() == 1){
          this.getView().showTipNotification(ResManager.loadKDString("输出至少配置一个参数",
                  "GaiProcessAskUserSetPlugin_2",
                  "ai-gai-plugin", new Object[0]));
      }
    }
  }

  /**
   * Acts on the show entry's current row, which is taken to be the row whose property just
   * changed.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    final String propertyName = e.getProperty().getName();
    int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_SHOW);
    if (KEY_SHOW_ISINPUT.equals(propertyName)) {
      Boolean isInput = (Boolean) this.getModel().getValue(KEY_SHOW_ISINPUT, row);
      // 判断是否为手工输入
      if (isInput) {
        this.getView().setEnable(Boolean.FALSE, row, new String[]{KEY_SHOW_SOURCEPARAM});
        this.getView().setEnable(Boolean.TRUE, row, new String[]{KEY_SHOW_INPUT});
        // The source is cleared because clickMessage builds a VarMapper from any non-blank source,
        // whatever the manual-input flag says.
        this.getModel().setValue(KEY_SHOW_SOURCEPARAM, "");
      } else {
        this.getView().setEnable(Boolean.TRUE, row, new String[]{KEY_SHOW_SOURCEPARAM});
        this.getView().setEnable(Boolean.FALSE, row, new String[]{KEY_SHOW_INPUT});
        // Clears the manual text, which clickMessage would otherwise copy into the Var value.
        this.getModel().setValue(KEY_SHOW_INPUT, "");
      }
    } else if (KEY_SHOW_TYPE.equals(propertyName)) {
      // The model already holds the new value, so the count includes the row just changed. For
      // example, with rows [Text, Iframe], switching row 0 to Iframe gives a count of 2, and row
      // 0's type is reset to null. That reset fires this handler again, but a null type does not
      // match Iframe, so it stops there.
      String showType = (String) this.getModel().getValue(KEY_SHOW_TYPE, row);
      // iframe 只允许添加一个
      if (StringUtils.equalsIgnoreCase(showType, MessageType.Iframe.getValue())) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection showDoc = dataEntity.getDynamicObjectCollection(KEY_ENTRY_SHOW);
        if (showDoc != null && showDoc.size() > 0) {
          int iframeCount = 0;
          for (DynamicObject showRow : showDoc) {
            String type = showRow.getString(KEY_SHOW_TYPE);
            if (StringUtils.equalsIgnoreCase(type, MessageType.Iframe.getValue())) {
              iframeCount++;
            }
          }
          if (iframeCount > 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只允许添加一个iframe",
                    "GaiProcessAskUserSetPlugin_1",
                    "ai-gai-plugin", new Object[0]));
            this.getModel().setValue(KEY_SHOW_TYPE, null, row);
          }
        }
      }
    }
  }

  /**
   * Returns the first problem as a message, or an empty string when all is valid. Show rows are
   * checked in order with 1-based numbers: each needs a type, plus manual content or a source
   * depending on its manual-input flag. Outputs are checked only after all show rows pass, and
   * each output needs a name and a type.
   */
  private String check() {
    DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
    if (shows != null && !shows.isEmpty()) {
      int i = 1;
      for (DynamicObject show : shows) {
        boolean isInput = show.getBoolean(KEY_SHOW_ISINPUT);
        String type = show.getString(KEY_SHOW_TYPE);
        String sourceParam = show.getString(KEY_SHOW_SOURCEPARAM);
        String input = show.getString(KEY_SHOW_INPUT);
        if (StringUtils.isBlank(type)) {
          return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”",
              "GaiProcessMessageSetPlugin_0",
              "ai-gai-plugin", new Object[0]), i);
        }
        if (isInput) {
          if (StringUtils.isBlank(input)) {
            return String.format(ResManager.loadKDString("请按要求填写第%s行“手工维护内容”",
                "GaiProcessMessageSetPlugin_1",
                "ai-gai-plugin", new Object[0]), i);
          }
        } else {
          if (StringUtils.isBlank(sourceParam)) {
            return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                "GaiProcessMessageSetPlugin_2",
                "ai-gai-plugin", new Object[0]), i);
          }
        }
        i = i + 1;
      }
      // 须配置一个输出
      DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRY_OUTPUT);
      // An empty output entry returns the "at least one output" message instead of an empty
      // string.
      if (outputDoc != null && outputDoc.size() > 0) {
        int outputIndex = 1;
        for (DynamicObject outputRow : outputDoc) {
          String name = outputRow.getString("output_name");
          String type = outputRow.getString("output_type");
          if (StringUtils.isBlank(name)) {
            return String.format(ResManager.loadKDString("请按要求填写第%s行“参数名”",
                "GaiProcessAskUserSetPlugin_3",
                "ai-gai-plugin", new Object[0]), outputIndex);
          }
          if (StringUtils.isBlank(type)) {
            return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”",
                "GaiProcessMessageSetPlugin_4",
                "ai-gai-plugin", new Object[0]), outputIndex);
          }
          outputIndex++;
        }
        return "";
      } else {
        // 须配置一个输出
        return ResManager.loadKDString("输出至少配置一个参数",
            "GaiProcessMessageSetPlugin_5",
            "ai-gai-plugin", new Object[0]);
      }
    } else {
      // Reached when the show entry is null or empty; this text is returned as is, without
      // ResManager.
      return "请至少配置一条展示消息";
    }
  }

  /**
   * Writes the form state into the action with id nodeId. It copies the two flags, one Var per
   * show row (name, type, manual value, input flag), one VarMapper per row that has a source, and
   * one Var per output row.
   */
  private void clickMessage(Flow flow, int nodeId) {
    DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
    AskUserAction askUserAction = (AskUserAction) flow.findActionById(nodeId);
    askUserAction.setAllowUserInput((Boolean) getModel().getValue(KEY_ALLOW_USER_INPUT));
    askUserAction.setSseAutoClose((Boolean) getModel().getValue(KEY_SSE_AUTO_CLOSE));
    List<VarMapper> varMapper = new ArrayList<>(10);

    if (shows != null) {
      List<Var> varList = new ArrayList<>();
      for (DynamicObject row : shows) {
        String name = row.getString(KEY_SHOW_NAME);
        String showType = row.getString(KEY_SHOW_TYPE);
        // 输入的值
        String value = row.getString(KEY_SHOW_INPUT);
        boolean isInput = row.getBoolean(KEY_SHOW_ISINPUT);
        // The description is empty. The value is the manual text even for source rows, which
        // relies on propertyChanged having cleared that text.
        Var var = new Var(name, showType, "");
        var.setValue(value);
        var.setInput(isInput);
        varList.add(var);

        VarMapper mapper = new VarMapper();
        String sourceParam = row.getString(KEY_SHOW_SOURCEPARAM);
        if (StringUtils.isNotBlank(sourceParam)) {
          // For example, "3#answer" gives outNodeId 3 and outVarName "answer", linked to this
          // row's name. The part before '#' must parse as an int, and a '#' must be present.
          String[] arr = sourceParam.split("#");
          int selNodeId = Integer.parseInt(arr[0]);
          String param = arr[1];
          mapper.setInVarName(name);
          mapper.setOutNodeId(selNodeId);
          mapper.setOutVarName(param);
          varMapper.add(mapper);
        }
      }
      askUserAction.setVarList(varList);
    }
    // Set even when the list is empty, so it replaces whatever mappings the action held before.
    askUserAction.setInParamMap(varMapper);

    // 输出参数
    List<Var> outputVars = null;
    getModel().getDataEntity(true);
    DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRY_OUTPUT);
    // When the output entry is empty, outputVars stays null and null is stored on the action.
    if (outputDoc != null && outputDoc.size() > 0) {
      outputVars = new ArrayList<>();
      for (DynamicObject row : outputDoc) {
        String name = row.getString("output_name");
        String type = row.getString("output_type");
        String desc = row.getString("output_desc");
        Var var = new Var(name, type, desc);
        outputVars.add(var);
      }
    }
    askUserAction.setOutputVarList(outputVars);
  }

    /**
     * When the action is found, both entries and the reference parameters are loaded and the view
     * is refreshed. setSourceEnable runs either way, so the editable fields match the rows now in
     * the model.
     */
    @Override public void initData() {
        Flow flow = getFlow();
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParam(NODE_ID);
        AskUserAction askUserAction = (AskUserAction) flow.findActionById(nodeId);
        if (askUserAction != null) {
            loadMessage(askUserAction);
            loadRefrenceParams(askUserAction, KEY_ENTRY_SHOW, KEY_SHOW_NAME, KEY_SHOW_SOURCEPARAM);
            this.getView().updateView();
        }
        setSourceEnable();
    }

    /**
     * Copies the two flags and rebuilds the show rows from the action's Var list. Each Var is
     * matched by name to an input mapping, and that mapping becomes the source value through
     * RefrenceParam. If the Var list is null, the show entry is left as it was.
     */
    private void loadMessage(AskUserAction askUserAction){
      getModel().setValue(KEY_ALLOW_USER_INPUT, askUserAction.isAllowUserInput());
      getModel().setValue(KEY_SSE_AUTO_CLOSE, askUserAction.isSseAutoClose());
      List<Var> showVarList = askUserAction.getVarList();
      if (showVarList != null) {
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_SHOW);
        getModel().getDataEntity(true);
        // The entry is cleared before rebuilding, so loading twice does not duplicate rows.
        DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
        // 清空
        shows.clear();
        // 载入已配置的变量映射
        List<VarMapper> varMap = askUserAction.getInParamMap();
        for (Var var : showVarList) {
          String name = var.getName();
          String type = var.getType();
          VarMapper varMapper = getVarMapper(name, varMap);
          DynamicObject row = new DynamicObject(entryType);
          row.set(KEY_SHOW_NAME, name);
          row.set(KEY_SHOW_TYPE, type);
          row.set(KEY_SHOW_INPUT, var.getValue());
          row.set(KEY_SHOW_ISINPUT, var.isInput());
          if (varMapper != null) {
            String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
            row.set(KEY_SHOW_SOURCEPARAM, param);
          }
          shows.add(row);
        }
        this.getView().updateView(KEY_ENTRY_SHOW);
      }

      // 输出数据
      List<Var> outputVars = askUserAction.getOutputVarList();
      EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities()
          .get(KEY_ENTRY_OUTPUT);
      // The output rows are always rebuilt from scratch, whether or not the show list was present.
      getModel().getDataEntity(true);
      DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRY_OUTPUT);
      outputDoc.clear();
      // Only a null list gives the default "askUser_output" string row, which lets a new node pass
      // check's output rule. An empty list gives no rows.
      if (outputVars == null) {
        DynamicObject row = new DynamicObject(entryType);
        row.set("output_name", "askUser_output");
        row.set("output_type", VarFieldType.STRING.getType());
        row.set("output_desc", ResManager.loadKDString("用户澄清",
            "GaiProcessAskUserSetPlugin_0",
            "ai-gai-plugin", new Object[0]));
        outputDoc.add(row);
        this.getView().updateView(KEY_ENTRY_OUTPUT);
      } else {
        for (Var var : outputVars) {
          DynamicObject row = new DynamicObject(entryType);
          row.set("output_name", var.getName());
          row.set("output_type", var.getType());
          row.set("output_desc", var.getDesc());
          outputDoc.add(row);
          this.getView().updateView(KEY_ENTRY_OUTPUT);
        }
      }
    }

  /**
   * The row index is 0-based, so row 0 gets "message1" and row 2 gets "message3".
   */
  private String getName(int row) {
    return String.format("message%s", row + 1);
  }

  /**
   * Each item uses the type's text as its caption and the type's value as its stored value;
   * propertyChanged compares that stored value against Iframe.
   */
  private static List<ComboItem> createMessageTypeComboItem() {
    MessageType[] types = new MessageType[]{ MessageType.Text, MessageType.Picture, MessageType.Iframe, MessageType.HyperLink};
    if (Objects.nonNull(types) && types.length > 0) {
      List<ComboItem> list = new ArrayList<>(types.length);
      for (MessageType type : types) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(type.getText()));
        comboItem.setValue(type.getValue());
        list.add(comboItem);
      }
      return list;
    } else {
      ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR
          .getCode(), GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
      throw new KDBizException(errorCode, new Object[0]);
    }
  }

    /**
     * i follows the collection's iteration order, so it matches each row's index in the entry. A
     * manual row gets its input editable and its source locked, and other rows get the reverse.
     */
    private void setSourceEnable() {
        DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null) {
            int i = 0;
            for (DynamicObject show : shows) {
                boolean isInput = show.getBoolean(KEY_SHOW_ISINPUT);
                if (isInput) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{KEY_SHOW_INPUT});
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{KEY_SHOW_SOURCEPARAM});
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{KEY_SHOW_INPUT});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{KEY_SHOW_SOURCEPARAM});
                }
                i++;
            }
        }
    }

    /**
     * Starts as PASS with an empty message. Any non-empty result from check switches the status to
     * ERROR and carries that message.
     */
    @Override public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        // 验证通过
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = check();
        if (StringUtils.isNotEmpty(sMessage)) {
            // 验证不通过，需更新节点的状态
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

  /**
   * Uses the parent's getNodeId to find the action to update, not the form parameter read in
   * initData.
   */
  @Override public void saveDataToFlow(Flow flow) {
    clickMessage(flow, getNodeId());
  }
}
