// Stand-in for the host's form configuration: the caption of a form, the list form its lookups open and its plug-ins.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LocaleString caption;
    private final String f7ListFormId;
    private final java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();

    public FormConfig(LocaleString caption, String f7ListFormId) {
        this.caption = caption;
        this.f7ListFormId = f7ListFormId;
    }

    private String entityTypeId;

    /** The stored entity the form edits, or null for a plain dialog. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    /** The form's plug-ins, in the order they run; changeable in place. */
    public java.util.List<kd.bos.entity.plugin.Plugin> getPlugins() {
        return plugins;
    }
}
