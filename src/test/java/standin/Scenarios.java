package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Test helper: the README's scenarios, loaded or run through the launcher. */
public final class Scenarios {
    private Scenarios() {
    }

    public static JSONObject read(String path) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8),
                    Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh store holding the program's settings and the scenario's data; its steps are left to the test. */
    public static void load(String path) {
        Launcher.fresh(read(path).getJSONObject("data"));
    }

    /** Runs the whole scenario and returns what the launcher printed. */
    public static String run(String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Launcher(new PrintStream(bytes, true)).run(read(path));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
