/*
 * Covers the third-party check service bill. Services are created through a picker of check types,
 * and at most one may be enabled at a time. The helper saves enabled, audited types that open this
 * service's form. The tests then script the list, the picker and the bill through HostTest's
 * command calls, and count the enabled rows in the Store.
 */
package kd.ai.gai.plugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiThirdCheckServiceTest extends HostTest {

    /**
     * Called with one argument, this overload is chosen over the inherited varargs command method,
     * so type("T1") saves a type while type("op new", ...) runs commands.
     */
    private static DynamicObject type(String number) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("gai_thirdcheck_type");
        type.set("number", number);
        type.set("name", number);
        type.set("formid", "gai_thirdcheck_service");
        type.set("enable", "1");
        type.set("status", "C");
        Store.get().save(type);
        return type;
    }

    @Test
    void createsAServiceOfAPickedTypeAndEnablesAtMostOne() {
        type("list gai_thirdcheck_service", "op new");
        assertEquals("gai_thirdcheck_service", current().getFormId()); // the preset type's form, at once
        current().close();
        type("T1");
        DynamicObject t2 = type("T2");
        type("list gai_thirdcheck_service", "op new");
        FormView picker = current();
        // With T1 and T2 added, the picker lists three rows, the preset type among them, instead
        // of opening the form directly.
        assertTrue(picker.shown().stream().anyMatch(s -> s.contains("rows 3 of 3")), picker.shown().toString());
        type("select " + t2.getPkValue(), "click btnok");
        FormView bill = current();
        assertEquals(t2.getPkValue(), ((DynamicObject) bill.getModel().getValue("type")).getPkValue());
        type("set number S1", "set name 审核一", "op save", "op enable", "close");
        type("list gai_thirdcheck_service", "op new");
        // S2 is saved and then enabled while S1 is still enabled. This must be refused with a
        // message and leave exactly one enabled row.
        type("select " + t2.getPkValue(), "click btnok", "set number S2", "set name 审核二", "op save", "op enable");
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("已有启用的机审服务")), current().shown().toString());
        long enabled = Store.get().loadAll("gai_thirdcheck_service").stream().filter(s -> "1".equals(s.getString("enable"))).count();
        assertEquals(1, enabled);
        assertFalse(Store.get().loadAll("gai_thirdcheck_service").isEmpty());
    }

    @Test
    void twoServicesEnabledTogetherFromTheListAreNotBothEnabled() {
        DynamicObject s1 = row("gai_thirdcheck_service", "number", "S1", "name", "S1", "enable", "0");
        DynamicObject s2 = row("gai_thirdcheck_service", "number", "S2", "name", "S2", "enable", "0");
        // Both rows are selected in one list operation, so the one-enabled rule must hold within a
        // single batch, not only against rows already stored.
        type("list gai_thirdcheck_service", "select " + s1.getPkValue() + " " + s2.getPkValue(), "op enable");
        long enabled = Store.get().loadAll("gai_thirdcheck_service").stream().filter(s -> "1".equals(s.getString("enable"))).count();
        assertTrue(enabled <= 1, current().shown().toString());
    }
}
