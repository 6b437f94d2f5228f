/*
 * Carries an accrual's outcome as a success flag, the id of the produced bill and a message; the
 * three-argument constructor stores its errorMsg argument in msg, and after the empty constructor
 * all three boxed fields read null until set.
 */
package lbht.contract.kqysh.draft.common.entity;

/**
 * 计提返回结果实体
 */
public class AccrualReturnEntity {

    private String msg;

    private Boolean isSuccess;

    private Long successBillId;

    public AccrualReturnEntity() {

    }

    public AccrualReturnEntity(Boolean isSuccess, Long successBillId, String errorMsg) {
        this.msg = errorMsg;
        this.successBillId = successBillId;
        this.isSuccess = isSuccess;
    }

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public String getMsg() {
        return msg;
    }

    public Long getSuccessBillId() {
        return successBillId;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public void setSuccessBillId(Long successBillId) {
        this.successBillId = successBillId;
    }
}
