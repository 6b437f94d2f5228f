/*
 * Declares push, which takes a list of bill ids and returns a result string.
 */
package lbht.contract.kqysh.draft.mservice.api;

import java.util.List;

public interface ContractPush {

    // 员工日常费报单生成合同用款申请单service接口
    String push(List<Object> ids);

}
