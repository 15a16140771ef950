/*
 * Opens the group form from the tool info form and checks that a new group takes the org id the
 * opener left in its page cache under createOrg and starts with no parent.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;

class GaiToolGroupFormPluginTest extends HostTest {

    @Test
    void newGroupTakesTheOrgTheOpenerChoseAndStartsAtTheTop() {
        FormView opener = open("gai_tool_info");
        // The org id goes into the opener's page cache before showForm, so it is already there
        // when the group form opens.
        opener.getPageCache().put("createOrg", "100000");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gai_tool_group");
        opener.showForm(p);
        FormView group = current();
        assertEquals(100000L, ((DynamicObject) group.getModel().getValue("org")).getPkValue());
        assertNull(group.getModel().getValue("parent"));
    }
}
