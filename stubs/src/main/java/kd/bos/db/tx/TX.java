// Stand-in for the host's transactions: one transaction on the stand-in's connection, nested handles join it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.standin.Store;

public final class TX {
    private static int depth;
    private static boolean rollback;

    private TX() {
    }

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle required(String key) {
        return begin();
    }

    /**
     * In this stub, requiresNew joins any open transaction just as required does, rather than
     * starting a separate one, so a roll-back marked through its handle also undoes the outer
     * work.
     */
    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String key) {
        return begin();
    }

    private static synchronized TXHandle begin() {
        boolean outer = depth == 0;
        if (outer) {
            try {
                Store.get().connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            rollback = false;
        }
        depth++;
        return new TXHandle(outer);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end(boolean outer) {
        depth--;
        if (outer) {
            Connection c = Store.get().connection();
            try {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
