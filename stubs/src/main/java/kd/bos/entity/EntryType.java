// Stand-in for the host's entry type: the rows of an entry of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
