// Stand-in for the host's container control: holds child controls; client metadata inserted at run time is kept and recorded.
package kd.bos.form.container;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** The child controls; the list may be changed in place. */
    public List<Control> getItems() {
        return items;
    }

    /** Sends the client metadata of new child controls, inserted at the given index. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        record("insert controls at " + index + " " + JSON.toJSONString(controls));
    }
}
