// Stand-in for the host platform's operation message (a validation error or an operation error).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
