// Stand-in for the host's control: a keyed part of a form that keeps what it is told and raises clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.standin.FormView;

public class Control {
    private String key;
    private transient IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Writes a line to the view's record of what a person sees. */
    protected void record(String what) {
        if (view instanceof FormView) {
            ((FormView) view).record(key + ": " + what);
        }
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A person clicks this control: before-click, then click, for every listener. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    public void setVisible(String key, boolean visible) {
        view.setVisible(visible, key);
    }

    public String getCustomeStyles() {
        Map<String, Object> meta = ((FormView) view).controlMetadata(key);
        Object v = meta.get("cstyles");
        return v == null ? null : v.toString();
    }
}
