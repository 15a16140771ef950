// Stand-in for a calling app's callback service (GaiPromptCallBackService): keeps each answer of an async prompt-service call it is handed as a standin_prompt_callback row.
package kd.bos.standin.server;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PromptCallBackService {
    /** Keeps {requestId, promptId, content | error}, as handed, with the time it came. */
    public void notify(Map<String, Object> result) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("standin_prompt_callback");
        row.set("requestid", result.get("requestId"));
        row.set("promptid", result.get("promptId"));
        row.set("content", result.get("content"));
        row.set("error", result.get("error"));
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
