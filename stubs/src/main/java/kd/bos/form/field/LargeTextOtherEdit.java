// Stand-in for the host's large-text field editor: the full text is kept in the field KEY_tag.
package kd.bos.form.field;

public class LargeTextOtherEdit extends FieldEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
