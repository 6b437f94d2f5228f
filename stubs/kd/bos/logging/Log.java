// Stand-in for the host platform's logger: the calls the project makes.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object arg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
