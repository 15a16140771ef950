package kd.ai.gai.core.repo.entity;

/**
 * The result of a repository data query: the data found and how many records there are in all.
 *
 * @param <T> type of the data
 */
public class QueryDataResult<T> {
    private T data;
    /** Number of records matching the query, over all pages. */
    private long total;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
