// Stand-in for the host platform's extracted document data: the text fields by key.
package kd.bos.ext.ai.cvp.entity.distinguish;

import java.util.Map;

public class AlgoData {
    private Map<String, String> textOcr;

    public Map<String, String> getTextOcr() {
        return textOcr;
    }

    public void setTextOcr(Map<String, String> textOcr) {
        this.textOcr = textOcr;
    }
}
