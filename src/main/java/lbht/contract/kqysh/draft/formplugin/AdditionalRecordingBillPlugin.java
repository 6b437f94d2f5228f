/*
 * Fills the contract details of a bill from the contract parameter record whose contract number
 * matches the selected contract, and clears them when the contract is removed. One query by
 * "fxyz_contractno" loads the name, type, department and party rows. The party rows with codes
 * "XDF_A" and "XDF_B" supply party A and party B.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdditionalRecordingBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(e.getProperty().getName().equals("fxyz_contractnumber")){
            //如果合同编码为空的话，合同名称，甲方，乙方，合同类型，归属部门，全部为空
            DynamicObject bill = this.getModel().getDataEntity(true);
            // The contract field holds a reference, so the query filters on that reference's
            // "fxyz_contractno" string.
            if (bill.getDynamicObject("fxyz_contractnumber") != null){
                String contractNo = bill.getDynamicObject("fxyz_contractnumber").getString("fxyz_contractno");//合同编码
                QFilter q1 = new QFilter("fxyz_contractno", "=", contractNo);
                // Loads one record with only the listed fields; if none matches, the bill's fields
                // keep whatever values they held before.
                DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "fxyz_contractno,fxyz_entryentity,fxyz_theside,fxyz_otherside,fxyz_contractname,fxyz_classifications,fxyz_department", new QFilter[]{q1});
                if (contractparameter != null){
                    DynamicObject department = contractparameter.getDynamicObject("fxyz_department");//归属部门
                    DynamicObjectCollection othersideentrys = contractparameter.getDynamicObjectCollection("fxyz_entryentity");//合同参数分录
                    String contractname = contractparameter.getString("fxyz_contractname");//合同名称
                    DynamicObject classifications = contractparameter.getDynamicObject("fxyz_classifications");//合同类型
                    this.getModel().setValue("fxyz_contractname",contractname);//合同名称
                    this.getModel().setValue("fxyz_contracttype",classifications);//合同类型
                    this.getModel().setValue("fxyz_dept",department);//归属部门
                    // Each party row is checked against both codes, and each match overwrites the
                    // field, so if several rows share a code, the last one wins.
                    for (DynamicObject othersideentry:othersideentrys){
                        String number = othersideentry.getDynamicObject("fxyz_theside").getString("number");//合同方编码
                        if(number.equals("XDF_A")){
                            this.getModel().setValue("fxyz_partya",othersideentry.getDynamicObject("fxyz_otherside"));//甲方
                        }
                        if(number.equals("XDF_B")){
                            this.getModel().setValue("fxyz_partyb",othersideentry.getDynamicObject("fxyz_otherside"));//乙方
                        }
                    }
                }
            }else{
                // Clearing the contract empties all five dependent fields, so no details from the
                // previous contract remain.
                this.getModel().setValue("fxyz_contractname",null);//合同名称
                this.getModel().setValue("fxyz_partya",null);//甲方
                this.getModel().setValue("fxyz_partyb",null);//乙方
                this.getModel().setValue("fxyz_contracttype",null);//合同类型
                this.getModel().setValue("fxyz_dept",null);//归属部门
            }
        }
    }
}
