/*
 * Form plugin for a bill whose fxyz_subconaccrual rows can each have a gross amount edited and
 * written back to their source accrual bills. Deleting a row re-sums the four header totals from
 * the remaining rows. The amount cells are locked on load. The modifyaccentry operation checks the
 * selected rows, then unlocks their cells and shows the newsave button. Editing an amount splits
 * it into net and tax and flags the row. newsave then pushes each flagged row into its source
 * accrual bill, saves this bill and relocks those rows.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *  累计预提冲销删除子单据体分录-插件表单操作
 */
public class ProvisionEntryDeleteBillPlugin extends AbstractBillPlugIn {


    /**
     * @Description 删除分录行后重新汇总核销金额
     * @param e 行删除参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Only deletions in the accrual detail entry trigger re-summing; deletions in other
        // entries are ignored.
        if (name.equals("fxyz_subconaccrual")){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection subconaccrual = dataEntity.getDynamicObjectCollection("fxyz_subconaccrual");
            // Totals start at zero, so deleting the last row sets all four header totals to 0.
            BigDecimal accrunwriteoffamtaxs = new BigDecimal(0);
            BigDecimal accrunwriteoffams = new BigDecimal(0);
            BigDecimal accrwriteoffamtaxs = new BigDecimal(0);
            BigDecimal accrwriteoffams = new BigDecimal(0);
            // Each of the four row amounts is summed over the remaining rows; for example,
            // unwritten-off amounts of 30 and 70 give a header total of 100.
            for(DynamicObject dynamicObject:subconaccrual){
                BigDecimal accrunwriteoffamtax = dynamicObject.getBigDecimal("fxyz_accrunwriteoffamtax");
                BigDecimal accrunwriteoffam = dynamicObject.getBigDecimal("fxyz_accrunwriteoffam");
                BigDecimal accrwriteoffamtax = dynamicObject.getBigDecimal("fxyz_accrwriteoffamtax");
                BigDecimal accrwriteoffam = dynamicObject.getBigDecimal("fxyz_accrwriteoffam");
                accrunwriteoffamtaxs = accrunwriteoffamtaxs.add(accrunwriteoffamtax);
                accrunwriteoffams = accrunwriteoffam.add(accrunwriteoffams);
                accrwriteoffamtaxs = accrwriteoffamtax.add(accrwriteoffamtaxs);
                accrwriteoffams = accrwriteoffam.add(accrwriteoffams);
            }
            this.getModel().setValue("fxyz_totalunwriteoffamtax", accrunwriteoffamtaxs);
            this.getModel().setValue("fxyz_totalunwriteoffam", accrunwriteoffams);
            this.getModel().setValue("fxyz_totalwriteoffamtax", accrwriteoffamtaxs);
            this.getModel().setValue("fxyz_totalwriteoffam", accrwriteoffams);
        }
    }


    /**
     * @Description 初始化加载
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection subconaccrual = dataEntity.getDynamicObjectCollection("fxyz_subconaccrual");
        for(DynamicObject dynamicObject : subconaccrual){
            // seq is 1-based while setEnable takes a 0-based row index, hence seq - 1: the row
            // with seq 1 is row 0.
            int seq = dynamicObject.getInt("seq");
            // Amount cells start locked and are unlocked only by the modifyaccentry operation.
            this.getView().setEnable(false, seq - 1, new String[]{"fxyz_accrualtaxam"});
        }
        // The newsave button stays hidden until modifyaccentry shows it.
        this.getView().setVisible(false, new String[]{"fxyz_newsave"});

    }

    /**
     * @Description 操作之前控制
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // 此处的modifyaccentry是按钮标识
        if ("modifyaccentry".equals(operateKey)) {
            EntryGrid subconaccrual = (EntryGrid)this.getView().getControl("fxyz_subconaccrual");
            int[] selectRows = subconaccrual.getSelectRows();
            // With no rows selected the operation is cancelled, so afterDoOperation unlocks
            // nothing.
            if(selectRows.length == 0){
                e.setCancel(true);
                this.getView().showTipNotification("请选择合同计提明细分录行后进行修改操作!");
            }else{
                // Every selected row must be unwritten-off (status A) and linked to an accrual
                // bill. A single failing row cancels the whole operation, and the loop still
                // checks the rows after it.
                for(int selectRow : selectRows){
                    String writeoffstatus = (String)this.getModel().getValue("fxyz_writeoffstatus", selectRow);
                    if(!"A".equals(writeoffstatus)){
                        e.setCancel(true);
                        this.getView().showTipNotification("只允许对未核销的计提分录进行修改!");
                    }
                    DynamicObject accrual = (DynamicObject) this.getModel().getValue("fxyz_accrual", selectRow);
                    if (null == accrual){
                        e.setCancel(true);
                        this.getView().showTipNotification("计提单为空，不允许修改操作");
                    }
                }
            }
        }
    }
    /**
    * @Description 界面操作
    */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
//        单据头对象
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (operateKey){
            // Unlocks the amount cell of each selected row and shows newsave so the edits can be
            // committed.
            case "modifyaccentry":
                EntryGrid subconaccrual = (EntryGrid)this.getView().getControl("fxyz_subconaccrual");
                int[] selectRows = subconaccrual.getSelectRows();
                for(int selectRow : selectRows){
                    this.getView().setEnable(true, selectRow, new String[]{"fxyz_accrualtaxam"});
                }
                this.getView().setVisible(true, new String[]{"fxyz_newsave"});
                break;
            case "newsave":
                DynamicObjectCollection subconaccruals = dataEntity.getDynamicObjectCollection("fxyz_subconaccrual");
                for(DynamicObject dynamicObject : subconaccruals){
                    // Only rows flagged by propertyChanged after an amount edit are written back;
                    // each such row is relocked and its flag cleared.
                    boolean ischange = dynamicObject.getBoolean("fxyz_ischange");
                    if(ischange){
                        int seq = dynamicObject.getInt("seq");
                        this.getView().setEnable(false, seq - 1, new String[]{"fxyz_accrualtaxam"});
                        this.getModel().setValue("fxyz_ischange", false, seq - 1);
//                        需要获取计提单,修改他的税额,金额,含税金额,未核销金额,未核销金额的含税金额
                        DynamicObject accrual = dynamicObject.getDynamicObject("fxyz_accrual");
                        // The row's accrual reference is reloaded as a full bill so it can be
                        // changed and saved; if no bill comes back, the row is skipped.
                        long srcid = accrual.getLong("id");
                        DynamicObject srcbill = BusinessDataServiceHelper.loadSingle(srcid, "fxyz_accrual");
                        if (srcbill != null) {
                            srcbill.set("fxyz_accrualtaxam", dynamicObject.getBigDecimal("fxyz_accrualtaxam"));
                            srcbill.set("fxyz_accrualam", dynamicObject.getBigDecimal("fxyz_accrualam"));
                            srcbill.set("fxyz_taxam", dynamicObject.getBigDecimal("fxyz_taxam"));
                            // The source bill's unwritten-off totals are set to the full new gross
                            // and net amounts.
                            srcbill.set("fxyz_totalunwriteoffamtax", dynamicObject.getBigDecimal("fxyz_accrualtaxam"));
                            srcbill.set("fxyz_totalunwriteoffam", dynamicObject.getBigDecimal("fxyz_accrualam"));
                            // Each source bill is saved on its own, before this bill is saved
                            // below.
                            SaveServiceHelper.save(new DynamicObject[]{srcbill});
                        }
                    }
                }
                // This bill is saved after all the source bills, which also stores the cleared
                // change flags.
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                this.getView().setVisible(false, new String[]{"fxyz_newsave"});
                break;
            default:
                break;
        }
    }


    /**
     * @Description 属性变更
     * @param e 属性变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
//        变化的字段名称
        String changename = e.getProperty().getName();
        if ("fxyz_accrualtaxam".equals(changename)) {
//            获取修改的值
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject accrual = (DynamicObject) this.getModel().getValue("fxyz_accrual", rowIndex);
            long srcid = accrual.getLong("id");
//            获取计提单的税率，据此计算分录的金额和税额
            DynamicObject srcbill = BusinessDataServiceHelper.loadSingle(srcid, "fxyz_accrual");
            if (srcbill != null) {
//                获取计提单的税率
                BigDecimal taxratenew = srcbill.getBigDecimal("fxyz_taxratenew");
                // A missing rate counts as zero, so the whole amount becomes net and the tax is 0.
                // Net is rounded to 4 decimals, half up: 113 at a rate of 0.13 gives 113 / 1.13 =
                // 100.0000.
                taxratenew = taxratenew == null ? BigDecimal.ZERO : taxratenew;
//                新值除以(1+税率)，得到不含税金额
                BigDecimal newvaluenotax = newValue.divide(new BigDecimal(1).add(taxratenew), 4, RoundingMode.HALF_UP);
//                新值减去不含税金额，得到税额
                BigDecimal taxamount = newValue.subtract(newvaluenotax);
                // Because tax is the remainder (113 - 100.0000 = 13.0000), net plus tax always
                // equals the entered amount exactly, despite the rounding.
                this.getModel().setValue("fxyz_accrualam", newvaluenotax, rowIndex);
                this.getModel().setValue("fxyz_taxam", taxamount, rowIndex);
                // The unwritten-off amounts are reset to the new gross and net values, and the row
                // is flagged for newsave to write back.
                this.getModel().setValue("fxyz_accrunwriteoffamtax", newValue, rowIndex);
                this.getModel().setValue("fxyz_accrunwriteoffam", newvaluenotax, rowIndex);
                this.getModel().setValue("fxyz_ischange", true, rowIndex);
            }
        }
    }
}
