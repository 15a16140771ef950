package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Which records refer to which (gai_refrence_relation): one row per referring record and record
 * referred to, for example an agent and each knowledge base it uses.
 */
public final class RefrenceRelationService {
    private static final String ENTITY = "gai_refrence_relation";

    private RefrenceRelationService() {
    }

    /**
     * Sets the records of the referred entity that a record refers to: its earlier references to
     * that entity are replaced by the given ids (none for an empty set).
     */
    public static void saveRelation(SaveRefrenceParam param) {
        if (param.getId() == null) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("srcentity", "=", param.getEntity()),
                new QFilter("srcid", "=", param.getId()), new QFilter("refentity", "=", param.getRefEntity())});
        Set<Long> refIds = param.getRefIds();
        if (refIds == null || refIds.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(refIds.size());
        for (Long refId : refIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("srcentity", param.getEntity());
            row.set("srcid", param.getId());
            row.set("refentity", param.getRefEntity());
            row.set("refid", refId);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Drops every reference that the given records of an entity make. */
    public static void deleteAllRelation(String entity, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("srcentity", "=", entity),
                new QFilter("srcid", "in", ids)});
    }
}
