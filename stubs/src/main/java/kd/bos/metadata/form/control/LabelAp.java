// Stand-in for the host's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/**
 * Label metadata whose tips are stored as JSON.
 */
public class LabelAp extends ControlAp {
    public void setAutoTextWrap(boolean autoTextWrap) {
        put("autoTextWrap", autoTextWrap);
    }

    public void setCtlTips(Tips tips) {
        put("ctlTips", com.alibaba.fastjson.JSON.toJSON(tips));
    }

    @Override
    protected Control newControl() {
        return new Label();
    }
}
