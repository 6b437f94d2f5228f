package lbht.common.doc;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 合同正文在线文档表单插件基类。
 * <p>
 * The form is opened by TKContractOfficeUtil.OpenContractWebOfficeFile with its field values as
 * custom params; when its data is created they are put into the model as text (fxyz_contractid,
 * fxyz_conttempid, fxyz_contdocurl, fxyz_contdocname, fxyz_contdocbillformid; the subclasses read
 * the ids with toString). Opening and saving the document is the subclasses' part.
 */
public class TKContractBillDesign extends AbstractFormPlugin {
    private static final String[] FIELDS = {"fxyz_contractid", "fxyz_conttempid", "fxyz_contdocurl",
            "fxyz_contdocname", "fxyz_contdocbillformid"};

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        for (String field : FIELDS) {
            if (params.get(field) != null) {
                this.getModel().setValue(field, String.valueOf(params.get(field)));
            }
        }
    }
}
