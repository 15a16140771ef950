// Stand-in for the host's search-enter event: the typed text and the fields searched.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final List<String> fieldNames;
    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text, List<String> fieldNames, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.fieldNames = fieldNames == null ? new ArrayList<>() : fieldNames;
        this.searchFields = searchFields == null ? new ArrayList<>() : searchFields;
    }

    public String getText() {
        return text;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
