// Stand-in for the host's data-set columns.
package kd.bos.algo;

public interface RowMeta {
    String[] getFieldNames();

    int getFieldCount();
}
