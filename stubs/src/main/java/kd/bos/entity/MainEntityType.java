// Stand-in for the host's main entity type: the root entity of a form, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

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
}
