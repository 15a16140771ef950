/*
 * Configures a flow node that calls a custom Java operation: it loads the service class name, app,
 * action name and operation type into the form, and writes them back with the app resolved to an
 * app id. Changing the class name or app asks the app's IGPTService for the class's info and fills
 * in the operation type from the returned type. check validates the app, class name, the service's
 * status for the class and the action name, in that order, before deferring to the base check.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @title：自定义操作动作配置页面
 */
public class CustomOperationFlowConfigPlugin extends AbstractFlowConfigPlugin<JavaPluginAction> {



    @Override
    public void initData()
    {
        super.initData();
        Flow flow = getFlow();
        JavaPluginAction pluginAction = this.getAction(flow);
        loadOperation(pluginAction);
    }

    /**
     * 加载自定义操作
     */
    private void loadOperation(JavaPluginAction operation)
    {
        // A null action leaves all four fields at their defaults.
        if (operation != null){
            this.getModel().setValue("servicename", operation.getServiceName());
            this.getModel().setValue("app", operation.getApp());
            this.getModel().setValue("action", operation.getAction());
            this.getModel().setValue("operationtype", operation.getOperationType());
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveCustomOperation(flow);
    }

    private void saveCustomOperation(Flow flow)
    {
        JavaPluginAction action = getAction(flow);
        String serviceName= this.getModel().getValue("servicename").toString();
        // Only the service name is trimmed; the action and operation type are stored as entered.
        action.setServiceName(serviceName.trim());
        action.setAction(this.getModel().getValue("action").toString());
        action.setOperationType(this.getModel().getValue("operationtype").toString());

        // 应用
        DynamicObject app = (DynamicObject) this.getModel().getValue("app");

        // 应用编号为空或属于平台应用时使用bos
        String appid = app == null ? "" : app.getString("number");
        appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;
        action.setAppId(appid);
        // The app field takes the app's primary key as a string and is only written when an app is
        // selected, so clearing the app keeps the previous value on the action.
        if (app != null){
            action.setApp(app.get("id").toString());
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 选择应用或类名后，自动填充操作类型
        if(("servicename").equals(propertyName) || ("app").equals(propertyName)){

            // 类名
            String className = (String) this.getModel().getValue("servicename");
            // 应用
            DynamicObject app = (DynamicObject) this.getModel().getValue("app");
            // The lookup runs only when both a class name and an app are set; any failure is
            // logged and ignored, leaving the operation type unchanged.
            if(StringUtils.isNotBlank(className) && app != null){

                String appid = app.getString("number");
                appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;
                try{
                Map<String,Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid,"IGPTService","getObject",new Object[]{className});


                    setOperationType(ret);
                }catch(Exception ex){
                    log.error(ExceptionUtils.getExceptionStackTraceMessage(ex),ex);
                }
            }

        }

    }
    /**
     * 填充操作类型
     */
    private void setOperationType(Map<String,Object> ret){

        // "IGPTFormAction" maps to "0" and "IGPTAction" to "1", any other non-blank type is stored
        // as it is, and a null map or blank type leaves the field untouched.
        String type = ret == null ? "" : (String) ret.get("type");
        // 根据类型判断，设置操作类型
        if("IGPTFormAction".equals(type)){
            type = "0";
        }else if("IGPTAction".equals(type)){
            type = "1";
        }
        if(StringUtils.isNotBlank(type)){
            this.getModel().setValue("operationtype", type);
        }

    }



    /**
     * 校验配置
     */
    @Override
    protected Optional<String> check() {


        String className = (String) this.getModel().getValue("servicename");
        // 应用
        DynamicObject app = (DynamicObject) this.getModel().getValue("app");
        // app可能为空
        String appid = app == null ? "" : app.getString("number");
        appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;
        String action = (String) this.getModel().getValue("action");


        if(app == null){
            return Optional.of(ResManager.loadKDString("请选择应用。", "OperationFlowConfigPlugin_0", "ai-gai-plugin", new Object[0]));
        }
        if(StringUtils.isBlank(className)){
            return Optional.of(ResManager.loadKDString("请输入操作类名。", "OperationFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]));
        }



        // 获取状态及数据
        Map<String,Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid,"IGPTService","getObject",new Object[]{className});
        // A missing map or status becomes -1 and a missing type becomes "", so the service can
        // still be reached with no result to go on.
        int status = (ret != null && ret.get("status") != null) ? (int) ret.get("status") : -1;
        String type = (ret != null && ret.get("type") != null) ? (String) ret.get("type") : "";
        // Status 0 rejects the class and status 1 with no type rejects it as not implementing the
        // interface; any other outcome, including -1, passes and also fills the operation type as
        // a side effect.
        if(status == 0){
            return Optional.of(ResManager.loadKDString("输入的类名在系统中不存在或不合规范，请检查后操作。", "OperationFlowConfigPlugin_2", "ai-gai-plugin", new Object[0]));
        }else if (status == 1 && StringUtils.isBlank(type)){
            return Optional.of(ResManager.loadKDString("输入的类名未实现操作接口，请检查后操作。", "OperationFlowConfigPlugin_3", "ai-gai-plugin", new Object[0]));
        }else {
            setOperationType(ret);

        }
        // 校验操作名称
        if (StringUtils.isBlank(action)) {
            // The action name is checked only after the class lookup, so a bad class is reported
            // first.
            return Optional.of(ResManager.loadKDString("请输入操作名称。", "GaiProcessOperationSetPlugin_4", "ai-gai-plugin", new Object[0]));
        }
        return super.check();
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }
}
