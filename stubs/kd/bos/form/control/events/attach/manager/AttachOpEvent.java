// Stand-in for the host platform's attachment operation event: what is done to which attachments.
package kd.bos.form.control.events.attach.manager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mservice.attachment.AttachmentOpType;

public class AttachOpEvent {
    private final AttachmentOpType opType;
    private final List<Object> data;

    public AttachOpEvent(AttachmentOpType opType, List<?> data) {
        this.opType = opType;
        this.data = data == null ? null : new ArrayList<Object>(data);
    }

    public AttachmentOpType getOpType() {
        return opType;
    }

    @SuppressWarnings("rawtypes")
    public List getData() {
        return data;
    }
}
