/*
 * Keeps one instance of each listener class found under kd.ai.gai.plugin.flow.listener.impl and
 * hands out the ones implementing a requested listener interface. The static block fills the
 * shared flowListeners set by classpath scanning. getFlowOperationListener filters that set by
 * type and caches the result per type in mapListenerCache, holding the class lock while it does
 * so.
 */
package kd.ai.gai.plugin.flow.listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;

/**
 * BPM流程上下操作监听管理类
 *
 */
public class FlowOperationListenerManager {
    private final static Log logger = LogFactory.getLog(FlowOperationListenerManager.class);

    /**
     * 所有流程操作监听器
     */
    private static final Set<IFlowOperationListener> flowListeners;
    /**
     * 以监听器类型分组缓存
     */
    private static final Map<Class<? extends IFlowOperationListener>, Set<? extends IFlowOperationListener>> mapListenerCache;

    static {
        flowListeners = new HashSet<>();
        mapListenerCache = new HashMap<>();
        // 动态注册监听器
        dynamicRegisterListeners();
    }

    /**
     * 动态注册监听器
     */
    private static void dynamicRegisterListeners() {
        logger.debug("加载FlowOperationListener--开始：" + System.currentTimeMillis());
        // Scanning is limited to this package, so a listener class placed elsewhere is not
        // registered. Interfaces are skipped, and each remaining class is obtained through
        // TypesContainer as a singleton.
        Reflections reflections = new Reflections("kd.ai.gai.plugin.flow.listener.impl",
                new Scanner[]{new SubTypesScanner()});
        Set<Class<? extends IFlowOperationListener>> flowListenerSet = reflections.getSubTypesOf(IFlowOperationListener.class);
        flowListenerSet.forEach(e -> {
            if (!e.isInterface()) {
                flowListeners.add((IFlowOperationListener) TypesContainer.getOrRegisterSingletonInstance(e.getName()));
            }
        });
        logger.debug("加载FlowOperationListener--结束：" + System.currentTimeMillis());
    }

    /**
     * 根据监听器基类型，获取具体子监听器
     * @param listenerType 监听器基类型
     * @param <T> 具体子监听器类型
     * @return 具体子监听器集合
     */
    public static synchronized <T extends IFlowOperationListener> Set<T> getFlowOperationListener(Class<T> listenerType) {
        // The first call always finds the cache empty and rescans. The HashSet ignores instances
        // equal to ones it already holds.
        if(mapListenerCache.isEmpty() ||
                mapListenerCache.getOrDefault(listenerType, new HashSet<>()).isEmpty()) {
            // 缓存为空或不存在缓存，重新加载
            dynamicRegisterListeners();
        }
        if(mapListenerCache.containsKey(listenerType)) {
            return (Set<T>) mapListenerCache.get(listenerType);
        }
        // A class implementing several listener interfaces lands in each matching set. For
        // example, ListenerImpl4CusOption is returned for both IFlowTemplateListener and
        // IFlowSaveListener.
        Set<T> listenerSet = flowListeners.stream().filter(listenerType::isInstance)
                .map(listenerType::cast).collect(Collectors.toSet());
        // The same set instance is returned to every later caller of this type, so callers share
        // it.
        mapListenerCache.put(listenerType, listenerSet);
        return listenerSet;
    }
}
