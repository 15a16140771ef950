/*
 * Maps a flow node type to the form used to configure that node, and to the form used to edit
 * transitions between nodes. Both lookups first call isPropertyParamMode. That method reads the
 * parameter mode of the flow held by the current FlowEditingContext's ModelService, so both
 * lookups must run where that context is set up. In property mode, nodes use their own designer
 * form id and every transition uses a single transfer form. Otherwise, fixed form ids are chosen
 * per node type.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.Objects;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.utils.StringUtils;

public class FlowConfigEntityHelper {

    /**
     * A null nodeType throws NullPointerException in either branch. Node types without a case
     * below fall back to their designer form id, which is the same value property mode returns.
     */
    public static String getConfigEntity(ProcessNodeType nodeType) {
        if( isPropertyParamMode()){
            return nodeType.getNodeDesignerFormId();
        }
        switch (nodeType) {
            case Llm -> {
                return "gai_flow_config_llm";
            }
            case Start -> {
                return "gai_flow_config_start";
            }
            case End -> {
                return "gai_flow_config_end";
            }
            case CusOption -> {
                return "gai_flow_config_operation";
            }
            case Message -> {
                return "gai_flow_config_message";
            }
            case AskUser -> {
                return "gai_flow_config_askuser";
            }
            case Repo -> {
                return "gai_flow_config_repo";
            }
            case RepoReply -> {
                return "gai_flow_config_reporeply";
            }
            case Loop -> {
                return "gai_flow_config_loop";
            }
            case SetVariable -> {
                return "gai_flow_config_loopsetv";
            }
            case BreakLoop -> {
                return "gai_flow_config_loopbreak";
            }
            case Parallel -> {
                return "gai_flow_config_batchproc";
            }
            case Code -> {
                return "gai_flow_config_code";
            }
            case Tool -> {
                return "gai_flow_cfg_batch_tool";
            }
            case Vision -> {
                return "gai_flow_config_vision";
            }
            case BILLQUERY -> {
                return "gai_flow_config_billquery";
            }
            case QueryEntity -> {
                return "gai_flow_config_nl_query";
            }
            case BillOperate -> {
                return "gai_flow_config_billop";
            }
            case BILLSave -> {
                return "gai_flow_config_billsave";
            }
            default -> {
                return nodeType.getNodeDesignerFormId();
            }
        }
    }

    public static String getConfigTransfer(ProcessNodeType nodeType) {
        if( isPropertyParamMode()){
            return "gai_process_transfer";
        }
        // Outside property mode, only Condition nodes get their own transfer form. The null check
        // runs only on this path, so in property mode a null type still returns the default form.
        switch ( Objects.requireNonNull(nodeType)) {

            case Condition -> {
                return "gai_flow_config_transfer";
            }
            default -> {
                return "gai_process_transfer";
            }
        }
    }


    public static boolean isPropertyParamMode() {
        Flow flow = FlowEditingContext.get().getService(ModelService.class).getFlow();
        String paramMode = flow.getParamMode();
        // A null or empty mode counts as property mode, so a flow with no mode set gets the
        // property behaviour.
        return StringUtils.isEmpty(paramMode) ||  paramMode.equals(ParamMode.PROPERTY.name() );
    }

}
