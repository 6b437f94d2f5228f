// Stand-in for the host platform's app registry: an app's id by its number, from bos_devportal_bizapp records (id, number).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class BizAppServiceHelp {
    /** null when no app has that number. */
    public static String getAppIdByAppNumber(String number) {
        for (DynamicObject app : Store.list("bos_devportal_bizapp")) {
            if (number != null && number.equals(app.getString("number"))) {
                return app.getString("id");
            }
        }
        return null;
    }
}
