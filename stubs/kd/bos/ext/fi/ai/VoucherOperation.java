// Stand-in for the host platform's voucher operation kinds passed to voucher write-back.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create,
    Delete
}
