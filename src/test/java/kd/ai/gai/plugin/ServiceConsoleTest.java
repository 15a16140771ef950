package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

/** The test consoles, through the seeded embedding-v1 instance (384 wide) and the product's micro services. */
class ServiceConsoleTest extends HostTest {
    /**
     * Three paragraphs separated by blank lines: the chunking tests expect one chunk per
     * paragraph, and the search expects the middle paragraph back.
     */
    private static final String TEXT = "Annual leave is 15 days.\n\nSick leave needs a note.\n\nRemote work two days.";

    @BeforeEach
    void servers() {
        // Every test opens consoles that call the repo servers, so they are started before each
        // test runs.
        startRepoServers();
    }

    /**
     * Runs one structured-repo method on whatever form is current and returns its repo_out value,
     * so the console must still be the top form when this is called.
     */
    private static Object run(String method) {
        type("set repo_structured_method " + method, "item toolbar bar_structured");
        return current().getModel().getValue("repo_out");
    }

    /** Builds a document repository of one three-paragraph file, indexed by embedding-v1. */
    private static void buildRepo() {
        open("gai_repo_info");
        type("set number HR01", "set name HR-FAQ", "set index_method embedding-v1", "set metric_type L2", "op newfile");
        // The text goes into the temp file cache for 3600 seconds, and the returned URL stands in
        // for an uploaded file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("hr.txt", new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)), 3600);
        // Hands the file description back to the repo form as the file dialog's result; the next
        // line then closes that dialog.
        current().returnDataToParent(List.of(Map.of("type", "text/plain", "name", "hr.txt", "size", 70L, "url", url,
                "createdate", System.currentTimeMillis())));
        current().close();
        // bar_handle indexes the file on the thread pools, so the method waits up to 30 seconds
        // for them to go idle before any test queries the repo.
        type("item tbmain bar_handle");
        ThreadPools.awaitIdle(30_000);
    }

    @Test
    void vectorsAndKeywordsMakeARoundTripThroughTheConsole() {
        open("gai_prompt_ms_test");
        // Every structured call in this test reads the same input value.
        type("set repo_in_tag 4200");

        // Vector lifecycle: create the collection, add the three chunks, count 3, delete them,
        // count 0, then drop it.
        assertEquals(true, run("createCollection"));
        assertEquals(true, run("collectionBatchAdd"));
        assertEquals(3L, run("bar_repo_count_vector"));
        assertEquals(true, run("collectionBatchDel"));
        assertEquals(0L, run("bar_repo_count_vector"));
        assertEquals(true, run("dropCollection"));

        assertEquals(true, run("createKeyword"));
        // Creating the keyword index a second time must answer false rather than fail.
        assertEquals(false, run("createKeyword"));
        assertEquals(true, run("keywordBatchAdd"));
        assertEquals(3L, run("bar_repo_count_keyword"));
        // Unlike the other calls, keywordBatchDel answers the number of rows removed, here all 3.
        assertEquals(3L, run("keywordBatchDel"));
        assertEquals(0L, run("bar_repo_count_keyword"));
        assertEquals(true, run("dropKeyword"));
    }

    @Test
    void repoConsoleSearchesExportsStoredVectorsAndDeletesThroughTheRagService() {
        buildRepo();
        long repoId = Store.get().loadAll("gai_repo_info").get(0).getLong("id");
        FormView console = open("gai_prompt_ms_test");
        // The search answers a JSON array of hits, and its first hit must be the paragraph that
        // contains the query.
        type("set repo " + repoId, "set repo_in_tag \"Sick leave\"", "item toolbar bar_search_collection");
        assertEquals("Sick leave needs a note.", JSON.parseArray((String) console.getModel().getValue("repo_out"))
                .getJSONObject(0).getString("content"));

        String names = Settings.get("model.names");
        // The export runs with gpt-4o as the only configured model name; the finally block
        // restores the old setting, even if the export throws, so later tests see it unchanged.
        Settings.set("model.names", "gpt-4o");
        try {
            type("set repo_in_tag {\"repoId\":" + repoId + "}", "item toolbar bar_repo_export_vector");
        } finally {
            Settings.set("model.names", names);
        }
        JSONArray vectors = JSON.parseObject((String) console.getModel().getValue("repo_out")).getJSONObject("data").getJSONArray("vectors");
        // One vector per chunk, each as wide as embedding-v1 (384).
        assertEquals(3, vectors.size());
        assertEquals(384, vectors.getJSONArray(0).size());

        type("set repo_method queryRepoGroupDatasInfo", "item toolbar bar_test_repo");
        // The group info is a JSON object whose first value is the repo's chunk count, 3.
        assertEquals(3, JSON.parseObject((String) console.getModel().getValue("repo_out")).values().iterator().next());
        // Deleting the repo must answer "true" and remove both its chunk records and the repo
        // record itself.
        type("set repo_method deleteRepoById", "item toolbar bar_test_repo");
        assertEquals("true", console.getModel().getValue("repo_out"));
        assertTrue(Store.get().loadAll("gai_text_chunk").isEmpty());
        assertTrue(Store.get().loadAll("gai_repo_info").isEmpty());
    }

    @Test
    void chunkButtonCutsAnUploadedFileAsTheRepoWould() throws Exception {
        buildRepo();
        Path file = Files.createTempDirectory("chunks").resolve("rules.txt");
        Files.writeString(file, TEXT);
        FormView console = open("gai_prompt_ms_test");
        // The uploaded file is cut by the chosen repo's strategy, which for the default repo is
        // one chunk per paragraph, so TEXT gives 3.
        type("set repo " + Store.get().loadAll("gai_repo_info").get(0).getLong("id"), "upload att " + file, "item toolbar bar_chunk");
        JSONArray chunks = JSON.parseArray((String) console.getModel().getValue("out"));
        assertEquals(3, chunks.size());
        assertEquals("Remote work two days.", chunks.getJSONObject(2).getString("content"));
    }

    @Test
    void chunkButtonCutsByLinesForARepoOfCustomChunks() throws Exception {
        buildRepo();
        DynamicObject repo = Store.get().loadAll("gai_repo_info").get(0);
        // Switching the stored repo to customize chunking makes bar_chunk cut by lines. The
        // two-line file below, with no blank line, must therefore give 2 chunks.
        repo.set("chunk_strategy", "customize");
        Store.get().save(repo);
        Path file = Files.createTempDirectory("chunks").resolve("rules.txt");
        Files.writeString(file, "Annual leave is 15 days.\nSick leave needs a note.");
        FormView console = open("gai_prompt_ms_test");
        type("set repo " + repo.getLong("id"), "upload att " + file, "item toolbar bar_chunk");
        assertEquals(2, JSON.parseArray((String) console.getModel().getValue("out")).size());
    }

    @Test
    void privacyAndPromptServicesAndTheCollectionDropAnswerTheConsoles() {
        FormView console = open("gai_prompt_ms_test");
        // Asking whether the tenant agreed before signing opens the privacy agreement form instead
        // of answering.
        type("set privacy_method isTenantAgree", "item toolbar bar_privacy");
        assertEquals("gai_privacy_agreement", current().getFormShowParameter().getFormId());
        // Closes that form, signs the tenant agreement, then asks again, which must now answer
        // "true".
        type("close", "set privacy_method signPrivacyAgreement", "set cbo_privacy_type tenantAgreement", "set cbx_sign true",
                "item toolbar bar_privacy", "set privacy_method isTenantAgree", "item toolbar bar_privacy");
        assertEquals("true", console.getModel().getValue("privacy_out"));

        open("gai_prompt");
        type("set number P001", "set name Summary", "set language_model gpt-4o", "set prompt_tag \"Summarise {{text}}\"",
                "item tbmain bar_save", "close");
        type("set prompt P001", "set method syncCall", "set input \"Q3 grew\"", "item toolbar bar_test");
        assertEquals("\"gpt-4o answers: Q3 grew (following: Summarise {{text}})\"", console.getModel().getValue("out"));
        // The call is logged under the prompt's name, and its second step has steptype generation.
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        assertEquals("Summary", log.getString("name"));
        assertEquals("generation", log.getDynamicObjectCollection("entryentity").get(1).getString("steptype"));
        buildRepo();
        // buildRepo leaves the repo form on top, so "close" returns to the console. The
        // dynamic-repo call then puts the retrieved passage into the prompt, and the newline shows
        // as \n because the output is JSON-encoded.
        type("close", "set method syncCallUseDynamicRepo", "set input \"Sick leave\"", "item toolbar bar_test");
        assertTrue(((String) console.getModel().getValue("out")).contains("Answer from these passages:\\nSick leave needs a note."),
                (String) console.getModel().getValue("out"));
        // The retrieval call makes the second log, and its first step has steptype
        // vector_retriever.
        assertEquals("vector_retriever", Store.get().loadAll("gai_log").get(1).getDynamicObjectCollection("entryentity")
                .get(0).getString("steptype"));
        // asyncCall answers a request id at once. The answer reaches standin_prompt_callback only
        // after the thread pools go idle, and it must carry that same id.
        type("set cloudid ai", "set appid gai", "set method asyncCall", "set input \"Q4 fell\"", "item toolbar bar_test");
        ThreadPools.awaitIdle(10000);
        DynamicObject answer = Store.get().loadAll("standin_prompt_callback").get(0);
        assertEquals(JSON.parse((String) console.getModel().getValue("out")), answer.getString("requestid"));
        assertEquals("gpt-4o answers: Q4 fell (following: Summarise {{text}})", answer.getString("content"));

        FormView test = open("gai_test");
        // Searches for the collection names and then deletes them; the shown lines must include
        // the deletion message.
        type("item toolbar bt_search_collection_name", "item toolbar bt_del_collection_name");
        assertTrue(test.shown().stream().anyMatch(s -> s.contains("删除成功:0Success")), test.shown().toString());
    }

    @Test
    void gridConsoleRenamesAndHidesItsColumns() {
        FormView grid = open("gai_repo_test");
        // Opening the grid console renames datafield1's header and hides datafield3.
        assertTrue(grid.shown().contains("entryentity: column datafield1 header = 指标名称"), grid.shown().toString());
        assertTrue(grid.shown().contains("entryentity: column datafield3 vi = false"), grid.shown().toString());
    }
}
