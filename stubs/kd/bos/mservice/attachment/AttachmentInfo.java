// Stand-in for the host platform's attachment info in an attachment event: the bill and entity it belongs to.
package kd.bos.mservice.attachment;

public class AttachmentInfo {
    private String billPkId;
    private String entityNum;

    public AttachmentInfo(String billPkId, String entityNum) {
        this.billPkId = billPkId;
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }
}
