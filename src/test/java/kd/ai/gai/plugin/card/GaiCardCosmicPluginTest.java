/*
 * Stores assistants, a process, a tool and an agent, links skills to assistants through
 * SkillService, then drives the gai_card_cosmic overview and the gai_card_navigation cards.
 * Picking an assistant row refills the card entry. Buttons switch to a list view, open a skill's
 * bill or open the assistant itself. The navigation test checks which card buttons are hidden and
 * what each one opens or shows.
 */
package kd.ai.gai.plugin.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.service.SkillService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

/** The overview of assistants with their skills as cards, counting what each skill uses; opening the assistant. */
class GaiCardCosmicPluginTest extends HostTest {

    @Test
    void showsTheSkillsOfTheFirstAssistantAsCardsAndOpensIt() {
        DynamicObject assistant = row("gai_gpt_assistant_config", "number", "ASS-1", "name", "Sales assistant", "type", "B");
        DynamicObject process = row("gai_process", "number", "P001", "name", "Order status", "enable", "1");
        DynamicObject tool = row("gai_tool", "number", "T1", "name", "Weather");
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("gai_agent");
        agent.set("number", "A1");
        agent.set("name", "Planner");
        agent.set("enable", "1");
        // The agent gets one tool row, which is what its card counts as 1. The process has none
        // and counts 0.
        agent.getDynamicObjectCollection("gai_agent_tool").addNew().set("tool", tool.getLong("id"));
        Store.get().save(agent);
        Skill p = new Skill();
        p.setId(String.valueOf(process.getLong("id")));
        p.setType(Skill.Type.PROCESS);
        Skill a = new Skill();
        a.setId(String.valueOf(agent.getLong("id")));
        a.setType(Skill.Type.AGENT);
        // The skills are passed agent first, and the cards below are expected in that same order.
        // The process is also given to a second assistant, so switching rows must replace the
        // cards rather than add to them.
        SkillService.clearAndSaveList(assistant.getLong("id"), List.of(a, p));
        DynamicObject second = row("gai_gpt_assistant_config", "number", "ASS-2", "name", "Buyer assistant", "type", "B");
        SkillService.clearAndSaveList(second.getLong("id"), List.of(p));

        // Right after opening, the overview already shows the first assistant's two skills, with
        // no row picked yet.
        FormView overview = open("gai_card_cosmic");
        DynamicObjectCollection cards = overview.getModel().getEntryEntity("agentcardlist");
        assertEquals(2, cards.size());
        assertEquals("Planner", cards.get(0).getString("card_name"));
        assertEquals(1, cards.get(0).getInt("card_plugin"));
        assertEquals("Order status", cards.get(1).getString("card_name"));
        assertEquals(0, cards.get(1).getInt("card_plugin"));

        // Row 1 is the buyer assistant, whose only skill is the process.
        type("row billlistap_ass 1");
        cards = overview.getModel().getEntryEntity("agentcardlist");
        assertEquals(1, cards.size(), cards.toString());
        assertEquals("Order status", cards.get(0).getString("card_name"));
        // The list view shows the same skills as rows, with the skill's number in the number
        // column.
        type("click vect_list");
        assertEquals("P001", overview.getModel().getValue("number", 0));
        // Following the link opens the process bill loaded with that process's id. It is closed
        // before the next step.
        type("link number 0");
        assertEquals(process.getLong("id"), current().getModel().getValue("id"));
        type("close");

        // Back on row 0, btncosmic opens the configuration bill of the first assistant rather than
        // one of its skills.
        type("row billlistap_ass 0", "click btncosmic");
        assertEquals("gai_gpt_assistant_config", current().getFormId());
        assertEquals(assistant.getLong("id"), current().getModel().getValue("id"));
    }

    @Test
    void navigationCardsShowTheBuildersAndRunEachButtonsAction() {
        FormView cards = open("gai_card_navigation");
        assertEquals("Agent Builder", cards.getModel().getValue("card_name", 1));
        // The first card's second button is hidden. Card 1's second button opens the process
        // designer, and card 3's first button only shows a message.
        assertTrue(cards.shown().contains("cardentry: hide buttonap_two row 0"));
        type("focus cardentry 1", "click buttonap_two");
        assertEquals("gai_process", current().getFormId());
        type("close", "focus cardentry 3", "click buttonap_one");
        assertTrue(cards.shown().contains("message (ComingSoon): 功能开发中，敬请期待"));
    }
}
