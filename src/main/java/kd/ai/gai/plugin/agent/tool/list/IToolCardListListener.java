/*
 * Callback contract by which a tool card list hands its configuration to a listener for setup,
 * reports radio-button filter choices, and asks for the selection to be cleared.
 */
package kd.ai.gai.plugin.agent.tool.list;

import kd.ai.gai.plugin.list.RadioButtonFilterEvent;

public interface IToolCardListListener {

    /**
     * 数据初始化
     * @param config
     */
    public void onInitCardListConfig(ToolCardListConfig config);


    /**
     * radioButton事件
     * @param radioButtonFilterEvent
     */
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent);



    /**
     * 切换分组时,进行清楚单选按钮
     */
    public void onClearCheckButton();
    
}
