// Stand-in for the host's query-exceed-max-count listener of a list control.
package kd.bos.list.events;

public interface QueryExceedMaxCountListener {
    void queryExceedMaxCount(QueryExceedMaxCountEvent evt);
}
