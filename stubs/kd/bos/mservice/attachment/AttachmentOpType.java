// Stand-in for the host platform's attachment operation kinds: the removal the project checks.
package kd.bos.mservice.attachment;

public enum AttachmentOpType {
    Remove
}
