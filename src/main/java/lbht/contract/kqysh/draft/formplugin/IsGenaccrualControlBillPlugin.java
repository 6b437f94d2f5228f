/*
 * Shows or hides control "fxyz_demo1" from the Boolean fxyz_isgenaccrual. That flag is read from
 * the contract parameter record whose fxyz_contractno equals the selected contract's number. The
 * lookup runs after data binding when push type fxyz_combofield is "0", and again whenever the
 * contract field changes. Both paths go through queryData, which refreshes the control at the end.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 是否暂估控制插件
 **/
public class IsGenaccrualControlBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        //单据数据
        DynamicObject dataEntity = model.getDataEntity(true);
        //推送方式
        String pushType = dataEntity.getString("fxyz_combofield");
        if ("0".equals(pushType)) {
            //合同编号
            DynamicObject contractnum = dataEntity.getDynamicObject("fxyz_contractnum");
            //查询数据
            queryData(contractnum);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The new contract is taken from the first entry of the change set.
        if (StringUtils.equals("fxyz_contractnum", e.getProperty().getName())) {
            //新值
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            //查询数据
            queryData(newValue);
        }
    }

    private void queryData(DynamicObject contractnum) {
        // With no contract, or no matching parameter record, visibility is left as it was; the
        // control is still refreshed below.
        if (contractnum != null) {
            //合同编号
            String contractno = contractnum.getString("fxyz_contractno");
            // 取合同编号为条件
            QFilter q1 = new QFilter("fxyz_contractno", QCP.equals, contractno);
            // 查询合同参数
            DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "fxyz_isgenaccrual", new QFilter[]{q1});
            //参数
            if (contractparameter != null) {
                //是否暂估控制
                boolean isgenaccrual = contractparameter.getBoolean("fxyz_isgenaccrual");
                String[] itemKeys = {"fxyz_demo1"};
                // The control is visible only when the flag is true.
                this.getView().setVisible(isgenaccrual, itemKeys);
            }
        }
        //更新
        this.getView().updateView("fxyz_demo1");
    }
}
