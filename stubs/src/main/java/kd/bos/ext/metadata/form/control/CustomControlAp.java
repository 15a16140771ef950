// Stand-in for the host's custom-control metadata.
package kd.bos.ext.metadata.form.control;

import kd.bos.entity.CtlSchemaInfo;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class CustomControlAp extends ControlAp {
    public void setCtlSchemaInfo(CtlSchemaInfo schema) {
        put("ctlSchema", com.alibaba.fastjson.JSON.toJSON(schema));
    }

    @Override
    protected Control newControl() {
        return new CustomControl();
    }
}
