// Stand-in for the host platform's document-extraction result: the extracted data, read from JSON.
package kd.bos.ext.ai.cvp.entity;

import kd.bos.ext.ai.cvp.entity.distinguish.AlgoData;

public class ResultData {
    private AlgoData data;

    public AlgoData getData() {
        return data;
    }

    public void setData(AlgoData data) {
        this.data = data;
    }
}
