// Stand-in for the host's code-rule service: numbers from a counter per entity kept in the store.
package kd.bos.servicehelper.coderule;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /**
     * The entity's code rule: its metadata may give "codeRule": {"prefix": "AG", "length": 6};
     * without it the numbers are six digits with no prefix.
     */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        JSONObject rule = Meta.get(entity).entityMeta().json.getJSONObject("codeRule");
        String prefix = rule == null || rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule == null || rule.getInteger("length") == null ? 6 : rule.getIntValue("length");
        return new CodeRuleInfo(Meta.get(entity).entityMeta().id, prefix, length);
    }

    /** Takes the next number of the rule. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        return next(rule, true);
    }

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return next(getCodeRule(entity, obj, orgId), true);
    }

    /** The number getNumber would take next, without taking it. */
    public static String readNumber(String entity, DynamicObject obj, String orgId) {
        return next(getCodeRule(entity, obj, orgId), false);
    }

    /** The counter's next value whose number no stored row of the entity has yet. */
    private static synchronized String next(CodeRuleInfo rule, boolean take) {
        String counter = "coderule." + rule.getBizObjectId().toLowerCase();
        long value = Store.get().counter(counter);
        String number;
        boolean hasNumber = Meta.get(rule.getBizObjectId()).type("number") != null;
        do {
            value++;
            number = rule.getPrefix() + String.format("%0" + rule.getLength() + "d", value);
        } while (hasNumber && QueryServiceHelper.exists(rule.getBizObjectId(), new QFilter("number", "=", number).toArray()));
        if (take) {
            Store.get().setCounter(counter, value);
        }
        return number;
    }
}
