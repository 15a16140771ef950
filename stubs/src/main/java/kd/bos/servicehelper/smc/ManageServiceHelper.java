// Stand-in for the host's app management service: disabled apps come from the "apps.disabled" setting (ids, comma-separated).
package kd.bos.servicehelper.smc;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.standin.Settings;

public final class ManageServiceHelper {
    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledAppIds() {
        String ids = Settings.get("apps.disabled");
        if (ids == null || ids.isBlank()) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
