/*
 * Drives the sensitive-words bill through its form view: a value set in words_tag is rewritten, a
 * line counter label is refreshed, and the save operation either stores the record or is refused.
 * Both tests read the Store afterwards, so they check what was persisted as well as the form
 * state.
 */
package kd.ai.gai.plugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiSensitiveWordsEditPluginTest extends HostTest {

    @Test
    void wordsAreNormalisedCountedAndSaved() {
        FormView bill = open("gai_sensitive_words");
        // The input has a blank line and a repeated "a". The expected value keeps "a" and "b" once
        // each, in order, each ending with a newline, so the counter reads 2.
        bill.getModel().setValue("words_tag", "a\n\na\nb");
        assertEquals("a\nb\n", bill.getModel().getValue("words_tag"));
        assertEquals("2/100行", ((Label) bill.getControl("lbllines")).getText());
        assertTrue(bill.invokeOperation("save").isSuccess());
        List<DynamicObject> rows = Store.get().loadAll("gai_sensitive_words");
        assertEquals(1, rows.size());
        assertEquals("C", rows.get(0).getString("status"));
        assertEquals("a\nb\n", rows.get(0).getString("words_tag"));
    }

    @Test
    void moreThanAHundredLinesAreRefused() {
        FormView bill = open("gai_sensitive_words");
        // Joins w1 to w101 with no trailing newline, one line past the limit of 100.
        String words = IntStream.rangeClosed(1, 101).mapToObj(i -> "w" + i).collect(Collectors.joining("\n"));
        bill.getModel().setValue("words_tag", words);
        assertEquals("101/100行", ((Label) bill.getControl("lbllines")).getText());
        // The refusal shows up as a tip message and a red counter before save is tried, and the
        // save then stores nothing.
        assertTrue(bill.shown().stream().anyMatch(s -> s.startsWith("tip:")));
        assertEquals("#ff0000", bill.controlMetadata("lbllines").get("fc"));
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertTrue(Store.get().loadAll("gai_sensitive_words").isEmpty());
    }
}
