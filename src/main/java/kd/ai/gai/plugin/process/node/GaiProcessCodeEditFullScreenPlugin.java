/*
 * Full-screen code editor for a process code node. It loads the code, a sample input map and a
 * parse-JSON flag from the form's custom parameters, and on OK returns the edited code, input text
 * and flag to the parent. The test button runs the code against the sample input: each top-level
 * JSON key is put into an $input map and also filled into the code text through
 * FlowUtils.fillCode. The code is then compiled and evaluated with the engine's script context,
 * and the result is shown in the output editor, optionally reformatted as JSON.
 */
package kd.ai.gai.plugin.process.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.script.Script;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiProcessCodeEditFullScreenPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(GaiProcessCodeEditFullScreenPlugin.class);
    private static final String btnok = "btnok";
    private static final String btncancel = "btncancel";
    private static final String testcodebtn = "testcodebtn";
    private static final String CODEEDITAP = "codeeditap";
    private static final String CODEEDITAP_INPUT = "codeeditap_input";
    private static final String CODEEDITAP_OUTPUT = "codeeditap_output";
    private static final String KEY_ENABLE_PARSE_JSON = "enableparsejson";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{btnok, btncancel, testcodebtn});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String code = (String) fsp.getCustomParam("code");
        Map<String, Object> inputMap = (Map<String, Object>) fsp.getCustomParam("codeInput");
        // A missing enableparsejson parameter counts as false.
        boolean enableParseJson = fsp.getCustomParam(KEY_ENABLE_PARSE_JSON) != null ?
                (boolean) fsp.getCustomParam(KEY_ENABLE_PARSE_JSON) : false;

        CodeEdit codeEdit = getControl(CODEEDITAP);
        if (StringUtils.isNotEmpty(code)) {
            codeEdit.setText(code);
        }
        CodeEdit codeEditInput = getControl(CODEEDITAP_INPUT);
        // The input map is shown as pretty-printed JSON; with no map the input editor starts with
        // an empty object {}.
        codeEditInput.setText(inputMap != null ? JSON.toJSONString(inputMap, true) : "{}");

        this.getModel().setValue(KEY_ENABLE_PARSE_JSON, enableParseJson);
        this.getView().updateView(CODEEDITAP);
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        String buttonOp = button.getKey();
        CodeEdit codeEdit = this.getControl(CODEEDITAP);
        CodeEdit codeEditInput = this.getControl(CODEEDITAP_INPUT);
        CodeEdit codeEditOutput = this.getControl(CODEEDITAP_OUTPUT);
        if (btnok.equals(buttonOp)) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", codeEdit.getText());
            // codeInput goes back as the raw editor text rather than a map, so the parent receives
            // a string even though it passed a map in.
            map.put("codeInput", codeEditInput.getText());

            map.put("enableParseJson", this.getModel().getValue(KEY_ENABLE_PARSE_JSON));
            this.getView().returnDataToParent(map);
            getView().close();
        } else if (btncancel.equals(buttonOp)) {
            getView().close();
        } else if (testcodebtn.equals(buttonOp)) {
            String code = codeEdit.getText();
            String codeInput = codeEditInput.getText();
            Map<String, Object> $input = new HashMap<>();
            // Empty input text skips parsing and runs the code with an empty $input map; text that
            // is not a JSON object stops the test with an error.
            if (StringUtils.isNotEmpty(codeInput)) {
                if (StrUtils.isValidJSONObject(codeInput)) {
                    JSONObject inputJo = JSONObject.parseObject(codeInput);
                    for (String name : inputJo.keySet()) {
                        // Every value is taken as a string, so input {"n": 1} puts the string "1"
                        // into $input under n.
                        String value = inputJo.getString(name);
                        $input.put(name, value);
                        code = FlowUtils.fillCode(code, name, value);
                    }
                } else {
                    getView().showErrorNotification(String.format("输入：%s。不是有效JSONObject，请调整后再测试", codeInput));
                    return;
                }
            }
            // A fresh map is built for each test from a copy of the engine's script context plus
            // $input, so adding $input here leaves Constant.ENGINE.scriptCtx itself unchanged.
            Map<String, Object> scriptCtx = new HashMap<>(10);
            scriptCtx.putAll(Constant.ENGINE.scriptCtx);
            scriptCtx.put("$input", $input);
            Script p = null;
            Object result = null;
            // Compilation and evaluation are caught separately so the user sees which step failed;
            // either failure ends the test without touching the output editor.
            try {
                p = Script.compile(code, scriptCtx);
            } catch (Exception e) {
                log.error("代码编译错误:{}" + e.getMessage(), e);
                getView().showErrorNotification(String.format("代码编译错误:%s", e.getMessage()));
                return;
            }
            try {
                result = p.eval(scriptCtx);
                log.info("code eval result: {}", result);
            } catch (Exception e) {
                log.error("代码执行异常:{}" + e.getMessage(), e);
                getView().showErrorNotification(e.getMessage());
                return;
            }
            String resultStr = StrUtils.getEvalResult(result);
            // With JSON parsing on, an empty result or one that fails to parse as a JSONObject is
            // reported as an error and the output is left as it was; otherwise the parsed object
            // is shown pretty-printed.
            if ((boolean) this.getModel().getValue(KEY_ENABLE_PARSE_JSON)) {
                if (StringUtils.isEmpty(resultStr)) {
                    getView().showErrorNotification(String.format("代码执行结果：%s。不能解析为有效JSONObject。", resultStr));
                    return;
                }
                JSONObject resultJo = null;
                try {
                    resultJo = JSONObject.parseObject(resultStr);
                } catch (Exception e) {
                    log.error("执行结果转JSON异常:{}" + e.getMessage(), e);
                    getView().showErrorNotification(String.format("代码执行结果：%s。不能解析为有效JSONObject。", resultStr));
                    return;
                }
                codeEditOutput.setText(JSON.toJSONString(resultJo, true));

            } else {
                // Without JSON parsing the raw result string is shown, and an empty result leaves
                // the previous output in place.
                if (StringUtils.isNotEmpty(resultStr))
                    codeEditOutput.setText(resultStr);
            }

        }
    }
}
