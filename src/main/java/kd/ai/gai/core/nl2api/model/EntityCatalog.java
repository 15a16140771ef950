package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * A node of the business-object tree: a catalog (cloud, app) or an entity.
 */
public class EntityCatalog {
    private String id;
    /** Caption shown in the tree. */
    private String text;
    /** Node kind, one of {@link kd.ai.gai.core.nl2api.enumtype.XtypeEnum}. */
    private String xtype;
    private String parentid;
    /** Structure of the entity; null for a catalog. */
    private Entity entity;
    private List<EntityCatalog> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getXtype() {
        return xtype;
    }

    public void setXtype(String xtype) {
        this.xtype = xtype;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public List<EntityCatalog> getChildren() {
        return children;
    }

    public void setChildren(List<EntityCatalog> children) {
        this.children = children;
    }

    /**
     * The tree node's key, which is its id.
     */
    public String getKey() {
        return id;
    }
}
