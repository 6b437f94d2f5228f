// Stand-in for the host platform's data-set column type.
package kd.bos.algo;

public class DataType {
}
