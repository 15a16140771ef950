// Stand-in for the host's selected-items list: the items a person picked in a lookup, which a person may remove or reorder.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private final List<F7SelectedListSortListener> sortListeners = new ArrayList<>();

    /** Shows these items; the plug-ins send the whole selection each time, which takes the place of what was shown. */
    public void addItems(List<ValueTextItem> newItems) {
        items.clear();
        items.addAll(newItems);
        List<String> shown = new ArrayList<>();
        for (ValueTextItem item : items) {
            shown.add(item.getValue() + " " + item.getText());
        }
        record("items " + shown);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public void addF7SelectedListSortListener(F7SelectedListSortListener listener) {
        sortListeners.add(listener);
    }

    /** A person removes the item with this value, or every item for null. */
    public void remove(String value) {
        if (value == null) {
            items.clear();
        } else {
            items.removeIf(i -> value.equals(i.getValue()));
        }
        record(value == null ? "removed all" : "removed " + value);
        F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(evt);
        }
    }

    /** A person puts the items in this order of values. */
    public void sort(List<String> values) {
        items.sort((a, b) -> Integer.compare(values.indexOf(a.getValue()), values.indexOf(b.getValue())));
        record("sorted " + values);
        F7SelectedListSortEvent evt = new F7SelectedListSortEvent(this, values);
        for (F7SelectedListSortListener l : new ArrayList<>(sortListeners)) {
            l.sort(evt);
        }
    }
}
