// Stand-in for the host's transaction handle: commits on close unless marked for roll-back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean outer;
    private boolean rollback;

    TXHandle(boolean outer) {
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
        TX.markRollback();
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.end(outer);
    }
}
