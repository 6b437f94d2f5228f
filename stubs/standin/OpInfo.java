// Stand-in engine: one message of an operation run (text, level).
package standin;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.validate.ErrorLevel;

public class OpInfo implements IOperateInfo {
    private final String message;
    private final ErrorLevel level;

    public OpInfo(String message, ErrorLevel level) {
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
