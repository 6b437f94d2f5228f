package lbht.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;

/**
 * 合同正文在线文档工具。
 */
public class TKContractOfficeUtil {
    /** The online contract-document form (plug-in: a subclass of lbht.common.doc.TKContractBillDesign). */
    public static final String DESIGN_FORM_ID = "fxyz_contractbilldesign";

    /**
     * Opens the contract text of {@code contract} (a bill of form {@code formId}) in the
     * online-document form, in a new tab. The form gets its fields as custom params:
     * fxyz_contractid, fxyz_conttempid (the contract's fxyz_template, or 0), fxyz_contdocurl,
     * fxyz_contdocname and fxyz_contdocbillformid; onlyView = true when {@code onlyView}.
     */
    public static void OpenContractWebOfficeFile(IFormView view, DynamicObject contract, String formId, boolean onlyView) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DESIGN_FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject template = contract.getDynamicObject("fxyz_template");
        showParameter.setCustomParam("fxyz_contractid", contract.getPkValue());
        showParameter.setCustomParam("fxyz_conttempid", template == null ? 0L : template.getPkValue());
        showParameter.setCustomParam("fxyz_contdocurl", contract.getString("fxyz_contdocurl"));
        showParameter.setCustomParam("fxyz_contdocname", contract.getString("fxyz_contdocname"));
        showParameter.setCustomParam("fxyz_contdocbillformid", formId);
        if (onlyView) {
            showParameter.setCustomParam("onlyView", true);
        }
        view.showForm(showParameter);
    }

    /**
     * Fills the template's bookmarks from the contract: each fxyz_bookmarkentry row names a
     * bookmark (fxyz_bookmarkkey) that takes the value of the contract field of that name.
     * References show their name, dates as yyyy-MM-dd, amounts in plain digits. The values go
     * into the document through {@code webOffice}.
     */
    public static void renderContract(IFormView view, WebOffice webOffice, DynamicObject contTemp, DynamicObject contract) {
        Map<String, String> values = new LinkedHashMap<>();
        for (DynamicObject row : contTemp.getDynamicObjectCollection("fxyz_bookmarkentry")) {
            String key = row.getString("fxyz_bookmarkkey");
            values.put(key, text(contract.containsProperty(key) ? contract.get(key) : null));
        }
        webOffice.setBookmarks(values);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object name = ref.containsProperty("name") ? ref.get("name") : null;
            return name != null ? name.toString() : String.valueOf(ref.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
