/*
 * Keeps a per-contract accrual summary bill (fxyz_contractaccrual) in step with each accrual bill
 * after save, submit, unsubmit, audit or unaudit. For each bill, saveContractAccrual finds the
 * summary by related contract and adds or refreshes the entry for that accrual. It then adjusts
 * the summary's unwritten-off and written-off totals, for both amount and tax, by the change in
 * the accrual's unwritten-off amount. Finally it recomputes the write-off status and saves the
 * summary through the save operation. The registered validator only acts on submit.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计提单
 *
 */
public class AccrualBillOpPlugIn extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 预置要查询的属性
        e.getFieldKeys().add("fxyz_relatedcontract");
        e.getFieldKeys().add("fxyz_bd_period");
        e.getFieldKeys().add("fxyz_accrualam");
        e.getFieldKeys().add("fxyz_accrualtaxam");
        e.getFieldKeys().add("fxyz_taxam");
        e.getFieldKeys().add("fxyz_totalunwriteoffam");
        e.getFieldKeys().add("fxyz_totalwriteoffam");
        e.getFieldKeys().add("fxyz_writeoffstatus");
        e.getFieldKeys().add("fxyz_usagestatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("fxyz_totalunwriteoffamtax");
        e.getFieldKeys().add("fxyz_totalwriteoffamtax");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 添加自定义校验器
        e.addValidator(new AccrualBillOpValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 事务提交后触发
        if (("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey()) || "unsubmit".equals(e.getOperationKey())
                || "audit".equals(e.getOperationKey()) || "unaudit".equals(e.getOperationKey())) && e.getDataEntities() != null ) {

            // The summary is updated once per bill in array order, so two bills of the same
            // contract each reload and save it in turn.
            DynamicObject[] bills = e.getDataEntities();
            for(int i=0;i<bills.length;i++){
                DynamicObject bill = bills[i];
                saveContractAccrual(bill);
            }
        }
    }

    /**
     * 合同计提存在，
     * 先判断 客商分录是否存在 ，
     *          ，不存在，新增
     *           存在就更新
     */
    private OperationResult saveContractAccrual(DynamicObject accrual) {

        // Assumes the accrual has a related contract. The summary is first located by an id-only
        // query and then fully loaded so its entries and totals can be edited. When no summary
        // exists for that contract, nothing is written and null is returned, which the caller
        // ignores.
        Long relatedcontract = accrual.getDynamicObject("fxyz_relatedcontract").getLong("id");
        DynamicObject contractAccrual = QueryServiceHelper.queryOne("fxyz_contractaccrual", "id",
                new QFilter[] { new QFilter("fxyz_relatedcontract", "=", relatedcontract) });
        OperationResult orcontractaccrual = null;
        if(contractAccrual != null){
            // Stays true unless an existing entry's fxyz_accrual reference has this accrual's id.
            boolean isNewEntry = true;
            //加载合同计提
            contractAccrual = BusinessDataServiceHelper.loadSingle(Long.valueOf(contractAccrual.getLong("id")),  "fxyz_contractaccrual");

            BigDecimal totalunwriteoffam = contractAccrual.getBigDecimal("fxyz_totalunwriteoffam");
            BigDecimal totalwriteoffam = contractAccrual.getBigDecimal("fxyz_totalwriteoffam");
            BigDecimal totalunwriteoffamtax = contractAccrual.getBigDecimal("fxyz_totalunwriteoffamtax");
            BigDecimal totalwriteoffamtax = contractAccrual.getBigDecimal("fxyz_totalwriteoffamtax");

            DynamicObjectCollection subconaccruals = contractAccrual.getDynamicObjectCollection("fxyz_subconaccrual");
            DynamicObject subconaccrualnew = null;
            for(DynamicObject subconaccrual : subconaccruals){
                if(subconaccrual.getDynamicObject("fxyz_accrual") != null &&
                        subconaccrual.getDynamicObject("fxyz_accrual").getLong("id") ==  accrual.getLong("id")){
                    //已存在则更新该分录
                    subconaccrualnew = subconaccrual;
                    isNewEntry = false;
                    break;
                }
            }
            //未核销金额的变化量
            BigDecimal changeunwriteoffam = null;
            BigDecimal changeunwriteoffamtax = null;
            // A new entry adds the accrual's whole unwritten-off amount to the summary total, e.g.
            // total 5000 plus accrual 1200 gives 6200; the written-off totals are left as they
            // are.
            if(isNewEntry){

                subconaccrualnew = new DynamicObject(subconaccruals.getDynamicObjectType());
                subconaccrualnew.set("fxyz_accrual",accrual.getLong("id"));
                subconaccrualnew.set("fxyz_accrualbillno",accrual.getString("billno"));

                changeunwriteoffam = accrual.getBigDecimal("fxyz_totalunwriteoffam");
                changeunwriteoffamtax = accrual.getBigDecimal("fxyz_totalunwriteoffamtax");

                totalunwriteoffam = totalunwriteoffam.add(changeunwriteoffam);
                totalunwriteoffamtax = totalunwriteoffamtax.add(changeunwriteoffamtax);

            }else{
                //修改原分录数据
                BigDecimal oldunwriteoffam = subconaccrualnew.getBigDecimal("fxyz_accrunwriteoffam");
                BigDecimal oldunwriteoffamtax = subconaccrualnew.getBigDecimal("fxyz_accrunwriteoffamtax");
                // For an existing entry, the change is the old entry value minus the accrual's
                // current one, so a drop counts as positive. Example: entry 1000 with the accrual
                // now at 600 gives a change of 400, and the unwritten-off total 5000 becomes 4600.
                // Only when the operation option iswriteoff is "true" does the written-off total
                // 2000 grow to 2400; otherwise the amount simply leaves the unwritten-off total.
                changeunwriteoffam = oldunwriteoffam.subtract(accrual.getBigDecimal("fxyz_totalunwriteoffam"));
                changeunwriteoffamtax = oldunwriteoffamtax.subtract(accrual.getBigDecimal("fxyz_totalunwriteoffamtax"));
                //核销修改
                if("true".equals(getOption().getVariableValue("iswriteoff","false"))){
                    totalwriteoffam = totalwriteoffam.add(changeunwriteoffam);
                    totalwriteoffamtax = totalwriteoffamtax.add(changeunwriteoffamtax);
                }
                totalunwriteoffam = totalunwriteoffam.subtract(changeunwriteoffam);
                totalunwriteoffamtax = totalunwriteoffamtax.subtract(changeunwriteoffamtax);
            }

            contractAccrual.set("fxyz_totalunwriteoffam",totalunwriteoffam);
            contractAccrual.set("fxyz_totalwriteoffam",totalwriteoffam);
            contractAccrual.set("fxyz_totalunwriteoffamtax",totalunwriteoffamtax);
            contractAccrual.set("fxyz_totalwriteoffamtax",totalwriteoffamtax);

            //对客商分录进行赋值
            subconaccrualnew.set("fxyz_bd_period",accrual.getDynamicObject("fxyz_bd_period"));
            subconaccrualnew.set("fxyz_accrualam",accrual.getBigDecimal("fxyz_accrualam"));
            subconaccrualnew.set("fxyz_accrualtaxam",accrual.getBigDecimal("fxyz_accrualtaxam"));
            subconaccrualnew.set("fxyz_taxam",accrual.getBigDecimal("fxyz_taxam"));

            // The entry always takes the accrual's current totals, so the next run measures its
            // change against these values.
            subconaccrualnew.set("fxyz_accrunwriteoffam",accrual.getBigDecimal("fxyz_totalunwriteoffam"));
            subconaccrualnew.set("fxyz_accrwriteoffam",accrual.getBigDecimal("fxyz_totalwriteoffam"));
            subconaccrualnew.set("fxyz_accrunwriteoffamtax",accrual.getBigDecimal("fxyz_totalunwriteoffamtax"));
            subconaccrualnew.set("fxyz_accrwriteoffamtax",accrual.getBigDecimal("fxyz_totalwriteoffamtax"));
            subconaccrualnew.set("fxyz_writeoffstatus",accrual.getString("fxyz_writeoffstatus"));
            subconaccrualnew.set("fxyz_usagestatus",accrual.getString("fxyz_usagestatus"));
            subconaccrualnew.set("fxyz_accrualbillstatus",accrual.getString("billstatus"));

            // The new entry is appended only after all its fields are set; existing entries were
            // edited in place.
            if(isNewEntry) {
                subconaccruals.add(subconaccrualnew);
            }
            contractAccrual.set("fxyz_subconaccrual",subconaccruals);

            // Status is judged on totals rounded to two decimals. An unwritten-off total of 0.004
            // rounds to zero and gives C even if written-off is also zero; otherwise a zero
            // written-off total gives A, and anything else gives B.
            if(totalunwriteoffam.setScale(2, RoundingMode.HALF_UP).compareTo(BigDecimal.ZERO)==0){
                contractAccrual.set("fxyz_conwriteoffstatus","C");//完全核销
            }else if(totalwriteoffam.setScale(2, RoundingMode.HALF_UP).compareTo(BigDecimal.ZERO)==0) {
                contractAccrual.set("fxyz_conwriteoffstatus","A");//未核销
            }else{
                contractAccrual.set("fxyz_conwriteoffstatus","B");//部分核销
            }

            // Runs the summary bill's save operation rather than a bare update, reusing this
            // operation's options.
            orcontractaccrual = SaveServiceHelper.saveOperate("save", "fxyz_contractaccrual",
                    new DynamicObject[] {contractAccrual}, operateOption);
        }

        return orcontractaccrual;
    }

}
