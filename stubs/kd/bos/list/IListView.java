// Stand-in for the host platform's list view: a page listing the records of one bill.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();
}
