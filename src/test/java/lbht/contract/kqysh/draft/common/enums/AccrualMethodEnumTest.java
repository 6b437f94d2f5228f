/*
 * getName turns a frequency value into its display name, and gives null for a value it has no
 * entry for, such as whole.
 */
package lbht.contract.kqysh.draft.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AccrualMethodEnumTest {
    @Test
    void frequencyValueMapsToItsName() {
        assertEquals("季", AccrualMethodEnum.getName("quarter"));
        assertNull(AccrualMethodEnum.getName("whole"));
    }
}
