// Stand-in for the host platform's document-editor control: records what the page asks of the document.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.model.WebOfficeTrackingType;

/**
 * Methods only report via standin.Ui.show; the platform control sends each to the browser editor.
 */
public class WebOffice extends Control {
    public void open(String url) {
        standin.Ui.show("weboffice", getKey() + " open " + url);
    }

    public void save(String name) {
        standin.Ui.show("weboffice", getKey() + " save " + name);
    }

    public void setBookmarks(Map<String, String> values) {
        standin.Ui.show("weboffice", getKey() + " bookmarks " + values);
    }

    public void setEditableAreas(List<String> areas, String password) {
        standin.Ui.show("weboffice", getKey() + " editable areas " + areas);
    }

    public void setTrackingMode(String user, WebOfficeTrackingType type) {
        standin.Ui.show("weboffice", getKey() + " tracking " + type);
    }

    public void showAllTraces(boolean show) {
        standin.Ui.show("weboffice", getKey() + " traces " + (show ? "shown" : "hidden"));
    }
}
