// Stand-in for the host platform's data-set column list.
package kd.bos.algo;

public class RowMeta {
    final String[] names;

    RowMeta(String[] names) {
        this.names = names;
    }

    @Override
    public String toString() {
        return String.join(",", names);
    }
}
