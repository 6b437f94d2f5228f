// Stand-in for the host platform's request context: the current user, account and client path, from settings.
package kd.bos.context;

/**
 * Read from system properties on every call, so a run may switch user between steps:
 * standin.userId (default 1), standin.userName (default "admin"),
 * standin.accountId (default "1"), standin.clientPath (default http://127.0.0.1:&lt;port&gt;/ of
 * {@link standin.InvoiceServer}, started on first use).
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("standin.userId", "1"));
    }

    public String getUserName() {
        return System.getProperty("standin.userName", "admin");
    }

    public String getAccountId() {
        return System.getProperty("standin.accountId", "1");
    }

    /** Ends with "/": callers append paths such as "api/login.do". */
    public String getClientFullContextPath() {
        String path = System.getProperty("standin.clientPath");
        if (path == null || path.isEmpty()) {
            return standin.InvoiceServer.url();
        }
        return path.endsWith("/") ? path : path + "/";
    }
}
