// Stand-in for the host's before-export-file event: raised before a list export writes its file.
package kd.bos.form.events;

import java.io.File;
import java.util.Map;

public class BeforeExportFileEvent extends ExportFileEvent {
    private static final long serialVersionUID = 1L;

    public BeforeExportFileEvent(Object source, File file, Map<String, String> customHeaderMap) {
        super(source, file, customHeaderMap);
    }
}
