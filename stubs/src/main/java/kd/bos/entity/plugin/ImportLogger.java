// Stand-in for the host's import logger: messages per imported row and the count of failed rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private int failed;

    public ImportLogger log(Integer rowNum, String message) {
        logs.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Counts one more failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }
}
