/*
 * Builds loop, batch and custom-operation nodes in legacy PROPERTY-mode designers through their
 * node forms. It then runs the designer's flow with FlowRunner and checks the values returned or
 * stored. innerCode places a start node and a code node inside block node 2 and maps the code's
 * inputs to sources. result gives the end node a "result" output, reads the flow back from the
 * designer and runs it. Sources are written as node#parameter, and {{item}} and {{index}} name the
 * current round's element and position.
 */
package kd.ai.gai.plugin.flow.config.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.flow.flow.core.FlowRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

/** Legacy (PROPERTY mode) flows built in the legacy node forms run with the values typed into them. */
class LegacyNodeRunTest extends HostTest {

    /** A code node (6) inside block node 2, after the block's start node (5), returning {"out": CODE}. */
    private static void innerCode(ProcessNodeType startType, String code, String... inputs) {
        // Node 5 gets the given start type, and transfer 7 links it to code node 6. Both carry
        // blockNodeId 2. The code text becomes return {"out": CODE} with JSON parsing on.
        type("custom ai_gai_gpt_flow newNode {\"type\":18,\"id\":6,\"nodes\":[{\"id\":5,\"type\":\"" + startType.getValue()
                + "\",\"blockNodeId\":2,\"position\":{\"x\":0,\"y\":0},\"transferInList\":[],\"transferOutList\":[7]},"
                + "{\"id\":6,\"name\":\"code\",\"type\":\"18\",\"blockNodeId\":2,\"position\":{\"x\":0,\"y\":0},\"transferInList\":[7],"
                + "\"transferOutList\":[]}],\"transfers\":[{\"id\":7,\"fromNodeId\":5,\"toNodeId\":6}]}",
                "set codeeditap \"return {\\\"out\\\": " + code + "}\"", "set enableparsejson true", "set output_name out 0");
        // inputs are name and source pairs, so row / 2 is the grid row. For six strings, rows 0, 1
        // and 2 get the first, second and third names. An odd count would fail on inputs[row + 1].
        for (int row = 0; row < inputs.length; row += 2) {
            type("newrow input", "set input_name " + inputs[row] + " " + row / 2, "set input_type String " + row / 2,
                    "set input_sourceparam " + inputs[row + 1] + " " + row / 2);
        }
    }

    /** The End's value "result", taken from the given variable, after a run of the designer's flow with the user's input. */
    private static Object result(FormView designer, String source, String userInput) throws Exception {
        // Showing the start node afterwards moves off the end node's page before the flow is read
        // from the designer.
        type("custom ai_gai_gpt_flow editNode {\"id\":1,\"type\":2}", "newrow output", "set output_name result 0",
                "set output_sourceparam " + source + " 0", "custom ai_gai_gpt_flow editNode {\"id\":0,\"type\":1}");
        Flow flow = JsonUtil.fromBase64String(designer.getModel().getValue("flow").toString());
        // A fixed id is set on the decoded flow before FlowRunner.start runs it with the user's
        // input. get waits up to 20 seconds for the outputs.
        flow.setId(1L);
        return FlowRunner.start(Context.create4API(), flow, userInput, null).get(20, TimeUnit.SECONDS).get("result");
    }

    @Test
    void aLoopRunsOverItsTypedArrayWithItsTypedVariableAndHandsEachItemToItsInnerNode() throws Exception {
        FormView designer = NodeFormTest.designer(ProcessNodeType.Loop, ParamMode.PROPERTY);
        // g is the loop variable greeting, x the current item and i its index, so round 2 turns
        // pear and 1 into "Hi pear #1".
        innerCode(ProcessNodeType.StartLoop, "$input.g + ' ' + $input.x + ' #' + $input.i",
                "x", "2#items.{{item}}", "i", "2#items.{{index}}", "g", "2#greeting");
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":10}", "newrow loop", "set loop_name items 0", "set loop_isinput true 0",
                "set loop_type Array<String> 0", "set loop_input \"[\\\"apple\\\",\\\"pear\\\",\\\"plum\\\"]\" 0",
                "newrow var", "set var_name greeting 0", "set var_isinput true 0", "set var_type String 0", "set var_input Hi 0",
                "newrow output", "set output_name lines 0", "set output_source 6#out 0");
        assertEquals(List.of("Hi apple #0", "Hi pear #1", "Hi plum #2"), result(designer, "2#lines", "go"));
        // a loop over arrays is no loop without end, and the flow saves
        type("item tbmain bar_save");
        assertTrue(designer.shown().contains("op saveprocess: success"), designer.shown().toString());
    }

    @Test
    void aLoopHandsOutItsVariableAsTheValueItsInnerSetVariableNodeGaveItInTheLastRound() throws Exception {
        FormView designer = NodeFormTest.designer(ProcessNodeType.Loop, ParamMode.PROPERTY);
        // The set-variable node writes the current fruit into loop variable last every round,
        // replacing the starting value none. After fig and kiwi it holds mango, which lastSeen
        // hands out.
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":10}", "newrow loop", "set loop_name fruits 0", "set loop_isinput true 0",
                "set loop_type Array<String> 0", "set loop_input \"[\\\"fig\\\",\\\"kiwi\\\",\\\"mango\\\"]\" 0",
                "newrow var", "set var_name last 0", "set var_isinput true 0", "set var_type String 0", "set var_input none 0",
                "custom ai_gai_gpt_flow newNode {\"type\":14,\"id\":6,\"nodes\":[{\"id\":5,\"type\":\"13\",\"blockNodeId\":2,\"position\":{\"x\":0,\"y\":0},"
                        + "\"transferInList\":[],\"transferOutList\":[7]},{\"id\":6,\"name\":\"set\",\"type\":\"14\",\"blockNodeId\":2,\"position\":{\"x\":0,\"y\":0},"
                        + "\"transferInList\":[7],\"transferOutList\":[]}],\"transfers\":[{\"id\":7,\"fromNodeId\":5,\"toNodeId\":6}]}",
                "newrow setvar", "set loop_var 2#last 0", "set var_source 2#fruits.{{item}} 0",
                "custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":10}", "newrow output", "set output_name lastSeen 0", "set output_source 2#last 0");
        assertEquals("mango", result(designer, "2#lastSeen", "go"));
    }

    @Test
    void anObjectArrayShorterThanTheLoopsRoundsReadsBlankFieldsPastItsEnd() throws Exception {
        FormView designer = NodeFormTest.designer(ProcessNodeType.Loop, ParamMode.PROPERTY);
        // docs maps the user's JSON array, while the typed colors array has three items. The loop
        // runs three rounds even though docs holds only one element.
        innerCode(ProcessNodeType.StartLoop, "$input.t", "t", "2#docs.title");
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":10}", "newrow loop", "set loop_name colors 0", "set loop_isinput true 0",
                "set loop_type Array<String> 0", "set loop_input \"[\\\"amber\\\",\\\"teal\\\",\\\"violet\\\"]\" 0",
                "newrow loop", "set loop_name docs 1", "set loop_type Array<Object> 1", "set loop_source 0#system.user_input 1",
                "newrow output", "set output_name lines 0", "set output_source 6#out 0");
        // Round 1 reads Delta. Rounds 2 and 3 are past the end of docs and read blank strings.
        assertEquals(List.of("Delta", "", ""), result(designer, "2#lines", "[{\"title\":\"Delta\"}]"));
    }

    @Test
    void aBatchRunsOncePerItemOfItsTypedArrayBesideAMappedArrayOfObjects() throws Exception {
        FormView designer = NodeFormTest.designer(ProcessNodeType.Parallel, ParamMode.PROPERTY);
        // c takes each city and o the id of the order at the same position, so round 1 gives
        // Paris-7.
        innerCode(ProcessNodeType.StartParallel, "$input.c + '-' + $input.o", "c", "2#cities.{{item}}", "o", "2#orders.id");
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":15}", "newrow input", "set input_name cities 0", "set input_isinput true 0",
                "set input_type Array<String> 0", "set input_value \"[\\\"Paris\\\",\\\"Oslo\\\",\\\"Rome\\\"]\" 0",
                "newrow input", "set input_name orders 1", "set input_type Array<Object> 1", "set input_source 0#system.user_input 1",
                "newrow output", "set output_name tags 0", "set output_source 6#out 0");
        assertEquals(List.of("Paris-7", "Oslo-8", "Rome-9"), result(designer, "2#tags", "[{\"id\":7},{\"id\":8},{\"id\":9}]"));
    }

    @Test
    void aCustomOperationRunsTheOperationOfItsRecordWithItsTypedAndMappedInputs() throws Exception {
        // Three organisations are stored, but only the numbers given in the user input should end
        // audited.
        for (String number : new String[] {"east", "west", "north"}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("number", number);
            Store.get().save(org);
        }
        FormView designer = NodeFormTest.designer(ProcessNodeType.CusOption, ParamMode.PROPERTY);
        // The node names service OperateGptAction with action audit. entity is typed as bos_org,
        // and numbers comes from the user input. The saveFlow reply links start, node 2 and end
        // through transfers 3 and 4.
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":5}", "set app bos", "set servicename kd.bos.standin.server.OperateGptAction", "set action audit",
                "newrow input", "set input_name entity 0", "set input_type String 0", "set isinput true 0", "set input_value bos_org 0",
                "newrow input", "set input_name numbers 1", "set input_type String 1", "set input_sourceparam 0#system.user_input 1",
                "custom ai_gai_gpt_flow editNode {\"id\":0,\"type\":1}", "item tbmain bar_save",
                "custom ai_gai_gpt_flow saveFlow {\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[3]},\"end\":{\"id\":1,\"type\":\"2\","
                        + "\"transferInList\":[4]},\"actions\":[{\"id\":2,\"type\":\"5\",\"transferInList\":[3],\"transferOutList\":[4]}],"
                        + "\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1}]}");
        Object pk = designer.getModel().getDataEntity().getPkValue();
        // Runs the saved process by its primary key with "east, west", two of the three numbers.
        // Only those two organisations must reach status C.
        FlowRunner.runProcess(Context.create4API(), (Long) pk, "east, west", null).get(20, TimeUnit.SECONDS);
        assertEquals(List.of("east", "west"), Store.get().loadAll("bos_org").stream().filter(org -> "C".equals(org.getString("status")))
                .map(org -> org.getString("number")).toList());
    }
}
