/*
 * Each case compiles a script with Script.compile against one context map and evaluates it with
 * eval on the same map, then compares the value or the error text. A script that ends without
 * return yields null.
 */
package kd.ai.gai.flow.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The code-node script: bindings as globals, a top-level return, results as JSON, errors with their line. */
class ScriptTest {

    /**
     * The only binding, $input, holds the string "5" and a two-element list, so string
     * concatenation and arithmetic give different results.
     */
    private static final Map<String, Object> CTX = Map.of("$input", Map.of("x", "5", "list", List.of(1, 2)));

    private static Object run(String code) throws ScriptException {
        return Script.compile(code, CTX).eval(CTX);
    }

    @Test
    void returnsObjectsAsJsonAndOtherValuesAsJava() throws ScriptException {
        JSONObject result = (JSONObject) run("var n = parseInt($input.x);\n"
                + "return {a: $input.x + 1, b: n * 2, c: $input.list.map(v => v / 2), d: {e: true}};");
        // $input.x + 1 concatenates to "51" because x is a string, while parseInt gives 5 and n *
        // 2 gives 10; halving [1, 2] gives 0.5 and 1.
        assertEquals("{\"a\":\"51\",\"b\":10,\"c\":[0.5,1],\"d\":{\"e\":true}}", result.toJSONString());
        assertEquals("ab", run("return 'a' + 'b';"));
        // Division does not truncate: 1 / 2 comes back as the Double 0.5.
        assertEquals(0.5, run("return 1 / 2;"));
        assertNull(run("var a = 1;"));
    }

    @Test
    void reportsTheLineOfAnError() {
        // The stray closing brace is on the third line, so compile fails before any evaluation and
        // names that line.
        assertEquals("line 3: syntax error", assertThrows(ScriptException.class,
                () -> Script.compile("var a = 1;\nif (a) {\n}}\nreturn a;", CTX)).getMessage());
        ScriptException e = assertThrows(ScriptException.class, () -> run("var o = null;\nreturn o.name;"));
        assertEquals("line 2: TypeError: Cannot read property \"name\" from null", Util.formatException(e));
    }
}
