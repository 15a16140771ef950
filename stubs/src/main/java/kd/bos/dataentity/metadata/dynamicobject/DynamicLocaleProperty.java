// Stand-in for the host's multi-language value property: the per-locale values of a text field.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name, String alias, DynamicObjectType parent) {
        super(name, "muletext", alias, parent);
    }
}
