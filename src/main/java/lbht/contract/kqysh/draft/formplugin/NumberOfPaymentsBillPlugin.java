/*
 * Fills the payment request's subject as "contract name + which payment this is". The sequence
 * comes from how many other requests for the same contract number are not in status "A". It runs
 * on load when `fxyz_combofield` is "0", and on a change of `fxyz_contractnum` when it is "1". It
 * does nothing when `fxyz_doesitexist` is checked.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NumberOfPaymentsBillPlugin extends AbstractBillPlugIn {
   /**
     * 表单(卡片)数据加载完成后触发的事件。主要用于调整页面元素。
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //单据数据
        DynamicObject dataEntity =  getModel().getDataEntity(true);
        String pushType = dataEntity.getString("fxyz_combofield");
        // On load, only source type "0" regenerates the subject.
        if (pushType.equals("0")){
            fillPaymentSubject(dataEntity);
        }

    }
    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //单据数据
        DynamicObject dataEntity =  getModel().getDataEntity(true);
        String pushType = dataEntity.getString("fxyz_combofield");
        // 根据索源类型重新生成付款主题
        if (("1".equals(pushType))&& e.getProperty().getName().equals("fxyz_contractnum")){

            // For source type "1", the subject is rebuilt only when the selected contract changes,
            // and other field edits leave it alone.
            fillPaymentSubject(dataEntity);
        }

    }
    /**
     * A new subject is written only while the "exists" flag is false. For example, with two other
     * qualifying requests for the contract, the subject becomes the name followed by "第3次付款".
     */
    private void fillPaymentSubject(DynamicObject dataEntity) {
        //选择的合同
        DynamicObject contractnum = dataEntity.getDynamicObject("fxyz_contractnum");
        //是否存在
        boolean doesitexist = dataEntity.getBoolean("fxyz_doesitexist");

        if(doesitexist==false){
            if (contractnum!=null){
                //合同名称
                String contractname = dataEntity.getString("fxyz_contractname");
                //合同编码
                String contractno = contractnum.getString("fxyz_contractno");
                //当前单据 ID
                Object id = dataEntity.getPkValue();
                //付款申请集合
                QFilter q1 = new QFilter("billstatus", "<>", "A");
                // Requests are matched by contract number rather than by contract record, so any
                // request pointing to a contract with the same number counts.
                QFilter q2 = new QFilter("fxyz_contractnum.fxyz_contractno", "=", contractno);
                // The current bill is excluded so that a saved request does not count itself when
                // reloaded.
                QFilter q3 = new QFilter("id", "<>", id);
                DynamicObject[] paymentreqs = BusinessDataServiceHelper.load("fxyz_paymentreq", "fxyz_contractnum,billstatus", new QFilter[]{q1, q2,q3});
                // With no earlier request the text uses the word form "第一次"; later ones use the
                // Arabic count plus one.
                if (paymentreqs.length == 0) {
                    getModel().setValue("fxyz_paymentsubject",contractname+"第一次付款");
                } else {
                    String ordinal = String.valueOf(paymentreqs.length + 1);
                    getModel().setValue("fxyz_paymentsubject",contractname+"第"+ordinal+"次付款");
                }
            }

            // Clearing the contract clears the subject as well.
            if (contractnum ==null){
                getModel().setValue("fxyz_paymentsubject",null);
            }
        }
    }
}
