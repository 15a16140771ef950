/*
 * Links one record of an entity to a set of records of another entity, naming the entity and
 * giving the ids on each side.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.util.Set;

/**
 * The records of one entity that a record of another entity refers to.
 */
public class SaveRefrenceParam {
    /** The entity referred to. */
    private String refEntity;
    /**
     * A Set, so the same referred id is held once however many times it is added.
     */
    private Set<Long> refIds;
    /** The entity that refers. */
    private String entity;
    /**
     * The record of entity that does the referring; boxed, so null until set.
     */
    private Long id;

    public SaveRefrenceParam() {
    }

    public SaveRefrenceParam(String refEntity, Set<Long> refIds, String entity, Long id) {
        this.refEntity = refEntity;
        this.refIds = refIds;
        this.entity = entity;
        this.id = id;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public Set<Long> getRefIds() {
        return refIds;
    }

    public void setRefIds(Set<Long> refIds) {
        this.refIds = refIds;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
