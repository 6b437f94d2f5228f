/*
 * Keeps the tax rate on the fxyz_accountalentry rows in step with the first fxyz_entryentity row,
 * and shows the sum of fxyz_apportidamount in the footer of that grid. copyTaxRate runs both when
 * fxyz_taxrate changes and when a row is added to fxyz_accountalentry, so existing rows and new
 * rows get the same rate. The footer sum is recomputed from every row whenever any
 * fxyz_apportidamount changes.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Computationallogic extends AbstractBillPlugIn {
    private static Log log = LogFactory.getLog(Computationallogic.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObject data = this.getModel().getDataEntity(true);
        String fieldKey = e.getProperty().getName();
        // Whichever row's fxyz_taxrate changed, all rates are rewritten from the first
        // fxyz_entryentity row.
        if (StringUtils.equals("fxyz_taxrate", fieldKey)) {
            copyTaxRate(data);
        }
        if (StringUtils.equals("fxyz_apportidamount", fieldKey)) {
            EntryGrid grid = this.getView().getControl("fxyz_accountalentry");
            DynamicObjectCollection billentry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("fxyz_accountalentry");
            Map<String, String> map = new HashMap<String, String>();
            BigDecimal result = BigDecimal.ZERO;
            // Example: rows of 100, 250.50 and 0 put "350.50" in the footer; toPlainString keeps
            // the text out of exponent notation.
            for (DynamicObject entry : billentry) {
                result = result.add(entry.getBigDecimal("fxyz_apportidamount"));

            }
            map.put("fxyz_apportidamount", result.toPlainString());
            grid.setFloatButtomData(map);
        }

    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (StringUtils.equals(e.getEntryProp().getName(), "fxyz_accountalentry")) {
            copyTaxRate(this.getModel().getDataEntity(true));
        }


    }

    // Copies the tax rate of the first fxyz_entryentity row into every fxyz_accountalentry row
    private void copyTaxRate(DynamicObject dataEntity) {
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
        // With an empty fxyz_entryentity nothing is copied, and the existing rates stay as they
        // are.
        if (entryentity.size() > 0) {
            DynamicObject taxrate = entryentity.get(0).getDynamicObject("fxyz_taxrate");

            DynamicObjectCollection fxyzAccountalentry = dataEntity.getDynamicObjectCollection("fxyz_accountalentry");
            for (int i = 0; i < fxyzAccountalentry.size(); i++) {
                // Every row is overwritten, including rows that already held a different rate.
                this.getModel().setValue("kq_taxrate", taxrate, i);
            }
        }

    }


}
