/*
 * Edits one message node of a flow through a "show" entry grid, where each row names a message
 * variable, picks a message type, and takes its value either from manual content or from another
 * node's output parameter. initData loads the node's MessageAction into the grid and two header
 * flags. nodeValidate runs check over the rows. saveDataToFlow writes the grid back into the same
 * action through clickMessage. Each row's isinput flag decides which of the two value columns is
 * editable, and propertyChanged, afterAddRow and setSourceEnable keep that enablement in step as
 * rows load, change or are added.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class GaiProcessMessageSetPlugin extends AbstractGaiProcessSetPlugin {

    private static final String KEY_ENTRY_SHOW = "show";
    private static final String KEY_SHOW_NAME = "show_name";
    private static final String KEY_SHOW_TYPE = "show_type";
    private static final String KEY_SHOW_INPUT = "show_input";
    private static final String KEY_SHOW_ISINPUT = "show_isinput";
    private static final String KEY_SHOW_SOURCEPARAM = "show_sourceparam";

    private static final String KEY_REPLACE_LAST_MSG = "replace_last_msg";
    private static final String KEY_SAVE_MESSAGE = "savemessage";

    @Override
    protected void setComboItem() {
        // The per-row source combo takes its items from the base class, and the type combo lists
        // one item per MessageType constant.
        List<ComboItem> paramItems = getComboItem();

        ComboEdit showSourceParam = (ComboEdit) this.getControl(KEY_SHOW_SOURCEPARAM);
        showSourceParam.setComboItems(paramItems);

        List<ComboItem> itemList = createMessageTypeComboItem();
        ComboEdit showTypeEdit = (ComboEdit) this.getControl(KEY_SHOW_TYPE);
        showTypeEdit.setComboItems(itemList);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is named. Names start from the row index and skip names other
        // rows already use, so row 0 becomes "message1".
        int row = e.getRowDataEntities()[0].getRowIndex();
        String name = getName(row);
        getModel().setValue(KEY_SHOW_NAME, name, row);
        setSourceEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The affected row comes from the entry's current row index, not from the event, so the
        // toggle applies to whichever row has focus.
        int row = getModel().getEntryCurrentRowIndex(KEY_ENTRY_SHOW);
        if (KEY_SHOW_ISINPUT.equals(propertyName)) {
            Boolean isInput = (Boolean) this.getModel().getValue(KEY_SHOW_ISINPUT, row);
            // A checked flag enables the manual column and empties the source, and an unchecked
            // flag does the reverse, so the emptied column is always the one that no longer
            // applies.
            if (isInput) {
                this.getView().setEnable(Boolean.FALSE, row, KEY_SHOW_SOURCEPARAM);
                this.getView().setEnable(Boolean.TRUE, row, KEY_SHOW_INPUT);
                this.getModel().setValue(KEY_SHOW_SOURCEPARAM, "");
            } else {
                this.getView().setEnable(Boolean.TRUE, row, KEY_SHOW_SOURCEPARAM);
                this.getView().setEnable(Boolean.FALSE, row, KEY_SHOW_INPUT);
                this.getModel().setValue(KEY_SHOW_INPUT, "");
            }
        }
    }

    /**
     * Returns the first problem found as a localized message carrying a 1-based row number, or an
     * empty string when every row passes. Type is required on every row; after that, a manual row
     * needs content and a source row needs a source. Example: if the second row has a type,
     * isinput false and a blank source, the result is the source message formatted with 2.
     */
    private String check(){
        DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null){
            int i = 1;
            for(DynamicObject show: shows){
                boolean showInputs = show.getBoolean(KEY_SHOW_ISINPUT);
                String type = show.getString(KEY_SHOW_TYPE);
                String sourceParam = show.getString(KEY_SHOW_SOURCEPARAM);
                String input = show.getString(KEY_SHOW_INPUT);
                if (StringUtils.isBlank(type)){
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”",
                                    "GaiProcessMessageSetPlugin_0", "ai-gai-plugin", new Object[0]),
                            i);
                }
                if (showInputs){
                    if (StringUtils.isBlank(input)){
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“手工维护内容”",
                                        "GaiProcessMessageSetPlugin_1", "ai-gai-plugin", new Object[0]),
                                i);
                    }
                } else {
                    if (StringUtils.isBlank(sourceParam)){
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                                        "GaiProcessMessageSetPlugin_2", "ai-gai-plugin", new Object[0]),
                                i);
                    }
                }
                i++;
            }
        }
        // An empty result means success, which is what nodeValidate tests with isNotEmpty.
        return "";
    }
    /**
     * Copies the two header flags onto the action, then turns each row into a Var holding its
     * name, type, manual value and input flag. Only rows with a non-blank source also add a
     * VarMapper, which binds the var name to an output variable of another node.
     */
    private void clickMessage(Flow flow, int nodeId) {
        DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
        MessageAction messageAction = (MessageAction) flow.findActionById(nodeId);
        boolean replace = (boolean)getModel().getDataEntity().getBoolean(KEY_REPLACE_LAST_MSG);
        boolean saveMessage = (boolean) getModel().getDataEntity().getBoolean(KEY_SAVE_MESSAGE);
        messageAction.setReplaceLastMessage(replace);
        messageAction.setSaveMessage(saveMessage);

        // The mapper list is assigned even when the entry is null, so the action's input map is
        // then replaced with an empty list.
        List<VarMapper>varMapper = new ArrayList<>(10);
        if (shows != null) {
            List<Var> varList = new ArrayList<>();
            for (DynamicObject row : shows) {
                String name = row.getString(KEY_SHOW_NAME);
                String showType = row.getString(KEY_SHOW_TYPE);
                String value = row.getString(KEY_SHOW_INPUT);
                boolean isInput = row.getBoolean(KEY_SHOW_ISINPUT);
                Var var = new Var(name, showType, "");
                var.setValue(value);
                var.setInput(isInput);
                varList.add(var);

                VarMapper varM =  new VarMapper();
                String sourceParam = row.getString(KEY_SHOW_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)){
                    // Source values have the form nodeId#param, so "3#text" maps to output node 3
                    // and variable "text". A value without "#" or with a non-numeric prefix throws
                    // here.
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            // The var list is replaced only when the entry exists; otherwise the action keeps its
            // previous vars.
            messageAction.setVarList(varList);
        }
        messageAction.setInParamMap(varMapper);
    }

    @Override
    public void initData() {
        Flow flow = getFlow();
        // The nodeId custom parameter must be present on the show parameter, because the Integer
        // cast is unboxed straight into an int.
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        // 加载数据
        MessageAction messageAction = (MessageAction)flow.findActionById(nodeId);
        // When the flow has no action with this id, the grid keeps its default data and only the
        // enablement pass runs.
        if (messageAction != null) {
            loadMessage(messageAction);
            loadRefrenceParams(messageAction, KEY_ENTRY_SHOW, KEY_SHOW_NAME, KEY_SHOW_SOURCEPARAM);
            this.getView().updateView();
        }
        // Enablement runs after loading because setEnable targets row indexes that exist only once
        // the rows are in the model.
        setSourceEnable();
    }

    /**
     * Rebuilds the grid from the action's vars, filling the source column from the mapper whose
     * input name matches the var name. The two flags fall back to false when there is no action.
     */
    private void loadMessage(MessageAction messageAction) {
        List<Var> varList = messageAction == null ? null : messageAction.getVarList();
        if (varList != null) {
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_SHOW);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
            // Clearing first keeps a reload from appending duplicate rows.
            shows.clear();
            List<VarMapper> varMap = messageAction.getInParamMap();
            for (Var var : varList) {
                String name = var.getName();
                String type = var.getType();
                VarMapper varMapper = getVarMapper(name, varMap);
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_SHOW_NAME, name);
                row.set(KEY_SHOW_TYPE, type);
                row.set(KEY_SHOW_INPUT, var.getValue());
                row.set(KEY_SHOW_ISINPUT, var.isInput());
                if (varMapper != null){
                    // RefrenceParam builds the combo value from the mapper's node id and output
                    // variable name, which is the same nodeId#param form that clickMessage splits.
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_SHOW_SOURCEPARAM, param);
                }
                shows.add(row);
            }
            this.getView().updateView(KEY_ENTRY_SHOW);
        }
        boolean replaceLastMessage = (messageAction == null) ? false : messageAction.isReplaceLastMessage();
        boolean saveMessage = (messageAction == null) ? false : messageAction.isSaveMessage();
        this.getModel().setValue(KEY_REPLACE_LAST_MSG, Boolean.valueOf(replaceLastMessage));
        this.getModel().setValue(KEY_SAVE_MESSAGE, Boolean.valueOf(saveMessage));
    }

    /**
     * Starts at the row index plus one and counts upward past names held by other rows. Example:
     * for row 2, if another row already uses message3, the result is message4. The row itself is
     * skipped, so its own current name never blocks it.
     */
    private String getName(int row) {
        int n = row + 1;
        while (isNameUsed(String.format("message%s", n), row)) {
            n++;
        }
        return  String.format("message%s", n);
    }

    private boolean isNameUsed(String name, int row) {
        DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows == null) {
            return false;
        }
        for (int i = 0; i < shows.size(); i++) {
            if (i != row && name.equals(shows.get(i).getString(KEY_SHOW_NAME))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one combo item per enum constant, using its text as the caption and its value as the
     * stored value. An empty enum raises a KDBizException with the message-type init error code.
     */
    private static List<ComboItem> createMessageTypeComboItem() {
        MessageType[] types = MessageType.values();
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            for(MessageType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getText()));
                comboItem.setValue(type.getValue());
                list.add(comboItem);
            }
            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getCode(),
                GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }


    /**
     * Row index i follows the entry's iteration order, so the enable calls hit the same rows the
     * loop reads.
     */
    private void setSourceEnable(){
        DynamicObjectCollection shows = getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null){
            int i = 0;
            for(DynamicObject show: shows){
                boolean isInput = show.getBoolean(KEY_SHOW_ISINPUT);
                if (isInput){
                    this.getView().setEnable(Boolean.TRUE, i, KEY_SHOW_INPUT);
                    this.getView().setEnable(Boolean.FALSE, i, KEY_SHOW_SOURCEPARAM);
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, KEY_SHOW_INPUT);
                    this.getView().setEnable(Boolean.TRUE, i, KEY_SHOW_SOURCEPARAM);
                }
                i++;
            }
        }
    }

    /**
     * Starts from PASS with an empty message and switches to ERROR carrying check's message when a
     * row fails.
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = check();
        if (StringUtils.isNotEmpty(sMessage)){
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // The node id comes from the base class, so this edits the node the form was opened for.
        clickMessage(flow, getNodeId());
    }
}
