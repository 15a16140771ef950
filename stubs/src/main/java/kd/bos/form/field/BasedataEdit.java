// Stand-in for the host's basedata field editor: before-F7-select, then the lookup list of the field's basedata.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    /** The host's lookup list form. */
    public static final String LOOKUP_FORM = "bos_listf7";

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * A person opens the lookup of the field (in the given row of its entry, or -1): the listeners
     * may set up the lookup list, which then opens; the rows picked there become the field's value.
     */
    public void openLookup(int row) {
        DynamicProperty property = property();
        if (property == null) {
            throw new IllegalStateException("no field " + getKey() + " on " + getView().getFormId());
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId(LOOKUP_FORM);
        lookup.setBillFormId(property.getRefEntity());
        lookup.setLookUp(true);
        lookup.setMultiSelect(property.getKind().startsWith("mulbasedata"));
        lookup.setCloseCallBack(new CloseCallBack(LookupReturn.class.getName(), getKey() + "|" + row));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, lookup);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        lookup.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        getView().showForm(lookup);
    }

    private DynamicProperty property() {
        for (Map.Entry<String, EntityType> e : getView().getModel().getDataEntityType().getAllEntities().entrySet()) {
            DynamicProperty p = e.getValue().getProperty(getKey());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Takes the rows picked in the lookup list into the field that opened it. */
    public static class LookupReturn implements IFormPlugin {
        private IFormView view;

        @Override
        public void setView(IFormView view) {
            this.view = view;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            if (e.getReturnData() == null) {
                return;
            }
            String[] target = e.getActionId().split("\\|");
            List<Object> pks = new ArrayList<>();
            Collection<?> picked = e.getReturnData() instanceof Collection ? (Collection<?>) e.getReturnData()
                    : java.util.Collections.singletonList(e.getReturnData());
            for (Object o : picked) {
                pks.add(o instanceof ListSelectedRow ? ((ListSelectedRow) o).getPrimaryKeyValue()
                        : o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
            }
            if (pks.isEmpty()) {
                return;
            }
            BasedataEdit edit = view.getControl(target[0]);
            DynamicProperty property = edit.property();
            Object value = property.getKind().startsWith("mulbasedata") ? pks.toArray() : pks.get(0);
            view.getModel().setValue(target[0], value, Integer.parseInt(target[1]));
        }
    }
}
