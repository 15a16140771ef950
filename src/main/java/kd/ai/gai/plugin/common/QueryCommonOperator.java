/*
 * Works on data-source metadata given as fastjson text, where a fieldInfoList holds one entry per
 * entity and each entry lists its plain fields. One helper strips fields by id from the raw JSON
 * text. Two others map the text to DataSourceMetadata and pick out the plain fields of one entity,
 * and parseObj turns assorted inputs into a JSONObject. Field is a plain holder of string
 * properties with getters and setters; none of these helpers use it.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;

import org.apache.commons.lang3.StringUtils;

public class QueryCommonOperator {

    /**
     * Every property is a string that stays null until its setter is called.
     */
    public static class Field {
        private static final long serialVersionUID = 1L;

        private String fieldId;
        private String fieldName;
        private String fieldType;
        private String operator;
        private String isInput;
        private String refrese;
        private String intputValue;

        public Field() {

        }

        public String getIsInput() {
            return isInput;
        }

        public void setIsInput(String isInput) {
            this.isInput = isInput;
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getRefrese() {
            return refrese;
        }

        public void setRefrese(String refrese) {
            this.refrese = refrese;
        }

        public String getIntputValue() {
            return intputValue;
        }

        public void setIntputValue(String intputValue) {
            this.intputValue = intputValue;
        }
    }

    /**
     * Parses the text, then in every fieldInfoList entry removes each plain field whose fieldId
     * exactly equals fieldName, so every match across all entities is removed, not only the first.
     * For [{fieldId:"a"},{fieldId:"b"}] and "a", only b remains. Returns the re-serialized JSON,
     * or an empty string when parsing yields null.
     */
    public static String reomveFieldId(String jsonString, String fieldName) {
        JSONObject root = JSONObject.parseObject(jsonString);
        if (root != null) {
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");

            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                Iterator<Object> iterator = plainFieldList.iterator();

                while (iterator.hasNext()) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");
                    if (fieldId.equals(fieldName)) {
                        // Removal goes through the iterator so the list can shrink while it is
                        // being walked without a ConcurrentModificationException.
                        iterator.remove();

                    }
                }
            }
        }
        return root == null ? "" : root.toJSONString();
    }

    public static List<PlainField> getPlainFieldListFromMetadata(String entityNumber, String modelStr) {
        // This empty list is what comes back when modelStr is null or empty, or when no entity
        // matches.
        List<PlainField> plainFieldList = new ArrayList<>();
        DataSourceMetadata model = null;
        if (StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();

            // Entity numbers match ignoring case, so "Bd_Material" finds "bd_material"; only the
            // first match counts.
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> {
                return e.getEntityNumber().equalsIgnoreCase(entityNumber);
            }).findFirst();

            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                // The list owned by the parsed model is returned as is.
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

    /**
     * Null gives null, and an existing JSONObject comes back as the same instance. A string is
     * parsed as JSON text. Any other object is serialized with fastjson and parsed again, yielding
     * a new JSONObject of its properties.
     */
    public static JSONObject parseObj(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        } else if (obj instanceof String) {
            return JSONObject.parseObject(obj.toString());
        } else {
            return JSONObject.parseObject(JSON.toJSONString(obj));
        }
    }

    /**
     * Takes the same steps as getPlainFieldListFromMetadata, so it returns the same fields for the
     * same arguments.
     */
    public static List<PlainField> getFilterPlainFieldListFromMetadata(String entityNumber, String modelStr) {
        List<PlainField> plainFieldList = new ArrayList<>();
        DataSourceMetadata model = null;
        if (StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();

            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> {
                return e.getEntityNumber().equalsIgnoreCase(entityNumber);
            }).findFirst();

            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

}
