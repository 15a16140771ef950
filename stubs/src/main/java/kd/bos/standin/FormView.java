// Stand-in for the host's form view: opens a form from its metadata, runs its plug-ins and records what it shows.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IBillView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.ext.form.control.", "kd.bos.form.container.", "kd.bos.list.", "kd.bos.form.cardentry.",
        "kd.ai.gai.plugin.control.", "kd.bos.filter."};

    private static final List<String> LOG = new ArrayList<>();

    private final FormShowParameter parameter;
    private final Meta meta;
    private final FormView parent;
    private DataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private List<String> pluginClasses;
    private final java.util.Set<String> reached = new java.util.HashSet<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMeta = new HashMap<>();
    private final Map<String, Object> services = new HashMap<>();
    private final PageCache pageCache;
    private final List<String> shown = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private final List<String> pendingCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String title;

    protected FormView(FormShowParameter parameter, Meta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(java.util.UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            if (!parameter.getPageId().equals(parameter.getRootPageId())) {
                parameter.setRootPageId(parent.getFormShowParameter().getRootPageId() == null
                        ? parent.getPageId() : parent.getFormShowParameter().getRootPageId());
            }
        } else if (parameter.getRootPageId() == null) {
            // as in the host, a page opened on its own is the root of what it opens
            parameter.setRootPageId(parameter.getPageId());
        }
        if (parameter.getAppId() == null) {
            // as the host, a page opened without an app belongs to its form's app
            parameter.setAppId(meta.json.getString("app"));
        }
        this.pageCache = new PageCache(parameter.getPageId());
        this.title = meta.name;
        // Controls the form's design leaves hidden start hidden.
        if (meta.json.getJSONArray("hidden") != null) {
            meta.json.getJSONArray("hidden").forEach(k -> visible.put(String.valueOf(k).toLowerCase(Locale.ROOT), false));
        }
        services.put(FormViewPluginProxy.class.getName(), new FormViewPluginProxy(plugins));
        services.put(kd.bos.form.IClientViewProxy.class.getName(),
                (kd.bos.form.IClientViewProxy) (action, params) -> record("client action " + action + " " + params));
    }

    /** Opens a form: plug-ins, the host's open events, data created or loaded, bound. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            return kd.bos.mvc.list.ListView.open((kd.bos.list.ListShowParameter) parameter, parent);
        }
        Meta meta = Meta.get(parameter.getFormId());
        // as the host, the custom parameters reach the opened form serialised: a list comes as a JSONArray, a map as a JSONObject
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Map || v instanceof java.util.Collection || v instanceof Object[]
                ? com.alibaba.fastjson.JSON.parse(com.alibaba.fastjson.JSON.toJSONString(v,
                com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect)) : v);
        FormView view = new FormView(parameter, meta, parent);
        view.start(meta.plugins);
        return view;
    }

    protected void start(List<String> pluginClasses) {
        this.pluginClasses = pluginClasses;
        for (String cls : pluginClasses) {
            plugins.add((IFormPlugin) newInstance(cls));
        }
        model = new DataModel(this, Store.get().type(meta.entityMeta().id));
        SessionManager.getCurrent().put(getPageId(), this);
        for (IFormPlugin p : plugins) {
            p.setView(this);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin p : plugins) {
            p.loadCustomControlMetas(metas);
        }
        for (Map<String, Object> item : metas.getItems()) {
            Object id = item.get("id") != null ? item.get("id") : item.get("key");
            if (id != null) {
                controlMetadata(id.toString()).putAll(item);
            }
            record("custom control metas " + com.alibaba.fastjson.JSON.toJSONString(item));
        }
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, model.getDataEntityType());
        for (IFormPlugin p : plugins) {
            p.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            model = new DataModel(this, typeArgs.getNewEntityType());
        }
        registerListeners();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            record("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            closed = true;
            SessionManager.getCurrent().remove(getPageId());
            return;
        }
        record("opened " + meta.id + " (" + parameter.getOpenStyle().getShowType() + ")");
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        List<DynamicObject> saved = (pk == null || "".equals(pk)) && meta.json.getString("appParam") != null
                ? Store.get().loadAll(meta.id) : List.of();
        if (pk != null && !"".equals(pk)) {
            model.load(pk);
            for (IFormPlugin p : plugins) {
                p.afterLoadData(new EventObject(this));
            }
        } else {
            BizDataEventArgs args = new BizDataEventArgs(this);
            for (IFormPlugin p : plugins) {
                p.createNewData(args);
            }
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) args.getDataEntity());
            } else if (!saved.isEmpty()) {
                // as the host, an app's parameter form opens as new data holding the parameters saved before
                model.setDataEntity(saved.get(0));
            } else {
                model.createNewData();
                // A new data entity starts from the field defaults the form declares.
                if (meta.json.getJSONObject("defaults") != null) {
                    meta.json.getJSONObject("defaults").forEach((k, v) -> model.getDataEntity().set(k, v));
                }
            }
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(new EventObject(this));
            }
        }
        for (IFormPlugin p : plugins) {
            p.beforeBindData(new EventObject(this));
        }
        // what the plug-ins prepare before the data is bound is the data as opened
        model.setDataChanged(false);
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
        kd.bos.mvc.list.ListView.bindLists(this);
        for (IFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
    }

    private void registerListeners() {
        for (IFormPlugin p : plugins) {
            p.registerListener(new EventObject(this));
        }
        // as the host, a bill's main toolbar sends its item clicks to the bill plug-ins
        if (meta.controls.containsKey("tbmain")) {
            Control bar = getControl("tbmain");
            for (IFormPlugin p : plugins) {
                if (p instanceof kd.bos.bill.AbstractBillPlugIn && !bar.hasItemClickListener((kd.bos.form.control.events.ItemClickListener) p)) {
                    bar.addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                }
            }
        }
    }

    /** The last request ends: as the host, its plug-ins are destroyed. */
    public void endRequest() {
        for (IFormPlugin p : closed ? List.<IFormPlugin>of() : plugins) {
            p.destory();
        }
    }

    /**
     * A new request reaches the page: as the host, the page's plug-ins are made anew (initialize,
     * registerListener); what lasts lives in the page cache.
     */
    public void newRequest() {
        if (closed || pluginClasses == null) {
            return;
        }
        for (Control c : controls.values()) {
            c.dropListeners();
        }
        plugins.clear();
        reached.clear();
        for (String cls : pluginClasses) {
            plugins.add((IFormPlugin) newInstance(cls));
        }
        for (IFormPlugin p : plugins) {
            p.setView(this);
        }
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        registerListeners();
    }

    static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    // ---------------------------------------------------------------- record

    /** Notes what a person would see; the Shell prints it, tests read it. */
    public void record(String line) {
        shown.add(line);
        synchronized (LOG) {
            LOG.add("[" + meta.id + "] " + line);
        }
    }

    /** Takes what every page has shown since the last call, in order. */
    public static List<String> drainLog() {
        synchronized (LOG) {
            List<String> lines = new ArrayList<>(LOG);
            LOG.clear();
            return lines;
        }
    }

    /** Everything this page has shown, oldest first. */
    public List<String> shown() {
        return shown;
    }

    public List<IFormPlugin> plugins() {
        return plugins;
    }

    public Meta meta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object returnData() {
        return returnData;
    }

    public String title() {
        return title;
    }

    /** The visibility a plug-in last set for a key, or null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key.toLowerCase(Locale.ROOT));
    }

    /** Whether the form's design hides a control (metadata "hidden"). */
    public boolean hiddenByDesign(String key) {
        com.alibaba.fastjson.JSONArray hidden = meta.json.getJSONArray("hidden");
        return key != null && hidden != null && hidden.stream().anyMatch(k -> key.equalsIgnoreCase(String.valueOf(k)));
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key.toLowerCase(Locale.ROOT));
    }

    public ConfirmCallBackListener pendingConfirm() {
        return pendingConfirm;
    }

    public Map<String, Object> controlMetadata(String key) {
        return controlMeta.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new HashMap<>());
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entityMeta().id;
    }

    @Override
    public String getFormId() {
        return meta.id;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase(Locale.ROOT);
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(key, meta.controls.get(k));
            if (c != null) {
                controls.put(k, c);
            }
        }
        // as the host, the plug-ins of each request hear of a control the first time it is asked for
        if (reached.add(k)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.onGetControl(args);
            }
            c = args.getControl() != null ? args.getControl() : c;
            if (c != null) {
                controls.put(k, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key, String type) {
        Control c = null;
        if (type != null) {
            if (type.contains(".")) {
                c = (Control) newInstance(type);
            } else {
                for (String pkg : CONTROL_PACKAGES) {
                    try {
                        c = (Control) Class.forName(pkg + type).getConstructor().newInstance();
                        break;
                    } catch (ClassNotFoundException e) {
                        // try the next package
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (c == null) {
                    throw new IllegalStateException("no control type " + type + " for " + key);
                }
            }
        } else {
            c = defaultControl(key);
        }
        if (c == null) {
            return null;
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    /** The editor of an undeclared key: a field's editor by the field's type, an entry's grid, else none (null, as the host). */
    private Control defaultControl(String key) {
        Meta entity = meta.entityMeta();
        if (entity.entries.containsKey(key.toLowerCase(Locale.ROOT))) {
            return new EntryGrid();
        }
        String type = entity.type(key);
        for (Meta entry : entity.entries.values()) {
            type = type != null ? type : entry.type(key);
        }
        if (type == null) {
            return null;
        }
        if (type.startsWith("basedata") || type.startsWith("mulbasedata")) {
            return new kd.bos.form.field.BasedataEdit();
        }
        switch (type) {
            case "combo":
                return new kd.bos.form.field.ComboEdit();
            case "text":
            case "muletext":
                return new kd.bos.form.field.TextEdit();
            case "largetext":
                return new kd.bos.form.field.LargeTextOtherEdit();
            default:
                return new kd.bos.form.field.FieldEdit();
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * Only recorded in this stub, while the host brings the page to the front on the client.
     */
    @Override
    public void activate() {
        record("activated " + meta.id);
    }

    /**
     * This stub returns the same page, with its plug-ins, as getView does, while the host hands
     * back the page without loading its plug-ins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(Locale.ROOT), show);
        }
        record((Boolean.TRUE.equals(show) ? "show " : "hide ") + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(Locale.ROOT), enable);
        }
        record((Boolean.TRUE.equals(enable) ? "enable " : "disable ") + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(Locale.ROOT) + "#" + row, enable);
        }
        record((Boolean.TRUE.equals(enable) ? "enable " : "disable ") + String.join(",", keys) + " row " + row);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.toString();
        record("title " + this.title);
    }

    /**
     * Does nothing in this stub, while the host's updateView refreshes the whole page on the
     * client. Here a change shows only in the model and the recorded lines.
     */
    @Override
    public void updateView() {
    }

    /**
     * This stub binds the control anew only when it is a bill list declared on the form. For any
     * other key nothing happens, while the host refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
        if (key != null && meta.controls.containsKey(key.toLowerCase(Locale.ROOT))
                && getControl(key) instanceof kd.bos.list.BillList) {
            // binds the list anew, as the host does: this request's before-bind listeners run first
            ((kd.bos.list.BillList) getControl(key)).bindData();
        }
    }

    /**
     * Does nothing in this stub, while the host refreshes the field's cell in the given entry row
     * on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> values) {
        controlMetadata(key).putAll(values);
        record(key + ": metadata " + values);
    }

    @Override
    public void showForm(FormShowParameter child) {
        String target = child.getOpenStyle().getTargetKey();
        if (child.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer && target != null) {
            // as the host, a page shown in a container takes the place of the page shown there before
            for (IFormView v : new ArrayList<>(SessionManager.getCurrent().views().values())) {
                if (v instanceof FormView && ((FormView) v).parent == this && !((FormView) v).closed
                        && target.equalsIgnoreCase(v.getFormShowParameter().getOpenStyle().getTargetKey())) {
                    ((FormView) v).release();
                }
            }
        }
        if (child.getOpenStyle().getShowType() == kd.bos.form.ShowType.MainNewTabPage) {
            // as in the host, a page shown in a new main tab is the root page of the pages opened over it
            child.setPageId(child.getPageId() == null ? java.util.UUID.randomUUID().toString().replace("-", "") : child.getPageId());
            child.setRootPageId(child.getPageId());
        }
        open(child, this);
    }

    /** The page is released: gone from the session, its plug-ins destroyed and told (pageRelease). */
    private void release() {
        closed = true;
        record("released " + meta.id);
        SessionManager.getCurrent().remove(getPageId());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.destory();
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.pageRelease(new EventObject(this));
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        record("closed " + meta.id);
        SessionManager.getCurrent().remove(getPageId());
        for (IFormPlugin p : plugins) {
            p.destory();
        }
        for (IFormPlugin p : plugins) {
            p.pageRelease(new EventObject(this));
        }
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.closedCallBack(cb, returnData);
        }
    }

    private void closedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof IFormPlugin && plugins.contains(cb.getPlugin())) {
            ((IFormPlugin) cb.getPlugin()).closedCallBack(evt);
            return;
        }
        for (IFormPlugin p : plugins) {
            if (p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(evt);
                return;
            }
        }
        if (cb.getClassName() == null) {
            // a call-back the page asked for itself goes to every plug-in of the page
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.closedCallBack(evt);
            }
            return;
        }
        if (cb.getClassName() != null) {
            IFormPlugin handler = (IFormPlugin) newInstance(cb.getClassName());
            handler.setView(this);
            handler.closedCallBack(evt);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        record("return " + data);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    /**
     * This stub ignores the duration, while the host keeps the tip on screen for that long.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int duration) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message: " + msg);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        record("error message: " + msg + " / " + detail);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        record("confirm: " + msg + (detail == null ? "" : " / " + detail) + " [" + options
                + (buttonNames == null ? "" : " " + buttonNames.values()) + "]");
    }

    /** A person answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            return;
        }
        // as the host, the OK button of a box is reported as Yes
        result = result == MessageBoxResult.OK ? MessageBoxResult.Yes : result;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin().getClass() == p.getClass()) {
                p.confirmCallBack(evt);
            }
        }
    }

    /** The call-backs the page asked the client for that have not come yet, oldest first. */
    public List<String> pendingCallBacks() {
        return pendingCallBacks;
    }

    /** The client calls back as the page asked (addClientCallBack). */
    public void clientCallBack(String name) {
        pendingCallBacks.remove(name);
        ClientCallBackEvent evt = new ClientCallBackEvent(this, name);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.clientCallBack(evt);
        }
    }

    /** A person types a value into a field: before-field-post-back may refuse it, else the model takes it. */
    public void postBack(String key, Object value, int row) {
        if ("CodeEdit".equals(meta.controls.get(key.toLowerCase(Locale.ROOT))) && meta.entityMeta().type(key) == null) {
            ((kd.bos.form.control.CodeEdit) getControl(key)).setText(value == null ? null : value.toString());
            return;
        }
        BeforeFieldPostBackEvent evt = new BeforeFieldPostBackEvent(this, key, value);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeFieldPostBack(evt);
        }
        if (evt.isCancel()) {
            record("value of " + key + " refused");
            return;
        }
        String fieldType = meta.entityMeta().type(key);
        String tagType = meta.entityMeta().type(key + "_tag");
        for (Map.Entry<String, Meta> entry : meta.entityMeta().entries.entrySet()) {
            if (row >= 0 && entry.getValue().type(key) != null) {
                // a person typing into a row's cell focuses that row, as the host's grid does
                model.setEntryCurrentRowIndex(entry.getKey(), row);
            }
            fieldType = fieldType != null ? fieldType : entry.getValue().type(key);
            tagType = tagType != null ? tagType : entry.getValue().type(key + "_tag");
        }
        if (value instanceof String && fieldType != null && fieldType.startsWith("basedata:")) {
            // a person may name a row by its number
            Object pk = Store.get().keyOf(fieldType.substring("basedata:".length()), (String) value);
            value = pk != null ? pk : value;
        }
        if (value instanceof String && "largetext".equals(tagType)) {
            // a large-text field keeps the full text in its _tag property and shows its first 255 characters
            model.setValue(key + "_tag", value, row);
            value = ((String) value).substring(0, Math.min(255, ((String) value).length()));
        }
        model.setValue(key, value, row);
    }

    @Override
    public void showMessage(String msg, String detail, kd.bos.form.MessageTypes type) {
        record("message (" + type + "): " + msg + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    /**
     * This stub neither shows nor records a loading mask, while the host shows one on the client
     * until hideLoading is called.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void addClientCallBack(String key, int milliseconds) {
        pendingCallBacks.add(key);
        record("client call-back " + key + " in " + milliseconds + " ms");
    }

    @Override
    public void addClientCallBack(String key) {
        addClientCallBack(key, 0);
    }

    /**
     * Only recorded in this stub, while the host opens the address in the browser.
     */
    @Override
    public void openUrl(String url) {
        record("open url " + url);
    }

    /**
     * Only recorded in this stub, while the host opens a preview of the file for the user.
     */
    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        record("preview " + attachment);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            if (c.getKey() != null) {
                c.setView(this);
                // as the host, the plug-ins may put their own control in place of an indexed one
                OnGetControlArgs args = new OnGetControlArgs(this, c.getKey(), c);
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.onGetControl(args);
                }
                controls.put(c.getKey().toLowerCase(Locale.ROOT), args.getControl() != null ? args.getControl() : c);
                reached.add(c.getKey().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Does nothing in this stub, while the host writes the show parameter back to the page cache.
     * This stub keeps the same parameter object in a field for the page's whole life.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type.getName());
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type.getName(), service);
    }
}
