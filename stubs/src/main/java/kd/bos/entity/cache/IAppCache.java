// Stand-in for the host's app cache: values by key, shared by the whole process.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
