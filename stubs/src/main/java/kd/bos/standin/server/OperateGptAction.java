// Stand-in for an app's custom action class (IGPTAction) that a custom-operation node names: runs a host operation on business rows.
package kd.bos.standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The action's name is the operation (audit, submit, ...), run on the rows of the entity the
 * parameter "entity" names whose numbers the parameter "numbers" lists (comma-separated); answers
 * the ids it succeeded on ("successIds") and the operation's message.
 */
public class OperateGptAction implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String entity = params.get("entity");
        String[] numbers = StringUtils.split(StringUtils.defaultString(params.get("numbers")), ", ");
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,number", new QFilter[] {new QFilter("number", "in", numbers)});
        OperationResult result = OperationServiceHelper.executeOperate(action, entity, rows, OperateOption.create());
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("successIds", StringUtils.join(result.getSuccessPkIds(), ","));
        answer.put("message", StringUtils.defaultString(result.getMessage()));
        return answer;
    }
}
