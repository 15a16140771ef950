/*
 * Tests the node configuration forms of the flow designer from end to end. Each test builds a
 * flow, stores it base64-encoded in the flow field of a gai_process row, and opens that process as
 * a bill. It then shows a node form inside the designer's flexconfig container, passing nodeId and
 * nodeType as custom params. The test fills the form's model directly or drives it with command
 * strings, and leave writes the form back into the designer's flow through
 * NodePropertyDesigner.saveNodeData. flowOf decodes that flow again so the test can assert on the
 * saved action, transfer or parameters, which means leave must run before flowOf can show an edit.
 */
package kd.ai.gai.plugin.flow.config.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.flow.flow.core.FlowRunner;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

/** Node configuration forms opened from the designer as it opens them: nodeId, nodeType, the flow on the designer. */
class NodeFormTest extends HostTest {

    /** start(0) -> node(2) -> end(1) as a flow of parameter mode VARIABLE, stored on a process opened in the designer. */
    static FormView designer(ProcessNodeType type) {
        // Uses VARIABLE, the parameter mode the gai_flow_config_* forms are tested under. Tests of
        // the gai_process_* forms call the two-argument overload with PROPERTY instead.
        return designer(type, ParamMode.VARIABLE);
    }

    /**
     * Starts a fresh flow with initNewFlow and adds node 2 of the given type. Links 3 and 4 chain
     * it from id 0 to id 1, the ids the Start and End forms are later opened at with nodeAt. The
     * returned view is the opened process, and its flow field is what every node form below reads
     * from and leave writes to.
     */
    static FormView designer(ProcessNodeType type, ParamMode mode) {
        Flow flow = new Flow();
        flow.initNewFlow();
        flow.setParamMode(mode.name());
        Node node = new Node();
        node.setId(2);
        node.setName("node");
        // The type is stored as the decimal text of the enum's value, the same form the type
        // fields of CANVAS take.
        node.setType(String.valueOf(type.getValue()));
        flow.appendNewNodesInFlowDesignMode(List.of(node));
        flow.appendNewTransfersInFlowDesignMode(List.of(link(3, 0, 2), link(4, 2, 1)));
        // The process row gets only number P001, the encoded flow and ispreset false. openBill
        // then loads it by its primary key, so the designer starts from exactly this stored flow.
        DynamicObject process = row("gai_process", "number", "P001", "flow", JsonUtil.toBase64String(flow), "ispreset", false);
        return openBill("gai_process", process.getPkValue());
    }

    /**
     * Builds a transfer with no condition; id, source and target are all designer sets. Transfer
     * 4, from node 2 to the end, is the one the branch-condition tests open with nodeAt.
     */
    private static Transfer link(int id, int from, int to) {
        Transfer transfer = new Transfer();
        transfer.setId(id);
        transfer.setFromNodeId(from);
        transfer.setToNodeId(to);
        return transfer;
    }

    /**
     * Node 2 is the only node designer adds, so this opens the form of the node under test.
     */
    static FormView node(FormView designer, String formId, ProcessNodeType type) {
        return nodeAt(designer, formId, type, 2);
    }

    /**
     * Opens formId inside the designer and returns whatever form is current afterwards. The id can
     * name a transfer as well as a node: the condition tests pass 4 with type Condition to open
     * the link from node 2 to the end, and the Start and End forms are opened at ids 0 and 1.
     */
    static FormView nodeAt(FormView designer, String formId, ProcessNodeType type, int nodeId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("flexconfig");
        p.setCustomParam("nodeId", nodeId);
        p.setCustomParam("nodeType", type.getValue());
        // The form is shown through the designer view rather than opened on its own, so it becomes
        // a child of the designer, as when a node is clicked on the canvas.
        designer.showForm(p);
        return current();
    }

    private static Flow flowOf(FormView designer) {
        // Decodes the designer model's flow field on every call, so the result reflects the field
        // as it stands at that moment; read it again after each leave.
        return JsonUtil.fromBase64String(designer.getModel().getValue("flow").toString());
    }

    /** Leaves the node as the designer does: validate, then write the form into the designer's flow. */
    static void leave(FormView form) {
        // A new NodePropertyDesigner wraps the form on every call. In the tests below, a failed
        // check shows an error on the designer, and the test then fixes the same form and calls
        // leave again.
        new NodePropertyDesigner(form).saveNodeData();
    }

    /**
     * The script reads input x both as $input.x and through the {{x}} placeholder. With x given as
     * the text 5, output a is the string 5 joined with the number 5, giving 55. Output b is
     * parseInt of x times 2, giving 10, and it is read back as the text "10" even though its row
     * type is Integer.
     */
    @Test
    void codeNodeTestRunFillsOutputsAndSavesTheCode() {
        FormView designer = designer(ProcessNodeType.Code);
        FormView form = node(designer, "gai_flow_config_code", ProcessNodeType.Code);
        IDataModel model = form.getModel();
        ((CodeEdit) form.getControl("codeeditap")).setText("var n = parseInt($input.x);\nreturn {\"a\": $input.x + {{x}}, \"b\": n * 2}");
        // createNewEntryRow returns the index of the new row, and every setValue on that row uses
        // it. The constant value and input_value are both 5, so the test run gets 5 whichever of
        // the two it reads.
        int row = model.createNewEntryRow("input");
        model.setValue("input_name", "x", row);
        model.setValue("input_type", "String", row);
        model.setValue("input_isconstant", true, row);
        model.setValue("input_constant_value", "5", row);
        model.setValue("input_value", "5", row);
        // Output row 0 already exists on a new form, so only output b needs a new row.
        // enableparsejson is switched on here and is checked again after the save.
        model.setValue("enableparsejson", true);
        model.setValue("output_name", "a", 0);
        row = model.createNewEntryRow("output");
        model.setValue("output_name", "b", row);
        model.setValue("output_type", "Integer", row);

        // testcode writes each output's result into output_value of its own row, so row 0 holds a
        // and row 1 holds b.
        form.invokeOperation("testcode");
        assertEquals("55", model.getValue("output_value", 0));
        assertEquals("10", model.getValue("output_value", 1));

        ((CodeEdit) form.getControl("codeeditap")).setText("return {");
        // A script that does not compile makes testcode show a message instead of filling the
        // outputs. The assertion searches everything the form has shown for that message's text.
        form.invokeOperation("testcode");
        assertTrue(form.shown().stream().anyMatch(s -> s.contains("代码编译错误")), form.shown().toString());
        // After the helperdoc command, the help page form must be the current one. close then
        // returns to the code form before the save.
        type("op helperdoc", "op helperdoc");
        assertEquals("isc_online_helper_view", current().getFormId(), "the help page opens");
        type("close");

        ((CodeEdit) form.getControl("codeeditap")).setText("return {\"a\": $input.x}");
        // Only the code is replaced before leaving. The inputs, the outputs and the parse flag
        // carry over from above, and the saved action must also have the platformscript language,
        // which the test never sets itself.
        leave(form);
        // Node 2 of the decoded flow holds the CodeAction that leave wrote; the cast fails if the
        // node was saved as any other action.
        CodeAction action = (CodeAction) flowOf(designer).findActionById(2);
        assertEquals("return {\"a\": $input.x}", action.getCode());
        assertTrue(action.isEnableParseJson());
        assertEquals("platformscript", action.getLanguage());
        assertEquals(List.of("x"), action.getInputParams().stream().map(ParamDefinition::getName).toList());
        assertEquals(List.of("a", "b"), action.getOutputParams().stream().map(ParamDefinition::getName).toList());
    }

    /**
     * Saves a prompt template with one String variable named text, picks it through the form, and
     * checks that its model, prompt and variable reach the saved LLMAction. The asserts also pin
     * promptType to 1 and stream to on, with showmessage ticked before leave.
     */
    @Test
    void llmNodeTakesItsModelPromptAndInputsFromAPickedTemplate() {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("gai_prompt_template");
        template.set("number", "T1");
        template.set("language_model", "gpt-4o");
        template.set("prompt", "Summarise {{text}}");
        template.set("prompt_tag", "Summarise {{text}}");
        DynamicObject var = template.getDynamicObjectCollection("var_configs").addNew();
        var.set("var", "text");
        var.set("var_type", "String");
        // The template is stored before the form opens, so that the select command below can find
        // it by its primary key.
        Store.get().save(template);
        FormView designer = designer(ProcessNodeType.Llm);
        FormView form = node(designer, "gai_flow_config_llm", ProcessNodeType.Llm);

        // The item command clicks usetemplate on the toolbar_promptchoose bar, and select returns
        // the template's key. The input table is then filled from the template's var_configs,
        // which is what the next assert checks.
        type("item toolbar_promptchoose usetemplate", "select " + template.getPkValue());
        IDataModel model = form.getModel();
        assertEquals("text", model.getValue("input_name", 0));
        // Row 0 is the text variable that the template added; it gets a constant value before
        // leave.
        model.setValue("input_isconstant", true, 0);
        model.setValue("input_constant_value", "a long text", 0);
        model.setValue("showmessage", true);
        leave(form);

        LLMAction action = (LLMAction) flowOf(designer).findActionById(2);
        assertEquals("gpt-4o", action.getLlm());
        assertEquals("Summarise {{text}}", action.getPromptTemplateContent().getSysPrompt());
        assertEquals(1, action.getPromptType());
        assertTrue(action.isStream());
        assertEquals("text", action.getInputParams().get(0).getName());
    }

    /**
     * Picks a stored gai_prompt in custom mode, points its generated input at the start node's
     * user_input, then reopens the node. The reference path must survive both the save and the
     * reload.
     */
    @Test
    void llmNodeInCustomPromptModeKeepsTheSourcesOfThePromptsInputs() {
        DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("gai_prompt");
        prompt.set("number", "P1");
        prompt.set("prompt_tag", "Summarise {{text}}");
        prompt.getDynamicObjectCollection("var_configs").addNew().set("var", "text");
        Store.get().save(prompt);
        FormView designer = designer(ProcessNodeType.Llm);
        IDataModel model = node(designer, "gai_flow_config_llm", ProcessNodeType.Llm).getModel();
        // currenttemplate 0 is paired with promptinfo, which names the gai_prompt row. Setting
        // promptinfo adds one input row for each variable in the prompt's var_configs, here only
        // text.
        model.setValue("currenttemplate", 0);
        model.setValue("promptinfo", prompt.getPkValue());
        assertEquals("text", model.getValue("input_name", 0));
        // input_reference is the text shown to the user, while input_reference_path is built from
        // node ids, with 0 being the start node. The reopened form is checked on the path.
        model.setValue("input_reference", "start.system.user_input", 0);
        model.setValue("input_reference_path", "0.system.user_input", 0);
        // The model was fetched without keeping its view, so current() stands for the node form
        // here.
        leave(current());

        model = node(designer, "gai_flow_config_llm", ProcessNodeType.Llm).getModel();
        assertEquals("text", model.getValue("input_name", 0));
        assertEquals("0.system.user_input", model.getValue("input_reference_path", 0), "reopened, the input keeps its source");
    }

    /**
     * The canvas JSON that the saveFlow callback receives. It lists the same nodes the round-trip
     * test builds (2, 5, 6, 7 and 8), with transfers 3, 4, 9, 10 and 11 chaining start 0 through
     * 2, 5, 6 and 8 to end 1. Node 7 has no transfers and blockNodeId 6, so it sits inside node 6
     * rather than on the chain.
     */
    private static final String CANVAS = "{\"actions\":[{\"id\":2,\"type\":\"4\",\"transferInList\":[3],\"transferOutList\":[4]},"
            + "{\"id\":5,\"type\":\"7\",\"transferInList\":[4],\"transferOutList\":[9]},"
            + "{\"id\":6,\"type\":\"10\",\"transferInList\":[9],\"transferOutList\":[10]},"
            + "{\"id\":7,\"type\":\"14\",\"blockNodeId\":6,\"transferInList\":[],\"transferOutList\":[]},"
            + "{\"id\":8,\"type\":\"21\",\"transferInList\":[10],\"transferOutList\":[11]}],"
            + "\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":5},"
            + "{\"id\":9,\"fromNodeId\":5,\"toNodeId\":6},{\"id\":10,\"fromNodeId\":6,\"toNodeId\":8},"
            + "{\"id\":11,\"fromNodeId\":8,\"toNodeId\":1}],\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}";

    /**
     * Clicks save on the designer, answers the saveFlow callback with CANVAS and requires the
     * success message. It returns the stored flow field decoded from base64 to JSON text. It
     * always reads row 0 of all stored gai_process rows, so a caller must have only one process
     * stored.
     */
    private static String savedFlow(FormView designer) {
        type("item tbmain bar_save", "custom ai_gai_gpt_flow saveFlow " + CANVAS);
        assertTrue(designer.shown().contains("success: 保存成功。"), designer.shown().toString());
        return new String(java.util.Base64.getDecoder().decode(Store.get().loadAll("gai_process").get(0).getString("flow")));
    }

    /**
     * Builds a five-node flow through the designer's own callbacks, saves it, reopens the stored
     * process, passes through every node's form and saves again. The two JSON texts must be
     * identical, so any field that a form fails to read back, or writes differently after
     * reopening, shows up as a difference.
     */
    @Test
    void aDesignedFlowSavesReopensAndSavesAgainUnchanged() {
        FormView designer = open("gai_process");
        // Each newNode adds a node together with its incoming transfer, and the commands after it
        // fill that node's form. Node 6 is a loop with an items array and a total input; node 7
        // sits inside it and maps Loop.total and Loop.items_item. Node 8 queries bos_user with two
        // picked outputs and a filter matching U001. The editFlow and editNode pair returns to the
        // loop to add its result output, picked from root_total in the tree.
        type("set number P009", "set name Orders",
                "custom ai_gai_gpt_flow newNode {\"type\":4,\"id\":2,\"nodes\":[{\"id\":2,\"name\":\"LLM\",\"type\":\"4\","
                        + "\"position\":{\"x\":1,\"y\":2},\"transferInList\":[3],\"transferOutList\":[4]}],"
                        + "\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2}]}",
                "set currenttemplate 1", "set combofield_llm gpt-4o",
                "custom ai_gai_gpt_flow newNode {\"type\":7,\"id\":5,\"nodes\":[{\"id\":5,\"name\":\"Msg\",\"type\":\"7\","
                        + "\"position\":{\"x\":1,\"y\":2},\"transferInList\":[4],\"transferOutList\":[9]}],"
                        + "\"transfers\":[{\"id\":4,\"fromNodeId\":2,\"toNodeId\":5}]}",
                "newrow input", "set input_isconstant true 0", "set input_constant_value Hello 0", "set savemessage true",
                "custom ai_gai_gpt_flow newNode {\"type\":10,\"id\":6,\"nodes\":[{\"id\":6,\"name\":\"Loop\",\"type\":\"10\","
                        + "\"position\":{\"x\":1,\"y\":2},\"transferInList\":[9],\"transferOutList\":[10]}],"
                        + "\"transfers\":[{\"id\":9,\"fromNodeId\":5,\"toNodeId\":6}]}",
                "newrow loop", "set loop_name items 0", "set loop_type Array<String> 0", "set loop_isinput true 0",
                "set loop_input \"[\\\"a\\\",\\\"b\\\"]\" 0",
                "newrow input", "set input_name total 0", "set input_type String 0", "set input_isconstant true 0", "set input_constant_value none 0",
                "custom ai_gai_gpt_flow editFlow {}", "custom ai_gai_gpt_flow editNode {\"id\":6,\"type\":10}",
                "newrow output", "set output_name result 0", "set output_type String 0", "focus output 0", "click output_reference", "row entryentity 0", "tree select_param_treeview root_total", "click btnok",
                "custom ai_gai_gpt_flow newNode {\"type\":14,\"id\":7,\"nodes\":[{\"id\":7,\"name\":\"Set\",\"type\":\"14\","
                        + "\"blockNodeId\":6,\"position\":{\"x\":1,\"y\":2},\"transferInList\":[],\"transferOutList\":[]}]}",
                "newrow setvar", "set in_param Loop.total 0", "set in_param_path 6.total 0",
                "set out_param Loop.items_item 0", "set out_param_path 6.items_item 0",
                "custom ai_gai_gpt_flow newNode {\"type\":21,\"id\":8,\"nodes\":[{\"id\":8,\"name\":\"Users\",\"type\":\"21\","
                        + "\"position\":{\"x\":1,\"y\":2},\"transferInList\":[10],\"transferOutList\":[11]}],"
                        + "\"transfers\":[{\"id\":10,\"fromNodeId\":6,\"toNodeId\":8},{\"id\":11,\"fromNodeId\":8,\"toNodeId\":1}]}",
                "set entitynumber bos_user", "item toolbar_output addqueryparam", "tick fieldentryentity 1", "tick fieldentryentity 2",
                "click btnok", "item toolbar_input addfilterparam", "tick fieldentryentity 1", "click btnok",
                "set input_operator = 0", "set input_isconstant true 0", "set input_constant_value U001 0",
                "custom ai_gai_gpt_flow editFlow {}");
        // The first save is checked here and also kept as the reference text for the second save.
        String first = savedFlow(designer);
        Flow flow = JsonUtil.fromJson(first, Flow.class);
        // result comes first, followed by number and name, the properties of its object items,
        // which are the two picked fields. The query node's remaining outputs follow in that fixed
        // order.
        assertEquals(List.of("result", "number", "name", "message", "filter", "count", "status", "metaData"),
                flowNames(flow, 8), "the bill query keeps the picked fields");
        // The loop's input params hold only total; the items array is kept in its own group, as
        // the loop test below shows.
        assertEquals(List.of("total"), ((LoopAction) flow.findActionById(6)).getInputParams().stream().map(ParamDefinition::getName).toList(), designer.shown().toString());

        // The key is read from the store, the designer is closed, and the bill is reopened from
        // that key, so every form below reads the flow back from storage.
        Object pk = Store.get().loadAll("gai_process").get(0).getPkValue();
        type("close");
        designer = openBill("gai_process", pk);
        // Each node's form is opened and its model flagged as changed, so every node goes through
        // its form again on the way to the second save.
        for (int id : new int[]{2, 5, 6, 7, 8}) {
            // The type in each editNode payload comes from the first saved flow, so every node
            // reopens with its own form.
            type("custom ai_gai_gpt_flow editNode {\"id\":" + id + ",\"type\":" + flow.findActionById(id).getType() + "}");
            current().getModel().setDataChanged(true);
        }
        type("custom ai_gai_gpt_flow editFlow {}");
        assertEquals(first, savedFlow(designer), "reopened and saved again, the flow is unchanged");
    }

    /**
     * Lists the output names of action id in order. When an output is an array whose item is an
     * object, that object's property names follow the array's own name, one level deep only. For
     * example, an array result of objects with number and name gives result, number, name.
     */
    private static List<String> flowNames(Flow flow, int id) {
        List<String> names = new java.util.ArrayList<>();
        for (ParamDefinition p : flow.findActionById(id).getOutputParams()) {
            names.add(p.getName());
            if (p instanceof kd.ai.gai.core.flow.param.define.ArrayParamDefinition
                    && ((kd.ai.gai.core.flow.param.define.ArrayParamDefinition) p).getItemDefinition()
                    instanceof kd.ai.gai.core.flow.param.define.ObjectParamDefinition) {
                ((kd.ai.gai.core.flow.param.define.ObjectParamDefinition) ((kd.ai.gai.core.flow.param.define.ArrayParamDefinition) p)
                        .getItemDefinition()).getProperties().forEach(c -> names.add(c.getName()));
            }
        }
        return names;
    }

    /**
     * A message node is left with both flags set and a Picture constant row, then checked in the
     * saved action and in the reopened form. An ask-user node with allowuserinput but no input
     * must fail on leave, showing an error status on the designer, and must save once a Text input
     * row is added.
     */
    @Test
    void messageAndAskUserNodesKeepTheirFlags() {
        FormView designer = designer(ProcessNodeType.Message);
        FormView form = node(designer, "gai_flow_config_message", ProcessNodeType.Message);
        form.getModel().setValue("replace_last_msg", true);
        form.getModel().setValue("savemessage", true);
        // The input table starts empty, so this row's index is 0, and the reopened checks rely on
        // that.
        int picture = form.getModel().createNewEntryRow("input");
        form.getModel().setValue("input_type", "Picture", picture);
        form.getModel().setValue("input_isconstant", true, picture);
        form.getModel().setValue("input_constant_value", "http://pics/1.png", picture);
        leave(form);
        MessageAction message = (MessageAction) flowOf(designer).findActionById(2);
        assertTrue(message.isReplaceLastMessage());
        assertTrue(message.isSaveMessage());
        // Reopened, the node shows what it was left with.
        IDataModel reopened = node(designer, "gai_flow_config_message", ProcessNodeType.Message).getModel();
        assertEquals(true, reopened.getValue("replace_last_msg"));
        assertEquals(true, reopened.getValue("savemessage"));
        assertEquals("Picture", reopened.getValue("input_type", 0));
        assertEquals("http://pics/1.png", reopened.getValue("input_constant_value", 0));

        // A new designer replaces the message one, so the ask-user node is again node 2 of a fresh
        // process numbered P001.
        designer = designer(ProcessNodeType.AskUser);
        form = node(designer, "gai_flow_config_askuser", ProcessNodeType.AskUser);
        form.getModel().setValue("allowuserinput", true);
        leave(form);
        // The error appears as a JSON status among the designer's messages, not on the node form.
        assertTrue(designer.shown().stream().anyMatch(s -> s.contains("\"status\":\"error\"")), designer.shown().toString());
        int row = form.getModel().createNewEntryRow("input");
        form.getModel().setValue("input_name", "message1", row);
        form.getModel().setValue("input_type", "Text", row);
        form.getModel().setValue("input_isconstant", true, row);
        form.getModel().setValue("input_constant_value", "Please confirm the order", row);
        leave(form);
        AskUserAction askUser = (AskUserAction) flowOf(designer).findActionById(2);
        assertTrue(askUser.isAllowUserInput());
        assertEquals("message1", askUser.getInputParams().get(0).getName());
    }

    /**
     * Three input rows of types Text, HyperLink and Picture each take their source from the start
     * node's system.user_input through the parameter-tree picker. After saving and reopening by
     * number P010, each row must still have its own type and the path 0.system.user_input.
     */
    @Test
    void messageRowsReferencingAValueReopenWithTheirMessageType() {
        open("gai_process");
        type("set number P010", "set name Msg", "custom ai_gai_gpt_flow newNode {\"type\":7,\"id\":2,\"nodes\":[{\"id\":2,\"name\":\"Msg\","
                + "\"type\":\"7\",\"position\":{\"x\":1,\"y\":2},\"transferInList\":[3],\"transferOutList\":[4]}],"
                + "\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1}]}");
        List<String> types = List.of("Text", "HyperLink", "Picture");
        for (int row = 0; row < types.size(); row++) {
            // For each row, the commands set its type, focus it, open the reference picker, choose
            // node row 0 and the tree node root_system.user_input, and confirm. The loop counter
            // doubles as the row index because rows are added one at a time to an empty table.
            type("newrow input", "set input_type " + types.get(row) + " " + row, "focus input " + row, "click input_reference",
                    "row entryentity 0", "tree select_param_treeview root_system.user_input", "click btnok");
        }
        // editFlow leaves the node form before the save. The saveFlow callback then carries a
        // canvas with the single node, and close shuts the designer.
        type("custom ai_gai_gpt_flow editFlow {}", "item tbmain bar_save", "custom ai_gai_gpt_flow saveFlow {\"actions\":[{\"id\":2,\"type\":\"7\","
                + "\"transferInList\":[3],\"transferOutList\":[4]}],\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},"
                + "{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1}],\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "close");
        // keyOf finds the stored process by its number, since this test never held on to its key.
        openBill("gai_process", Store.get().keyOf("gai_process", "P010"));
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":7}");
        IDataModel reopened = current().getModel();
        for (int row = 0; row < types.size(); row++) {
            assertEquals(types.get(row), reopened.getValue("input_type", row));
            assertEquals("0.system.user_input", reopened.getValue("input_reference_path", row));
        }
    }

    /**
     * Opens transfer 4, from node 2 to the end, with the transfer form and adds one condition row.
     * The row compares node 2's answer at path 2.answer with the DECIMAL value 0.8, and the saved
     * transfer's condition must carry that path, value type and text.
     */
    @Test
    void branchConditionRowsBecomeTheLinksCondition() {
        FormView designer = designer(ProcessNodeType.Llm);
        FormView form = nodeAt(designer, "gai_flow_config_transfer", ProcessNodeType.Condition, 4);
        IDataModel model = form.getModel();
        int row = model.createNewEntryRow("entryentity_condition");
        model.setValue("in_param", "node#answer", row);
        model.setValue("in_param_path", "2.answer", row);
        model.setValue("comparetype", "21", row);
        model.setValue("valuetype", "DECIMAL", row);
        model.setValue("textvalue", "0.8", row);
        leave(form);

        // findTransferById reads the link itself rather than an action. Row 0 is the single
        // condition row that was added.
        Condition.Row saved = flowOf(designer).findTransferById(4).getCondition().getConditionRows().get(0);
        assertEquals("2.answer", saved.getLeftParamPath().getFullPath());
        assertEquals(Condition.ValueType.DECIMAL, saved.getValueType());
        assertEquals("0.8", saved.getText());
    }

    /**
     * A loop with an array items of two strings and an input total is checked for how the saved
     * LoopAction groups its params. total goes under LOOP_VAR_GROUP and items under
     * LOOP_ARR_GROUP. LOOP_ARR_INNER_GROUP holds the derived items_item, the array name plus
     * _item, followed by item_index.
     */
    @Test
    void loopNodeMakesItemAndIndexVariablesForItsArray() {
        FormView designer = designer(ProcessNodeType.Loop);
        FormView form = node(designer, "gai_flow_config_loop", ProcessNodeType.Loop);
        IDataModel model = form.getModel();
        int row = model.createNewEntryRow("loop");
        model.setValue("loop_name", "items", row);
        model.setValue("loop_type", "Array<String>", row);
        model.setValue("loop_isinput", true, row);
        model.setValue("loop_input", "[\"a\",\"b\"]", row);
        row = model.createNewEntryRow("input");
        model.setValue("input_name", "total", row);
        model.setValue("input_type", "String", row);
        model.setValue("input_isconstant", true, row);
        model.setValue("input_constant_value", "0", row);
        leave(form);

        LoopAction action = (LoopAction) flowOf(designer).findActionById(2);
        assertEquals(List.of("total"), action.getParamByGroup("LOOP_VAR_GROUP").stream().map(ParamDefinition::getName).toList(),
                "the loop variables a set-variable node picks from");
        // Reopened, the form's input table shows total in row 0, not items, so the array stays in
        // its own loop table.
        assertEquals("total", node(designer, "gai_flow_config_loop", ProcessNodeType.Loop).getModel().getValue("input_name", 0));
        assertEquals(List.of("items"), action.getParamByGroup("LOOP_ARR_GROUP").stream().map(ParamDefinition::getName).toList());
        assertEquals(List.of("items_item", "item_index"),
                action.getParamByGroup("LOOP_ARR_INNER_GROUP").stream().map(ParamDefinition::getName).toList());
    }

    /**
     * A parallel node with the Array<String> constant input cities and a limit of 3. The saved
     * action derives cities_item and item_index under BATCH_INNER_GROUP, as a loop does, and the
     * reopened form shows the constant JSON text unchanged.
     */
    @Test
    void parallelNodeSavesItsArraysAndLimits() {
        FormView designer = designer(ProcessNodeType.Parallel);
        FormView form = node(designer, "gai_flow_config_batchproc", ProcessNodeType.Parallel);
        IDataModel model = form.getModel();
        int row = model.createNewEntryRow("input");
        model.setValue("input_name", "cities", row);
        model.setValue("input_type", "Array<String>", row);
        model.setValue("input_isconstant", true, row);
        model.setValue("input_constant_value", "[\"Paris\",\"Rome\"]", row);
        // The stepper value is set as a BigDecimal, while getParallelLimit is compared with the
        // int 3.
        model.setValue("stepper_parallellimit", new BigDecimal(3));
        leave(form);

        ParallelAction action = (ParallelAction) flowOf(designer).findActionById(2);
        assertEquals(List.of("cities"), action.getInputParams().stream().map(ParamDefinition::getName).toList());
        assertEquals(List.of("cities_item", "item_index"),
                action.getParamByGroup("BATCH_INNER_GROUP").stream().map(ParamDefinition::getName).toList());
        assertEquals(3, action.getParallelLimit());
        assertEquals("[\"Paris\",\"Rome\"]",
                node(designer, "gai_flow_config_batchproc", ProcessNodeType.Parallel).getModel().getValue("input_constant_value", 0));
    }

    /**
     * Adds node 5, which has a code editor and outputs tag, inside parallel node 2 through
     * blockNodeId 2. It collects tag into the parallel node's tags output by picking root_tag,
     * then opens the end node's output picker. The picker's node rows must be 0 and 2 only, so
     * node 5 is offered solely through its parallel parent.
     */
    @Test
    void parallelNodeOffersItsOutputsToLaterNodes() {
        designer(ProcessNodeType.Parallel);
        type("custom ai_gai_gpt_flow newNode {\"type\":18,\"id\":5,\"nodes\":[{\"id\":5,\"name\":\"tag\",\"type\":\"18\",\"blockNodeId\":2,\"position\":{\"x\":1,\"y\":2},\"transferInList\":[],\"transferOutList\":[]}]}",
                "set codeeditap \"return {}\"", "set output_name tag 0", "set output_type String 0",
                "custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":15}", "newrow output", "set output_name tags 0", "set output_type Array<String> 0",
                "focus output 0", "click output_reference", "row entryentity 0", "tree select_param_treeview root_tag", "click btnok",
                "custom ai_gai_gpt_flow editNode {\"id\":1,\"type\":2}", "newrow output", "focus output 0", "click output_reference");
        // node_key of each row in the picker's entryentity, in the order the picker lists them.
        assertEquals(List.of("0", "2"), current().getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("node_key")).toList());
    }

    /**
     * Runs a flow end to end against a local HTTP tool. A restful_api tool's forecast GET
     * operation sends city as a query parameter, and a Batch-mode tool node iterates over two
     * cities. The end node outputs the node's outputList. The result has one entry per city, and
     * each entry's query object holds only the city that call sent.
     */
    @Test
    void batchToolNodeHandsOnOneResultARoundAsItsOutputList() throws Exception {
        // The port setting is made before ToolApiServer.start, and the number start returns is
        // built into the tool's url.
        Settings.set("toolapi.port", "0");
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "weather");
        tool.set("name", "Weather");
        tool.set("enable", "1");
        tool.set("tool_type", "restful_api");
        tool.set("config_tag", "{\"url\":\"http://127.0.0.1:" + kd.bos.standin.server.ToolApiServer.start() + "\",\"apiList\":[{\"operationId\":\"forecast\","
                + "\"method\":\"get\",\"enable\":\"1\",\"location\":\"/forecast\",\"inputParams\":{\"city\":{\"type\":\"string\",\"paramWay\":\"query\"}},"
                + "\"outputParams\":{\"path\":{\"type\":\"string\"},\"query\":{\"type\":\"object\"}}}]}");
        Store.get().save(tool);
        FormView designer = designer(ProcessNodeType.Tool);
        node(designer, "gai_flow_cfg_batch_tool", ProcessNodeType.Tool);
        // select_tool picks the forecast operation, and Batch mode enables the batch_input table.
        // The array cities feeds the node's own city input through 2.cities_item, the same
        // per-item name that the parallel and loop tests derive.
        type("click basedata_tool", "custom customcontrolap select_tool {\"toolId\":" + tool.getPkValue() + ",\"operationId\":\"forecast\",\"btnId\":\"b1\"}",
                "set mode Batch", "newrow batch_input", "set batch_input_name cities 0", "set batch_input_type Array<String> 0",
                "set batch_input_isconstant true 0", "set batch_input_const_value [\\\"Paris\\\",\\\"Oslo\\\"] 0",
                "set input_reference node.cities_item 0", "set input_reference_path 2.cities_item 0");
        leave(current());
        // The end node's result output is an Array<Object> that references node 2's outputList by
        // path.
        nodeAt(designer, "gai_flow_config_end", ProcessNodeType.End, 1);
        type("newrow output", "set output_name result 0", "set output_type Array<Object> 0", "set output_reference node.outputList 0",
                "set output_reference_path 2.outputList 0");
        leave(current());
        Flow flow = flowOf(designer);
        // The flow is given id 1 before it runs. The value FlowRunner.start returns is waited on
        // for at most 20 seconds and yields the output map, from which result is taken.
        flow.setId(1L);
        List<?> result = (List<?>) FlowRunner.start(Context.create4API(), flow, "weather", null).get(20, TimeUnit.SECONDS).get("result");
        // Each list entry is a response map, and its query part must hold the single city that was
        // sent, in input order: Paris first, then Oslo.
        assertEquals(List.of(Map.of("city", "Paris"), Map.of("city", "Oslo")), result.stream().map(r -> ((Map<?, ?>) r).get("query")).toList());
    }

    /** A Java operation of an app, as a custom-operation node names it. */
    public static class OrderAction implements IGPTAction {
        /**
         * Returns the params map it was given, so invoking it changes nothing; it exists as a
         * loadable IGPTAction class whose name the operation node can be pointed at.
         */
        @Override
        public Map<String, String> invokeAction(String action, Map<String, String> params) {
            return params;
        }
    }

    /**
     * A class name that cannot be found fails leave with a message on the designer. With
     * OrderAction's name instead, the saved JavaPluginAction carries the class, the action run,
     * operation type "1" and the app's number demo_app.
     */
    @Test
    void customOperationNodeChecksTheClassInItsApp() {
        DynamicObject app = row("bos_devportal_bizapp", "number", "demo_app", "name", "Demo");
        FormView designer = designer(ProcessNodeType.CusOption);
        FormView form = node(designer, "gai_flow_config_operation", ProcessNodeType.CusOption);
        IDataModel model = form.getModel();
        // The app field is set to the app row's primary key, yet the saved action reports the app
        // by its number.
        model.setValue("app", app.getPkValue());
        model.setValue("servicename", "kd.demo.NoSuchAction");
        model.setValue("action", "run");
        leave(form);
        assertTrue(designer.shown().stream().anyMatch(s -> s.contains("不存在")), designer.shown().toString());

        model.setValue("servicename", OrderAction.class.getName());
        leave(form);
        JavaPluginAction action = (JavaPluginAction) flowOf(designer).findActionById(2);
        assertEquals(OrderAction.class.getName(), action.getServiceName());
        assertEquals("run", action.getAction());
        assertEquals("1", action.getOperationType());
        assertEquals("demo_app", action.getAppId());
    }

    /**
     * Picks a vision template through the template field's return callback, then checks that the
     * business object is filled from the template. After the field is cleared and a row is chosen
     * in the business-object picker, the value must be the same again.
     */
    @Test
    void visionNodeTakesItsTemplateAndTheOneBusinessObjectMappedToIt() {
        FormView designer = designer(ProcessNodeType.Vision);
        FormView form = node(designer, "gai_flow_config_vision", ProcessNodeType.Vision);
        // The return command hands this JSON back to the template click; its id 3001 and number
        // INV01 are what the saved action must carry.
        type("click template", "return {\"id\":\"3001\",\"keyCode\":\"extract\",\"planName\":\"Invoice\",\"planNumber\":\"INV01\"}");
        form.getModel().setValue("isbackfill", true);
        // Picking the template alone fills businessobject; the form shows User, while the saved
        // action keeps the number bos_user.
        assertEquals("User", form.getModel().getValue("businessobject"));
        // The same object picked again in the business-object picker.
        form.getModel().setValue("businessobject", "");
        // newbusinessobject opens the mapping form asserted next. Closing it returns to the
        // picker, where row 0 is focused and confirmed.
        type("click businessobject", "click newbusinessobject");
        assertEquals("cvp_extract_config", current().getFormId(), "the vision app's form for a new mapping opens");
        type("close", "focus entryentity 0", "click btnok");
        assertEquals("User", form.getModel().getValue("businessobject"));
        // Row 0 of the input table is the attachments input, whose path the last assert reads
        // through INPUT_GROUP.
        form.getModel().setValue("input_reference", "start.system.user_input", 0);
        form.getModel().setValue("input_reference_path", "0.system.user_input", 0);
        leave(form);

        VisionAction action = (VisionAction) flowOf(designer).findActionById(2);
        assertEquals(3001L, action.getTemplateId());
        assertEquals("INV01", action.getTemplateNumber());
        assertTrue(action.isBackFill());
        assertEquals("bos_user", action.getBusinessObjectNumber());
        assertEquals(4001L, action.getMapId());
        assertEquals("0.system.user_input", action.getParamByName("INPUT_GROUP", "attachments").orElseThrow().getReferencePath().getFullPath());
    }

    /**
     * The business object is given as its form number bos_user and the operation as save. The
     * constant JSON array holding one id is saved as a list of one string.
     */
    @Test
    void billOperateNodeKeepsTheBusinessObjectByItsFormNumber() {
        FormView designer = designer(ProcessNodeType.BillOperate);
        FormView form = node(designer, "gai_flow_config_billop", ProcessNodeType.BillOperate);
        // A new form already has input row 0, so its constant can be set without adding a row.
        type("set biz_bill bos_user", "set biz_oprate save", "set input_isconstant true 0", "set input_constant_value [\\\"7\\\"] 0");
        leave(form);
        BillOperateAction action = (BillOperateAction) flowOf(designer).findActionById(2);
        assertEquals("bos_user", action.getBizBill());
        assertEquals(List.of("7"), action.getInputParams().get(0).getConstantValue());
    }

    /**
     * A new natural-language query node starts with a system prompt containing the {{question}}
     * placeholder. String.valueOf turns a missing value into the text null instead of throwing.
     */
    @Test
    void nlQueryNodeStartsWithThePresetSystemPrompt() {
        FormView form = node(designer(ProcessNodeType.QueryEntity), "gai_flow_config_nl_query", ProcessNodeType.QueryEntity);
        assertTrue(String.valueOf(form.getModel().getValue("sys_prompt")).contains("{{question}}"));
    }

    /**
     * Cancel must close the field picker and return to the query form. A second pick that ticks
     * rows 0 and 1 must put both fields, id and number, into the JSON of metadata_tag.
     */
    @Test
    void billQueryFieldPickerTakesEveryTickedRow() {
        FormView designer = designer(ProcessNodeType.BILLQUERY);
        FormView form = node(designer, "gai_flow_config_billquery", ProcessNodeType.BILLQUERY);
        type("set entitynumber bos_user", "item toolbar_output addqueryparam", "click btncancel");
        assertEquals("gai_flow_config_billquery", current().getFormId(), "cancel closes the picker");
        type("item toolbar_output addqueryparam", "tick fieldentryentity 0", "tick fieldentryentity 1", "click btnok");
        String picked = (String) form.getModel().getValue("metadata_tag");
        assertTrue(picked.contains("\"fieldId\":\"id\"") && picked.contains("\"fieldId\":\"number\""), picked);
    }

    /**
     * Switching entitynumber from bos_user to bos_org after picking output and filter fields must
     * drop those fields. The saved bill query action must no longer mention bos_user, and neither
     * may the natural-language query form's metadata_tag and filtermetadata_tag.
     */
    @Test
    void queryNodesOnAnotherBusinessObjectSaveNoFieldsOfTheOldOne() {
        FormView designer = designer(ProcessNodeType.BILLQUERY);
        FormView form = node(designer, "gai_flow_config_billquery", ProcessNodeType.BILLQUERY);
        type("set entitynumber bos_user", "item toolbar_output addqueryparam", "tick fieldentryentity 1", "click btnok",
                "item toolbar_input addfilterparam", "tick fieldentryentity 1", "click btnok", "set entitynumber bos_org");
        leave(form);
        kd.ai.gai.core.engine.flow.BillQueryAction action = (kd.ai.gai.core.engine.flow.BillQueryAction) flowOf(designer).findActionById(2);
        assertTrue(!String.valueOf(action.getMetaData()).contains("bos_user") && !String.valueOf(action.getFilter()).contains("bos_user"),
                action.getMetaData() + " " + action.getFilter());

        // The natural-language query form has its filter picker on advcontoolbarap4 rather than
        // toolbar_input, and it is checked on the form, before any leave.
        form = node(designer(ProcessNodeType.QueryEntity), "gai_flow_config_nl_query", ProcessNodeType.QueryEntity);
        type("set entitynumber bos_user", "item toolbar_output addqueryparam", "tick fieldentryentity 1", "click btnok",
                "item advcontoolbarap4 addfilterparam", "tick fieldentryentity 1", "click btnok", "set entitynumber bos_org");
        String kept = form.getModel().getValue("metadata_tag") + " " + form.getModel().getValue("filtermetadata_tag");
        assertTrue(!kept.contains("bos_user"), kept);
    }

    /**
     * A new retrieval node starts with a query input row. The test gives it a constant, selects
     * one repo in select mode, and sets topk to 5 and similarity to 0.6, then checks the saved
     * RepoAction, whose first output is outputList.
     */
    @Test
    void retrievalNodeKeepsItsReposAndRetrievalSettings() {
        DynamicObject repo = row("gai_repo_info", "number", "handbook");
        FormView designer = designer(ProcessNodeType.Repo);
        FormView form = node(designer, "gai_flow_config_repo", ProcessNodeType.Repo);
        IDataModel model = form.getModel();
        assertEquals("query", model.getValue("input_name", 0), "a new node searches for its query input");
        model.setValue("input_isconstant", true, 0);
        model.setValue("input_constant_value", "leave policy", 0);
        model.setValue("selectrepotype", "select");
        int row = model.createNewEntryRow("repo");
        model.setValue("repoid", repo.getPkValue(), row);
        // topk and similarity are header fields set as BigDecimal, while getTopK is compared with
        // an int.
        model.setValue("topk", new BigDecimal(5));
        model.setValue("similarity", new BigDecimal("0.6"));
        leave(form);

        RepoAction action = (RepoAction) flowOf(designer).findActionById(2);
        assertEquals("select", action.getRepoType());
        assertEquals(List.of(repo.getPkValue()), action.getRepoList());
        assertEquals(5, action.getRetrievalConfig().getTopK());
        assertEquals("outputList", action.getOutputParams().get(0).getName());
    }

    /**
     * In universal mode the f7 picker selects the knowledge base numbered travel, and the saved
     * action keeps its key in the universal id list.
     */
    @Test
    void retrievalNodePicksAKnowledgeBaseOfTheKnowledgeApp() {
        DynamicObject base = row("aikm_knl_manager", "number", "travel");
        FormView designer = designer(ProcessNodeType.Repo);
        node(designer, "gai_flow_config_repo", ProcessNodeType.Repo);
        type("set input_isconstant true 0", "set input_constant_value Paris 0", "set selectrepotype universal", "f7 universalrepo", "select travel");
        leave(current());
        // The list holds keys as strings, so the expected key goes through String.valueOf.
        assertEquals(List.of(String.valueOf(base.getPkValue())), ((RepoAction) flowOf(designer).findActionById(2)).getUniversalIdList());
    }

    /**
     * Structure mode is enabled first by saving a gai_n2a_param_config row with
     * structure_repo_enable set to 1. The node then keeps the picked schema's key as structureId.
     * After reopening and switching to meta mode, it keeps the two picked business objects by
     * number, in the order they were picked.
     */
    @Test
    void retrievalNodeKeepsTheStructuredRepoAndTheBusinessObjectsItPicks() {
        DynamicObject schema = row("gai_repo_schema", "number", "S1");
        type("open gai_n2a_param_config", "set name structure_repo_enable", "set value 1", "op save", "close");
        FormView designer = designer(ProcessNodeType.Repo);
        node(designer, "gai_flow_config_repo", ProcessNodeType.Repo);
        type("set input_isconstant true 0", "set input_constant_value phone 0", "set selectrepotype structure", "f7 structure", "select S1");
        leave(current());
        assertEquals(schema.getPkValue(), ((RepoAction) flowOf(designer).findActionById(2)).getStructureId());
        node(designer, "gai_flow_config_repo", ProcessNodeType.Repo);
        type("set selectrepotype meta", "f7 metarepo", "select bos_user bos_org");
        leave(current());
        assertEquals(List.of("bos_user", "bos_org"), ((RepoAction) flowOf(designer).findActionById(2)).getMetaIdList());
    }

    /**
     * The older gai_process_code form runs under PROPERTY mode. There an input names its source as
     * node#name in input_sourceparam instead of a reference path, and the saved action lists its
     * inputs in varList.
     */
    @Test
    void legacyCodeNodeTestRunAndSave() {
        FormView designer = designer(ProcessNodeType.Code, ParamMode.PROPERTY);
        FormView form = node(designer, "gai_process_code", ProcessNodeType.Code);
        IDataModel model = form.getModel();
        ((CodeEdit) form.getControl("codeeditap")).setText("return {\"greet\": \"Hi \" + $input.name}");
        int row = model.createNewEntryRow("input");
        model.setValue("input_name", "name", row);
        model.setValue("input_type", "String", row);
        model.setValue("input_value", "Ann", row);
        model.setValue("input_sourceparam", "0#system.user_input", row);
        model.setValue("enableparsejson", true);
        model.setValue("output_name", "greet", 0);

        // testcode runs with input_value as name, so greet is "Hi " followed by that value.
        form.invokeOperation("testcode");
        assertEquals("Hi Ann", model.getValue("output_value", 0));
        leave(form);
        CodeAction action = (CodeAction) flowOf(designer).findActionById(2);
        assertEquals("return {\"greet\": \"Hi \" + $input.name}", action.getCode());
        assertEquals("name", action.getVarList().get(0).getName());
    }

    /**
     * Under PROPERTY mode the transfer form takes param as node#name, and comparetype and
     * valuetype are set as plain codes. The saved row keeps only the name part, system.user_input,
     * as its left variable.
     */
    @Test
    void legacyBranchConditionComparesAParamWithAText() {
        FormView designer = designer(ProcessNodeType.Llm, ParamMode.PROPERTY);
        FormView form = nodeAt(designer, "gai_process_transfer", ProcessNodeType.Condition, 4);
        IDataModel model = form.getModel();
        int row = model.createNewEntryRow("entryentity_condition");
        model.setValue("param", "0#system.user_input", row);
        model.setValue("comparetype", "67", row);
        model.setValue("valuetype", "TEXT", row);
        model.setValue("textvalue", "yes", row);
        leave(form);

        Condition.Row saved = flowOf(designer).findTransferById(4).getCondition().getConditionRows().get(0);
        assertEquals("system.user_input", saved.getLeftVarName());
        assertEquals("yes", saved.getText());
    }

    /**
     * On the start form, input_insertentry with row 0 focused adds row 1 as a child of the Object
     * input order. As a result, city becomes a property of order rather than a second flow input.
     */
    @Test
    void anObjectInputGetsChildParamsFromTheInsertButton() {
        FormView designer = designer(ProcessNodeType.Llm);
        nodeAt(designer, "gai_flow_config_start", ProcessNodeType.Start, 0);
        type("item toolbar_input input_newentry", "set input_name order 0", "set input_type Object 0", "row input 0",
                "item toolbar_input input_insertentry", "set input_name city 1", "set input_type String 1");
        leave(current());
        ParamDefinition order = flowOf(designer).getStart().getInputParams().get(0);
        assertEquals(List.of("city"), ((ObjectParamDefinition) order).getProperties().stream().map(ParamDefinition::getName).toList());
    }

    /**
     * The start node declares city, and the end node's answer output then references it by path
     * 0.city, the start being node 0.
     */
    @Test
    void startDeclaresTheFlowInputsAndEndReferencesThem() {
        FormView designer = designer(ProcessNodeType.Llm);
        FormView start = nodeAt(designer, "gai_flow_config_start", ProcessNodeType.Start, 0);
        int row = start.getModel().createNewEntryRow("input");
        start.getModel().setValue("input_name", "city", row);
        start.getModel().setValue("input_type", "String", row);
        // A new row is added, but the name is typed into row 0, which holds city. The form refuses
        // the system name user_input, so row 0 keeps city, and the empty row 1 is deleted before
        // leave so that only city is saved.
        type("newrow input", "set input_name user_input 0");
        assertEquals("city", start.getModel().getValue("input_name", 0), "a system name typed into a row is refused in that row");
        type("delrow input 1");
        leave(start);
        assertEquals(List.of("city"), flowOf(designer).getStart().getInputParams().stream().map(ParamDefinition::getName).toList());

        FormView end = nodeAt(designer, "gai_flow_config_end", ProcessNodeType.End, 1);
        row = end.getModel().createNewEntryRow("output");
        end.getModel().setValue("output_name", "answer", row);
        end.getModel().setValue("output_type", "String", row);
        end.getModel().setValue("output_reference", "start#city", row);
        end.getModel().setValue("output_reference_path", "0.city", row);
        leave(end);
        ParamDefinition answer = flowOf(designer).getEnd().getOutputParams().get(0);
        assertEquals("answer", answer.getName());
        assertEquals("0.city", answer.getReferencePath().getFullPath());
    }

    /**
     * A row that has only its in side fails leave, with a message naming the first row. With both
     * paths filled, the saved mapper keeps both. After the only row is deleted, leaving again must
     * save an empty map rather than the earlier row.
     */
    @Test
    void setVariableNodeNeedsBothPathsOfEachRow() {
        FormView designer = designer(ProcessNodeType.SetVariable);
        FormView form = node(designer, "gai_flow_config_loopsetv", ProcessNodeType.SetVariable);
        IDataModel model = form.getModel();
        int row = model.createNewEntryRow("setvar");
        model.setValue("in_param", "loop#out", row);
        model.setValue("in_param_path", "7.out", row);
        leave(form);
        assertTrue(designer.shown().stream().anyMatch(s -> s.contains("请按要求填写第1行")), designer.shown().toString());

        model.setValue("out_param", "body#result", row);
        model.setValue("out_param_path", "8.result", row);
        leave(form);
        SetVarMapper mapper = ((SetVariableAction) flowOf(designer).findActionById(2)).getSetParamMap().get(0);
        assertEquals("7.out", mapper.getInParamPath().getFullPath());
        assertEquals("8.result", mapper.getOutParamPath().getFullPath());

        type("delrow setvar 0");
        leave(form);
        assertTrue(((SetVariableAction) flowOf(designer).findActionById(2)).getSetParamMap().isEmpty(), "the last row deleted stays deleted");
    }

    /**
     * Under PROPERTY mode the check reads node 2's entry from the node data manager of a new
     * NodePropertyDesigner on the form. deSerializeData turns that entry back into a row holding
     * servicename, action and operationtype.
     */
    @Test
    void legacyCustomOperationNodeKeepsItsOperation() {
        DynamicObject app = row("bos_devportal_bizapp", "number", "demo_app");
        FormView designer = designer(ProcessNodeType.CusOption, ParamMode.PROPERTY);
        FormView form = node(designer, "gai_process_operation", ProcessNodeType.CusOption);
        IDataModel model = form.getModel();
        model.setValue("app", app.getPkValue());
        model.setValue("servicename", OrderAction.class.getName());
        model.setValue("action", "run");
        leave(form);

        // The operation is kept with the designer until the flow is saved.
        DynamicObject operation = new NodePropertyDesigner(form).getNodeDataManager().get(2).deSerializeData();
        assertEquals(OrderAction.class.getName(), operation.getString("servicename"));
        assertEquals("run", operation.getString("action"));
        assertEquals("1", operation.getString("operationtype"));
    }

    /**
     * Setting basedata_tool to a cosmic_action tool fills one input row and one output row from
     * its config_tag. After leave, the action keeps the tool's key, and node 2 takes the tool's
     * name Weather as its own name.
     */
    @Test
    void legacyToolNodeTakesItsParamsFromThePickedTool() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "weather");
        tool.set("name", "Weather");
        tool.set("tool_type", "cosmic_action");
        tool.set("config_tag", "{\"inputParams\":[{\"paramName\":\"city\",\"paramType\":\"String\"}],"
                + "\"outputParams\":[{\"paramName\":\"forecast\",\"paramType\":\"String\"}]}");
        Store.get().save(tool);
        FormView designer = designer(ProcessNodeType.Tool, ParamMode.PROPERTY);
        FormView form = node(designer, "gai_process_tool", ProcessNodeType.Tool);
        IDataModel model = form.getModel();
        // The field takes the tool's primary key, and setting it is enough to fill both tables, as
        // the next two asserts check.
        model.setValue("basedata_tool", tool.getPkValue());
        assertEquals("city", model.getValue("input_name", 0));
        assertEquals("forecast", model.getValue("output_name", 0));
        model.setValue("input_isinput", true, 0);
        model.setValue("input_value", "Paris", 0);
        leave(form);

        ToolAction action = (ToolAction) flowOf(designer).findActionById(2);
        assertEquals(tool.getPkValue(), action.getToolId());
        assertEquals("Weather", flowOf(designer).findNodeById(2).getName());
    }

    /**
     * Feeds the tool picker's result straight into the form by calling closedCallBack with the
     * action id tool. The picked operation's city input and temp output then become the node's
     * params.
     */
    @Test
    void toolNodeDerivesItsParamsFromThePickedOperation() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "weather");
        tool.set("name", "Weather");
        tool.set("tool_type", "restful_api");
        tool.set("config_tag", "{\"apiList\":[{\"operationId\":\"getWeather\",\"name\":\"Get weather\","
                + "\"inputParams\":{\"city\":{\"type\":\"string\"}},\"outputParams\":{\"temp\":{\"type\":\"number\"}}}]}");
        Store.get().save(tool);
        FormView designer = designer(ProcessNodeType.Tool);
        FormView form = node(designer, "gai_flow_cfg_batch_tool", ProcessNodeType.Tool);
        // What the tool picker (gai_tool_select_custom) returns to the node form.
        JSONObject picked = new JSONObject();
        picked.put("toolId", String.valueOf(tool.getPkValue()));
        picked.put("type", "restful_api");
        picked.put("operationId", "getWeather");
        picked.put("operationName", "Get weather");
        // Every plugin of the form receives the same event, and the asserts below show that one of
        // them fills the tables from it.
        for (IFormPlugin plugin : ((FormViewPluginProxy) form.getService(FormViewPluginProxy.class)).getPlugIns()) {
            plugin.closedCallBack(new ClosedCallBackEvent(form, "tool", new JSONArray(List.of(picked))));
        }
        IDataModel model = form.getModel();
        assertEquals("city", model.getValue("input_name", 0));
        // Opening the first input's reference picker and closing it must not show the message that
        // the assertion looks for, because a tool is already picked.
        type("row input 0", "click input_reference", "close");
        assertTrue(form.shown().stream().noneMatch(s -> s.contains("请选择工具")), "a cancelled source picker is no tool picker");
        model.setValue("input_isconstant", true, 0);
        model.setValue("input_constant_value", "Paris", 0);
        leave(form);

        ToolAction action = (ToolAction) flowOf(designer).findActionById(2);
        assertEquals(tool.getPkValue(), action.getToolId());
        assertEquals("Get weather", action.getOperationName());
        assertEquals(List.of("city"), action.getInputParams().stream().map(ParamDefinition::getName).toList());
        assertEquals(List.of("temp"), action.getOutputParams().stream().map(ParamDefinition::getName).toList());
    }

    /**
     * A new knowledge-answer node starts with the inputs question and retrievalContent. The saved
     * RepoReplyConfig keeps the model, the chat-history flag, a remember count of 3, and a default
     * user prompt containing {{question}}.
     */
    @Test
    void knowledgeAnswerNodeKeepsItsModelPromptsAndHistory() {
        FormView designer = designer(ProcessNodeType.RepoReply);
        FormView form = node(designer, "gai_flow_config_reporeply", ProcessNodeType.RepoReply);
        IDataModel model = form.getModel();
        assertEquals(List.of("question", "retrievalContent"),
                model.getEntryEntity("input").stream().map(r -> r.getString("input_name")).toList());
        model.setValue("llm", "gpt-4o");
        model.setValue("enable_chat_msg", true);
        model.setValue("remember_count", new BigDecimal(3));
        // Both preset rows, 0 and 1, get constants, the texts "text 0" and "text 1".
        for (int row = 0; row < 2; row++) {
            model.setValue("input_isconstant", true, row);
            model.setValue("input_constant_value", "text " + row, row);
        }
        leave(form);

        RepoReplyConfig config = ((RepoReplyAction) flowOf(designer).findActionById(2)).getRepoReplyConfig();
        assertEquals("gpt-4o", config.getLlm());
        assertTrue(config.isEnableChatMsg());
        assertEquals(3, config.getRememberCount().intValue());
        assertTrue(config.getUserPrompt().contains("{{question}}"), config.getUserPrompt());

        // The default prompts in English name the same variables.
        Settings.set("lang", "en_US");
        // With lang set to en_US, a new node's default prompt must contain question: {{question}}.
        // The finally block sets lang back to null so that later tests run without it.
        try {
            form = node(designer(ProcessNodeType.RepoReply), "gai_flow_config_reporeply", ProcessNodeType.RepoReply);
            assertTrue(form.getModel().getValue("user_prompt_tag").toString().contains("question: {{question}}"));
        } finally {
            Settings.set("lang", null);
        }
    }
}
