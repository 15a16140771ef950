// Stand-in for the host's tab control: activates pages and raises tab-select when a person picks one.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The page makes a tab page active. */
    public void activeTab(String tabKey) {
        record("active tab " + tabKey);
    }

    /** A person picks a tab page: the listeners hear of it. */
    public void selectTab(String tabKey) {
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }
}
