// Stand-in for the host platform's log factory: logs to stderr when -Dstandin.log=true, else keeps quiet.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(final Class<?> owner) {
        final String name = owner == null ? "" : owner.getSimpleName();
        return new Log() {
            private void print(String level, String msg, Throwable t) {
                // Checked on every call, so setting standin.log later takes effect; the platform
                // logger ignores this property.
                if (!Boolean.getBoolean("standin.log")) {
                    return;
                }
                System.err.println(level + " " + name + ": " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg) {
                print("INFO", msg, null);
            }

            public void info(String format, Object arg) {
                print("INFO", format == null ? null : format.replace("{}", String.valueOf(arg)), null);
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }
        };
    }
}
