// Stand-in for the host's "new" operation.
package kd.bos.form.operate;

public class New extends FormOperate {
}
