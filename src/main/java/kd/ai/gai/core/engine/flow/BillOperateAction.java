package kd.ai.gai.core.engine.flow;

/**
 * A node that runs an operation on a bill.
 */
public class BillOperateAction extends Action {

    private String bizBill;
    private String bizOperate;

    /**
     * The bill (entity) number.
     */
    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    /**
     * The operation key.
     */
    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }
}
