// Stand-in for the host platform's document-editor tracking modes.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    NO_TRACE, TRACKING_EDIT, TRACKING_CURRENT_EDIT
}
