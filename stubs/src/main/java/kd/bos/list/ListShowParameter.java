// Stand-in for the host's list show parameter: which list form to open for which entity, lookup or not, with which filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Meta;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showTitle = true;
    private boolean showApproved;
    private boolean showUsed;
    private List<Object> selectedRows = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The entity whose rows the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** A lookup list returns the rows a person picks to the form that opened it. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setMultiSelect(Boolean multiSelect) {
        this.multiSelect = Boolean.TRUE.equals(multiSelect);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Only audited rows (status C) are offered. */
    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    /** Only enabled rows are offered. */
    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** The keys of the rows that start selected. */
    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] keys) {
        this.selectedRows = keys == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(keys));
    }

    /**
     * The list's configuration: the entity's caption and lookup list form, and the plug-ins of the
     * list form followed by the entity's list plug-ins.
     */
    @Override
    public FormConfig getFormConfig() {
        FormConfig config = FormMetadataCache.getListFormConfig(billFormId);
        List<String> classes = new ArrayList<>();
        if (getFormId() != null) {
            classes.addAll(Meta.get(getFormId()).plugins);
        }
        for (String cls : Meta.get(billFormId).listPlugins) {
            if (!classes.contains(cls)) {
                classes.add(cls);
            }
        }
        for (String cls : classes) {
            config.getPlugins().add(new Plugin(cls));
        }
        return config;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }
}
