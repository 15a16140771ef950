// Stand-in for the host's data-set columns.
package kd.bos.algo;

public interface RowMeta {
    String[] getFieldNames();

    int getFieldCount();

    default Field[] getFields() {
        String[] names = getFieldNames();
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i]);
        }
        return fields;
    }
}
