// Stand-in for the host platform's voucher passed to voucher write-back: its id.
package kd.bos.ext.fi.ai;

public class Voucher {
    private Long id;

    public Voucher(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
