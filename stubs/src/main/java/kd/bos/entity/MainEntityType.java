// Stand-in for the host's main entity type: the root entity of a form, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MainEntityType extends EntityType {
    private Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity itself and each entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public EntryType getEntryType(String key) {
        EntityType t = allEntities.get(key.toLowerCase(Locale.ROOT));
        return t instanceof EntryType ? (EntryType) t : null;
    }

    /** The app the entity belongs to; the stand-in names an app by one id that is also its number. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return appId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.allEntities = new LinkedHashMap<>();
        allEntities.forEach((k, v) -> copy.allEntities.put(k, v == this ? copy : v));
        return copy;
    }
}
