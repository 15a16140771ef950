// Stand-in for an app's GPT object service (IGPTService): whether a class exists in the app and which GPT action interface it implements.
package kd.bos.standin.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class GptObjectService {
    /**
     * Looks the class up on this process's class path. Answers {status: 0} when there is no such
     * class, else {status: 1, type: "IGPTFormAction" or "IGPTAction" as it implements one, else ""}.
     */
    public Map<String, Object> getObject(String className) {
        Map<String, Object> ret = new HashMap<>();
        Class<?> cls;
        try {
            cls = Class.forName(className, false, GptObjectService.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            ret.put("status", 0);
            return ret;
        }
        ret.put("status", 1);
        ret.put("type", actionType(cls));
        return ret;
    }

    /**
     * Runs an action of a class of the app: a new instance of the class, which must implement
     * IGPTAction, is asked to run the action with the parameters.
     */
    public Map<String, String> invokeAction(String className, String action, Map<String, String> params) {
        Object instance;
        try {
            instance = Class.forName(className, true, GptObjectService.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("no class " + className, e);
        }
        if (!(instance instanceof kd.bos.form.gpt.IGPTAction)) {
            throw new IllegalStateException(className + " is not an IGPTAction");
        }
        return ((kd.bos.form.gpt.IGPTAction) instance).invokeAction(action, params);
    }

    private static String actionType(Class<?> cls) {
        Deque<Class<?>> todo = new ArrayDeque<>();
        todo.push(cls);
        while (!todo.isEmpty()) {
            Class<?> c = todo.pop();
            for (Class<?> i : c.getInterfaces()) {
                if (i.getSimpleName().equals("IGPTFormAction") || i.getSimpleName().equals("IGPTAction")) {
                    return i.getSimpleName();
                }
                todo.push(i);
            }
            if (c.getSuperclass() != null) {
                todo.push(c.getSuperclass());
            }
        }
        return "";
    }
}
