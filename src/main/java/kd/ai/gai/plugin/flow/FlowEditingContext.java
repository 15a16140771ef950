package kd.ai.gai.plugin.flow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.plugin.flow.services.AbstractService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.form.IFormView;

/**
 * The editing context of the flow designer, held per thread: the designer view (the gai_process
 * page), the view the request came from (the designer itself, a node configuration page or the
 * parameter picker) and the services working on them. The contexts a thread makes form a stack:
 * the last one made is the current one until it is released. The services of a context are made
 * from the page's state (its model and page cache) at first use, and made again whenever another
 * context's services were used in between, so what one context left in the page cache is what the
 * next one works on.
 */
public class FlowEditingContext {

    private static final ThreadLocal<Deque<FlowEditingContext>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<FlowEditingContext> SERVING = new ThreadLocal<>();

    private final IFormView designerView;
    private final IFormView requestView;
    private final Map<Class<?>, Object> services = new HashMap<>();

    private FlowEditingContext(IFormView designerView, IFormView requestView) {
        this.designerView = designerView;
        this.requestView = requestView;
    }

    /**
     * Makes a context for the designer view and the requesting view the current one of this
     * thread. When the current context is already one for the same designer page and request
     * page, it stays current.
     */
    public static void initContext(IFormView designerView, IFormView requestView) {
        FlowEditingContext current = CONTEXTS.get().peek();
        if (current != null && samePage(current.designerView, designerView)
                && samePage(current.requestView, requestView)) {
            return;
        }
        CONTEXTS.get().push(new FlowEditingContext(designerView, requestView));
    }

    /**
     * The current context of this thread, or null when there is none. A context whose request
     * page has closed is over and is dropped.
     */
    public static FlowEditingContext get() {
        CONTEXTS.get().removeIf(c -> c.requestView.getView(c.requestView.getPageId()) == null);
        return CONTEXTS.get().peek();
    }

    /**
     * Ends the current context of this thread; the one made before it is current again.
     */
    public static void release() {
        FlowEditingContext released = CONTEXTS.get().poll();
        if (released != null && SERVING.get() == released) {
            SERVING.remove();
        }
    }

    /**
     * The context's service of the class.
     */
    public <T> T getService(Class<T> type) {
        if (SERVING.get() != this) {
            services.clear();
            SERVING.set(this);
        }
        Object service = services.get(type);
        if (service == null) {
            service = createService(type);
            services.put(type, service);
        }
        return type.cast(service);
    }

    private Object createService(Class<?> type) {
        AbstractService service;
        if (type == ModelService.class) {
            service = new ModelService(designerView);
        } else if (type == ViewService.class) {
            service = new ViewService(designerView, requestView);
        } else {
            try {
                service = (AbstractService) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the flow service " + type.getName(), e);
            }
        }
        service.setFlowEditingContext(this);
        return service;
    }

    private static boolean samePage(IFormView a, IFormView b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a == b || a.getPageId() != null && a.getPageId().equals(b.getPageId());
    }
}
