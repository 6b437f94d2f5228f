// Stand-in for the host platform's instance info: the name of the running app (setting standin.appName).
package kd.bos.instance;

public class Instance {
    public static String getAppName() {
        return System.getProperty("standin.appName", "standin");
    }
}
