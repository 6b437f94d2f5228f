// Stand-in for the host platform's image control.
package kd.bos.form.control;

public class Image extends Control {
}
