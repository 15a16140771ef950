// Stand-in for the host's search box: a person's search raises search-enter with the text and the fields searched (number and name).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private static final List<String> FIELDS = Arrays.asList("number", "name");

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** A person types text into the box and presses enter. */
    public void search(String text) {
        List<Map<String, Object>> searchFields = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            Map<String, Object> field = new HashMap<>();
            field.put("fieldName", new ArrayList<>(FIELDS));
            field.put("value", new ArrayList<>(Collections.singletonList(text)));
            searchFields.add(field);
        }
        SearchEnterEvent evt = new SearchEnterEvent(this, text, new ArrayList<>(FIELDS), searchFields);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
