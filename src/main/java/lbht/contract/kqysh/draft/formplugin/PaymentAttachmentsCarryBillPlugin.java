/*
 * Carries the attachments held on the contract parameter record, looked up by contract number,
 * onto this bill's attachmentpanel. Choosing a contract makes queryAtt rebind the panel with the
 * contract's files merged into what is already shown. Opening a saved bill with push type "0"
 * rebinds the panel if any contract file has no bos_attachment row for this bill yet. A successful
 * save or submit creates those missing bos_attachment rows through newAttBill, so the files stay
 * with the stored bill. Throughout, a file is matched by bill id, bill type name, size and
 * relativeUrl.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PaymentAttachmentsCarryBillPlugin extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//数据刷新，附件查询
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		//判断支付方式
		String pushType = dataEntity.getString("fxyz_combofield");
		// Runs only for push type "0" on a saved bill with a contract; an unsaved bill has id 0 and
		// cannot have bos_attachment rows yet.
		if ("0".equals(pushType) && dataEntity.getLong("id") !=0 && dataEntity.getDynamicObject("fxyz_contractnum") != null) {
			//根据合同编号
			String contractNo = dataEntity.getDynamicObject("fxyz_contractnum").getString("fxyz_contractno");
			QFilter q1 = new QFilter("fxyz_contractno", "=", contractNo);
			DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
					"fxyz_attachment_pof", new QFilter[] { q1 });
			if(contractparameter != null) {
				//获取合同参数上的已存在的附件数据
				long srcId = contractparameter.getLong("id");
				// Each returned map is read for size, relativeUrl, name and type, the keys used
				// below and in newAttBill.
				List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("fxyz_contractparameter", srcId,
						"fxyz_attachment_pof");
				for (Map<String, Object> attachment : list) {
					//查询单据上是否有
					QFilter q2 = new QFilter("finterid", "=", String.valueOf(dataEntity.getLong("id")));
					q2.and("fbilltype","=",dataEntity.getDataEntityType().getName());
					q2.and("fattachmentsize","=",String.valueOf(attachment.get("size")));
					q2.and("ffileid","=",attachment.get("relativeUrl"));
					DynamicObject bosAttachments = BusinessDataServiceHelper.loadSingle("bos_attachment",new QFilter[]{q2});
					if(bosAttachments ==null) {
						// The first missing attachment rebinds the panel once with the full contract
						// list plus what the panel already shows.
						queryAtt(contractNo, null);
						break;
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// unsubmit passes this test, but the switch below acts only on submit and save, so an
		// unsubmit just refreshes the panel.
		if ("submit".equals(operateKey)||"unsubmit".equals(operateKey)||"save".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			this.getView().updateView("attachmentpanel");

			String name = this.getModel().getDataEntityType().getName();
			// The id is compared and stored as text, which is how newAttBill writes finterid.
			String id = String.valueOf(dataEntity.getLong("id"));
			//根据合同编号
			DynamicObject contractnum = dataEntity.getDynamicObject("fxyz_contractnum");
			String contractno = null;
			if(contractnum != null) {
				contractno = contractnum.getString("fxyz_contractno");
			}
			QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
			DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
					"fxyz_attachment_pof", new QFilter[] { q1 });
			// A failed save or submit records nothing: the bill may not be stored, or not under this id.
			if (contractparameter != null && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
				// 获取合同参数上的已存在的附件数据
				long srcId = contractparameter.getLong("id");
				List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("fxyz_contractparameter", srcId,
						"fxyz_attachment_pof");
				// One lookup is made per contract file, so a contract with three files leads to
				// three bos_attachment queries and at most three new rows.
				for (Map<String, Object> attachment : list) {
					// 查询单据上是否有
					QFilter q2 = new QFilter("finterid", "=", id);
					q2.and("fbilltype","=",name);
					q2.and("fattachmentsize","=",String.valueOf(attachment.get("size")));
					q2.and("ffileid","=",attachment.get("relativeUrl"));
					switch (operateKey) {
					case "submit":
					case "save":
						DynamicObject bosAttachments = BusinessDataServiceHelper.loadSingle("bos_attachment",new QFilter[]{q2});
						// newAttBill writes only when the lookup found nothing, so saving again
						// does not add a second row for the same file.
						newAttBill(name, id, attachment, bosAttachments);
						this.getView().updateView("attachmentpanel");
						break;
					}
				}
			}
			// Refreshed again after any rows were written, and also when there was no contract
			// parameter or the operation failed.
			this.getView().updateView("attachmentpanel");
		}
	}

	public void  propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String name = e.getProperty().getName();
		if(name.equals("fxyz_contractnum")) {
			// The old value is read only when a contract is chosen; it is used to remove the
			// previous contract's files from the panel.
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if(newValue != null  ) {
				String contractNo = newValue.getString("fxyz_contractno");
				DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
				// Choosing a contract shows its attachments in place of the previous contract's;
				// clearing the contract only refreshes the panel.
				queryAtt(contractNo, oldValue == null ? null : oldValue.getString("fxyz_contractno"));
			}else {
				// Clearing the contract leaves the panel's bound files as they are and only
				// redraws it.
				getView().updateView("attachmentpanel");
			}
		}
	}
	
	//从合同带入的附件，查询生成数据
	private void queryAtt(String contractNo, String oldContractNo) {
		// When no contract parameter matches contractNo, the panel is not rebound and keeps its
		// current files.
		DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
				"fxyz_attachment_pof", new QFilter[] { new QFilter("fxyz_contractno", "=", contractNo) });

		if(contractparameter != null) {
			long srcId = contractparameter.getLong("id");
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("fxyz_contractparameter", srcId,
					"fxyz_attachment_pof");
			AttachmentPanel attachmentPanel = getControl("attachmentpanel");
			// Contract attachments come first, followed by what the panel already holds, less the files
			// of this contract and of the previous one.
			Set<Object> contractFiles = new HashSet<>();
			// Files are identified by relativeUrl alone here, unlike the size-and-url match used
			// against bos_attachment.
			for (Map<String, Object> attachment : attachments) {
				contractFiles.add(attachment.get("relativeUrl"));
			}
			// afterBindData passes null as the old number, so there only the current contract's
			// files are filtered out of the panel.
			DynamicObject oldparameter = oldContractNo == null ? null : BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
					"fxyz_attachment_pof", new QFilter[] { new QFilter("fxyz_contractno", "=", oldContractNo) });
			if (oldparameter != null) {
				for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments("fxyz_contractparameter", oldparameter.getLong("id"), "fxyz_attachment_pof")) {
					contractFiles.add(attachment.get("relativeUrl"));
				}
			}
			// Example: new contract B has {b1}, old contract A had {a1}, and the panel shows {a1,
			// b1, u1}. The bound list is b1 then u1. a1 is dropped with the old contract, and the
			// panel's own b1 is skipped because B's copy already heads the list.
			for (Map<String, Object> attachment : attachmentPanel.getAttachmentData()) {
				if (!contractFiles.contains(attachment.get("relativeUrl"))) {
					attachments.add(attachment);
				}
			}
			// bindData receives the merged list, so what the panel shows is rebuilt from it;
			// nothing is written to bos_attachment here.
			attachmentPanel.bindData(attachments);
		}
	}
	
	/**
	 * Writes at most one bos_attachment row, and only when the lookup passed in found none. The
	 * file's name, type, size and relativeUrl are copied from the contract's attachment map.
	 * finterid, fbilltype and fattachmentpanel tie the row to this bill and its attachmentpanel,
	 * matching the filter used to look it up.
	 */
	private void  newAttBill(String name, String id, Map<String, Object> attachment, DynamicObject bosAttachments) {
		//如果没有创建一个
		if (bosAttachments == null) {
			DynamicObject newatt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
			newatt.set("fattachmentname", attachment.get("name"));
			newatt.set("fextname", attachment.get("type"));
			newatt.set("fcreatetime", new Date());
			newatt.set("fmodifytime", new Date());
			newatt.set("fattachmentsize", attachment.get("size"));
			newatt.set("finterid", id);
			newatt.set("fbilltype", name);
			newatt.set("ffileid", attachment.get("relativeUrl"));
			newatt.set("fattachmentpanel", "attachmentpanel");
			// Each missing file is saved in its own call.
			SaveServiceHelper.save(new DynamicObject[]{newatt});
		}
		
	}
}
