// Stand-in for the host's "audit" operation type.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {
}
