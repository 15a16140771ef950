// Stand-in for the host's form metadata cache: the list configuration of an entity, read from its metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The list configuration of an entity; its lookups open the host's lookup list. */
    public static FormConfig getListFormConfig(String entityNumber) {
        Meta meta = Meta.get(entityNumber);
        return new FormConfig(new LocaleString(meta.name), BasedataEdit.LOOKUP_FORM);
    }
}
