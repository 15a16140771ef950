package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 节点引用接口
 */
public interface INodeRefrence {

    /**
     * 获取输出参数
     */
    List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config);

    /**
     * 验证输入参数
     */
    String validateInRefrenceParams();

}
