// Stand-in for the host's new-entry operation: adds a row to an entry of the form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    private String entityId;

    /** The entry the row is added to. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
