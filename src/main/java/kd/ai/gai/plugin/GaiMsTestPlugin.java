/*
 * Test form for calling a business microservice by hand. A click on the button reads the cloud,
 * app, service and method names plus an optional parameter text from the model. It then invokes
 * the service through the dispatch helper, logs the result as JSON and writes it into the result
 * field.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class GaiMsTestPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiMsTestPlugin.class);

    private static final String CLOUD_ID = "cloudid";
    private static final String APP_ID = "appid";
    private static final String SERVICE_NAME = "servicename";
    private static final String METHOD_NAME = "methodname";
    private static final String PARAMS = "params_tag";
    private static final String BUTTON = "bt";

    private static final String RESULT = "result";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BUTTON});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BUTTON)) {
            String cloudId = (String) getModel().getValue(CLOUD_ID);
            String appId = (String) getModel().getValue(APP_ID);
            String serviceName = (String) getModel().getValue(SERVICE_NAME);
            String methodName = (String) getModel().getValue(METHOD_NAME);
            String params = (String)getModel().getValue(PARAMS);
            // An empty parameter field means a call with no arguments. Any other text is passed as
            // the single String argument; for example, the text abc is sent as new
            // Object[]{"abc"}.
            if(StringUtils.isEmpty(params)){
                params = null;
            }
            Object result = null;
            if (params == null) {
                result = DispatchServiceHelper.invokeBizService(cloudId,appId ,serviceName,methodName ,new Object[0]);
            }else{
                result = DispatchServiceHelper.invokeBizService(cloudId,appId ,serviceName,methodName ,
                        new Object[]{params});
            }
            logger.info("调用微服务返回：{}",JSON.toJSON(result));
            // The raw result object is stored in the model, not its JSON form.
            getModel().setValue(RESULT,result);
        }
    }
}
