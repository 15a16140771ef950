package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.bos.entity.filter.CompareTypeEnum;

/**
 * The condition of a transfer: rows that each compare a parameter with a text, a number or
 * another parameter, joined by AND or OR.
 */
public class Condition {

    private String name;
    private String desc;
    private RelationType relation;
    private List<Row> conditionRows = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * How the rows are joined; null means AND.
     */
    public RelationType getRelation() {
        return relation;
    }

    public void setRelation(RelationType relation) {
        this.relation = relation;
    }

    public List<Row> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<Row> conditionRows) {
        this.conditionRows = conditionRows;
    }

    /**
     * How the rows of a condition are joined.
     */
    public enum RelationType {
        AND,
        OR
    }

    /**
     * What the left side of a row is compared with.
     */
    public enum ValueType {
        TEXT,
        DECIMAL,
        PARAM
    }

    /**
     * The comparison of a row, one for each compare type the designer offers.
     */
    public enum Operator {
        EQUAL,
        NOT_EQUAL,
        GREATER,
        GREATER_OR_EQUAL,
        LESS,
        LESS_OR_EQUAL,
        IS_NULL,
        IS_NOT_NULL;

        /**
         * The operator of a host compare type, or null for a compare type the flow does not use.
         */
        public static Operator fromCompareTypeEnum(CompareTypeEnum compareType) {
            for (Operator operator : values()) {
                if (operator.toCompareTypeEnum().equals(compareType)) {
                    return operator;
                }
            }
            return null;
        }

        public CompareTypeEnum toCompareTypeEnum() {
            switch (this) {
                case NOT_EQUAL:
                    return CompareTypeEnum.NOTEQUAL;
                case GREATER:
                    return CompareTypeEnum.GREATER;
                case GREATER_OR_EQUAL:
                    return CompareTypeEnum.GREATEROREQUAL;
                case LESS:
                    return CompareTypeEnum.LESS;
                case LESS_OR_EQUAL:
                    return CompareTypeEnum.LESSOREQUAL;
                case IS_NULL:
                    return CompareTypeEnum.ISNULL;
                case IS_NOT_NULL:
                    return CompareTypeEnum.ISNOTNULL;
                case EQUAL:
                default:
                    return CompareTypeEnum.EQUAL;
            }
        }
    }

    /**
     * One comparison. The left side is a parameter; the right side is the text (TEXT, DECIMAL)
     * or another parameter (PARAM). Older flows name parameters by node id and variable name,
     * newer ones by parameter path.
     */
    public static class Row {

        private int leftNodeId;
        private String leftVarName;
        private NodeParamPath leftParamPath;
        private Operator operator;
        private ValueType valueType;
        private String text;
        private int rightNodeId;
        private String rightVarName;
        private NodeParamPath rightParamPath;

        public int getLeftNodeId() {
            return leftNodeId;
        }

        public void setLeftNodeId(int leftNodeId) {
            this.leftNodeId = leftNodeId;
        }

        public String getLeftVarName() {
            return leftVarName;
        }

        public void setLeftVarName(String leftVarName) {
            this.leftVarName = leftVarName;
        }

        public NodeParamPath getLeftParamPath() {
            return leftParamPath;
        }

        public void setLeftParamPath(NodeParamPath leftParamPath) {
            this.leftParamPath = leftParamPath;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getRightNodeId() {
            return rightNodeId;
        }

        public void setRightNodeId(int rightNodeId) {
            this.rightNodeId = rightNodeId;
        }

        public String getRightVarName() {
            return rightVarName;
        }

        public void setRightVarName(String rightVarName) {
            this.rightVarName = rightVarName;
        }

        public NodeParamPath getRightParamPath() {
            return rightParamPath;
        }

        public void setRightParamPath(NodeParamPath rightParamPath) {
            this.rightParamPath = rightParamPath;
        }
    }
}
