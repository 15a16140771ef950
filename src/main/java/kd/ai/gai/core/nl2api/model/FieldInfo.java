/*
 * One entry of a data source's fieldInfoList: the business object number and the fields chosen
 * from it, held with no checks.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * The chosen fields of one entity.
 */
public class FieldInfo {
    /** Number of the business object. */
    private String entityNumber;
    private List<PlainField> plainFieldList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<PlainField> getPlainFieldList() {
        return plainFieldList;
    }

    /**
     * Stores the given list reference as is, so a null list stays null.
     */
    public void setPlainFieldList(List<PlainField> plainFieldList) {
        this.plainFieldList = plainFieldList;
    }
}
