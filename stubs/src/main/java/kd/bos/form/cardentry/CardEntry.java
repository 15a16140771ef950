// Stand-in for the host's card entry: an entry shown as cards, whose parts can be shown, enabled or styled per row.
package kd.bos.form.cardentry;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        record((visible ? "show " : "hide ") + String.join(",", keys) + " row " + row);
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        record((enable ? "enable " : "disable ") + String.join(",", keys) + " row " + row);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        record("properties " + key + " row " + row + " " + JSON.toJSONString(properties));
    }
}
