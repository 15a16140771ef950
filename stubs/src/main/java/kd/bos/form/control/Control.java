// Stand-in for the host's control: a keyed part of a form that keeps what it is told and raises clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.standin.FormView;
import kd.bos.standin.Meta;

public class Control implements ISuportClick {
    private String key;
    private String id;
    private transient IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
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

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A person clicks this control: before-click, then click, for every listener, then the operation it is bound to. */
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
        // a button the form's metadata binds to an operation ("itemOps") runs it, as the host's
        com.alibaba.fastjson.JSONObject ops = view instanceof FormView ? ((FormView) view).meta().json.getJSONObject("itemOps") : null;
        if (ops != null && ops.containsKey(key)) {
            view.invokeOperation(ops.getString(key));
        }
    }

    /** A new request's plug-ins register anew: the listeners the last request's registered go. */
    public void dropListeners() {
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().contains("listener")) {
                    try {
                        f.setAccessible(true);
                        ((List<?>) f.get(this)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Whether a listener already hears this control's item clicks. */
    public boolean hasItemClickListener(ItemClickListener listener) {
        return itemClickListeners.contains(listener);
    }

    /**
     * A person clicks an item of this control (a toolbar item, a bar button): before-item-click,
     * item-click, then the form's operation of the item's key, when the form has one.
     */
    public void itemClick(String itemKey) {
        itemClick(itemKey, operationOf(itemKey));
    }

    protected void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                record("item " + itemKey + " cancelled");
                return;
            }
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
        if (!operationKey.isEmpty() && view != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** The operation key of an item: the one the form's metadata maps it to ("itemOps"), else the item's key when the form has that operation, else "". */
    protected String operationOf(String itemKey) {
        if (view instanceof kd.bos.mvc.list.ListView && itemKey != null) {
            return ((kd.bos.mvc.list.ListView) view).operationOf(itemKey);
        }
        if (view instanceof FormView && itemKey != null) {
            Meta meta = ((FormView) view).meta();
            com.alibaba.fastjson.JSONObject itemOps = meta.json.getJSONObject("itemOps");
            if (itemOps != null && itemOps.containsKey(itemKey)) {
                return itemOps.getString(itemKey);
            }
            if (meta.opType(itemKey) != null || meta.entityMeta().opType(itemKey) != null) {
                return itemKey;
            }
        }
        return "";
    }

    public void setVisible(String key, boolean visible) {
        view.setVisible(visible, key);
    }

    /** True when the form's design hides this control (metadata "hidden"); hiding it at run time does not change it. */
    public boolean isInvisible() {
        return view instanceof FormView && ((FormView) view).hiddenByDesign(key);
    }

    public String getCustomeStyles() {
        Map<String, Object> meta = ((FormView) view).controlMetadata(key);
        Object v = meta.get("cstyles");
        return v == null ? null : v.toString();
    }
}
