// Stand-in for the host platform's out-parameter holder.
package kd.bos.dataentity;

public class RefObject<T> {
    public RefObject() {
    }
}
