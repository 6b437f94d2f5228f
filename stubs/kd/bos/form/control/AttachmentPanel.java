// Stand-in for the host platform's attachment panel: the attachment rows a page shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    public void bindData(List<Map<String, Object>> rows) {
        data.clear();
        if (rows != null) {
            data.addAll(rows);
        }
        standin.Ui.show("attachments", getKey() + " " + data.size() + " file(s)");
    }
}
