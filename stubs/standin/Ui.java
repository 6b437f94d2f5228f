// Stand-in for the host platform's client: records what a user would see (messages, notifications, forms opened).
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Ui {
    private static final List<String> LINES = new ArrayList<>();

    private Ui() {
    }

    public static synchronized void show(String kind, String text) {
        LINES.add(kind + ": " + text);
    }

    /** The lines shown since the last call. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
