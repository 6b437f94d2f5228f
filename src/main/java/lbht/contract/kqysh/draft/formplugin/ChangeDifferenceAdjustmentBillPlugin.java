/*
 * When a row is added to the fxyz_budgetallocat entry, gives it the department and allocation
 * account of the first row, so new allocation rows start out matching the first one.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;

public class ChangeDifferenceAdjustmentBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // Rows added to any other entry are left untouched.
        if(name.equals("fxyz_budgetallocat")) {
            // The values of row 0 go to the row just added.
            int insertRow = e.getInsertRow();
            this.getModel().setValue("fxyz_apportdepart", this.getModel().getValue("fxyz_apportdepart", 0), insertRow);
            this.getModel().setValue("fxyz_allocataccount", this.getModel().getValue("fxyz_allocataccount", 0), insertRow);

        }
    }
}
