package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;

class ServiceConsoleTest extends HostTest {
    private String modelNames;
    private String modelDim;

    @BeforeEach
    void servers() {
        startRepoServers();
        modelNames = Settings.get("model.names");
        Settings.set("model.names", modelNames + ",embedding-v1");
        modelDim = Settings.get("model.dim");
        // the console makes a 384-dimension collection
        Settings.set("model.dim", "384");
    }

    @AfterEach
    void restoreModels() {
        Settings.set("model.names", modelNames);
        Settings.set("model.dim", modelDim);
    }

    private static Object run(String method) {
        type("set repo_structured_method " + method, "item toolbar bar_structured");
        return current().getModel().getValue("repo_out");
    }

    @Test
    void vectorsAndKeywordsMakeARoundTripThroughTheConsole() {
        open("aicc_service");
        type("set number embedding-v1", "set llm embedding-v1", "set url http://localhost:" + Settings.get("model.port") + "/v1",
                "set enable 1", "set status 1", "op save", "close");
        open("gai_prompt_ms_test");
        type("set repo_in_tag 4200");

        assertEquals(true, run("createCollection"));
        assertEquals(true, run("collectionBatchAdd"));
        assertEquals(3L, run("bar_repo_count_vector"));
        assertEquals(true, run("collectionBatchDel"));
        assertEquals(0L, run("bar_repo_count_vector"));
        assertEquals(true, run("dropCollection"));

        assertEquals(true, run("createKeyword"));
        assertEquals(false, run("createKeyword"));
        assertEquals(true, run("keywordBatchAdd"));
        assertEquals(3L, run("bar_repo_count_keyword"));
        assertEquals(3L, run("keywordBatchDel"));
        assertEquals(0L, run("bar_repo_count_keyword"));
        assertEquals(true, run("dropKeyword"));
    }
}
