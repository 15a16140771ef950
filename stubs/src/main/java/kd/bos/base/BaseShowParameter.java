// Stand-in for the host's basedata show parameter: a form opened on a stored basedata record by key.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
