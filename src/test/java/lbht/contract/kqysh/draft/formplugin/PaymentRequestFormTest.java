/*
 * Checks the payment-request form through the printed traces of scenarios. Two runs, a new request
 * and a stored draft, happen once in @BeforeAll and are shared by most tests. Tests that need
 * another scenario run it themselves. Every check is a substring search, so key order and number
 * formatting in a fragment must match the trace exactly.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Scenarios;

/** The payment-request form: a new request (type 1) and a stored draft's amounts. */
class PaymentRequestFormTest {
    static String created;
    static String draft;

    @BeforeAll
    static void run() {
        created = Scenarios.run("scenarios/payment/new-request.json");
        // Both scenarios run in this order before any test, and their traces stay unchanged for
        // the rest of the class.
        draft = Scenarios.run("scenarios/payment/draft-amounts.json");
    }

    /**
     * Names the missing fragment in the failure message.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part);
        }
    }

    @Test
    void newRequestTakesDepartmentsBankAndContractData() {
        has(created, "\"fxyz_submitdepartment\":11", "form fxyz_dept = 12",
                "\"kq_basedatafield\":3101,\"fxyz_account\":\"6222000011112222\"",
                "fxyz_paymentsubject = \"办公楼租赁合同第2次付款\"", "form fxyz_accunpaid = 830",
                "visible: true [fxyz_demo1]", "attachments: attachmentpanel 1 file(s)",
                "\"fbilltype\":\"fxyz_paymentreq\",\"ffileid\":\"/files/ht-0001.pdf\"");
    }

    @Test
    void contractAndAccrualPickersAreFilteredAndFillWriteOffRows() {
        // The accrual picker excludes JT-001. The write-off row it fills shows 56.5 with tax over
        // 50 without, which is 50 plus 13%.
        has(created, "fxyz_entryentity.fxyz_otherside.id in [3001]", "\"fxyz_reversalbill\":1201,\"fxyz_bd_period\":1301",
                "billno not in [JT-001]", "\"fxyz_reversalbill\":1202,\"fxyz_bd_period\":1301,\"fxyz_upreversalam\":50,"
                        + "\"fxyz_upreversalamtax\":56.5,\"fxyz_reversalamount\":50");
    }

    @Test
    void allocationRowsGetRateBudgetAndAccountsOfTheirDepartment() {
        has(created, "[{\"seq\":1,\"kq_taxrate\":5001}]", "f7 filters: [id in [6001], isleaf = true]",
                "\"fxyz_budgetamount\":\"无预算控制\"", "tip: 分摊月份不能大于当前月份");
    }

    @Test
    void submitAsksForTheRevenueAmountItsAccountsNeed() {
        // Both the submit error and the revenue amount 50 set afterwards must appear.
        has(created, "error: 请填写收入金额", "\"fxyz_revamount\":50}");
    }

    @Test
    void draftAmountsFollowRequestRateAndInvoiceWay() {
        // 1233 / 1.13 = 1091.15044, shown to four places as 1091.1504. The tax-rate cell must be
        // disabled and later enabled on row 0, so both lines appear.
        has(draft, "\"fxyz_amountpayablea\":1233,\"fxyz_unpaidamounts\":1233", "\"fxyz_amountpayableaunrax\":1091.1504",
                "fxyz_writeoff = [{\"seq\":1,\"fxyz_reversalamounttax\":113,",
                "\"fxyz_apportidamount\":500", "footer {fxyz_apportidamount=500.0000}", "form fxyz_amountfield = 500",
                "\"fxyz_amountwrittennotax\":100", "fxyz_amountlower = \"壹仟贰佰肆拾叁元整\"",
                "\"fxyz_taxrate\":5000,\"fxyz_reqamount\":1243,\"fxyz_reqamountunrax\":1243",
                "enable: false row 0 [fxyz_taxrate]", "enable: true row 0 [fxyz_taxrate]");
    }

    @Test
    void anotherContractReplacesTheWriteOffRows() {
        // The write-off entry must be replaced by exactly one row for bill 1203; the closing ]} in
        // the fragment rules out a second row.
        has(Scenarios.run("scenarios/payment/contract-switch.json"), "form fxyz_writeoff = [{\"fxyz_reversalbill\":1203,"
                + "\"fxyz_upreversalamtax\":226,\"fxyz_upreversalam\":0,\"fxyz_rowtaxrate\":0,\"seq\":1}]");
    }

    @Test
    void aRevenueDraftShowsItsRevenueAmountButCannotBePushed() {
        has(draft, "visible: true [fxyz_revamount]", "tip: 单据未审核，不能进行付款操作");
    }

    @Test
    void contractAttachmentsShowOnceForTheChosenContractAndStayOffAnUnsavedBill() {
        String out = Scenarios.run("scenarios/payment/request-attachments.json");
        // Each count is tied to the next step marker, so 2 files is the last panel line of step 2
        // and 1 file the last line of step 3.
        has(out, "attachmentpanel 2 file(s)\n== step 3", "attachmentpanel 1 file(s)\n== step 4");
        // No exception line may appear, and no attachment may be filed against interior id 0.
        assertTrue(!out.contains("failed: java") && !out.contains("\"finterid\":\"0\""));
    }

    @Test
    void listSubmitPassesTheRevenueCheckForABillWithoutTypeOrAllocationAccount() {
        String out = Scenarios.run("scenarios/lists/paymentreq-revenue.json");
        // Both bills must reach the submit operation; the second assertion's message gives the
        // reason for the no-exception check.
        has(out, "operation: submit on fxyz_paymentreq [1106]", "operation: submit on fxyz_paymentreq [1107]");
        assertTrue(!out.contains("failed: java"), "the bill form opens a row without allocation account too");
    }
}
