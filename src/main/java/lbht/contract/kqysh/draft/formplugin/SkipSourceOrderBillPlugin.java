/*
 * Opens the daily expense application named in a row of the expense entry grid when its number
 * link is clicked. The clicked value is matched against er_dailyapplybill by billno, and the bill
 * opens in a new browser page only when a match is found.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 跳转到原单
 */
public class SkipSourceOrderBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Key of the entry grid whose hyperlinks are listened to; the grid must exist on the form.
     */
    private static final String expenseentry = "fxyz_expenseapplicat";
    private static final String applicat = "fxyz_applicat";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(expenseentry);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only the applicat field triggers navigation; links on other fields of the grid are
        // ignored.
        if (StringUtils.equals(applicat, e.getFieldName())) {
            int rowIndex = e.getRowIndex();
            String number = (String) this.getModel().getValue(applicat, rowIndex);
            QFilter q1 = new QFilter("billno", "=", number);
            // Only billno is loaded, which is enough because only the primary key is used
            // afterwards.
            DynamicObject erdailyapplybil = BusinessDataServiceHelper.loadSingle("er_dailyapplybill", "billno", new QFilter[]{q1});

            if (erdailyapplybil != null) {
                BillShowParameter billShowParameter = new BillShowParameter();
                // The app id "em" is set so that the form opens under that application.
                billShowParameter.setAppId("em");
                billShowParameter.setFormId("er_dailyapplybill");
                billShowParameter.setPkId(erdailyapplybil.getPkValue());
                // NewBrowserPage opens a separate browser page instead of a tab inside the current
                // one.
                billShowParameter.getOpenStyle().setShowType(ShowType.NewBrowserPage);
                this.getView().showForm(billShowParameter);
            }
        }
    }


}
