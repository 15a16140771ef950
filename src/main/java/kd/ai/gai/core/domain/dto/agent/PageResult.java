/*
 * Pairs one page of items of any type with a total count.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * One page of results.
 */
public class PageResult<T> {
    private List<T> list;
    /**
     * Primitive, so 0 until set, while list stays null until set.
     */
    private long total;

    public PageResult() {
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
