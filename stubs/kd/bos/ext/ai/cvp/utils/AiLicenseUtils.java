// Stand-in for the host platform's document-extraction licence check: there is no licence here, so it always refuses.
package kd.bos.ext.ai.cvp.utils;

import kd.bos.form.IFormView;

public class AiLicenseUtils {
    /** Always false: tells the user and refuses. */
    public static boolean validLicense(IFormView view) {
        if (view != null) {
            view.showTipNotification("没有可用的智能提取许可。");
        }
        return false;
    }
}
