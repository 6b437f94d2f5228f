// Stand-in for the host platform's event at the end of an operation's transaction (after its own effect).
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
