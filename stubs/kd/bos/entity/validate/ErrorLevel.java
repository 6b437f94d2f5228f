// Stand-in for the host platform's validation message levels: Error fails the bill, Warning does not.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error
}
