/*
 * Writes voucher results back onto source bills once vouchers are created or deleted, and supplies
 * a validator that always returns null. For each bill id in the map, writeBack runs one SQL UPDATE
 * on the table named by the bill entity's alias, through the "secd" route. Create sets status "A"
 * and stores the voucher id. Delete sets "B" and clears the id. Any other operation changes
 * nothing.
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

public class PaymentVoucherWriteBack  implements IDapWriteBackBatch, IDapValidator {
	
	private static Log log =  LogFactory.getLog(PaymentVoucherWriteBack.class);
	
	@Override
	public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
		
		// The entity's alias is used as the table name in every UPDATE below.
		MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
		
		Set<Long> keySet = billToVch.keySet();
		
		log.info("PaymentVoucherWriteBack#生成凭证：");
		if(VoucherOperation.Create == operation) {	
			log.info("进入if!");
			String vchStatusField = "A";//生成了凭证的数据填写字段
			for(Long billId : keySet) {	
				log.info("进入for!执行单据:"+billId);
				Voucher voucher = billToVch.get(billId);
				// Each bill's voucher id goes into fk_fxyz_gl_voucher: bill 100 with voucher 7
				// becomes status 'A', voucher 7.
				Long vchId = voucher.getId();
				log.info("PaymentVoucherWriteBack#准备开始生成凭证的单据ID：" + "update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '" +vchStatusField + "', fk_fxyz_gl_voucher = "+vchId+" where fid = " + billId );
				// Each bill gets its own statement, keyed on fid.
				DB.execute(DBRoute.of("secd"),"update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '" +vchStatusField + "', fk_fxyz_gl_voucher = "+vchId+" where fid = " + billId );
				log.info("PaymentVoucherWriteBack#结束生成凭证的单据ID：" + "update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = " +vchStatusField + ", fk_fxyz_gl_voucher = "+vchId+" where fid = " + billId );
			}
			log.info("退出for!");
		} else if(VoucherOperation.Delete == operation) {	
			log.info("进入else!");
			String vchDisableStatus = "B";//凭证删除了的数据填写字段
			for(Long billId : keySet) {	
				log.info("进入else for!执行单据:"+billId);
				// 凭证已删除，单据上的凭证字段置空
				log.info("PaymentVoucherWriteBack#准备开始删除凭证的单据ID：" + "update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '" +vchDisableStatus + "', fk_fxyz_gl_voucher = null where fid = " + billId );
				// Writes SQL null into fk_fxyz_gl_voucher, unlinking the deleted voucher.
				DB.execute(DBRoute.of("secd"),"update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = '" +vchDisableStatus + "', fk_fxyz_gl_voucher = null where fid = " + billId );
				log.info("PaymentVoucherWriteBack#结束删除凭证的单据ID：" + "update "+mt.getAlias()+" set fk_fxyz_voucherstatus  = " +vchDisableStatus + ", fk_fxyz_gl_voucher = null where fid = " + billId );
			}
			log.info("退出else for!");
		}	
		// Logged after either branch and for unhandled operations too.
		log.info("退出if!");
	}

	@Override
	public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
			Map<Long, Voucher> billToVch) {
		// Returns null on every call, so no per-bill messages are produced.
		return null;
	}

}
