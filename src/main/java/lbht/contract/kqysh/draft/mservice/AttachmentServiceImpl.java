/*
 * Hooks attachment operations. When an attachment is removed, it checks whether the owning bill
 * has an attachment record whose number contains "lbht-upload-". If so, it blanks that bill's
 * contract document URL and name and saves the bill. Other operation types pass straight through,
 * and the event is returned without being changed.
 */
package lbht.contract.kqysh.draft.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.IAbstractAttachManagerPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * @Description 检查权限操作接口
 *
 */
public class AttachmentServiceImpl  implements IAbstractAttachManagerPlugin {
    @Override
    public AttachOpEvent checkOpRight(AttachOpEvent event) {

        // 获取附件操作类型
        AttachmentOpType aot = event.getOpType();
        // 移除操作类型下面拿到移除的附件信息判断这个附件是不是合同文本的附件
        if (AttachmentOpType.Remove == aot && event.getData() != null && event.getData().size() >0) {
            String  billPkId   = ((AttachmentInfo) event.getData().get(0)).getBillPkId();  // 单据主键ID
            String  entityName  =  ((AttachmentInfo) event.getData().get(0)).getEntityNum(); // 实体
            QFilter fInterIdFilter  = new QFilter("FInterID","=",billPkId);
            QFilter fBillTypeFilter  = new QFilter("fbilltype","=",entityName);
            QFilter fNumberFilter  = new QFilter("FNUMBER","like","%lbht-upload-%");
            // The match covers any attachment row of that bill and entity type, not only the one
            // being removed.
            Boolean isContractTextFile = QueryServiceHelper.exists("bos_attachment",new QFilter[]{fInterIdFilter,fBillTypeFilter,fNumberFilter});
            if(isContractTextFile){
                //  如果是合同附件，将合同文本附件地址和名称设置成空
                //根据billPkId entityName 加载单据数据
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPkId,entityName);
                // If loadSingle finds no bill for the key, nothing is written.
                if(bill!=null){
                    bill.set("fxyz_contdocurl","");
                    bill.set("fxyz_contdocname","");
                    SaveServiceHelper.update(bill);
                }
            }
        }
        return event;
    }
}
