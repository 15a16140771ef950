/*
 * Holds, immutably, the form keys for one parameter grid: the entry entity key and the keys of its
 * name, type, description, constant, reference and insert-row columns. Static factories return
 * fixed sets for six grids: system, input, output, loop array, batch input and batch output. Most
 * factories prefix each column key with the entry entity key. The exceptions are noted where they
 * occur, so a caller should read keys through the getters rather than build them from the entity
 * name.
 */
package kd.ai.gai.plugin.flow.config;

/**
 * 参数树配置类
 * 用于管理不同参数树（系统参数、输入参数、输出参数等）的配置信息
 */
public class ParamTreeConfig {
    
    // 实体标识
    private final String entryEntityKey;
    
    // 字段映射
    private final String nameKey;
    private final String typeKey;
    private final String descKey;
    private final String isConstantKey;
    private final String constantValueKey;
    /**
     * Column that holds the referenced parameter; paired with the full-path column below.
     */
    private final String referenceParam;
    private final String referenceParamFullPath;
    /**
     * Key of the toolbar item that inserts a row; the system grid sets it to an empty string.
     */
    private final String insertRowItemKey;
    
    /**
     * 构造函数
     */
    public ParamTreeConfig(String entryEntityKey, String nameKey, String typeKey, String descKey, 
                           String isConstantKey, String constantValueKey, String referenceParam, 
                           String referenceParamFullPath, String insertRowItemKey) {
        this.entryEntityKey = entryEntityKey;
        this.nameKey = nameKey;
        this.typeKey = typeKey;
        this.descKey = descKey;
        this.isConstantKey = isConstantKey;
        this.constantValueKey = constantValueKey;
        this.referenceParam = referenceParam;
        this.referenceParamFullPath = referenceParamFullPath;
        this.insertRowItemKey = insertRowItemKey;
    }
    
    // Getter 方法
    public String getEntryEntityKey() {
        return entryEntityKey;
    }
    
    public String getNameKey() {
        return nameKey;
    }
    
    public String getTypeKey() {
        return typeKey;
    }
    
    public String getDescKey() {
        return descKey;
    }
    
    public String getIsConstantKey() {
        return isConstantKey;
    }
    
    public String getConstantValueKey() {
        return constantValueKey;
    }
    
    public String getReferenceParam() {
        return referenceParam;
    }
    
    public String getReferenceParamFullPath() {
        return referenceParamFullPath;
    }
    
    public String getInsertRowItemKey() {
        return insertRowItemKey;
    }
    
    // 预定义配置方法
    
    /**
     * 创建系统参数配置
     */
    public static ParamTreeConfig createSystemConfig() {
        // The system grid has no insert-row item, so its key is empty.
        return new ParamTreeConfig(
            "system", 
            "system_name", 
            "system_type", 
            "system_desc",
            "system_isconstant", 
            "system_constant_value", 
            "system_reference",
            "system_reference_path",
            ""
        );
    }
    
    /**
     * 创建输入参数配置
     */
    public static ParamTreeConfig createInputConfig() {
        return new ParamTreeConfig(
            "input", 
            "input_name", 
            "input_type", 
            "input_desc",
            "input_isconstant", 
            "input_constant_value", 
            "input_reference",
            "input_reference_path",
            "input_insertentry"
        );
    }
    
    /**
     * 创建输出参数配置
     */
    public static ParamTreeConfig createOutputConfig() {
        return new ParamTreeConfig(
            "output", 
            "output_name", 
            "output_type", 
            "output_desc",
            "output_isconstant", 
            "output_constant_value", 
            "output_reference",
            "output_reference_path",
            "output_insertentry"
        );
    }
    
    /**
     * 创建循环数组参数配置
     */
    public static ParamTreeConfig createLoopArrConfig() {
        // The loop grid breaks the pattern. Its constant columns are loop_isinput and loop_input,
        // and its insert-row key starts with "arr", not "loop".
        return new ParamTreeConfig(
                "loop", 
                "loop_name", 
                "loop_type", 
                "loop_desc",
                "loop_isinput", 
                "loop_input", 
                "loop_reference",
                "loop_reference_path",
                "arr_insertentry"
            );
    }
    
    /**
     * 创建批处理输入参数配置
     */
    public static ParamTreeConfig createBatchInputConfig() {
        // The batch grids shorten the constant value to const_value and the reference path to
        // ref_fullpath, and their insert-row keys do not follow the entity name.
        return new ParamTreeConfig(
            "batch_input", 
            "batch_input_name", 
            "batch_input_type", 
            "batch_input_desc",
            "batch_input_isconstant", 
            "batch_input_const_value", 
            "batch_input_reference",
            "batch_input_ref_fullpath",
            "advconbaritemap8"
        );
    }
    
    /**
     * 创建批处理输出参数配置
     */
    public static ParamTreeConfig createBatchOutputConfig() {
        return new ParamTreeConfig(
            "batch_output", 
            "batch_output_name", 
            "batch_output_type", 
            "batch_output_desc",
            "batch_output_isconstant", 
            "batch_output_const_value", 
            "batch_output_reference",
            "batch_output_ref_fullpath",
            "advconbaritemap13"
        );
    }
}
