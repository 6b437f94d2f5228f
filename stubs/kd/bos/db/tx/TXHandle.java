// Stand-in for the host platform's transaction handle: a plain handle; rollback and close do nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
