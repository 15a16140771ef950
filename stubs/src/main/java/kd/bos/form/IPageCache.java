// Stand-in for the host's page cache: string values that live as long as the page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(java.util.List<String> keys);

    Map<String, String> getAll();
}
