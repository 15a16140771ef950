/*
 * Shows a guide dialog for choosing which kind of tool to create, then opens the tool editor for
 * that kind. Each of the four cards registers its button, flex panel, image and name label as
 * click sources, so a click anywhere on a card maps to the same tool type. The click handler opens
 * gai_tool_edit in a new main tab of the parent view, carrying over this dialog's custom
 * parameters plus toolType, and then closes the dialog.
 */
package kd.ai.gai.plugin.agent.tool;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiToolCreateGuidePlugin extends AbstractFormPlugin implements ICloseCallBack {
    private static final String FORM_ID = "gai_tool_edit";

    /**
     * The keys form four groups of four, one group per card, and click matches them
     * case-insensitively.
     */
    private String[] buttons = {"btn_internal_mcp", "internalmcpflex", "internalmcpimage", "btn_mcp", "internal_mcp_name", "mcpflex", "mcpimage", "mcp_name", "btn_restful", "restfulflex", "restfulimage", "restful_name", "btn_action", "cusflex", "cusimage", "cus_name"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(buttons);
    }

    @Override
    public void click(EventObject evt) {
        Control image = (Control) evt.getSource();
        // Only toolType is stored. A key that matches no group leaves it null, and the editor
        // still opens with a null toolType.
        Map<String, String> params = new HashMap<String, String>(2);
        
        if ("btn_mcp".equalsIgnoreCase(image.getKey())||"mcpflex".equalsIgnoreCase(image.getKey())||"mcp_name".equalsIgnoreCase(image.getKey())||"mcpimage".equalsIgnoreCase(image.getKey())) {
            params.put("toolType", ToolConstant.ToolType.MCP_TOOL.getType());
        } else if ("btn_restful".equalsIgnoreCase(image.getKey())||"restfulflex".equalsIgnoreCase(image.getKey())||"restful_name".equalsIgnoreCase(image.getKey())||"restfulimage".equalsIgnoreCase(image.getKey())) {
            params.put("toolType", ToolConstant.ToolType.RESTFUL_API.getType());
        } else if ("btn_action".equalsIgnoreCase(image.getKey())||"cusflex".equalsIgnoreCase(image.getKey())||"cus_name".equalsIgnoreCase(image.getKey())||"cusimage".equalsIgnoreCase(image.getKey())) {
            params.put("toolType", ToolConstant.ToolType.COSMIC_ACTION.getType());
        } else if ("btn_internal_mcp".equalsIgnoreCase(image.getKey())||"internalmcpflex".equalsIgnoreCase(image.getKey())||"internal_mcp_name".equalsIgnoreCase(image.getKey())||"internalmcpimage".equalsIgnoreCase(image.getKey())) {
            params.put("toolType", ToolConstant.ToolType.INTERNAL_MCP.getType());
        }

        String toolType = params.get("toolType");
        FormShowParameter showParameter = new FormShowParameter();
        // The dialog's own custom parameters are passed through to the editor, and toolType is
        // then set on top, replacing any earlier value.
        showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("toolType", toolType);
        // The form is shown from the parent view so that the new tab belongs to the parent rather
        // than to this dialog, which closes next.
        this.getView().getParentView().showForm(showParameter);
        // The show request was queued on the parent view, so its pending actions are sent to the
        // client with this response before the dialog closes.
        this.getView().sendFormAction(getView().getParentView());
        this.getView().close();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The title and the four card texts are loaded as localized resources. The card texts
        // describe the types: internal MCP wraps the system's open APIs, MCP calls an external
        // SSE-based MCP server, RESTful calls external HTTP REST interfaces, and custom actions
        // subclass a given parent and override invokeAction.
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("选择工具类型", "GaiToolCreateGuidePlugin_3", "ai-gai-plugin", new Object[0])));
        this.getModel().setValue("internalmcptext", ResManager.loadKDString("无代码配置，将系统内开放的OpenAPI封装为标准工具被智能体和任务流直接调用。", "GaiToolCreateGuidePlugin_4", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("mcptext", ResManager.loadKDString("无代码配置，调用外部基于Server-Sent Events（SSE）协议的MCP Server，作为标准工具被智能体和任务流调用。", "GaiToolCreateGuidePlugin_0", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("restfultext", ResManager.loadKDString("无代码配置，调用外部基于 HTTP 协议的标准化REST接口，支持配置多接口，作为标准工具被智能体和任务流调用。", "GaiToolCreateGuidePlugin_1", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("custext", ResManager.loadKDString("深度集成企业业务系统中的业务功能，通过继承指定父类的接口并重写invokeAction方法来定义自定义操作逻辑，配置为自定义操作工具被智能体和任务流调用。", "GaiToolCreateGuidePlugin_2", "ai-gai-plugin", new Object[0]));
    }
}
