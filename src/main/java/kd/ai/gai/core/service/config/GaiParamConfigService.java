/*
 * Reads and writes named parameters, one row per name, through find, which loads by exact name and
 * takes the first row when several match. Each value is stored twice: value_tag holds all of it
 * and value holds at most 255 characters, and reads prefer value_tag while it is not empty.
 */
package kd.ai.gai.core.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The product's named parameters, kept in gai_n2a_param_config (name, value, value_tag).
 */
public final class GaiParamConfigService {
    private static final String ENTITY = "gai_n2a_param_config";
    /**
     * Length kept in the value column; longer values survive whole only in value_tag.
     */
    private static final int SHORT_VALUE_LENGTH = 255;

    private GaiParamConfigService() {
    }

    private static DynamicObject find(String name) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "name,value,value_tag,description",
                new QFilter[]{new QFilter("name", "=", name)});
        return rows.length == 0 ? null : rows[0];
    }

    /** The value of a parameter, or null when it is not set. */
    public static String getConfigValue(String name) {
        DynamicObject row = find(name);
        if (row == null) {
            return null;
        }
        String text = row.getString("value_tag");
        // An empty or null value_tag falls back to value.
        return text == null || text.isEmpty() ? row.getString("value") : text;
    }

    /** Sets a parameter; the description, when given, is kept with it. */
    public static void save(String name, String value, String description) {
        DynamicObject row = find(name);
        // A new row is made only when find has none, so saving an existing name updates that row.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("name", name);
        }
        // A 300-character value puts its first 255 characters into value and all 300 into
        // value_tag; a null value clears both columns.
        row.set("value", value != null && value.length() > SHORT_VALUE_LENGTH ? value.substring(0, SHORT_VALUE_LENGTH) : value);
        row.set("value_tag", value);
        // A null description leaves the stored description as it is.
        if (description != null) {
            row.set("description", description);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void delete(String name) {
        // Deletes every row of that name, while find reads only the first.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("name", "=", name)});
    }
}
