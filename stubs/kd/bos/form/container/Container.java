// Stand-in for the host platform's container control (a panel that can be clicked).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
