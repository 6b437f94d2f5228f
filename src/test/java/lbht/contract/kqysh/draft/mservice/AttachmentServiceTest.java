/*
 * Checks that removing the contract-text attachment of contract 1301 clears the stored document
 * link, by sending a Remove event to checkOpRight and reading the contract back.
 */
package lbht.contract.kqysh.draft.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import standin.Scenarios;
import standin.Store;

class AttachmentServiceTest {
    @Test
    void removingTheContractTextAttachmentClearsTheTextFields() {
        Scenarios.load("scenarios/contractform/contract-text.json");
        List<Object> removed = new ArrayList<>();
        // The attachment is identified by the contract id as a string and the contract entity
        // number.
        removed.add(new AttachmentInfo("1301", "fxyz_conventionalcontract"));
        new AttachmentServiceImpl().checkOpRight(new AttachOpEvent(AttachmentOpType.Remove, removed));
        // The field must become an empty string, not null.
        assertEquals("", Store.load("fxyz_conventionalcontract", 1301L).getString("fxyz_contdocurl"));
    }
}
