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
