// Stand-in for the host platform's drop-down field editor: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private final List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        items.clear();
        if (comboItems != null) {
            items.addAll(comboItems);
        }
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            values.add(item.getValue() + "=" + item.getCaption());
        }
        standin.Ui.show("combo", getKey() + " " + values);
    }
}
