// Stand-in for the host platform's transactions: hands out a plain handle (the store has no transactions).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
