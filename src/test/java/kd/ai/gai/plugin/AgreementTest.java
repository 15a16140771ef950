/*
 * Drives the privacy-agreement forms through HostTest: it opens gai_home, gai_privacy_agreement,
 * gai_app_params and gai_privacy_conform, clicks buttons or runs operations, then reads the rows
 * in Store and the data each form returns. Clicking btnok signs a tenant or user agreement by
 * writing a row into gai_tenant_agreement or gai_user_agreement, and revoking deletes the user
 * row. Which buttons show depends on whether the user already agreed, whether the agreement text
 * resource exists, and the form's operation status. The notsign switch on the app parameters form
 * is tied to a confirm dialog: it keeps the new value after that dialog confirms, and then it can
 * be saved.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

class AgreementTest extends HostTest {

    @Test
    void adminSignsTheTenantAgreementFromTheHomePage() {
        // Opening the home page as the admin puts the tenant agreement dialog on top, so current()
        // returns the dialog rather than the home page.
        FormView home = open("gai_home");
        FormView agreement = current();
        assertEquals("gai_privacy_agreement", agreement.getFormId());
        assertEquals("tenantAgreement", agreement.getFormShowParameter().getCustomParam("agreementType"));
        agreement.getControl("btnok").click();

        // One click stores exactly one tenant row, marked agreed, with version 1.0 and the
        // configured tenant id.
        List<DynamicObject> rows = Store.get().loadAll("gai_tenant_agreement");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getBoolean("isagree"));
        assertEquals("1.0", rows.get(0).getString("version"));
        assertEquals(Settings.get("tenant"), rows.get(0).getString("tenantid"));
        assertEquals("tenantAgree", agreement.returnData());
        // Signing closes the dialog but leaves the home page open.
        assertFalse(home.isClosed());

        // Once the tenant has agreed, a second open of the home page shows no dialog.
        open("gai_home");
        assertEquals("gai_home", current().getFormId());
    }

    @Test
    void nonAdminSeesTheNoticeAndOnlyCancelClosesThePage() {
        // As a non-admin the page opens no agreement form and instead shows a confirm message box
        // on itself.
        Settings.set("user.admin", "false");
        FormView home = open("gai_home");
        assertSame(home, current());
        // Message boxes appear in the shown log as entries starting with confirm:, with their
        // button captions in brackets.
        assertTrue(home.shown().stream().anyMatch(s -> s.startsWith("confirm:") && s.contains("[OK")));
        // Answering OK leaves the page open; the second open gets the same notice, and Cancel
        // closes it.
        home.answer(MessageBoxResult.OK);
        assertFalse(home.isClosed());
        FormView other = open("gai_home");
        other.answer(MessageBoxResult.Cancel);
        assertTrue(other.isClosed());
    }

    @Test
    void userAgreesAndThenRevokes() {
        // The agreement type arrives as a custom parameter; before the user agrees, the agree
        // button is visible.
        FormView form = open("gai_privacy_agreement", "agreementType", "userAgreement");
        assertEquals(Boolean.TRUE, form.isVisible("btnok"));
        form.getControl("btnok").click();
        assertEquals("userAgree", form.returnData());
        assertEquals(1, Store.get().loadAll("gai_user_agreement").size());

        // Reopening after agreeing gives a new view whose buttons swap: the revoke button shows
        // and the agree button hides.
        FormView again = open("gai_privacy_agreement", "agreementType", "userAgreement");
        assertNotSame(form, again);
        assertEquals(Boolean.TRUE, again.isVisible("btnagreementcancel"));
        assertEquals(Boolean.FALSE, again.isVisible("btnok"));
        again.getControl("btnagreementcancel").click();
        assertEquals("userDisagree", again.returnData());
        // Revoking deletes the stored row rather than flagging it, so the table is empty again.
        assertTrue(Store.get().loadAll("gai_user_agreement").isEmpty());
    }

    @Test
    void anAgreementWhoseTextIsMissingCannotBeAgreed() throws Exception {
        // The agreement text is read from the test classpath; moving the file aside leaves the
        // form with no text to show.
        java.nio.file.Path text = java.nio.file.Paths.get(AgreementTest.class.getResource("/privacy/tenantAgreement.html").toURI());
        java.nio.file.Path aside = text.resolveSibling("tenantAgreement.html.aside");
        java.nio.file.Files.move(text, aside);
        try {
            FormView form = open("gai_privacy_agreement", "agreementType", "tenantAgreement");
            // Without text the form hides btnok and offers btnclose instead.
            assertEquals(Boolean.FALSE, form.isVisible("btnok"));
            assertEquals(Boolean.TRUE, form.isVisible("btnclose"));
        } finally {
            // The file goes back in a finally block, so later cases still find the text even if an
            // assertion fails.
            java.nio.file.Files.move(aside, text);
        }
    }

    @Test
    void viewStatusShowsOnlyTheCloseButton() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gai_privacy_agreement");
        p.setCustomParam("agreementType", "userAgreement");
        p.setStatus(OperationStatus.VIEW);
        // Opening through a prepared FormShowParameter lets the test set the VIEW status before
        // the form loads.
        FormView form = FormView.open(p, null);
        assertEquals(Boolean.TRUE, form.isVisible("btnclose"));
        assertEquals(Boolean.FALSE, form.isVisible("btnok"));
        assertEquals(Boolean.FALSE, form.isVisible("btnagreementcancel"));
        form.getControl("btnclose").click();
        assertTrue(form.isClosed(), "the button is bound to the close operation");
    }

    @Test
    void signingSwitchTextsAndTheConfirmDialogReturnTheChoice() {
        FormView params = open("gai_app_params");
        kd.bos.form.control.Label on = params.getControl("labelap");
        kd.bos.form.control.Label off = params.getControl("labelap1");
        // The two labels describe the switch states: labelap shows the text for false and labelap1
        // the text for true.
        assertEquals(GaiPrivacyConformPlugin.getLabelText(false), on.getText());
        assertEquals(GaiPrivacyConformPlugin.getLabelText(true), off.getText());
        // Setting notsign to true opens gai_privacy_conform as a confirm dialog.
        type("set notsign true");
        assertEquals("gai_privacy_conform", current().getFormId());
        // Closing the dialog without confirming rolls the switch back to false.
        type("op close");
        assertEquals(Boolean.FALSE, params.getModel().getValue("notsign"));
        // Confirming keeps the value, and saving persists it, so AgentAppParamsUtils reports
        // signing as switched off and a reopened form loads true.
        type("set notsign true", "op doconform", "op save");
        assertTrue(kd.ai.gai.core.util.AgentAppParamsUtils.privacyAgreementNotSign());
        FormView reopened = open("gai_app_params");
        assertEquals(Boolean.TRUE, reopened.getModel().getValue("notsign"));
        assertEquals(GaiPrivacyConformPlugin.getLabelText(false), ((kd.bos.form.control.Label) reopened.getControl("labelap")).getText());

        // Opened directly, the dialog returns Boolean.TRUE and closes on doconform, and returns
        // Boolean.FALSE on close.
        FormView conform = open("gai_privacy_conform", "notsign", true);
        conform.invokeOperation("doconform");
        assertEquals(Boolean.TRUE, conform.returnData());
        assertTrue(conform.isClosed());
        FormView closing = open("gai_privacy_conform", "notsign", true);
        closing.invokeOperation("close");
        assertEquals(Boolean.FALSE, closing.returnData());
    }

    @Test
    void aboutShowsTheVersion() {
        FormView about = open("gai_about_cosmic");
        // The version field shows V followed by the version.cosmic_ai setting.
        assertEquals("V" + Settings.get("version.cosmic_ai"), about.getModel().getValue("version"));
    }
}
