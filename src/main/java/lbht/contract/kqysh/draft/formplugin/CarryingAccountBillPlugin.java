/*
 * Fills each row's bank fields from the counterparty chosen on it, and narrows the reversal-bill
 * lookup so that bills already picked on this form cannot be picked again. registerListener
 * attaches this class as the F7 listener of fxyz_reversalbill. Because of that, beforeF7Select
 * runs before that lookup list opens and adds the filter that buildFilter makes from the
 * fxyz_writeoff rows. propertyChanged reacts only to fxyz_otherside: it copies the counterparty's
 * first bank entry into kq_basedatafield and fxyz_account on the same row, or clears both.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CarryingAccountBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener must be attached here, during listener registration; otherwise
        // beforeF7Select is never called for this field.
        RefBillEdit reversalbill = (RefBillEdit) getView().getControl("fxyz_reversalbill");
        reversalbill.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "fxyz_otherside":
                // Only the first change-set entry is read, and its row index points the two bank
                // fields at the row whose counterparty was edited.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (newValue != null) {
                    String number = newValue.getString("number");
                    // The full counterparty record is loaded by its number so that its
                    // fxyz_customerbank entries can be read.
                    DynamicObject otherside = BusinessDataServiceHelper.loadSingle("fxyz_otherside", new QFilter[]{
                            new QFilter("number", "=", number)
                    });
                    DynamicObjectCollection customerbank = otherside.getDynamicObjectCollection("fxyz_customerbank");
                    // Only the first bank entry is used; when there is none, both fields are
                    // cleared so that no bank from an earlier counterparty stays on the row.
                    if (customerbank.size() != 0){
                        DynamicObject depositbank = customerbank.get(0).getDynamicObject("fxyz_depositbank");
                        String bankaccount = customerbank.get(0).getString("fxyz_bankaccount");
                        this.getModel().setValue("kq_basedatafield",depositbank,rowIndex);
                        this.getModel().setValue("fxyz_account",bankaccount,rowIndex);
                    }else {
                        this.getModel().setValue("kq_basedatafield",null,rowIndex);
                        this.getModel().setValue("fxyz_account",null,rowIndex);
                    }
                } else {
                    // Clearing the counterparty also clears the bank and the account on that row.
                    this.getModel().setValue("kq_basedatafield",null,rowIndex);
                    this.getModel().setValue("fxyz_account",null,rowIndex);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "fxyz_reversalbill")) {
            QFilter qFilter = buildFilter();
            //数据过滤，携带参数
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // The filter is added to the list's existing filters, so the lookup shows only bills
            // that pass all of them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    private QFilter buildFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        ArrayList<String> billnos = new ArrayList<>();
        DynamicObjectCollection writeoff = dataEntity.getDynamicObjectCollection("fxyz_writeoff");
        for (DynamicObject dynamicObject : writeoff) {
            DynamicObject reversalbill = dynamicObject.getDynamicObject("fxyz_reversalbill");
            if (reversalbill != null) {
                String billno = reversalbill.getString("billno");
                billnos.add(billno);
            }
        }
        // Example: if two rows reference bills B1 and B2, the lookup lists only bills whose billno
        // is neither B1 nor B2, including when the current row holds one of them; rows without a
        // reversal bill add nothing.
        return new QFilter("billno", "not in", billnos);
    }
}
