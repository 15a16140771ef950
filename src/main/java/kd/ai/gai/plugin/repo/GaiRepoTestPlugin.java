/*
 * Customizes the entryentity grid when a new form is created. It renames the header of datafield1
 * to 指标名称 and hides datafield3, both through EntryGrid.setColumnProperty.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiRepoTestPlugin extends AbstractFormPlugin {
    public static final String KEY_ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        changeHeaderNames("datafield1", "指标名称");
        hiddenColumn("datafield3");
    }

    private void changeHeaderNames(String field, String name) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);

        // The header property is given a LocaleString rather than a plain String.
        entryGrid.setColumnProperty(field,
                "header",
                new LocaleString(name));
    }

    private void hiddenColumn(String field) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        // "vi" is the column visibility property
        entryGrid.setColumnProperty(field,
                "vi",
                false);
    }
}
