package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * A page request: size (-1 for all), search text, the last id seen, and the ids to keep.
 */
public class PageQuery {
    private int pageSize;
    private String searchKey;
    /** The last id of the previous page; 0 for the first page. */
    private long lasId;
    private List<Long> idList;

    public PageQuery() {
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public long getLasId() {
        return lasId;
    }

    public void setLasId(long lasId) {
        this.lasId = lasId;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
