// Stand-in for the host platform's data-set input.
package kd.bos.algo;

import java.util.List;
import java.util.Map;

public interface Input {
    List<Map<String, Object>> rows();
}
