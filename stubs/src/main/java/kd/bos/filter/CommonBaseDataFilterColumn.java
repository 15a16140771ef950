// Stand-in for the host's basedata filter column: a common filter on a basedata field, matched by the referenced row's id.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends FilterColumn {
    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
