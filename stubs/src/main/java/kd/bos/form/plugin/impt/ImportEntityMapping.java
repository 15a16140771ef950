// Stand-in for the host's import entity mapping: the columns of the import file, by field key.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, Object> cols = new LinkedHashMap<>();

    public Map<String, Object> getCols() {
        return cols;
    }
}
