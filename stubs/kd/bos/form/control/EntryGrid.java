// Stand-in for the host platform's entry grid: the rows of one entry on a page, their selection and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<String, String> floatButtomData = new LinkedHashMap<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows and makes {@code focusRow} the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        // The focus row reaches only a standin.FormView; with another view this stub drops it,
        // while the platform grid sets it as the entry's current row.
        if (getView() instanceof standin.FormView) {
            ((standin.FormView) getView()).setCurrentRow(getKey(), focusRow);
        }
    }

    public void setFloatButtomData(Map<String, String> data) {
        floatButtomData.clear();
        if (data != null) {
            floatButtomData.putAll(data);
        }
        standin.Ui.show("grid", getKey() + " footer " + floatButtomData);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public List<RowClickEventListener> getRowListeners() {
        return rowListeners;
    }

    public List<CellClickListener> getCellListeners() {
        return cellListeners;
    }
}
