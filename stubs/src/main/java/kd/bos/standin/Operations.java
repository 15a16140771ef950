// Stand-in for the host's operation service: runs a form operation and its operation service plug-ins on the store.
package kd.bos.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.IFormPlugin;

public final class Operations {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(Operations.class);

    private Operations() {
    }

    private static JSONObject opMeta(Meta meta, String key) {
        JSONObject op = meta.operations.get(key.toLowerCase(Locale.ROOT));
        if (op == null && meta.entityMeta() != meta) {
            op = meta.entityMeta().operations.get(key.toLowerCase(Locale.ROOT));
        }
        return op;
    }

    private static FormOperate create(String type) {
        switch (type) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "audit":
                return new Audit();
            case "delete":
                return new Delete();
            case "new":
                return new New();
            case "newentry":
                return new kd.bos.form.operate.formop.NewEntry();
            case "enable":
            case "disable":
                return new StatusConvert();
            default:
                return new Donothing();
        }
    }

    private static boolean storesData(String type) {
        return type.equals("save") || type.equals("submit") || type.equals("audit") || type.equals("delete")
                || type.equals("enable") || type.equals("disable");
    }

    /** A person runs an operation on an open form. */
    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        JSONObject op = opMeta(view.meta(), key);
        if (op == null) {
            // as the host, a form runs only the operations its metadata declares
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            none.setMessage("no operation " + key + " on " + view.getFormId());
            view.record("op " + key + ": failed " + none.getMessage());
            return none;
        }
        String type = op.getString("type") == null ? "donothing" : op.getString("type");
        FormOperate operate = create(type);
        operate.setOperateKey(key);
        operate.setType(type);
        operate.setView(view);
        operate.setOption(option);
        String entry = op == null ? null : op.getString("entry");
        if (operate instanceof kd.bos.form.operate.formop.NewEntry) {
            ((kd.bos.form.operate.formop.NewEntry) operate).setEntityId(entry);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : new ArrayList<>(view.plugins())) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            view.record("op " + key + ": cancelled" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            return result;
        }
        if (storesData(type)) {
            DynamicObject data = view.getModel().getDataEntity();
            result = execute(view.getEntityId(), key, type, new DynamicObject[]{data}, option, op);
            if (result.isSuccess() && !"delete".equals(type)) {
                view.getModel().setDataChanged(false);
            }
            if (result.isSuccess() && "save".equals(type)) {
                bindTempAttachments(view, data);
            }
        } else if ("new".equals(type)) {
            view.getModel().createNewData();
        } else if ("newentry".equals(type)) {
            view.getModel().createNewEntryRow(entry);
        } else if ("insertentry".equals(type)) {
            // a child row under the row picked in the grid (else the focused row)
            int[] picked = ((kd.bos.form.control.EntryGrid) view.getControl(entry)).getSelectRows();
            int row = view.getModel().insertEntryRow(entry, picked.length > 0 ? picked[0] : view.getModel().getEntryCurrentRowIndex(entry));
            view.getModel().setEntryCurrentRowIndex(entry, row);
        } else if ("deleteentry".equals(type)) {
            view.getModel().deleteEntryRow(entry, view.getModel().getEntryCurrentRowIndex(entry));
        } else if ("moveentryup".equals(type) || "moveentrydown".equals(type)) {
            ((DataModel) view.getModel()).moveEntryRow(entry, view.getModel().getEntryCurrentRowIndex(entry),
                    "moveentryup".equals(type));
        } else if ("copy".equals(type)) {
            DynamicObject copy = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true)
                    .clone(view.getModel().getDataEntity(true));
            ((DataModel) view.getModel()).setDataEntity(copy);
            view.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            for (IFormPlugin p : new ArrayList<>(view.plugins())) {
                p.afterCopyData(new java.util.EventObject(view));
            }
        }
        view.record("op " + key + ": " + (result.isSuccess() ? "success" : "failed " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (IFormPlugin p : new ArrayList<>(view.plugins())) {
            p.afterDoOperation(after);
        }
        if ("close".equals(type)) {
            view.close();
        }
        return result;
    }

    /** Runs an operation of an entity on the given objects, as the host's operation service does. */
    public static OperationResult execute(String entity, String key, DynamicObject[] objs, OperateOption option) {
        JSONObject op = opMeta(Meta.get(entity), key);
        String type = op == null || op.getString("type") == null ? key : op.getString("type");
        return execute(entity, key, type, objs, option, op);
    }

    private static OperationResult execute(String entity, String key, String type, DynamicObject[] given,
                                           OperateOption option, JSONObject op) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op == null ? null : op.getJSONArray("plugins");
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) FormView.newInstance(names.getString(i));
                p.setOption(option);
                p.initializeOperationResult(result);
                p.setBillEntityType(Store.get().type(entity));
                plugins.add(p);
            }
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            BeforeOperationArgs before = new BeforeOperationArgs(key, given);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                if (before.getCancelMessage() != null) {
                    result.setMessage(before.getCancelMessage());
                }
                return result;
            }
            // the operation goes on with the rows the plug-ins left selected
            DynamicObject[] objs = before.getSelectedRows().stream()
                    .map(kd.bos.entity.ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            Object codeRule = Meta.get(entity).entityMeta().json.get("codeRule");
            for (DynamicObject obj : objs) {
                // as the host, new objects get their keys before the transaction begins
                if (!"delete".equals(type) && Store.isNew(obj)) {
                    obj.set("id", kd.bos.id.ID.genLongId());
                }
                // as the host's save, an empty number is taken from the entity's code rule
                if (("save".equals(type) || "submit".equals(type)) && codeRule != null && obj.containsProperty("number")
                        && (obj.getString("number") == null || obj.getString("number").isEmpty())) {
                    obj.set("number", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entity, obj, null));
                }
                if ("enable".equals(type) || "disable".equals(type)) {
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                } else if ("submit".equals(type) && obj.containsProperty("status")) {
                    obj.set("status", "B");
                } else if ("audit".equals(type) && obj.containsProperty("status")) {
                    obj.set("status", "C");
                }
                String tree = Meta.get(entity).entityMeta().json.getString("treeField");
                if ("save".equals(type) && tree != null && obj.containsProperty("level")) {
                    // as the host's tree basedata: a row sits one level below its parent
                    DynamicObject parent = obj.getDynamicObject(tree);
                    obj.set("level", parent == null ? 1 : parent.getInt("level") + 1);
                }
            }
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(key, objs)));
            for (DynamicObject obj : objs) {
                if ("delete".equals(type)) {
                    Store.get().delete(entity, obj.getPkValue());
                } else {
                    Store.get().save(obj);
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(key, objs)));
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(key, objs)));
        } catch (RuntimeException e) {
            LOG.warn("operation {} failed", key, e);
            result.getSuccessPkIds().clear();
            result.addError(null, e.getMessage());
        }
        return result;
    }

    /**
     * As the host's save does: files a page uploaded to its attachment panels (page cache
     * "TampAttCache" + page id: panel key to a list of {name, url, size, type, uid, ...}) become
     * attachments of the saved record.
     */
    private static void bindTempAttachments(FormView view, DynamicObject data) {
        String cacheKey = "TampAttCache" + view.getPageId();
        String cached = view.getPageCache().get(cacheKey);
        if (cached == null || cached.isEmpty()) {
            return;
        }
        view.getPageCache().remove(cacheKey);
        JSONObject panels = JSONObject.parseObject(cached);
        for (String panel : panels.keySet()) {
            List<Map<String, Object>> files = new ArrayList<>();
            com.alibaba.fastjson.JSONArray list = panels.getJSONArray(panel);
            for (int i = 0; list != null && i < list.size(); i++) {
                files.add(list.getJSONObject(i));
            }
            kd.bos.servicehelper.AttachmentServiceHelper.upload(view.getEntityId(), data.getPkValue(), panel, files);
        }
    }
}
