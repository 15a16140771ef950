// Stand-in for the host's form metadata cache: the list configuration of an entity, read from its metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The configuration of a form: its caption and, for a form that edits a stored entity, that entity. */
    public static FormConfig getFormConfig(String formId) {
        Meta meta = Meta.get(formId);
        FormConfig config = new FormConfig(new LocaleString(meta.name), BasedataEdit.LOOKUP_FORM);
        config.setEntityTypeId(meta.entity);
        return config;
    }

    /** The list configuration of an entity; its lookups open the host's lookup list. */
    public static FormConfig getListFormConfig(String entityNumber) {
        Meta meta = Meta.get(entityNumber);
        return new FormConfig(new LocaleString(meta.name), BasedataEdit.LOOKUP_FORM);
    }
}
