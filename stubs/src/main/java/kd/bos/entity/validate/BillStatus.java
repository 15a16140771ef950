// Stand-in for the host's bill status: saved, submitted, audited.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
