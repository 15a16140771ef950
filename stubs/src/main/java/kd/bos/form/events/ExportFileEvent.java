// Stand-in for the host's export-file event: the file a list export wrote, and the column headers it uses.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final File file;
    private final Map<String, String> customHeaderMap;

    public ExportFileEvent(Object source, File file, Map<String, String> customHeaderMap) {
        super(source);
        this.file = file;
        this.customHeaderMap = customHeaderMap == null ? new LinkedHashMap<>() : customHeaderMap;
    }

    public File getFile() {
        return file;
    }

    /** Column headers by field key; a plug-in may change them before the file is written. */
    public Map<String, String> getCustomHeaderMap() {
        return customHeaderMap;
    }
}
