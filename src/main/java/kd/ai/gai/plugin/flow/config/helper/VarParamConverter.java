/*
 * Converts type strings into parameter definitions and builds display text for parameter types and
 * node-output references. createParamDefinitionByType turns a name and type string into an object,
 * array or basic definition. convertDisplayedParamType produces the type label shown in the
 * parameter tree. generateNodeParamDisplay renders a reference using node names looked up in a
 * Flow.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;

import org.apache.commons.collections4.CollectionUtils;

public class VarParamConverter {

    public static ParamType convertStringToParamType(String varType) {
        // Delegates to ParamType, so the accepted spellings, and the result for unknown or null
        // strings, are whatever ParamType defines.
        return ParamType.convertStringToParamType(varType);
    }


    public static ParamDefinition createParamDefinitionByType(String name, String varType) {
        ParamType paramType = convertStringToParamType(varType);
        // If the conversion returns null, this switch throws NullPointerException.
        switch (paramType) {
            case  OBJECT -> {
                return new ObjectParamDefinition(name);
            }
            case ARRAY -> {
                // 假设数组元素默认是字符串类型
                ParamType elementType = ParamType.STRING;
                // 提取数组元素类型
                if (varType != null && varType.startsWith("Array<")) {
                    // 提取尖括号中的元素类型
                    String elementTypeStr = varType.substring(6, varType.length() - 1);
                    // Assumes the string ends with a one-character closing bracket: Array<Object>
                    // gives Object, which is then converted like a top-level type. Without the
                    // Array< prefix, the element type stays STRING.
                    elementType = convertStringToParamType(elementTypeStr);
                }
                // 根据元素类型创建数组定义
                if (elementType == ParamType.OBJECT) {
                    return new ArrayParamDefinition(name, new ObjectParamDefinition("item"));
                }
                // Only OBJECT elements get an object item. Every other element type, including a
                // nested array type, becomes a BasicParamDefinition named item.
                return new ArrayParamDefinition(name, new BasicParamDefinition("item", elementType));
            }
            default -> {
                return new BasicParamDefinition(name, paramType);
            }
        }
    }

    /**
     * 将参数定义转换为显示类型字符串
     * @param paramDefinition 参数定义
     * @return 返回显示的字符串
     */
    public static String convertDisplayedParamType(ParamDefinition paramDefinition) {
        if( paramDefinition == null ){
            return "";
        }
        if (paramDefinition instanceof ArrayParamDefinition arrayParamDefinition) {
            // Arrays are labelled by their item type, so the item definition must be non-null.
            ParamType itemType = arrayParamDefinition.getItemDefinition().getType();
            return GaiFieldTypeInitUtils.buildDisplayedArrayType(itemType);
        } else if (paramDefinition instanceof MessageParamDefinition messageParamDefinition) {
            return messageParamDefinition.getMessageType().getValue();
        } else  {
            return paramDefinition.getType().getDesc();
        }
    }

    /**
     * 生成节点参数显示字符串
     * @param flow 流程
     * @param nodeParamPath 节点参数路径
     * @return 节点参数显示字符串
     */
    public static String generateNodeParamDisplay( Flow flow, NodeParamPath nodeParamPath) {
        if( nodeParamPath == null ){
            return "";
        }
        String nodeIdStr = nodeParamPath.getNodeId();
        String outputParamName = nodeParamPath.getOutputParamName();
        List<String> propertyPaths = nodeParamPath.getPropertyPath();
        // The node id must be a decimal integer string. Anything else throws NumberFormatException
        // before any lookup.
        int nodeId = Integer.parseInt(nodeIdStr);
        String nodeName = "";
        // Start and end nodes are matched by id first, and other ids go through findNodeById. Any
        // exception there, including a null node failing on getName, falls back to showing the
        // numeric id.
        if( nodeId == flow.getStart().getId() ){
            nodeName = flow.getStart().getName();
        } else if( nodeId  == flow.getEnd().getId() ){
            nodeName = flow.getEnd().getName();
        } else {
            Node nodeById = null;
            try {
                nodeById = flow.findNodeById(nodeId);
                nodeName = nodeById.getName();
            } catch (Exception e) {
                nodeName = String.valueOf(nodeId);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(nodeName).append(".").append(outputParamName);
        if( CollectionUtils.isNotEmpty(propertyPaths) ){
            sb.append(".");
            // Only the last property segment is shown. For example, node name Summary, output
            // result and path [data, title] give Summary.result.title.
            sb.append(propertyPaths.get(propertyPaths.size() -1 ));
        }
        return sb.toString();
    }
}
