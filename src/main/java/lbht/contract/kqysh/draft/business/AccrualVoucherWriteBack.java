/*
 * Writes the voucher engine's outcome back onto the source bills. When vouchers are created, each
 * bill row in the entity's table gets status "A" and the new voucher id. When vouchers are
 * deleted, each row gets status "B" and its voucher column is cleared. The table name comes from
 * the entity metadata alias. Each bill gets its own UPDATE on the "secd" route. The validator hook
 * does no checking.
 */
package lbht.contract.kqysh.draft.business;

import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.IDapValidator;
import kd.bos.ext.fi.ai.IDapWriteBackBatch;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AccrualVoucherWriteBack implements IDapWriteBackBatch, IDapValidator
{
    private static Log log = LogFactory.getLog(AccrualVoucherWriteBack.class);

    @Override
    public Map<Long, String> validate(VoucherOperation voucherOperation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Returns null on every call; no per-bill messages are produced here.
        return null;
    }

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // The metadata alias is used as the physical table name in the SQL below, so the entity
        // number must resolve to a main entity with a table alias.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        Set<Long> keySet = billToVch.keySet();
        //生成凭证
        log.info("AccrualVoucherWriteBack#生成凭证：");
        // Only Create and Delete are handled; any other operation only logs and leaves the bills
        // unchanged.
        if(VoucherOperation.Create == operation) {
            log.info("进入if!");
            String vchStatusField = "A";
            //更新业务单据凭证状态和凭证ID
            for(Long billId:keySet) {
                log.info("进入for!执行单据:"+billId);
                // The voucher id comes from the map entry for this bill, so a bill id with no
                // voucher object in the map cannot be written back.
                Long vchId = billToVch.get(billId).getId();
                log.info("AccrualVoucherWriteBack#准备开始生成凭证的单据ID：update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '"+vchStatusField+
                        "', fk_fxyz_gl_voucher = "+vchId+" where fid = "+billId);
                DB.execute(DBRoute.of("secd"),"update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '"+vchStatusField+
                        "', fk_fxyz_gl_voucher = "+vchId+" where fid = "+billId);
                log.info("AccrualVoucherWriteBack#结束生成凭证的单据ID：update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = "+vchStatusField+
                        ", fk_fxyz_gl_voucher = "+vchId+" where fid = "+billId);
            }
            log.info("退出for!");
        }
        else if(VoucherOperation.Delete == operation){
            log.info("进入else!");
            String vchDisableStatus = "B";
            //更新业务单据凭证状态和凭证ID
            for(Long billId:keySet) {
                log.info("进入else for!执行单据:"+billId);
                // Concatenating this null into the SQL text yields the literal null, so the update
                // sets the voucher column to SQL NULL.
                String vchId = null;
                log.info("AccrualVoucherWriteBack#准备开始删除凭证的单据ID：update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '"+vchDisableStatus+
                        "', fk_fxyz_gl_voucher = "+vchId+" where fid = "+billId);
                DB.execute(DBRoute.of("secd"),"update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '"+vchDisableStatus+
                        "', fk_fxyz_gl_voucher = "+vchId+" where fid = "+billId);
                log.info("AccrualVoucherWriteBack#结束删除凭证的单据ID：update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = "+vchDisableStatus+
                        ", fk_fxyz_gl_voucher = "+vchId+" where fid = "+billId);
            }
            log.info("退出else for!");
        }
        log.info("退出if!");
    }
}
