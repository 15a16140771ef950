// Stand-in for the host's bill entity type: the main type of an entity whose metadata says "kind": "bill".
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
