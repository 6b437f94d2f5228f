/*
 * Links invoice numbers from the invoice grid (fxyz_invoiceentry) to the selected detail rows
 * (fxyz_entryentity) of a payment request. Each detail row keeps its links as a comma-separated
 * list in fxyz_invoicenos. Clicking the link toolbar item merges the selected invoices' numbers
 * into each selected detail row and marks those invoice rows in fxyz_ismapexpense. Clicking the
 * delete item removes the selected invoices' numbers from every detail row before the delete
 * itself runs, and clicking a detail row selects the invoice rows whose numbers that row lists.
 * The three handlers share only the fxyz_invoicenos strings, so each one splits and joins them on
 * a bare comma.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * @description： 付款申请页面关联发票插件
 */
public class AssociateInvoicesFormPlugin  extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Toolbar clicks reach itemClick and beforeItemClick only through the item listener added
     * here, and clicks on detail-grid rows reach entryRowClick only through the row listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("fxyz_advcontoolbarap31");
        EntryGrid entryGrid = this.getControl("fxyz_entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 点击 “关联”推送发票
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("fxyz_mapinvoiceentry", evt.getItemKey())) {
            //发票所在孙分录
            EntryGrid entryGrid = this.getControl("fxyz_invoiceentry");
            //发票孙分录行数
            int[] selectRows = entryGrid.getSelectRows();
            // Selected row indexes are used directly as positions in this collection, so they must
            // follow the grid's row order.
            DynamicObjectCollection fxyz_invoiceentry = this.getModel().getEntryEntity("fxyz_invoiceentry");
            //同一个母分录明细的发票收集 默认值
            String invoiceNos = "";
            // Joins the selected numbers in selection order with no leading comma: rows holding A
            // and B give "A,B".
            if (selectRows != null && selectRows.length > 0) {
                for (int i = 0; i < selectRows.length; i++) {
                    int selectRow = selectRows[i];
                    DynamicObject dynamicObject = fxyz_invoiceentry.get(selectRow);
                    String fxyz_invoiceno = (String) dynamicObject.get("fxyz_invoiceno");
                    //选中发票收集主页签包发票
                    if (i == 0) {
                        invoiceNos = invoiceNos + fxyz_invoiceno;
                    } else {
                        invoiceNos = invoiceNos + "," + fxyz_invoiceno;
                    }
                }
            } else {
                // With no invoice selected the method stops here, so no detail row or mapping flag
                // changes.
                this.getView().showTipNotification("请选中明细信息后再关联");
                return;
            }
            //母分录所在孙分录line
            EntryGrid detailGrid = this.getControl("fxyz_entryentity");
            int[] selectDatas = detailGrid.getSelectRows();
            DynamicObjectCollection detailRows = this.getModel().getEntryEntity("fxyz_entryentity");
            // If no detail row is selected, nothing is written and no message appears, even though
            // invoices were selected.
            if (selectDatas != null && selectDatas.length > 0) {
                for (int selectData : selectDatas) {
                    DynamicObject dynamicObject = detailRows.get(selectData);
                    // An empty list takes the joined numbers as they are. A list that already has
                    // numbers is merged below.
                    if ("".equals(dynamicObject.getString("fxyz_invoicenos"))) {
                        this.getModel().setValue("fxyz_invoicenos", invoiceNos.trim(), selectData);
                    } else {
                        //每条分录带出发票号相互跟发票收集主页签发票号去重添加
                        String fxyz_invoicenoEntry = (String) this.getModel().getValue("fxyz_invoicenos", selectData);
                        fxyz_invoicenoEntry = fxyz_invoicenoEntry + "," + invoiceNos.trim();
                        // The HashSet drops repeats but does not keep order: "A,B" merged with
                        // "B,C" gives A, B and C once each, in hash order rather than in the order
                        // typed.
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < fxyz_invoicenoEntry.split(",").length; i++) {
                            set.add(fxyz_invoicenoEntry.split(",")[i]);
                        }
                        fxyz_invoicenoEntry = "";
                        for (String invoiceNo : set) {
                            fxyz_invoicenoEntry = fxyz_invoicenoEntry + invoiceNo + ",";
                        }
                        // Drops the comma added after the last number. The set holds at least one
                        // entry here, so the string is never empty before the cut.
                        fxyz_invoicenoEntry = fxyz_invoicenoEntry.substring(0, fxyz_invoicenoEntry.length() - 1);
                        this.getModel().setValue("fxyz_invoicenos", fxyz_invoicenoEntry, selectData);
                    }
                }
                // Only invoice rows are flagged, and only after at least one detail row has taken
                // the numbers.
                for (int selectRow : selectRows) {
                    this.getModel().setValue("fxyz_ismapexpense","是", selectRow);
                }
                this.getView().showSuccessNotification("关联成功!");
            }
        }
    }


    /**
     * 删除 发票明细时 删除分录行带出发票号
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs before the delete item's own action, while the selected invoice rows still exist
        // and their numbers can still be read.
        if (StringUtils.equals("fxyz_delinvoiceheadentry", evt.getItemKey())) {
            //发票所在孙分录
            EntryGrid entryGrid = this.getControl("fxyz_invoiceentry");
            for(int i=0;i<entryGrid.getSelectRows().length;i++) {
                int selectRow = entryGrid.getSelectRows()[i];
                String fxyz_invoiceno = (String) this.getModel().getValue("fxyz_invoiceno",selectRow);
                // Every detail row is rewritten. A row that did not list the number is written
                // back with the same content.
                for(int j=0;j<this.getModel().getEntryEntity("fxyz_entryentity").size();j++){
                    String fxyz_invoicenos = (String) this.getModel().getValue("fxyz_invoicenos",j);
                    String[] split = fxyz_invoicenos.split(",");
                    String remaining="";
                    // Rebuilds the list without the removed number. The isEmpty check keeps a
                    // leading comma out when the first entry is the one removed: removing B from
                    // "B,C" gives "C", and from "A,B,C" gives "A,C".
                    for(int k = 0; k < split.length; k++){
                        if(k==0){
                            if(!split[k].equals(fxyz_invoiceno)){
                                remaining = remaining +  split[k];
                            }
                        }else{
                            if(!split[k].equals(fxyz_invoiceno)){
                                remaining = remaining.isEmpty() ? split[k] : remaining + "," + split[k];
                            }
                        }
                    }
                    this.getModel().setValue("fxyz_invoicenos",remaining,j);
                }
            }
        }
    }

    /**
     * 切换每条立项申请 带出发票信息
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The key check limits the handler to the detail grid that the listener was added to.
        if (StringUtils.equals("fxyz_entryentity", key)) {
            //母分录所在孙分录line
            EntryGrid entryGrid = this.getControl("fxyz_entryentity");
            int[] selectDatas = entryGrid.getSelectRows();
            DynamicObjectCollection detailRows = this.getModel().getEntryEntity("fxyz_entryentity");
            String[] invoiceNos = new String[]{};
            if (selectDatas != null && selectDatas.length > 0) {
                // invoiceNos is replaced, not extended, for each selected row. With several rows
                // selected, the last one with a non-empty list decides which invoices get
                // selected.
                for (int selectData : selectDatas) {
                    DynamicObject dynamicObject = detailRows.get(selectData);
                    String fxyz_invoicenoEntry = (String) dynamicObject.get("fxyz_invoicenos");
                    if (!(fxyz_invoicenoEntry == null || fxyz_invoicenoEntry.equals(""))) {
                        invoiceNos = fxyz_invoicenoEntry.split(",");
                    }
                }
                DynamicObjectCollection fxyz_invoiceentrys = this.getModel().getEntryEntity("fxyz_invoiceentry");
                EntryGrid invoiceGrid = this.getControl("fxyz_invoiceentry");
                String indexText = "";
                int count = 0;
                // Row indexes are gathered in list order, then row order. With numbers A,B, B at
                // row 0 and A at row 2, this gives "2,0". Every invoice row with a matching number
                // is included.
                for (int j = 0; j < invoiceNos.length; j++) {
                    for (int k = 0; k < fxyz_invoiceentrys.size(); k++) {
                        DynamicObject data = fxyz_invoiceentrys.get(k);
                        String fxyz_invoiceno = data.getString("fxyz_invoiceno");
                        if (fxyz_invoiceno.equals(invoiceNos[j])) {
                            if (count == 0) {
                                indexText += String.valueOf(k);
                            } else {
                                indexText += "," + String.valueOf(k);
                            }
                            count++;
                        }
                    }
                }
                // When nothing matches, the invoice grid's selection is left as it was.
                if (!"".equals(indexText)) {
                    String[] indexes = indexText.split(",");
                    int[] rows = new int[indexes.length];
                    for (int i = 0; i < indexes.length; i++) {
                        rows[i] = Integer.parseInt(indexes[i]);
                    }
                    // The last gathered index becomes the focused row, which is row 0 in the
                    // example above.
                    invoiceGrid.selectRows(rows, Integer.parseInt(indexes[indexes.length - 1]));
                }
            }
        }
    }
}
