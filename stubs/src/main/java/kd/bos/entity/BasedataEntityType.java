// Stand-in for the host's basedata entity type: the main type of an entity whose metadata says "kind": "basedata".
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
