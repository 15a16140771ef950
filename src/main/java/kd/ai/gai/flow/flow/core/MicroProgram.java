package kd.ai.gai.flow.flow.core;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.engine.flow.Condition;

/**
 * What the engine does at one node: where each input of the node takes its value from, the
 * operation of the node's type, and the nodes it may go on to (the first jump whose condition
 * holds is taken).
 */
public class MicroProgram {

    private int nodeId;
    private String name;
    private String operation;
    private int blockNodeId = -1;
    private final List<Binding> inputs = new ArrayList<>();
    private final List<Binding> arrays = new ArrayList<>();
    private final List<Binding> outputs = new ArrayList<>();
    private final List<Jump> jumps = new ArrayList<>();

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The node type's name; the engine runs every type of {@code ProcessNodeType}. */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** The loop or batch node this node runs inside, or -1. */
    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }

    public List<Binding> getInputs() {
        return inputs;
    }

    /** The arrays a loop or batch node runs over, one item of each a round. */
    public List<Binding> getArrays() {
        return arrays;
    }

    /** The outputs a loop or batch node collects from its inner nodes, round by round. */
    public List<Binding> getOutputs() {
        return outputs;
    }

    public List<Jump> getJumps() {
        return jumps;
    }

    /** The program as text: one line per input, the operation and one line per jump. */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("program ").append(nodeId).append(' ').append(name).append(" (").append(operation).append(")\n");
        for (Binding input : inputs) {
            sb.append("  in   ").append(input).append('\n');
        }
        for (Binding array : arrays) {
            sb.append("  each ").append(array).append('\n');
        }
        sb.append("  call ").append(operation).append(blockNodeId < 0 ? "" : " in block " + blockNodeId).append('\n');
        for (Binding output : outputs) {
            sb.append("  out  ").append(output).append('\n');
        }
        for (Jump jump : jumps) {
            sb.append("  goto ").append(jump).append('\n');
        }
        return sb.toString();
    }

    /** An input of a node: a start parameter, a constant or the variable of an upstream node. */
    public static class Binding {
        private String name;
        private String kind;
        private int refNodeId = -1;
        private String refName;
        private String constant;
        private boolean array;

        public static Binding param(String name, String fallback) {
            Binding b = new Binding();
            b.name = name;
            b.kind = "PARAM";
            b.constant = fallback;
            return b;
        }

        public static Binding constant(String name, String value) {
            Binding b = new Binding();
            b.name = name;
            b.kind = "CONST";
            b.constant = value;
            return b;
        }

        public static Binding ref(String name, int nodeId, String refName) {
            Binding b = new Binding();
            b.name = name;
            b.kind = "REF";
            b.refNodeId = nodeId;
            b.refName = refName;
            return b;
        }

        public String getName() {
            return name;
        }

        /** PARAM (a start parameter, else the constant), CONST or REF. */
        public String getKind() {
            return kind;
        }

        public int getRefNodeId() {
            return refNodeId;
        }

        public String getRefName() {
            return refName;
        }

        public String getConstant() {
            return constant;
        }

        /** Whether the parameter is an array (a loop's output collects one value a round). */
        public boolean isArray() {
            return array;
        }

        public void setArray(boolean array) {
            this.array = array;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "REF":
                    return name + " <- " + refNodeId + "." + refName;
                case "PARAM":
                    return name + " <- start parameter" + (constant == null ? "" : " else \"" + constant + "\"");
                default:
                    return name + " = \"" + constant + "\"";
            }
        }
    }

    /** A transfer to another node, with its condition when it has one. */
    public static class Jump {
        private int transferId;
        private int toNodeId;
        private Condition condition;

        public Jump() {
        }

        public Jump(int transferId, int toNodeId, Condition condition) {
            this.transferId = transferId;
            this.toNodeId = toNodeId;
            this.condition = condition;
        }

        public int getTransferId() {
            return transferId;
        }

        public int getToNodeId() {
            return toNodeId;
        }

        @JSONField(serialize = false)
        public Condition getCondition() {
            return condition;
        }

        /** The condition as text; empty when the jump has none. */
        public String getWhen() {
            if (condition == null || condition.getConditionRows() == null || condition.getConditionRows().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            String join = condition.getRelation() == Condition.RelationType.OR ? " OR " : " AND ";
            for (Condition.Row row : condition.getConditionRows()) {
                if (sb.length() > 0) {
                    sb.append(join);
                }
                sb.append(side(row.getLeftParamPath(), row.getLeftNodeId(), row.getLeftVarName()))
                        .append(' ').append(row.getOperator() == null ? Condition.Operator.EQUAL : row.getOperator());
                if (row.getValueType() == Condition.ValueType.PARAM) {
                    sb.append(' ').append(side(row.getRightParamPath(), row.getRightNodeId(), row.getRightVarName()));
                } else if (row.getOperator() != Condition.Operator.IS_NULL && row.getOperator() != Condition.Operator.IS_NOT_NULL) {
                    sb.append(" \"").append(row.getText()).append('"');
                }
            }
            return sb.toString();
        }

        private static String side(Object path, int nodeId, String varName) {
            return path != null ? path.toString() : nodeId + "." + varName;
        }

        @Override
        public String toString() {
            String when = getWhen();
            return toNodeId + (when.isEmpty() ? "" : " when " + when);
        }
    }
}
