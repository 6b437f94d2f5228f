// Stand-in for the host platform's base-data plug-in base: a bill plug-in on a base-data page.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
