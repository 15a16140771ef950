// Stand-in for the host's custom control: the data sent to its client component (recorded as JSON) and the events it sends back.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.standin.FormView;

public class CustomControl extends Control {
    private Object data;

    /** The data last sent to the client component. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("data " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** The client component sends an event: every plug-in of the page hears it in customEvent. */
    public void customEvent(String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, getKey(), eventName, eventArgs);
        for (IFormPlugin p : new java.util.ArrayList<>(((FormView) getView()).plugins())) {
            p.customEvent(args);
        }
    }
}
