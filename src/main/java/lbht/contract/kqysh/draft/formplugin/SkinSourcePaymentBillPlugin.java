/*
 * Lets a user click a bill number in one of three entry grids and open the bill it names in a new
 * tab of the main page. registerListener wires all three grids to the same handler, and
 * hyperLinkClick uses the clicked field name to pick both the row value to read and the form to
 * search. Each lookup matches the row's text against the target form's billno, and opens the form
 * only when a bill is found.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SkinSourcePaymentBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key must name an entry grid on this form, because the result is cast and used
        // without a null check.
        EntryGrid paymentGrid = (EntryGrid) this.getView().getControl("fxyz_paymentinfor");
        EntryGrid changeGrid = (EntryGrid) this.getView().getControl("fxyz_changeentity");
        EntryGrid sumSettlementGrid = (EntryGrid) this.getView().getControl("fxyz_sumsettlemententity");

        // All three grids report to this one handler, so only the field name tells the clicks
        // apart.
        paymentGrid.addHyperClickListener(this);
        changeGrid.addHyperClickListener(this);
        sumSettlementGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Hyperlink fields other than these three are ignored, so clicks on them do nothing.
        if (StringUtils.equals("fxyz_payno", e.getFieldName())
                || StringUtils.equals("fxyz_changeno", e.getFieldName())
                || StringUtils.equals("fxyz_agreementno", e.getFieldName())) {
            // The row index belongs to the entry of the clicked field, and getValue with the same
            // field key reads that row.
            int rowIndex = e.getRowIndex();
            switch (e.getFieldName()) {
                case "fxyz_payno":
                    String payno = (String) this.getModel().getValue("fxyz_payno", rowIndex);
                    QFilter q1 = new QFilter("billno", "=", payno);
                    // When no bill carries this number, the result is null and the click does
                    // nothing, without any message.
                    DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq", "", new QFilter[]{q1});
                    if (paymentreq != null) {
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setFormId("fxyz_paymentreq");
                        billShowParameter.setPkId(paymentreq.getPkValue());
                        // MainNewTabPage opens the bill as a new tab in the main page rather than
                        // replacing the current form.
                        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(billShowParameter);
                    }
                    break;
                // Change numbers open the fxyz_conventionalcont_inh form, found by the same billno
                // match.
                case "fxyz_changeno":
                    String changeno = (String) this.getModel().getValue("fxyz_changeno", rowIndex);
                    QFilter q2 = new QFilter("billno", "=", changeno);
                    DynamicObject conventionalcontinh = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcont_inh", "", new QFilter[]{q2});
                    if (conventionalcontinh != null) {
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setFormId("fxyz_conventionalcont_inh");
                        billShowParameter.setPkId(conventionalcontinh.getPkValue());
                        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(billShowParameter);
                    }
                    break;
                // Agreement numbers open the fxyz_termagree form in the same way.
                case "fxyz_agreementno":
                    String agreementno = (String) this.getModel().getValue("fxyz_agreementno", rowIndex);
                    QFilter q3 = new QFilter("billno", "=", agreementno);
                    DynamicObject termagree = BusinessDataServiceHelper.loadSingle("fxyz_termagree", "", new QFilter[]{q3});
                    if (termagree != null) {
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setFormId("fxyz_termagree");
                        billShowParameter.setPkId(termagree.getPkValue());
                        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(billShowParameter);
                    }
                    break;
                default:
                    break;
            }

        }
    }

}
