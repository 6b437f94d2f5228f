// Stand-in for the host platform's attachment manager hook: checks an attachment operation before it runs.
package kd.bos.servicehelper.attachment;

import kd.bos.form.control.events.attach.manager.AttachOpEvent;

public interface IAbstractAttachManagerPlugin {
    AttachOpEvent checkOpRight(AttachOpEvent event);
}
