package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * A node that may run once for all its input (Single) or once per batch of array elements
 * (Batch), several batches at a time. In batch mode the batch input group names the arrays,
 * and the batch output group collects the outputs of every run.
 */
public class BatchAction extends Action {

    /**
     * The group of the arrays a batch run takes its elements from.
     */
    static final String BATCH_INPUT_GROUP = "BATCH_INPUT_GROUP";
    /**
     * The group of the outputs collected over all batch runs.
     */
    static final String BATCH_OUTPUT_GROUP = "BATCH_OUTPUT_GROUP";

    private String mode = Mode.Single.name();
    private int parallelLimit = 5;
    private int batchLimit = 200;

    /**
     * The run mode: the name of a {@link Mode}.
     */
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * How many runs may go at the same time.
     */
    public int getParallelLimit() {
        return parallelLimit;
    }

    public void setParallelLimit(int parallelLimit) {
        this.parallelLimit = parallelLimit;
    }

    /**
     * How many elements one batch run takes.
     */
    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isEnableBatch() {
        return Mode.Batch.name().equals(mode);
    }

    /**
     * The batch input group's definitions, as a new list.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<ParamDefinition> getBatchInputParams() {
        return getParamByGroup(BATCH_INPUT_GROUP);
    }

    /**
     * The batch output group's definitions, as a new list.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<ParamDefinition> getBatchOutputParams() {
        return getParamByGroup(BATCH_OUTPUT_GROUP);
    }

    /**
     * The run modes of a batch node.
     */
    public enum Mode {
        Single,
        Batch
    }
}
