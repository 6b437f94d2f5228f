/*
 * Runs the "genaccrual" operation on contract bills. It loads the fields the checks need and
 * registers GenerateAccrualBillOpValidator, which rejects bills that have no accrual plan or
 * already have an accrual bill. After the transaction it asks ContractAccrualBussinessHelper to
 * generate one accrual bill per contract in mode "C". Each bill's result is folded into the single
 * operation result, which collects the generated bill ids and the failure messages.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;
import lbht.contract.kqysh.draft.common.entity.AccrualReturnEntity;

/**
 * @类: GenerateAccrualBillOpPlugIn
 * @描述:前端页面一键生成
 */
public class GenerateAccrualBillOpPlugIn extends AbstractOperationServicePlugIn{

    public static Log logger = LogFactory.getLog(GenerateAccrualBillOpPlugIn.class);

    /**
     * Adds these fields to the data loaded for the operation's bills. The validator reads
     * fxyz_contacttype and fxyz_types, so those two must stay in this list.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_types");
        e.getFieldKeys().add("fxyz_contacttype");
        e.getFieldKeys().add("fxyz_filestatus");
        e.getFieldKeys().add("fxyz_astate");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("fxyz_changestatus");
        e.getFieldKeys().add("fxyz_delidatee");

    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GenerateAccrualBillOpValidator());
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
       super.afterExecuteOperationTransaction(e);
       // Other operation keys bound to this plugin pass through with no extra work.
       if("genaccrual".equals(e.getOperationKey())){
           if(e.getDataEntities() != null){
               DynamicObject[] bills = e.getDataEntities();
               List<Object> successPkIds = new ArrayList<>();
               for(int i = 0; i < bills.length; i++){
                   DynamicObject bill = bills[i];
                    AccrualReturnEntity accrualReturnEntity = ContractAccrualBussinessHelper.generateAccrualBill(bill, "C");
                    // For i == 0 the flag is just that bill's result, so any earlier state of the
                    // operation result is ignored. Later bills AND with it: results true, false,
                    // true give true, false, false.
                    this.getOperationResult().setSuccess(accrualReturnEntity.getIsSuccess() && (i == 0 || this.getOperationResult().isSuccess()));
                    this.getOperationResult().setShowMessage(!this.getOperationResult().isSuccess());
                   if(accrualReturnEntity.getIsSuccess()){
                        // The result succeeds only when every bill's generation did; the message is
                        // then hidden. Each generated accrual bill id is added to the success keys.
                        successPkIds.add(accrualReturnEntity.getSuccessBillId());
                        this.getOperationResult().setSuccessPkIds(successPkIds);
                    } else {
                        // Failure texts are appended with no separator. defaultString turns a null
                        // first message into an empty string.
                        this.getOperationResult().setMessage(StringUtils.defaultString(this.getOperationResult().getMessage()) + accrualReturnEntity.getMsg());
                    }
               }
           }
       }
    }


}
