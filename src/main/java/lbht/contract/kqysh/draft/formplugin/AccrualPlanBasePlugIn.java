/*
 * Drives the edit form for an accrual plan record. It shows the "fxyz_advconap" control only while
 * the accrual method is "balancePercentage". It fills the range combo of the
 * "fxyz_accrualplanentry" entry with choices that depend on the accrual frequency, and rebuilds
 * that entry whenever the method, frequency or spread flag changes. Under the balance-percentage
 * method, combo edits are copied into the stored "fxyz_range" field, and afterBindData copies them
 * back when an existing record opens. Saving stamps a generation date, and a form opened for
 * viewing has its changed flag cleared on close.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;

import lbht.contract.kqysh.draft.common.enums.AccrualMethodEnum;

/**
 * 计提方案基础资料编辑页面服务端插件
 */
public class AccrualPlanBasePlugIn extends AbstractBasePlugIn {

    /**
     * Range choice offered for every frequency; its single key "whole" is also the value written
     * into rows that cover the whole period.
     */
    private static Map<String, String> wholeMap = new HashMap<>();
    /**
     * Kept in insertion order so the combo lists m1 to m12 in calendar order; the keys match the
     * "m" + n values that buildEntry writes.
     */
    private static Map<String, String> monthMap = new LinkedHashMap<>();
    /**
     * Quarter choices q1 to q4, kept in order and matching the "q" + n values that buildEntry
     * writes.
     */
    private static Map<String, String> seasonMap = new LinkedHashMap<>();

    static {
        // The labels are loaded once through ResManager when the class is initialized, and every
        // instance of the plugin shares them.
        wholeMap.put("whole", ResManager.loadKDString("所有区间", "AccrualSchemeEdit_0", "lbht-kqysh-formplugin"));

        monthMap.put("m1", ResManager.loadKDString("1 月", "AccrualSchemeEdit_1", "lbht-kqysh-formplugin"));
        monthMap.put("m2", ResManager.loadKDString("2 月", "AccrualSchemeEdit_2", "lbht-kqysh-formplugin"));
        monthMap.put("m3", ResManager.loadKDString("3 月", "AccrualSchemeEdit_3", "lbht-kqysh-formplugin"));
        monthMap.put("m4", ResManager.loadKDString("4 月", "AccrualSchemeEdit_4", "lbht-kqysh-formplugin"));
        monthMap.put("m5", ResManager.loadKDString("5 月", "AccrualSchemeEdit_5", "lbht-kqysh-formplugin"));
        monthMap.put("m6", ResManager.loadKDString("6 月", "AccrualSchemeEdit_6", "lbht-kqysh-formplugin"));
        monthMap.put("m7", ResManager.loadKDString("7 月", "AccrualSchemeEdit_7", "lbht-kqysh-formplugin"));
        monthMap.put("m8", ResManager.loadKDString("8 月", "AccrualSchemeEdit_8", "lbht-kqysh-formplugin"));
        monthMap.put("m9", ResManager.loadKDString("9 月", "AccrualSchemeEdit_9", "lbht-kqysh-formplugin"));
        monthMap.put("m10", ResManager.loadKDString("10 月", "AccrualSchemeEdit_10", "lbht-kqysh-formplugin"));
        monthMap.put("m11", ResManager.loadKDString("11 月", "AccrualSchemeEdit_11", "lbht-kqysh-formplugin"));
        monthMap.put("m12", ResManager.loadKDString("12 月", "AccrualSchemeEdit_12", "lbht-kqysh-formplugin"));

        seasonMap.put("q1", ResManager.loadKDString("1 季度", "AccrualSchemeEdit_13", "lbht-kqysh-formplugin"));
        seasonMap.put("q2", ResManager.loadKDString("2 季度", "AccrualSchemeEdit_14", "lbht-kqysh-formplugin"));
        seasonMap.put("q3", ResManager.loadKDString("3 季度", "AccrualSchemeEdit_15", "lbht-kqysh-formplugin"));
        seasonMap.put("q4", ResManager.loadKDString("4 季度", "AccrualSchemeEdit_16", "lbht-kqysh-formplugin"));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Only the "balancePercentage" method shows the control; any other value, null included,
        // hides it.
        String accrualMethod = (String) getModel().getValue("fxyz_accrualmethod");
        if ("balancePercentage".equals(accrualMethod)) {
            this.getView().setVisible(true, "fxyz_advconap");
        } else {
            this.getView().setVisible(false, "fxyz_advconap");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "save" operation stamps the current time into "fxyz_gendate"; updateView pushes
        // the new value to the client before the save goes ahead.
        if ("save".equals(operateKey)) {
            this.getModel().setValue("fxyz_gendate", new Date());
            this.getView().updateView("fxyz_gendate");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String frequency = (String) getModel().getValue("fxyz_accrualfrequency");
        // The combo items are filled from the loaded frequency before any row value is set to a
        // key such as "m3", so those keys are valid choices.
        fillRangeCombo(frequency);

        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String accrualMethod = (String) getModel().getValue("fxyz_accrualmethod");
        if ("balancePercentage".equals(accrualMethod)) {
            this.getView().setVisible(true, "fxyz_advconap");
            // Only a record opened with a primary key has each row's combo restored from its
            // stored "fxyz_range" value.
            if (parameter.getPkId() != null) {
                int count = getModel().getEntryRowCount("fxyz_accrualplanentry");
                for (int i = 0; i < count; i++) {
                    getModel().setValue("fxyz_rangecbo", getModel().getValue("fxyz_range", i), i);
                    // Restoring the combo counts as a model change, so the changed flag is reset
                    // after each row to keep a plain load from looking like an unsaved edit.
                    getModel().setDataChanged(false);
                }
            }
        } else {
            this.getView().setVisible(false, "fxyz_advconap");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so for entry fields the row index used
        // below is that of the first changed row.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        int iRow = 0;
        switch (key) {
            case "fxyz_accrualmethod":
                accrualMethodChanged((String) newValue);
                break;
            case "fxyz_accrualfrequency":
                String frequency = (String) newValue;
                fillRangeCombo(frequency);
                // The combo items are replaced before the entry is rebuilt so that the new row
                // keys are among the choices.
                frequencyChanged(frequency);
                break;
            case "fxyz_isspread":
                isSpreadChanged((Boolean) newValue);
                break;
            case "fxyz_rangecbo":
                // The value is mirrored into "fxyz_range" on the same row only under the
                // balance-percentage method; under other methods the stored range is left
                // unchanged.
                iRow = changeData[0].getRowIndex();
                String accrualMethod = (String) getModel().getValue("fxyz_accrualmethod");
                if ("balancePercentage".equals(accrualMethod)) {
                    getModel().setValue("fxyz_range", (String) newValue, iRow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the list as "whole" followed by the month or quarter keys; a yearly, unknown or null
     * frequency leaves "whole" alone. For example, a monthly frequency gives 13 items: whole, m1,
     * and so on up to m12.
     */
    private void fillRangeCombo(String frequency) {
        ComboEdit rangeCbo = this.getView().getControl("fxyz_rangecbo");

        List<ComboItem> comboItem = new ArrayList<>(64);

        for (Map.Entry<String, String> entry : wholeMap.entrySet()) {
            comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }

        if (AccrualMethodEnum.MONTH.getValue().equals(frequency)) {
            for (Map.Entry<String, String> entry : monthMap.entrySet()) {
                comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        } else if (AccrualMethodEnum.SEASON.getValue().equals(frequency)) {
            for (Map.Entry<String, String> entry : seasonMap.entrySet()) {
                comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        }

        rangeCbo.setComboItems(comboItem);
    }

    private void accrualMethodChanged(String newValue) {
        // 按存量余额百分比，分摊金额查看分摊金额配置页签，否则隐藏
        if ("balancePercentage".equals(newValue)) {
            this.getView().setVisible(true, "fxyz_advconap");
        } else {
            this.getView().setVisible(false, "fxyz_advconap");
        }

        // The row count is read before the entry is cleared, so a new row is set up only when the
        // entry had rows before.
        int count = getModel().getEntryRowCount("fxyz_accrualplanentry");
        getModel().deleteEntryData("fxyz_accrualplanentry");
        if (count > 0) {
            boolean isSpread = (boolean) getModel().getValue("fxyz_isspread");
            // With the spread flag on, the method only switches the flag off; with it off, one row
            // covering the whole period is created at index 0.
            if (isSpread) {
                getModel().setValue("fxyz_isspread", false);
            } else {
                int newRow = getModel().createNewEntryRow("fxyz_accrualplanentry", 0, null);
                getModel().setValue("fxyz_rangecbo", "whole", newRow);
            }
        }
    }

    private void frequencyChanged(String newValue) {
        // 根据是否按计提频率分录重建分录
        boolean isSpread = (boolean) getModel().getValue("fxyz_isspread");
        buildEntry(isSpread, newValue);
    }

    private void isSpreadChanged(boolean newValue) {
        // 根据是否按计提频率分录重建分录
        String frequency = (String) getModel().getValue("fxyz_accrualfrequency");
        buildEntry(newValue, frequency);
    }

    /**
     * Clears the entry and recreates it. With spreading on, a monthly frequency gives 12 rows m1
     * to m12, a quarterly one gives 4 rows q1 to q4, and a yearly one gives a single "whole" row.
     * With spreading off there is always one "whole" row. A spread entry with any other frequency
     * stays empty.
     */
    private void buildEntry(boolean isSpread, String frequency) {
        getModel().deleteEntryData("fxyz_accrualplanentry");
        if (isSpread) {
            if (AccrualMethodEnum.MONTH.getValue().equals(frequency)) {
                int monthCount = 12;
                for (int iRow = 0; iRow < monthCount; iRow++) {
                    // createNewEntryRow returns the index of the inserted row, and that index
                    // becomes the loop counter, so row n gets key "m" + (n + 1); for example, row
                    // 0 gets "m1".
                    iRow = getModel().createNewEntryRow("fxyz_accrualplanentry", iRow, null);
                    getModel().setValue("fxyz_rangecbo", "m" + (iRow + 1), iRow);
                }
            } else if (AccrualMethodEnum.SEASON.getValue().equals(frequency)) {
                int seasonCount = 4;
                for (int i = 0; i < seasonCount; i++) {
                    int iRow = getModel().createNewEntryRow("fxyz_accrualplanentry", i, null);
                    getModel().setValue("fxyz_rangecbo", "q" + (i + 1), iRow);
                }
            } else if (AccrualMethodEnum.YEAR.getValue().equals(frequency)) {
                int newRow = getModel().createNewEntryRow("fxyz_accrualplanentry", 0, null);
                getModel().setValue("fxyz_rangecbo", "whole", newRow);
            }
        } else {
            int newRow = getModel().createNewEntryRow("fxyz_accrualplanentry", 0, null);
            getModel().setValue("fxyz_rangecbo", "whole", newRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        AbstractOperate op = (AbstractOperate) arg.getSource();
        String key = op.getOperateKey();
        boolean isSpread = (boolean) getModel().getValue("fxyz_isspread");
        // While spreading is off, a row added by "newaccrualplanentry" is the last row, at count -
        // 1, and defaults to the "whole" range.
        if (!isSpread && "newaccrualplanentry".equals(key)) {
            int count = getModel().getEntryRowCount("fxyz_accrualplanentry");
            getModel().setValue("fxyz_rangecbo", "whole", count - 1);
        } else if ("disable".equals(key)) {
            // After "disable" the view is refreshed so the form shows the record's new state.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 查看状态下关闭时不提示数据变更
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            getModel().setDataChanged(false);
        }
    }

}
