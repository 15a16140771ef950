// Stand-in for the host's batch import: reads the rows of an import, lets the plug-ins check them, and saves them through the bill's save operation.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.standin.DataModel;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class BatchImportPlugin {
    private ImportContext ctx;
    /** The bill's entity type the import reads and writes. */
    protected MainEntityType mainEntityType;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        return this;
    }

    /** The fields that find the stored row a row of the file overwrites, comma separated. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** The controls of the import page that stay locked. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** The fields a person may pick as key fields: each field of the bill, by key. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<String, String> e : Meta.get(ctx.getBillFormId()).entityMeta().keys.entrySet()) {
            items.add(new ComboItem(e.getValue(), e.getValue()));
        }
        return items;
    }

    /** The rows about to be saved; a plug-in may fix them or drop the ones that fail its checks. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Imports rows (field key to value; a basedata value is {"number": ...} or {"id": ...}) into
     * the bill: init-import-data and before-import-data on the bill's plug-ins, before-save, then
     * each row is saved, as new or over the stored row with the same key fields when the import
     * type is "override".
     */
    public ImportLogger importData(List<JSONObject> rows) {
        ImportLogger logger = new ImportLogger();
        String entity = ctx.getBillFormId();
        IFormView view = importView();
        List<IFormPlugin> billPlugins = new ArrayList<>();
        for (String cls : Meta.get(entity).plugins) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(cls).getConstructor().newInstance();
                p.setView(view);
                billPlugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls, e);
            }
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(this);
        billPlugins.forEach(p -> p.initImportData(init));
        List<ImportBillData> billdatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject(new java.util.LinkedHashMap<>(rows.get(i)));
            ImportEntityMapping mapping = new ImportEntityMapping();
            data.keySet().forEach(k -> mapping.getCols().put(k, k));
            data.put("rowNum", i + 1);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, data, ctx.getOption());
            billPlugins.forEach(p -> p.beforeImportData(before));
            billdatas.add(new ImportBillData(data, mapping));
        }
        beforeSave(billdatas, logger);
        boolean override = "override".equals(String.valueOf(ctx.getOption().get("importtype")));
        Object keys = ctx.getOption().get("KeyFields");
        List<String> keyFields = new ArrayList<>();
        for (String k : (keys == null || keys.toString().isEmpty() ? getDefaultKeyFields() : keys.toString()).split(",")) {
            if (!k.trim().isEmpty()) {
                keyFields.add(k.trim());
            }
        }
        MainEntityType type = Store.get().type(entity);
        for (ImportBillData row : billdatas) {
            JSONObject data = row.getData();
            int rowNum = data.getIntValue("rowNum");
            DynamicObject obj = override ? find(entity, keyFields, data) : null;
            if (obj == null) {
                // a new object starts from the defaults the form's new data gets
                obj = new DynamicObject(type);
                DataModel.applyDefaults(obj, Meta.get(entity));
            }
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                DynamicProperty p = type.getProperty(e.getKey());
                if (p != null && "entry".equals(p.getKind()) && e.getValue() instanceof List) {
                    // the rows of an entry, each a map of its fields
                    kd.bos.dataentity.entity.DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(p.getName());
                    entryRows.clear();
                    for (Object r : (List<?>) e.getValue()) {
                        DynamicObject entryRow = entryRows.addNew();
                        ((Map<?, ?>) r).forEach((k, v) -> {
                            DynamicProperty ep = entryRow.getDynamicObjectType().getProperty(String.valueOf(k));
                            if (ep != null) {
                                entryRow.set(ep.getName(), value(ep, v, missing));
                            }
                        });
                        DataModel.applyDefaults(entryRow, Meta.get(entity).entityMeta().entries.get(p.getName().toLowerCase(Locale.ROOT)));
                    }
                } else if (p != null && !"entry".equals(p.getKind()) && !p.equals(type.getPrimaryKey())) {
                    obj.set(p.getName(), value(p, e.getValue(), missing));
                }
            }
            if (!missing.isEmpty()) {
                // as the host, a row naming basedata that does not exist is not imported
                logger.log(rowNum, String.join("; ", missing));
                logger.fail();
                continue;
            }
            OperationResult result = Operations.execute(entity, "save", new DynamicObject[]{obj}, OperateOption.create());
            if (result.isSuccess()) {
                logger.log(rowNum, "saved " + obj.getPkValue());
            } else {
                logger.log(rowNum, result.getMessage());
                logger.fail();
            }
        }
        return logger;
    }

    private IFormView importView() {
        try {
            java.lang.reflect.Field f = ImportContext.class.getDeclaredField("view");
            f.setAccessible(true);
            return (IFormView) f.get(ctx);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored row whose key fields, those the row holds, hold the row's values, or null. */
    private static DynamicObject find(String entity, List<String> keyFields, JSONObject data) {
        List<String> held = new ArrayList<>();
        keyFields.stream().filter(k -> data.get(k) != null).forEach(held::add);
        if (held.isEmpty()) {
            return null;
        }
        MainEntityType type = Store.get().type(entity);
        for (DynamicObject stored : Store.get().loadAll(entity)) {
            boolean match = true;
            for (String k : held) {
                DynamicProperty p = type.getProperty(k);
                Object want = p == null ? data.get(k) : value(p, data.get(k));
                Object have = stored.get(k);
                if (have instanceof DynamicObject) {
                    have = ((DynamicObject) have).getPkValue();
                    want = want instanceof DynamicObject ? ((DynamicObject) want).getPkValue() : want;
                }
                match &= Objects.equals(String.valueOf(have), String.valueOf(want));
            }
            if (match) {
                return stored;
            }
        }
        return null;
    }

    /** A value of the file as the field takes it; basedata that is not found is noted in missing. */
    private static Object value(DynamicProperty p, Object v, List<String> missing) {
        Object value = value(p, v);
        if (value == null && v instanceof Map && !((Map<?, ?>) v).isEmpty()) {
            missing.add(p.getName() + " " + ((Map<?, ?>) v).values() + " does not exist in " + p.getRefEntity());
        }
        return value;
    }

    /** A value of the file as the field takes it: basedata is looked up by id or number. */
    private static Object value(DynamicProperty p, Object v) {
        if (!(v instanceof Map) || !p.getKind().toLowerCase(Locale.ROOT).startsWith("basedata")) {
            return v;
        }
        Map<?, ?> ref = (Map<?, ?>) v;
        String refEntity = p.getRefEntity();
        if (ref.get("id") != null) {
            return Store.get().loadRef(refEntity, ref.get("id"));
        }
        for (DynamicObject o : Store.get().loadAll(refEntity)) {
            if (Objects.equals(o.getString("number"), String.valueOf(ref.get("number")))) {
                return o;
            }
        }
        return null;
    }
}
