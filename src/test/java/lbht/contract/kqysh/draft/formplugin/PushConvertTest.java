/*
 * Runs conversion rules through Push.run and checks the amounts, dates and links on the target
 * bills. Every test goes through push, which loads a file under scenarios/push/, adds one selected
 * row per id in the given order and returns the targets. Each push carries contracttype 4001 in
 * its option, which is why the contract targets expect bill type 4001. Amounts are compared with
 * compareTo, so scale does not matter.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import standin.Push;
import standin.Scenarios;

class PushConvertTest {
    /**
     * The ids become selected rows in argument order, and tests index the returned targets in that
     * order.
     */
    private static List<DynamicObject> push(String scenario, String rule, String source, String target, Object... ids) {
        Scenarios.load("scenarios/push/" + scenario + ".json");
        PushArgs args = new PushArgs();
        args.setRuleId(rule);
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        for (Object id : ids) {
            args.getSelectedRows().add(new ListSelectedRow(id));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("contracttype", "4001");
        // The false argument and the option are passed as given, and only the target bills are
        // kept from the result.
        return Push.run(args, option, false).getTargets();
    }

    private static DynamicObject row(DynamicObject bill, String entry, int i) {
        return bill.getDynamicObjectCollection(entry).get(i);
    }

    /**
     * compareTo ignores scale, so 300 matches 300.00; the field name is the failure message.
     */
    private static void amount(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    @Test
    void dailyApplyToPaymentRequestSumsPerRateAndPerDepartmentAndItem() {
        DynamicObject req = push("dailyapply-paymentreq", "1587781051311218688", "er_dailyapplybill",
                "fxyz_paymentreq", 1001L).get(0);
        amount("300.00", row(req, "fxyz_entryentity", 1), "fxyz_reqamountunrax");
        DynamicObject alloc = row(req, "fxyz_accountalentry", 0);
        // A tax-included amount of 339 with a rate of 0.13 is 300 plus 39 tax.
        amount("339.00", alloc, "fxyz_apportamounttax");
        amount("339.00", alloc, "fxyz_apportidamount");
        amount("0.13", alloc, "fxyz_sharetaxrate");
        // SimpleDateFormat formats in the JVM's default time zone.
        assertEquals("2026-04-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(alloc.getDate("fxyz_apportimonth")));
        assertEquals("JK-0001", row(req, "fxyz_loanreversalentry", 0).getString("fxyz_loanno"));
    }

    @Test
    void dailyApplyToContractAllocatesPerMonthAndKeepsDistinctTaxRows() {
        DynamicObject contract = push("dailyapply-contract", "dailyapply_contract", "er_dailyapplybill",
                "fxyz_conventionalcontract", 1001L).get(0);
        assertEquals(4001L, contract.getDynamicObject("fxyz_billtype").getPkValue());
        assertEquals(2, contract.getDynamicObjectCollection("fxyz_budgetallocat").size());
        // The second allocation row carries 200 with 26 tax, which is 13% of 200; only one
        // fxyz_bdw tax row results.
        amount("200", row(contract, "fxyz_budgetallocat", 1), "fxyz_apportamount");
        amount("26", row(contract, "fxyz_budgetallocat", 1), "fxyz_sharetaxamount");
        assertEquals(1, contract.getDynamicObjectCollection("fxyz_bdw").size());
    }

    @Test
    void mergedDailyApplyBillsGiveOneContractWithSummedTaxRows() {
        List<DynamicObject> targets = push("dailyapply-contract", "dailyapply_sumcontract", "er_dailyapplybill",
                "fxyz_conventionalcontract", 1001L, 1002L);
        // Two source bills under the sum rule must merge into one contract.
        assertEquals(1, targets.size());
        assertEquals(4001L, targets.get(0).getDynamicObject("fxyz_billtype").getPkValue());
        assertEquals(3, targets.get(0).getDynamicObjectCollection("fxyz_budgetallocat").size());
        DynamicObject bdw = row(targets.get(0), "fxyz_bdw", 1);
        // 339 with tax = 300 without + 39 tax.
        amount("339.00", bdw, "fxyz_requestedamounta");
        amount("300.00", bdw, "fxyz_requestedamountb");
        amount("39.00", bdw, "fxyz_amountfield");
    }

    @Test
    void contractToPaymentRequestAsksTheOpenAmountLessLoansOrRebuildsPerRate() {
        List<DynamicObject> reqs = push("contract-paymentreq", "contract_paymentreq", "fxyz_conventionalcontract",
                "fxyz_paymentreq", 1101L, 1102L);
        DynamicObject single = row(reqs.get(0), "fxyz_entryentity", 0);
        // 565 with tax = 500 without + 65 tax. Unpaid is 565 − 200 loan reversed = 365.
        amount("565.00", single, "fxyz_reqamount");
        amount("500.00", single, "fxyz_reqamountunrax");
        amount("200.00", single, "fxyz_loanreversalamount");
        amount("365.00", single, "fxyz_unpaidamounts");
        assertEquals("办公楼维修第2次付款", reqs.get(0).getString("fxyz_paymentsubject"));
        // The second contract's request is rebuilt with two rows, the second asking 106.
        DynamicObjectCollection rebuilt = reqs.get(1).getDynamicObjectCollection("fxyz_entryentity");
        assertEquals(2, rebuilt.size());
        amount("106.00", rebuilt.get(1), "fxyz_reqamount");
        assertEquals("设备采购第一次付款", reqs.get(1).getString("fxyz_paymentsubject"));
    }

    @Test
    void contractToLoanBillTakesDepartmentAndItemFromTheFirstAllocationRow() {
        DynamicObject loan = push("contract-dailyloanbill", "contract_dailyloanbill", "fxyz_conventionalcontract",
                "er_dailyloanbill", 1101L).get(0);
        // Row 1 of the expense entry must take department 6001 and item 7001, which the test name
        // gives as the values of the first allocation row.
        assertEquals(6001L, row(loan, "expenseentryentity", 1).getDynamicObject("entrycostdept").getPkValue());
        assertEquals(7001L, row(loan, "expenseentryentity", 1).getDynamicObject("expenseitem").getPkValue());
    }

    @Test
    void aLoanIsOffsetOnceOverTheRowsOfItsPayeeAndOneWithoutCounterpartyIsSkipped() {
        DynamicObject req = push("contract-paymentreq-loans", "contract_paymentreq", "fxyz_conventionalcontract",
                "fxyz_paymentreq", 1102L).get(0);
        // The loan is spread over the two rows of its payee, 113 + 37 = 150. Loan row 1 records
        // the 37 taken for the second request row.
        amount("113", row(req, "fxyz_entryentity", 0), "fxyz_loanreversalamount");
        amount("37", row(req, "fxyz_entryentity", 1), "fxyz_loanreversalamount");
        amount("37", row(req, "fxyz_loanreversalentry", 1), "fxyz_accloanamount");
    }
}
