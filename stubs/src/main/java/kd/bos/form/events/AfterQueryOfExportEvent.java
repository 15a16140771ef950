// Stand-in for the host's after-query-of-export event: raised once a list export has queried its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterQueryOfExportEvent(Object source) {
        super(source);
    }
}
