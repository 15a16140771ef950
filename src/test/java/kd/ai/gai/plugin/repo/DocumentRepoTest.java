/*
 * Drives the repository forms through scripted commands and checks what reaches the store, the
 * vector index and the full-text index. Before each test the servers are started through the
 * shared base. Each test then opens forms, types commands in order, waits for background work and
 * reads rows back with Store. buildRepo sets up one three-paragraph document that several tests
 * build on. Tests that change a Settings port or host put the old value back in finally, so later
 * tests see the original addresses. Row counts in gai_text_chunk are the main evidence of how many
 * chunks a build produced.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.R;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.standin.FormView;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.server.FulltextServer;
import kd.bos.standin.server.VectorServer;

class DocumentRepoTest extends RepoTestSupport {

    /**
     * Runs before every test, so each test finds the servers up; startServers is the base-class
     * helper.
     */
    @BeforeEach
    void servers() {
        startServers();
    }

    @Test
    void storeSettingsAreCheckedAndLogged() {
        FormView config = open("gai_repo_config");
        // The commands run in order: both health checks, then the save, then showing the
        // vector-store log. The saved row therefore carries the result of the check.
        type("op milvuscheck", "op escheck", "op customsave", "op show_milvuslog");
        // Only one config row exists, so get(0) is the saved configuration.
        DynamicObject row = Store.get().loadAll("gai_repo_config").get(0);
        assertEquals("REPO_CONFIG", row.getString("number"));
        assertEquals("Mlivus状态正常。", row.getString("milvuslog"));
        // No reranker is picked in this test, so this is the value saved when none is chosen.
        assertEquals("unused", row.getString("reranker"));
        // The same log also appears in the current form's largetext_dblog field. It is checked by
        // substring because the field can hold more text.
        assertTrue(current().getModel().getValue("largetext_dblog").toString().contains("Mlivus状态正常"));
    }

    /** Creates the repository HR01 with one document of three paragraphs and builds it. */
    private static void buildRepo() {
        open("gai_repo_info");
        // The model name and the L2 metric decide which vector executor the later searches query.
        // isfulltext also sends the chunks to the full-text index.
        type("set number HR01", "set name HR-FAQ", "set index_method text-embedding-ada-002", "set metric_type L2",
                "set isfulltext true", "op newfile");
        AttachmentPanel panel = current().getControl("attachmentpanelap");
        // The three paragraphs are separated by blank lines, and the build yields one chunk per
        // paragraph. repoIsBuiltSearchedAndItsDocumentDeleted counts those three chunks.
        panel.upload("hr.txt", 70, tempFile("hr.txt", "Annual leave is 15 days.\n\nSick leave needs a note.\n\nRemote work two days."));
        // Confirms the upload dialog, then starts the build from the main toolbar; the build runs
        // in the background.
        type("click btnok", "item tbmain bar_handle");
        // Without this wait, the callers would read the store before the build had finished.
        awaitBackground();
    }

    @Test
    void documentAddedInTheOpenFormIsBuiltWithoutRebuildingTheOthers() {
        buildRepo();
        // Adds a second document to the bill that is still open from buildRepo.
        type("op newfile");
        AttachmentPanel panel = current().getControl("attachmentpanelap");
        panel.upload("pay.txt", 30, tempFile("pay.txt", "Salaries are paid monthly."));
        // The new entry is saved first, then the build is run again from the same form.
        type("click btnok", "item tbmain bar_save", "item tbmain bar_handle");
        awaitBackground();
        DynamicObject stored = Store.get().loadAll("gai_repo_info").get(0);
        assertEquals("C", stored.getString("status"));
        assertEquals(2, stored.getDynamicObjectCollection("doc_manage").size());
        // Entry 0 is hr.txt, the first document, which must keep its built file status.
        assertEquals("C", stored.getDynamicObjectCollection("doc_manage").get(0).getString("file_status"));
        // hr.txt gives three chunks and the one-sentence pay.txt gives one, so the total is 4.
        // Building hr.txt a second time would add more rows than that.
        assertEquals(4, Store.get().loadAll("gai_text_chunk").size());
    }

    @Test
    void failedBuildEndsInStatusD() {
        // No metric type or full-text flag is set here, unlike buildRepo.
        type("open gai_repo_info", "set number HR02", "set name HR", "set index_method text-embedding-ada-002", "op newfile");
        AttachmentPanel panel = current().getControl("attachmentpanelap");
        panel.upload("a.txt", 5, tempFile("a.txt", "Hello"));
        type("click btnok", "item tbmain bar_save");
        DynamicObject repo = Store.get().loadAll("gai_repo_info").get(0);
        // The model name is changed directly in the store after the save. The form checks are
        // skipped this way, and only the build itself meets the unknown model.
        repo.set("index_method", "no-such-model");
        Store.get().save(repo);
        // The build is started from the list for the selected repository, not from the bill.
        type("list gai_repo_info", "select " + repo.getPkValue(), "item toolbarap batch_createrepo");
        awaitBackground();
        assertEquals("D", Store.get().loadAll("gai_repo_info").get(0).getString("status"));
    }

    @Test
    void unreachableVectorStoreIsLoggedAndThePickedRerankerKept() {
        open("gai_repo_config");
        // Port 1 is used so that no connection to the vector store can be made. The saved value is
        // restored in finally.
        String port = kd.bos.standin.Settings.get("milvus.port");
        kd.bos.standin.Settings.set("milvus.port", "1");
        try {
            // The reranker is saved before the check runs, so a failing check must not overwrite
            // the picked value.
            type("set reranker bge-rerank", "op customsave", "op milvuscheck");
        } finally {
            kd.bos.standin.Settings.set("milvus.port", port);
        }
        DynamicObject row = Store.get().loadAll("gai_repo_config").get(0);
        assertEquals("bge-rerank", row.getString("reranker"));
        assertEquals("Milvus checkHealth发生异常。", row.getString("milvuslog"));
    }

    @Test
    void aClientHandedOutStaysOpenWhenAnotherAddressIsAsked() {
        // Gets a client for the configured address before the host setting changes.
        MilvusServiceClient first = MilvusClientFactory.getClient();
        String host = Settings.get("milvus.host");
        Settings.set("milvus.host", "localhost");
        try {
            // Asking with another host produces a different client. The result is dropped; only
            // the first client matters.
            MilvusClientFactory.getClient();
        } finally {
            Settings.set("milvus.host", host);
        }
        // A successful health check on the first client shows that it was not closed when another
        // address was asked for.
        assertEquals(R.Status.Success.getCode(), first.checkHealth().getStatus());
    }

    @Test
    void aDocumentWhoseFulltextSaveFailedIsBuiltAgainWithoutDuplicates() {
        // Two paragraphs are used here, so a full build yields exactly two chunks.
        type("open gai_repo_info", "set number HR03", "set name HR", "set index_method text-embedding-ada-002", "set metric_type L2",
                "set isfulltext true", "op newfile");
        AttachmentPanel panel = current().getControl("attachmentpanelap");
        panel.upload("hr.txt", 50, tempFile("hr.txt", "Annual leave is 15 days.\n\nSick leave needs a note."));
        type("click btnok", "item tbmain bar_save");
        Object pk = Store.get().loadAll("gai_repo_info").get(0).getPkValue();
        String port = Settings.get("es.port");
        // With the full-text port set to 1, the full-text save fails during the build, and the
        // repository ends in D.
        Settings.set("es.port", "1");
        try {
            type("list gai_repo_info", "select " + pk, "item toolbarap batch_createrepo");
            awaitBackground();
        } finally {
            Settings.set("es.port", port);
        }
        assertEquals("D", Store.get().loadAll("gai_repo_info").get(0).getString("status"));
        // Selects the same repository again in the list that is still open and rebuilds it, now
        // with the real port.
        type("select " + pk, "item toolbarap batch_createrepo");
        awaitBackground();
        assertEquals("C", Store.get().loadAll("gai_repo_info").get(0).getString("status"));
        // Exactly two chunks, both in the store and in the vector index, show that the failed
        // first build left no rows that the second build doubled.
        assertEquals(2, Store.get().loadAll("gai_text_chunk").size());
        // The search uses a zero vector of 64 floats, filtered to this repository's id. The limit
        // of 10 is above the two expected vectors, so the count is not capped. pk is cast to Long
        // because the filter list holds Long ids.
        assertEquals(2, MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2)
                .search(new float[64], List.of((Long) pk), 10).size());
    }

    @Test
    void repoIsBuiltSearchedAndItsDocumentDeleted() {
        buildRepo();

        DynamicObject stored = Store.get().loadAll("gai_repo_info").get(0);
        assertEquals("C", stored.getString("status"));
        assertEquals("C", stored.getDynamicObjectCollection("doc_manage").get(0).getString("file_status"));
        List<DynamicObject> chunks = Store.get().loadAll("gai_text_chunk");
        // One chunk per paragraph of hr.txt.
        assertEquals(3, chunks.size());

        // Reopens the bill by primary key, so its entry grid shows the stored rows.
        FormView reopened = openBill("gai_repo_info", stored.getPkValue());
        // Focuses the first document row and opens its chunk view, which lists each chunk in
        // chunk_info.
        type("focus doc_manage 0", "op viewentry");
        assertEquals(3, current().getModel().getEntryRowCount("chunk_info"));
        // Closing the chunk view returns to the reopened bill, where the delete acts.
        current().close();

        // The delete asks for confirmation; answering yes removes the document together with its
        // chunks.
        type("op delentry", "answer yes");
        assertTrue(Store.get().loadAll("gai_text_chunk").isEmpty());
        assertEquals(0, reopened.getModel().getEntryRowCount("doc_manage"));
        // The repository keeps status C after its only document is gone.
        assertEquals("C", Store.get().loadAll("gai_repo_info").get(0).getString("status"));
    }

    @Test
    void repoIsExportedAsZipAndImportedAgain() throws Exception {
        buildRepo();
        DynamicObject built = Store.get().loadAll("gai_repo_info").get(0);
        Object pk = built.getPkValue();
        // The export is started from the list and runs in the background, so the wait below is
        // needed before the window is read.
        type("list gai_repo_info", "select " + pk, "item toolbarap exportrepo");
        awaitBackground();
        FormView export = current();
        assertEquals("gai_repo_export_win", export.getFormId());
        // The export window keeps the file-service path of the zip in its page cache under this
        // key.
        String zip = export.getPageCache().get("REPO_ZIP_FILE_PATH_CACHE");
        Path file = Files.createTempFile("repo", ".zip");
        // Copies the zip to a local temp file. The import step later uploads it by that path.
        try (java.io.InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(zip)) {
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Closes the export window and deletes the selected repository from the list; its chunks
        // go with it.
        type("close", "item toolbarap delete", "answer yes");
        assertTrue(Store.get().loadAll("gai_repo_info").isEmpty());
        assertTrue(Store.get().loadAll("gai_text_chunk").isEmpty());

        // Imports the saved zip through the upload panel of the import page.
        type("item toolbarap importrepo", "upload attachmentpanelap " + file);
        awaitBackground();
        DynamicObject imported = Store.get().loadAll("gai_repo_info").get(0);
        // The imported repository keeps its number and ends built with the same three chunks.
        assertEquals(built.getString("number"), imported.getString("number"));
        assertEquals("C", imported.getString("status"));
        assertEquals(3, Store.get().loadAll("gai_text_chunk").size());
    }

    @Test
    void aBuiltRepoIsSearchedAfterTheServersRestart(@TempDir Path dir) {
        // Points the servers at the JUnit temporary directory so that their data is kept on disk.
        // Setting null in finally clears the setting again.
        Settings.set("servers.dir", dir.toString());
        try {
            buildRepo();
            // Stopping and starting both servers means the search below can only find vectors that
            // were read back after the restart.
            VectorServer.stop();
            FulltextServer.stop();
            VectorServer.start();
            FulltextServer.start();
            Object repoId = Store.get().loadAll("gai_repo_info").get(0).getPkValue();
            assertEquals(3, MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2)
                    .search(new float[64], List.of((Long) repoId), 10).size());
        } finally {
            Settings.set("servers.dir", null);
        }
    }
}
