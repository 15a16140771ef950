// Stand-in for the host's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
