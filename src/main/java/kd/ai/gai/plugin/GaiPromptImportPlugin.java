/*
 * Batch import plugin that matches existing records by id and number.
 */
package kd.ai.gai.plugin;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class GaiPromptImportPlugin extends BatchImportPlugin {
    public String getDefaultKeyFields() {
        return "id,number";
    }
}
