// Stand-in for the host's before-attachment-upload event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeAttachmentUploadEvent(Object source) {
        super(source);
    }
}
