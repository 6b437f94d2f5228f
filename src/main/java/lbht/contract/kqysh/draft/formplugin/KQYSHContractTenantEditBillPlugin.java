/*
 * Subclasses ContractTenantEditBillPlugin without adding or overriding any members.
 */
package lbht.contract.kqysh.draft.formplugin;

public class KQYSHContractTenantEditBillPlugin extends ContractTenantEditBillPlugin {
}
