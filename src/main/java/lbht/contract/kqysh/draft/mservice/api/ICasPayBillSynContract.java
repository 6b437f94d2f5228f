/*
 * Declares synContract, which takes an untyped business object and returns nothing.
 */
package lbht.contract.kqysh.draft.mservice.api;

/**
 *  付款单同步合同
 */
public interface ICasPayBillSynContract {

    void synContract(Object bizObj);
}
