/*
 * Checks that BorrowingBusinessHelper.getData, given a filter on fee application number FY-0001,
 * returns only loans that carry a supplier, each as a map holding the payee reference and the
 * source id.
 */
package lbht.contract.kqysh.draft.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Scenarios;

class BorrowingBusinessHelperTest {
    @Test
    void loansWithoutSupplierAreLeftOutAndThePayeeIsTheCounterpartyOfTheSupplierNumber() {
        Scenarios.load("scenarios/push/dailyapply-paymentreq.json");
        List<Map<String, Object>> loans = BorrowingBusinessHelper.getData(new QFilter("kq_feeapplicationno", "=", "FY-0001"));
        assertEquals(1, loans.size());
        // The payee comes back as a DynamicObject reference, so it is compared by primary key.
        assertEquals(3001L, ((DynamicObject) loans.get(0).get("payee")).getPkValue());
        assertEquals(1211L, loans.get(0).get("srcId"));
    }
}
