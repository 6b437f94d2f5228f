// Stand-in for the host platform's bill-reference field editor (a reference field whose pick list shows bills).
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
