// Stand-in for the host platform's close callback: whom to tell (a plug-in, or a class by name) and the action id.
package kd.bos.form;

public class CloseCallBack {
    private IFormPlugin plugin;
    private String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return plugin != null ? plugin.getClass().getName() : className;
    }

    public String getActionId() {
        return actionId;
    }
}
