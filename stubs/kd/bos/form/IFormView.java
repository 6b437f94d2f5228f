// Stand-in for the host platform's form view: one open page with its model, controls and what it shows the user.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void showMessage(String text);

    void showTipNotification(String text);

    void showTipNotification(String text, int duration);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setFormTitle(LocaleString title);

    void updateView(String key);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void close();
}
