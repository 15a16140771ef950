package kd.ai.gai.core.engine.flow;

/**
 * A node that runs an operation (a Java plug-in service of an app), custom or preset.
 */
public class JavaPluginAction extends Action {

    private long actionId;
    private String serviceName;
    private String app;
    private String appId;
    private String action;
    private String operationType;

    /**
     * The id of the gai_operation record; 0 while the operation is unsaved.
     */
    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
