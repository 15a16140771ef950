/*
 * Turns flat field descriptions into nested parameter definition trees and computes dotted names
 * for rows of a parameter grid. convertPlainFieldToParamDefinition is the entry point: it sends
 * each field through buildFieldParamTree, which splits dotted field ids into object nodes and
 * shares a path-to-node map across calls so that fields with a common prefix end up under one
 * node. setChildParam and putMustProperties fill in children and the required flag, and
 * getEntityListByPath decides which path segments become arrays of objects. getParamFullName works
 * on its own, walking pid links between grid rows.
 */
package kd.ai.gai.plugin.flow.config.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;

public class ParamDefinitionUtils {

    public static String getParamFullName(DynamicObjectCollection rows, String nameProp, int rowIndex) {
        DynamicObject rowData = rows.get(rowIndex);
        // The dotted path is built by recursing from a row to its parent; a row whose pid is blank
        // or "0" is a root and yields just its name.
        String parentId = rowData.getString("pid");
        String name = rowData.getString(nameProp);
        if (StringUtils.isBlank(parentId) || "0".equals(parentId)) {
            return name;
        }
        // Each row's primary key text is mapped to its row so the pid can be resolved;
        // Collectors.toMap throws IllegalStateException if two rows share a key.
        Map<String, DynamicObject> rowDataMap =
            rows.stream().collect(Collectors.toMap(row -> row.getPkValue().toString(), row -> row));
        if (rowDataMap.containsKey(parentId)) {
            DynamicObject parentRowData = rowDataMap.get(parentId);
            // The parent's index is its 1-based seq minus one, so this relies on seq matching the
            // row's position; for example a row 'id' whose parent is the top-level 'user' at seq 2
            // recurses on index 1 and returns 'user.id'.
            return getParamFullName(rows, nameProp, parentRowData.getInt("seq") - 1) + "." + name;
        }
        // A pid that matches no row falls back to the bare name.
        return name;
    }

    public static List<ParamDefinition> convertPlainFieldToParamDefinition(List<PlainField> plainFields) {
        // Null or empty input yields an empty list.
        if (plainFields == null || plainFields.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<ParamDefinition> result = new ArrayList<>(10);
        ArrayParamDefinition resultNode = null;
        //1.遍历平铺字段
        List<ParamDefinition> paramList = new ArrayList<>(plainFields.size());
        Map<String, ParamDefinition> allParamMap = new HashMap<>(plainFields.size());
        for (PlainField plainField : plainFields) {
            //fieldKey为must的字段直接作为顶层参数，不构建树结构
            if ("must".equals(plainField.getFieldKey())) {
                // Fields keyed 'must' go straight to the top level as single nodes, with no dot
                // splitting. If one has id 'result' and is built as an array, it becomes the node
                // that receives all other fields, and a later such field replaces an earlier one.
                ParamDefinition param = VarParamConverter.createParamDefinitionByType(plainField.getFieldId(), plainField.getFieldType());
                param.setDescription(plainField.getFieldName());
                if ("result".equals(plainField.getFieldId()) && param instanceof ArrayParamDefinition) {
                    resultNode = (ArrayParamDefinition)param;
                }
                result.add(param);
                continue;
            }
            // A tree root comes back only when the field created a new root; fields that attach
            // under an existing node return null and add nothing here.
            ParamDefinition param = buildFieldParamTree(plainField, allParamMap);
            if (param != null) {
                paramList.add(param);
            }
        }

        //没有result数组节点时字段输出到顶层，否则作为result元素的属性
        if (resultNode == null) {
            result.addAll(paramList);
        } else {
            // The item definition is cast to ObjectParamDefinition and its properties are replaced
            // with the collected roots, so the other fields describe each element of the result
            // array instead of sitting beside it.
            ObjectParamDefinition itemDefinition = (ObjectParamDefinition)resultNode.getItemDefinition();
            itemDefinition.setProperties(paramList);
        }
        return result;
    }

    /*
     * 输入：单个的平铺字段信息
     * 输出：返回树结构节点对象
     */
    private static ParamDefinition buildFieldParamTree(PlainField plainField, Map<String, ParamDefinition> allParamMap) {
        String paramName = plainField.getFieldId();
        String paramType = plainField.getFieldType();
        String paramDesc = plainField.getFieldName();
        // Segments of the entity path after the first one name the nodes that must become arrays
        // of objects.
        List<String> entities = getEntityListByPath(plainField.getEntityKey());
        //指定的字段不含. 就是在根节点的非对象字段
        if (paramName.lastIndexOf(".") < 0) {
            // A dotless id is a root-level leaf, keyed in the map by its id.
            ParamDefinition paramDefinition = VarParamConverter.createParamDefinitionByType(paramName, paramType);
            paramDefinition.setDescription(paramDesc);
            putMustProperties(paramDefinition, plainField);
            allParamMap.put(paramName, paramDefinition);
            return paramDefinition;
        }
        //变量.切割后，倒序逐级生成树结构
        String[] paramNames = paramName.split("\\.");
        ParamDefinition tempParam = null;
        // Walks from the leaf up to the first segment, carrying the node built so far in
        // tempParam. For 'a.b.c' then 'a.b.d', the first call creates c, then b holding c, then a
        // holding b, and returns a; the second creates d, finds 'a.b' in the map, appends d to b
        // and returns null.
        for (int i = paramNames.length - 1; i >= 0; i--) {
            if (i == paramNames.length - 1) {
                //最后一个节点是非对象类型数据，使用传入的类型赋值，设置值和说明
                ParamDefinition paramDefinition = VarParamConverter.createParamDefinitionByType(paramNames[i], paramType);
                paramDefinition.setDescription(paramDesc);
                putMustProperties(paramDefinition, plainField);
                tempParam = paramDefinition;
                allParamMap.put(paramName, paramDefinition);
            } else {
                //中间节点是对象，需要判断节点是否已经存在集合中，存在更新子节点，不存在创建后设置子节点
                String pathKey = StringUtils.join(paramNames, ".", 0, i + 1);
                if (allParamMap.containsKey(pathKey)) {
                    ParamDefinition paramDefinition = allParamMap.get(pathKey);
                    setChildParam(paramDefinition, tempParam);
                    allParamMap.put(pathKey, paramDefinition);
                    //节点已存在，返回空值，避免重复输出到根
                    return null;
                } else {
                    ParamDefinition paramDefinition;
                    // A segment named in the entity list becomes an array whose items are an
                    // object named 'item', so its child lands among that item's properties.
                    if (entities.contains(paramNames[i])) {
                        paramDefinition =
                                ParamDefinitionBuilder.objectArray(paramNames[i], new ObjectParamDefinition("item")).build();
                    } else {
                        paramDefinition = ParamDefinitionBuilder.object(paramNames[i]).build();
                    }
                    setChildParam(paramDefinition, tempParam);
                    // The new intermediate node takes the required flag of the field that created
                    // it.
                    putMustProperties(paramDefinition, plainField);
                    allParamMap.put(pathKey, paramDefinition);
                    //是根节点时返回根节点
                    if (i == 0) {
                        return paramDefinition;
                    } else {
                        tempParam = paramDefinition;
                    }
                }
            }
        }
        return null;
    }
    
    private static void putMustProperties(ParamDefinition paramDefinition, PlainField plainField) {
        // Only when must is set, the node's custom properties are replaced with a map holding a
        // single isMust entry in its text form.
        if (plainField.getMust() != null) {
            Map<String, String> mustProperties = new HashMap<>(1);
            mustProperties.put("isMust", String.valueOf(plainField.getMust()));
            paramDefinition.setCustomProperties(mustProperties);
        }
    }

    private static List<String> getEntityListByPath(String entityPath) {
        // A blank path or one with no dot gives no array segments; otherwise the first segment is
        // dropped, so 'bill.entry.sub' gives entry and sub.
        if (StringUtils.isBlank(entityPath) || entityPath.lastIndexOf(".") < 0) {
            return new ArrayList<>(0);
        }
        String[] entities = entityPath.split("\\.");
        List<String> entityList = new ArrayList<>();
        for (int i = 0; i < entities.length; i++) {
            if (i == 0) {
                continue;
            } else {
                entityList.add(entities[i]);
            }
        }
        return entityList;
    }

    private static void setChildParam(ParamDefinition param, ParamDefinition childParam) {
        if (param instanceof ArrayParamDefinition) {
            ObjectParamDefinition itemDefinition = (ObjectParamDefinition)((ArrayParamDefinition)param).getItemDefinition();
            // Both branches copy the current properties into a new list before adding, because the
            // empty case stores an immutable singleton list that a later append could not change
            // in place; a parent that is neither an array nor an object is left as it is, and the
            // child is dropped.
            List<ParamDefinition> properties = new ArrayList<>(itemDefinition.getProperties());
            if (properties.isEmpty()) {
                properties = Collections.singletonList(childParam);
            } else {
                properties.add(childParam);
            }
            itemDefinition.setProperties(properties);
            ((ArrayParamDefinition)param).setItemDefinition(itemDefinition);
        } else if (param instanceof ObjectParamDefinition) {
            List<ParamDefinition> properties = new ArrayList<>(((ObjectParamDefinition)param).getProperties());
            if (properties.isEmpty()) {
                properties = Collections.singletonList(childParam);
            } else {
                properties.add(childParam);
            }
            ((ObjectParamDefinition)param).setProperties(properties);
        }
    }

}
