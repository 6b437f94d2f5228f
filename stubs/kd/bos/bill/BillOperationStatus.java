// Stand-in for the host platform's bill page status (new, edit, view).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
