/*
 * Pairs a ParamTreeConfig with two functions that give the parameter group and the parameter
 * direction for an Action. The getters apply these functions on every call and cache nothing, so
 * each result depends only on what the supplied function does.
 */
package kd.ai.gai.plugin.flow.config;

import java.util.function.Function;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * 参数树上下文
 * 包含参数树的配置和参数组获取逻辑
 */
public class ParamTreeContext {
    
    private final ParamTreeConfig config;
    /**
     * Gets the parameter group name from an Action; it is applied lazily in getParamGroup.
     */
    private final Function<Action, String> paramGroupProvider;
    private final Function<Action, ParamDirection> directionProvider;
    
    public ParamTreeContext(ParamTreeConfig config, 
                           Function<Action, String> paramGroupProvider,
                           Function<Action, ParamDirection> directionProvider) {
        this.config = config;
        this.paramGroupProvider = paramGroupProvider;
        this.directionProvider = directionProvider;
    }
    
    public ParamTreeConfig getConfig() {
        return config;
    }
    
    public String getParamGroup(Action action) {
        return paramGroupProvider.apply(action);
    }
    
    public ParamDirection getParamDirection(Action action) {
        return directionProvider.apply(action);
    }
}
