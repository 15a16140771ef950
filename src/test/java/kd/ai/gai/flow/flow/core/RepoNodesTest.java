/*
 * Tests the retrieval node against each kind of repo, and the knowledge-answer node in a chat.
 * Repos are built by scripting the same form commands a user would give, and background work is
 * awaited with ThreadPools.awaitIdle. The saved ids are then read back from the Store. Each test
 * configures a RepoAction with a repo type and a RetrievalConfig, runs it through
 * NodeServices.retrieve, and checks the hits in its outputList. Two tests instead run a stored
 * process, either directly through FlowRunner or through the conversation form. Tests that need
 * repo or model servers start them before building anything.
 */
package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

/** The retrieval node over each kind of repo with the settings its form saves, and the knowledge-answer node. */
class RepoNodesTest extends HostTest {

    /** A document repo built from one file, as a person builds it; its id. */
    private static long documentRepo(Path dir, String name, String text, boolean fulltext) throws Exception {
        // Delegates with the L2 metric, so repos built this way share one metric unless a test
        // asks for another.
        return documentRepo(dir, name, text, fulltext, "L2");
    }

    private static long documentRepo(Path dir, String name, String text, boolean fulltext, String metric) throws Exception {
        Path file = dir.resolve(name + ".txt");
        Files.writeString(file, text);
        // The order of commands matters: the file is uploaded into the newfile dialog and
        // confirmed with btnok, and only then is the main toolbar item run. The form is closed
        // last.
        type("open gai_repo_info", "set number " + name, "set name " + name, "set index_method text-embedding-ada-002", "set metric_type " + metric,
                "set isfulltext " + fulltext, "op newfile", "upload attachmentpanelap " + file, "click btnok", "item tbmain bar_handle", "close");
        // Waits up to 30000 ms for the pools to go idle, so that work started by the form is
        // finished before the repo row is read back.
        ThreadPools.awaitIdle(30000);
        // The repo is found by name, so names must be unique within one test; orElseThrow fails
        // the test if the form saved no such row.
        return Store.get().loadAll("gai_repo_info").stream().filter(r -> name.equals(r.getString("name"))).findFirst().orElseThrow().getLong("id");
    }

    private static RepoAction node(String type, String mode, float similarity) {
        RepoAction node = new RepoAction();
        node.setRepoType(type);
        // The arguments are mode, a topK of five, the similarity threshold, no rerank and no
        // rerank model, matching how the universal test later builds a reranking config.
        node.setRetrievalConfig(new RetrievalConfig(mode, 5, similarity, false, null));
        return node;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> hits(RepoAction node, String query) throws Exception {
        // The input map carries only the query, with null as the third argument; outputList is
        // cast unchecked to a list of hit maps.
        return (List<Map<String, Object>>) NodeServices.retrieve(node, Map.of("query", query), null).get("outputList");
    }

    private static List<Object> files(List<Map<String, Object>> hits) {
        // Keeps the hit order, so assertions on this list also check the ranking.
        return hits.stream().map(h -> h.get("fileName")).toList();
    }

    private static long storeProcess(String name) throws Exception {
        try (InputStream in = RepoNodesTest.class.getResourceAsStream("/process/" + name + ".json")) {
            DynamicObject process = BusinessDataServiceHelper.newDynamicObject("gai_process");
            process.set("number", name);
            // The process JSON is parsed into a Flow and stored as a Base64 string in the flow
            // field.
            process.set("flow", JsonUtil.toBase64String(JsonUtil.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8),
                    kd.ai.gai.core.engine.flow.Flow.class)));
            Store.get().save(process);
            // The primary key is read after save, which is when the Store assigns it.
            return (Long) process.getPkValue();
        }
    }

    @Test
    void documentHitsCarryTheirSimilarityAndThoseUnderTheNodesAreLeftOut(@TempDir Path dir) throws Exception {
        startRepoServers();
        long leave = documentRepo(dir, "leave", "Annual leave is 15 days for every employee.", true);
        long travel = documentRepo(dir, "travel", "Annual travel expenses are paid within 30 days.", false);
        RepoAction node = node("select", "vector", 0.3f);
        node.setRepoList(List.of(leave, travel));
        List<Map<String, Object>> hits = hits(node, "annual leave days");
        // At threshold 0.3 both repos answer, and leave.txt ranks first because it shares more of
        // the query.
        assertEquals(List.of("leave.txt", "travel.txt"), files(hits));
        assertTrue((double) hits.get(0).get("score") > (double) hits.get(1).get("score"), hits.toString());
        // Raising the threshold to 0.9 and querying almost the exact sentence leaves only the
        // leave chunk above it.
        node.getRetrievalConfig().setSimilarity(0.9f);
        assertEquals(List.of("leave.txt"), files(hits(node, "Annual leave is 15 days for every employee")));
        // a chunk the full-text engine alone found keeps the engine's score (the words it shares)
        node.getRetrievalConfig().setMode("fulltext");
        // A threshold of 0 keeps any threshold from hiding the full-text hit.
        node.getRetrievalConfig().setSimilarity(0);
        assertEquals(2.0, hits(node, "annual leave").get(0).get("score"));
    }

    @Test
    void theBestHitsOfReposInTwoIndexGroupsAreKept(@TempDir Path dir) throws Exception {
        startRepoServers();
        long travel = documentRepo(dir, "travel", "Annual travel expenses are paid within 30 days.", false);
        // Leave uses COSINE while travel uses L2, which puts the two repos in separate index
        // groups.
        long leave = documentRepo(dir, "leave", "Annual leave is 15 days for every employee.", false, "COSINE");
        RepoAction node = node("select", "vector", 0);
        // With topK 1, only the single best hit across both groups may survive the merge.
        node.getRetrievalConfig().setTopK(1);
        node.setRepoList(List.of(travel, leave));
        assertEquals(List.of("leave.txt"), files(hits(node, "annual leave days")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aLegacyDynamicRetrievalNodeSearchesTheRepoItsVariableNames(@TempDir Path dir) throws Exception {
        startRepoServers();
        documentRepo(dir, "leave", "Annual leave is 15 days.", false);
        long travel = documentRepo(dir, "travel", "Travel expenses are paid within 30 days.", false);
        // Runs the stored flow with its repo variable set to the travel id as a string, waiting at
        // most 20 seconds. The leave repo exists but is not named, so it must not appear in the
        // hits.
        Map<String, Object> end = FlowRunner.runProcess(Context.create4API(), storeProcess("repo_answer_flow"), "are travel expenses paid",
                Map.of("repo", String.valueOf(travel))).get(20, TimeUnit.SECONDS);
        assertEquals(List.of("travel.txt"), files((List<Map<String, Object>>) end.get("hits")));
    }

    @Test
    void aKnowledgeAnswerNodeSendsTheTurnsItRemembersAndPushesTheSourcesOfItsHits(@TempDir Path dir) throws Exception {
        startRepoServers();
        long leave = documentRepo(dir, "leave", "Annual leave is 15 days.", false);
        storeProcess("repo_answer_flow");
        FormView panel = open("gai_gpt_conversation");
        // Starts a new chat so that the history holds only the three turns below.
        type("custom gpt_gai newChat {}");
        for (String question : List.of("How long is annual leave?", "Is leave paid?", "Can leave move?")) {
            // The request JSON is built by concatenation, which works because the questions
            // contain no quotes.
            type("custom gpt_gai chat {\"input\":\"" + question + "\",\"processNumber\":\"repo_answer_flow\",\"paramMap\":{\"repo\":\"" + leave + "\"}}");
            // Each turn is awaited so that the logs and the remembered history follow the question
            // order.
            ThreadPools.awaitIdle(10000);
        }
        // the last question follows the one turn the node remembers
        DynamicObject trace = Store.get().loadAll("gai_log").stream().filter(l -> "Can leave move?".equals(l.getString("traceinput"))).findFirst().orElseThrow();
        DynamicObject prompt = trace.getDynamicObjectCollection("entryentity").stream().filter(s -> "prompt".equals(s.getString("steptype"))).findFirst().orElseThrow();
        JSONArray sent = JSON.parseObject(prompt.getString("stepinput_tag")).getJSONArray("messages");
        // The messages are system, the previous question, its answer and the new question; the
        // first question is dropped because only one turn is remembered.
        assertEquals(List.of("system", "user", "assistant", "user"), sent.stream().map(m -> ((JSONObject) m).getString("role")).toList());
        assertEquals("Is leave paid?", sent.getJSONObject(1).getString("content"));
        assertTrue(sent.getJSONObject(2).getString("content").contains("Is leave paid?"), sent.toString());

        // substring(14) strips the 14-character "gpt_gai: data " prefix before the JSON is parsed,
        // and only the first streamChat push is examined.
        JSONObject pushed = panel.shown().stream().filter(s -> s.startsWith("gpt_gai: data ")).map(s -> JSON.parseObject(s.substring(14)))
                .filter(m -> "streamChat".equals(m.getString("action"))).findFirst().orElseThrow().getJSONObject("data");
        JSONObject source = pushed.getJSONArray("source").getJSONObject(0);
        assertEquals("leave.txt", source.getString("title"));
        assertTrue(source.getString("url").contains("/ierp/attachment/download.do?path="), source.toString());
        // Several chunks of the same file must collapse into one source entry.
        assertEquals(1, pushed.getJSONArray("source").size(), "a file once");
    }

    @Test
    void aStructuredRepoNodeAnswersItsNearestRowsWithTheirFieldsByCaption() throws Exception {
        startRepoServers();
        // The structured repo has two fields: Product is marked as an embedding index and Price is
        // not. The script then adds two data rows through the list's adddata page.
        type("open gai_struct_repo", "set number SR", "set name SR", "set repotype table", "set vectormodel text-embedding-ada-002",
                "newrow entryentity", "set fieldname Product 0", "set embedindex true 0", "newrow entryentity", "set fieldname Price 1",
                "item tbmain bar_save", "close", "list gai_struct_repo", "link number 0", "item toolbarap adddata",
                "set datafield01 \"iPhone phone by Apple\" 0", "set datafield02 5999 0", "click btnadd",
                "set datafield01 \"Galaxy phone by Samsung\" 1", "set datafield02 4999 1", "item toolbarap btnsave");
        ThreadPools.awaitIdle(30000);
        RepoAction node = node("structure", null, 0.5f);
        // Only one schema exists in this test, so the first one loaded is the repo's schema.
        node.setStructureId(Store.get().loadAll("gai_repo_schema").get(0).getLong("id"));
        List<Map<String, Object>> hits = hits(node, "Apple phone");
        assertEquals(1, hits.size(), hits.toString());
        // Row content is JSON keyed by each field's caption, and every value is a string,
        // including the price.
        assertEquals("{\"Product\":\"iPhone phone by Apple\",\"Price\":\"5999\"}", hits.get(0).get("content"));
        DynamicObject iphone = Store.get().loadAll("gai_table_repo").stream().filter(r -> r.getString("datafield01").startsWith("iPhone")).findFirst().orElseThrow();
        // dataId links the hit back to the gai_table_repo row it came from.
        assertEquals(iphone.getLong("id"), hits.get(0).get("dataId"));
        assertTrue((double) hits.get(0).get("score") >= 0.5);
    }

    @Test
    void aMetaNodeComparesTheQuestionWithEachBusinessObjectsFields() throws Exception {
        startModelServer();
        RepoAction node = node("meta", null, 0.1f);
        // Both entities are compared with the question, but only bos_org passes the 0.1 threshold.
        node.setMetaIdList(List.of("bos_user", "bos_org"));
        List<Map<String, Object>> hits = hits(node, "organisation status");
        assertEquals(1, hits.size(), hits.toString());
        assertEquals("bos_org", hits.get(0).get("entityKey"));
        assertEquals("Organisation", hits.get(0).get("entityName"));
        assertTrue(hits.get(0).get("content").toString().contains("\"status\""), hits.toString());
    }

    @Test
    void aUniversalNodeHandsItsModeAndRerankModelToTheKnowledgeApp() throws Exception {
        // The blank line splits the content into two paragraphs, which the sources number #1 and
        // #2.
        type("open aikm_knl_manager", "set number travel", "set name Travel",
                "set content \"Paris is sunny in June.\\n\\nBerlin is rainy in June and July.\"", "op save");
        RepoAction node = node("universal", "TEXT_QA", 0.9f);
        // Universal ids are passed as strings of the knowledge row's primary key.
        node.setUniversalIdList(List.of(String.valueOf(Store.get().loadAll("aikm_knl_manager").get(0).getPkValue())));
        // similarity does not apply to question answering
        List<Map<String, Object>> hits = hits(node, "rainy June in Berlin");
        assertEquals(List.of("travel #2, TEXT_QA search", "travel #1, TEXT_QA search"), hits.stream().map(h -> h.get("source")).toList());
        // This config turns reranking on with bge-reranker, in SEMANTIC mode with a threshold of
        // 0.6.
        node.setRetrievalConfig(new RetrievalConfig("SEMANTIC", 5, 0.6f, true, "bge-reranker"));
        hits = hits(node, "rainy June in Berlin");
        assertEquals(List.of("travel #2, SEMANTIC search, reranked by bge-reranker"), hits.stream().map(h -> h.get("source")).toList());
        // The score is compared with a tolerance of 1e-9 because it is a fraction held as a
        // double.
        assertEquals(4.0 / 7, (double) hits.get(0).get("score"), 1e-9);
    }
}
