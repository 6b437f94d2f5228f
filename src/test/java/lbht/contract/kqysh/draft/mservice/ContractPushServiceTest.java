/*
 * Calls the push service through DispatchServiceHelper and checks the string it returns. On
 * success it is "true,[id]", where the id names a saved payment request; on failure it is "false,"
 * followed by the message. A service name not registered makes the call throw.
 */
package lbht.contract.kqysh.draft.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Scenarios;
import standin.Store;

class ContractPushServiceTest {
    private static Object push(String service, long id) {
        Scenarios.load("scenarios/push/dailyapply-paymentreq.json");
        // The scenario is reloaded on every call, and the single id is passed as a one-element
        // list.
        return DispatchServiceHelper.invokeBizService("", "", service, "push", Collections.singletonList(id));
    }

    @Test
    void pushSavesThePaymentRequestAndReturnsItsIdsOrTheMessage() {
        String result = (String) push("PushService", 1001L);
        // Cuts the "true,[" prefix and the closing bracket, leaving the saved request's id to
        // load.
        String id = result.substring("true,[".length(), result.length() - 1);
        assertEquals("FY-0001", Store.load("fxyz_paymentreq", Long.valueOf(id)).getString("fxyz_feeapplicationno"));
        // Bill 1002 gives the failure string with the no-data message instead of an id.
        assertEquals("false,请选择要下推的数据", push("PushService", 1002L));
    }

    @Test
    void anUnregisteredServiceNameIsRefused() {
        // The message names the unknown service, so startsWith checks which name was refused.
        RuntimeException e = assertThrows(RuntimeException.class, () -> push("ContractPushService", 1001L));
        assertTrue(e.getMessage().startsWith("ContractPushService对应的服务实现在"));
    }
}
