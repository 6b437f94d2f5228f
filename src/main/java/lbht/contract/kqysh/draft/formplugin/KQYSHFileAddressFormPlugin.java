/*
 * Checks and completes the "archive" operation on a contract ledger form. `beforeDoOperation`
 * either cancels the operation or marks archive flags on the form model, so the archive operation
 * saves those flags. `afterDoOperation` runs only after the operation succeeds. It loads the
 * upstream contract, using `fxyz_srcbillid` as its primary key and `fxyz_identification` as its
 * entity name, and copies the same status codes onto it. When accrual is switched on and the
 * accrual mode is "B", it then creates one accrual bill per upstream contract.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;
import lbht.contract.kqysh.draft.business.ContractBussinessConfigHelper;
import lbht.contract.kqysh.draft.common.entity.AccrualReturnEntity;
import lbht.contract.ledgalm.formplugin.FileAddressFormPlugin;

/**
 * Archive handling for the contract ledger. Before "archive" runs, it checks the document location
 * and the scan count and sets archive state. After it succeeds, it writes that state back to the
 * source contract and may generate an accrual bill.
 */
public class KQYSHFileAddressFormPlugin extends FileAddressFormPlugin{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String name = operate.getOperateKey();
        switch (name){
            case "archive":
                // `Objects.toString` turns a null location into "", so a missing value and an
                // empty value both fail the length check and cancel the operation.
                String filelocation = Objects.toString(getModel().getValue("fxyz_filelocation"), "");
                Integer attachementCount = (Integer)getModel().getValue("fxyz_attachmentcountfield");
                if (filelocation.length()<=0) {
                    args.setCancel(true);
                    this.getView().showTipNotification("文档位置为空,保存失败", 10000);
                }else if (attachementCount==null||attachementCount==0){
                    // A null or zero attachment count also cancels, so the location check always
                    // runs first and only one tip is shown.
                    args.setCancel(true);
                    this.getView().showTipNotification("请上传合同用印电子扫描件！", 10000);
                }else{//勾选是否归档
                    // These values are set before the operation runs, so the archive save persists
                    // them together with the ledger.
                    this.getModel().setValue("fxyz_is_archive", true);
                    this.getModel().setValue("fxyz_astate","E");
                    this.getModel().setValue("fxyz_status","B");
                }
            // The "archive" case has no break and falls into default, which only breaks, so
            // control flow is unchanged.
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String name = afterDoOperationEventArgs.getOperateKey();
        if ("archive".equals(name)) {
            // A failed archive writes nothing back and generates no accrual.
            if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                return;
            }
            // The full ledger entity is read here, because the accrual helpers below take the
            // whole ledger object.
            DynamicObject currContractStandingBook = this.getModel().getDataEntity(true);
            final Object srcbillid = this.getModel().getValue("fxyz_srcbillid");
            String identification = currContractStandingBook.getString("fxyz_identification");
            if(srcbillid!=null&&identification!=null){
                // The ledger stores both the upstream bill id and that bill's entity name, and
                // both are needed to load the upstream record.
                DynamicObject srcContract = BusinessDataServiceHelper.loadSingle(srcbillid, identification);
                if (srcContract != null) {
                    //回写上游新建合同单据的归档状态
                    srcContract.set("fxyz_filestatus", "B");
                    srcContract.set("fxyz_astate", "E");
                    srcContract.set("fxyz_status", "B");
                    // The write-back is skipped when the upstream record cannot be loaded, but the
                    // accrual step below still runs.
                    SaveServiceHelper.update(new DynamicObject[]{srcContract});
                }
                //立项计提
                if (ContractBussinessConfigHelper.isOpenAccrualBussiness()) {
                    // The accrual mode is looked up by contract type and business type id. Only
                    // mode "B" creates an accrual at archive time.
                    DynamicObject accrGenMode = ContractAccrualBussinessHelper.getAccrualGenMode(currContractStandingBook.getString("fxyz_contacttype"),
                            currContractStandingBook.getDynamicObject("fxyz_businesstypes").getLong("id"));
                    if (accrGenMode != null && "B".equals(accrGenMode.getString("fxyz_accrgenmode"))) {

                        // 如果已经存在计提数据，不重复生成计提数据
                        QFilter[] filters = new QFilter[]{new QFilter("fxyz_relatedcontract.fxyz_srcbillid", "=", srcbillid.toString())};

                        // Existing accruals are matched through their related contract's upstream
                        // bill id, so archiving again does not create a second accrual.
                        Boolean isHaveContractAccrual = QueryServiceHelper.exists("fxyz_contractaccrual", filters);

                        if (!isHaveContractAccrual) {
                            // Creation is tried with mode "B". Only a failure shows a message;
                            // success is silent.
                            AccrualReturnEntity accrualReturnEntity = ContractAccrualBussinessHelper.generateAccrualBill(currContractStandingBook, "B");
                            if (!accrualReturnEntity.getIsSuccess()) {
                                this.getView().showTipNotification(accrualReturnEntity.getMsg());
                            }
                        } else {
                            this.getView().showTipNotification("对应计提单已生成，请前往合同计提查看!");
                        }

                    }
                }
            }else {
                // Reached when either the upstream bill id or the entity name is null, so no
                // write-back and no accrual happen.
                this.getView().showTipNotification("合同台账无对应上游合同数据!");
            }
        }
    }
}
