// Stand-in for the host's query-exceed-max-count event: a list query found more rows than the list may count.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryExceedMaxCountEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public QueryExceedMaxCountEvent(Object source) {
        super(source);
    }
}
