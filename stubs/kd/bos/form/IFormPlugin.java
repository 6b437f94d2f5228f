// Stand-in for the host platform's form plug-in contract: a plug-in wired to one view.
package kd.bos.form;

public interface IFormPlugin {
}
