/*
 * Exercises structured repositories, whose rows live in gai_table_repo or gai_repo_treedata under
 * a field schema defined on gai_struct_repo. defineRepo saves a repository with two fields and
 * returns the stored row. Product is indexed for embedding and full text; Price is indexed for
 * full text only. The tests then add, edit, delete, import and schedule rows through the forms and
 * check that each value lands in its own datafield slot. Each save of a repository writes its
 * gai_repo_schema row and raises its version, and several tests read both back.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class StructRepoTest extends RepoTestSupport {

    @BeforeEach
    void servers() {
        startServers();
    }

    private static DynamicObject defineRepo(String number, String type) {
        // Field rows are filled by index, row 0 then row 1, and the bill is saved last, so both
        // fields are part of the first save.
        type("open gai_struct_repo", "set number " + number, "set name " + number, "set repotype " + type, "set vectormodel text-embedding-ada-002",
                "newrow entryentity", "set fieldname Product 0", "set embedindex true 0", "set fullindex true 0",
                "newrow entryentity", "set fieldname Price 1", "set fullindex true 1", "item tbmain bar_save");
        // Each test defines a single repository, so get(0) is the one just saved.
        return Store.get().loadAll("gai_struct_repo").get(0);
    }

    @Test
    void tableRepoIsDefinedAndItsRowsReachTheKnowledgeStore() {
        DynamicObject repo = defineRepo("SR01", "table");
        // After the first save the repository has data status 2 and version 1.
        assertEquals("2", repo.getString("datastatus"));
        assertEquals(1L, repo.getLong("version"));
        DynamicObject schema = Store.get().loadAll("gai_repo_schema").get(0);
        // The schema row takes the repository's reponumber as its number and names gai_table_repo
        // as the place where its rows are kept.
        assertEquals(repo.getString("reponumber"), schema.getString("number"));
        assertEquals("gai_table_repo", schema.getString("datasrc"));

        // Opens the repository through its list link and adds two rows: row 0 with both fields,
        // row 1 with only the first. The rows are then saved together.
        type("list gai_struct_repo", "link number 0", "item toolbarap adddata", "set datafield01 iPhone 0",
                "set datafield02 5999 0", "click btnadd", "set datafield01 Galaxy 1", "item toolbarap btnsave");
        awaitBackground();
        List<DynamicObject> rows = Store.get().loadAll("gai_table_repo");
        assertEquals(2, rows.size());
        // datafield01 holds Product and datafield02 holds Price, in the order the fields were
        // defined. Stored values are read under the _tag suffix.
        assertEquals("iPhone", rows.get(0).getString("datafield01_tag"));
        assertEquals("2", rows.get(0).getString("datastatus"));

        // the fields are listed Price first now: each value must still reach its own field
        DynamicObject stored = Store.get().loadAll("gai_struct_repo").get(0);
        // The reversed order is saved straight to the store, so the form later meets a field list
        // that it did not order itself.
        java.util.Collections.reverse(stored.getDynamicObjectCollection("entryentity"));
        Store.get().save(stored);
        // Returns to the list, selects row 0 and edits its first field. The quotes keep the value
        // with a space as one argument.
        type("close", "select " + rows.get(0).getPkValue(), "item toolbarap modifydata", "set datafield01 \"iPhone 15\" 0",
                "item toolbarap btnsave");
        awaitBackground();
        assertEquals("iPhone 15", Store.get().loadAll("gai_table_repo").get(0).getString("datafield01_tag"));
        // Searches the full-text index named gai_struct_ plus the lower-cased repository number,
        // with an empty request body, and takes the raw response text.
        String hits = kd.ai.gai.core.service.es.ESClientFactory.sendUnchecked("POST",
                "/gai_struct_" + repo.getString("reponumber").toLowerCase() + "/_search", new com.alibaba.fastjson.JSONObject()).body.toJSONString();
        // Both the edited Product value and the untouched Price value must be indexed under their
        // own field names. The hits text doubles as the failure message.
        assertTrue(hits.contains("\"datafield01\":\"iPhone 15\"") && hits.contains("\"datafield02\":\"5999\""), hits);

        type("close", "select " + rows.get(0).getPkValue(), "item toolbarap deletedata", "answer yes");
        // Deleting the selected row leaves only the second row.
        assertEquals(1, Store.get().loadAll("gai_table_repo").size());
    }

    @Test
    void schemaIsCheckedBeforeSaveAndSavedAgainUnderItsNumber() {
        type("open gai_struct_repo", "set number SR05", "set name SR05", "set repotype table", "set vectormodel text-embedding-ada-002",
                "item tbmain bar_save");
        // With no field row at all, the save is refused and nothing is stored.
        assertTrue(Store.get().loadAll("gai_struct_repo").isEmpty());
        type("newrow entryentity", "set fieldname Product 0", "item tbmain bar_save");
        // A field with neither index flag set is refused as well.
        assertTrue(Store.get().loadAll("gai_struct_repo").isEmpty());
        // Setting the full-text flag lets the save pass. Saving twice keeps a single schema row
        // while the version goes to 2.
        type("set fullindex true 0", "item tbmain bar_save", "item tbmain bar_save");
        assertEquals(1, Store.get().loadAll("gai_repo_schema").size());
        assertEquals(2L, Store.get().loadAll("gai_struct_repo").get(0).getLong("version"));
    }

    @Test
    void aRepoWhoseFieldsAreAllReplacedIsSavedAgain() {
        defineRepo("SR06", "table");
        // Row 1 is deleted before row 0, because deleting row 0 first would shift the other row
        // down to index 0. Then one new field is added in place of both.
        type("delrow entryentity 1", "delrow entryentity 0", "newrow entryentity", "set fieldname Stock 0", "set fullindex true 0",
                "item tbmain bar_save");
        DynamicObject repo = Store.get().loadAll("gai_struct_repo").get(0);
        assertEquals(2L, repo.getLong("version"));
        // The single field left after the replacement has fieldindex 1.
        assertEquals(1, repo.getDynamicObjectCollection("entryentity").get(0).getInt("fieldindex"));
    }

    @Test
    void treeRepoRowIsSavedAndEmbedded() {
        // The level type gives a tree repository, whose nodes are stored in gai_repo_treedata.
        defineRepo("SR02", "level");
        // Adds a node through entry_treedatas; its datafield01 value becomes the node name.
        type("list gai_struct_repo", "link number 0", "item toolbarap new", "newrow entry_treedatas",
                "set datafield01 Returns 0", "set datafield02 Seven-day-returns 0", "op batchsave");
        awaitBackground();
        DynamicObject row = Store.get().loadAll("gai_repo_treedata").get(0);
        assertEquals("Returns", row.getString("name"));
        assertEquals("2", row.getString("datastatus"));
        // A node saved with no parent is at level 1.
        assertEquals(1, row.getInt("level"));

        type("close");
        FormView list = current();
        // Selecting the first node in the list tree makes it the parent of the next new node.
        type("tree treeview " + row.getPkValue(), "item toolbarap new", "newrow entry_treedatas",
                "set datafield01 Refunds 0", "op batchsave");
        awaitBackground();
        DynamicObject child = Store.get().loadAll("gai_repo_treedata").get(1);
        assertEquals(row.getPkValue(), child.getDynamicObject("parent").getPkValue());
        // A child of a level-1 node is saved at level 2.
        assertEquals(2, child.getInt("level"));
        // the node saved after the list opened filters the list to the rows below it
        type("close", "tree treeview " + row.getPkValue());
        // The last shown line holds the latest grid state after the click.
        String rows = list.shown().get(list.shown().size() - 1);
        assertTrue(rows.contains("rows 1 of 1") && rows.contains("Refunds"), list.shown().toString());
    }

    @Test
    void tableRowsAreImportedFromTheSourceObjectOnceAndBySchedule() {
        // Stores a source business object with id 5001 and number bos_user for the repository to
        // import from.
        DynamicObject source = new DynamicObject(Store.get().type("bos_entityobject"));
        source.set("id", 5001L);
        source.set("number", "bos_user");
        source.set("name", "User");
        Store.get().save(source);
        DynamicObject repo = defineRepo("SR03", "table");
        repo.set("srcbizobject", source);
        // Product is filled from the source's name field and Price from its number field.
        repo.getDynamicObjectCollection("entryentity").get(0).set("srcfieldkey", "name");
        repo.getDynamicObjectCollection("entryentity").get(1).set("srcfieldkey", "number");
        Store.get().save(repo);

        // Picks record 1001 in the selection list and confirms the import. The asserts below show
        // its name and number mapped into the two fields.
        type("list gai_struct_repo", "link number 0", "item toolbarap importbyf7", "select 1001", "answer yes");
        awaitBackground();
        List<DynamicObject> rows = Store.get().loadAll("gai_table_repo");
        assertEquals(1, rows.size());
        assertEquals("Administrator", rows.get(0).getString("datafield01_tag"));
        assertEquals("admin", rows.get(0).getString("datafield02_tag"));
        assertEquals("2", rows.get(0).getString("datastatus"));
        // The completion message reports one record read and one record imported.
        assertTrue(current().shown().contains("message: 导入完成。共1条记录，导入1条记录。"), current().shown().toString());

        // Sets up a scheduled import. The job row that is created shares the repository's primary
        // key.
        type("item toolbarap schimport", "click btnok");
        DynamicObject job = Store.get().loadAll("sch_job").get(0);
        assertEquals(repo.getPkValue(), job.getPkValue());
        // runEnabledJobs runs the enabled jobs and reports each as number: status. The one job
        // must complete, and its import adds a second row after the wait.
        assertEquals(List.of(job.getString("number") + ": COMPLETED"), kd.bos.servicehelper.schedule.ScheduleServiceHelper.runEnabledJobs());
        awaitBackground();
        assertEquals(2, Store.get().loadAll("gai_table_repo").size());
    }

    @Test
    void templateIsWrittenAndImportedRowsAreEmbedded() throws Exception {
        defineRepo("SR04", "table");
        type("list gai_struct_repo", "link number 0", "item toolbarap exporttemplate");
        // The template export shows a line starting with "open url ". substring(9) drops that
        // nine-character prefix and leaves the link.
        String link = current().shown().stream().filter(l -> l.startsWith("open url ")).findFirst().orElseThrow().substring(9);
        try (java.io.InputStream in = new java.net.URL(link).openStream();
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            List<String> cells = new java.util.ArrayList<>();
            // Collects every cell of the first sheet as text. The template must carry the
            // datafield01_tag column and the Product label.
            book.getSheetAt(0).forEach(r -> r.forEach(c -> cells.add(c.toString())));
            assertTrue(cells.contains("datafield01_tag") && cells.contains("Product"), cells.toString());
        }
        java.nio.file.Path rows = java.nio.file.Files.createTempFile("rows", ".json");
        // The row names its own number, its repository by number and its creating org, with values
        // for both data fields.
        java.nio.file.Files.writeString(rows, "[{\"number\":\"T1\",\"structrepo\":{\"number\":\"SR04\"},\"createorg\":{\"number\":\"root\"},"
                + "\"datafield01\":\"Galaxy\",\"datafield02\":\"3999\"}]");
        // The same file is imported twice, the second time with override keyed on number. T1 is
        // therefore replaced, and one row remains.
        type("import " + rows, "import " + rows + " importtype=override keys=number");
        awaitBackground();
        assertEquals(1, Store.get().loadAll("gai_table_repo").size());
        DynamicObject row = Store.get().loadAll("gai_table_repo").get(0);
        assertEquals("Galaxy", row.getString("datafield01_tag"));
        assertEquals("2", row.getString("datastatus"));

        // the list export is in the host's layout, so it is imported again as it is
        FormView list = current();
        type("item toolbarap exportlist");
        // The export line reads export followed by a path, so split(" ")[1] takes the path.
        String export = list.shown().stream().filter(l -> l.startsWith("export ")).findFirst().orElseThrow().split(" ")[1];
        type("import " + export);
        awaitBackground();
        List<DynamicObject> rows2 = Store.get().loadAll("gai_table_repo");
        // Importing the exported list without override adds a second row, which keeps the Galaxy
        // value.
        assertEquals(2, rows2.size(), list.shown().toString());
        assertEquals("Galaxy", rows2.get(1).getString("datafield01_tag"));
    }

    @Test
    void rowsNamingTheirRepoAreImportedOutsideTheRepoList() throws Exception {
        // the import page opens over the bill, not the repo's list: each row names its repo, one a repo that is not there
        defineRepo("SR07", "table");
        java.nio.file.Path rows = java.nio.file.Files.createTempFile("rows", ".json");
        java.nio.file.Files.writeString(rows, "[{\"number\":\"T1\",\"structrepo\":{\"number\":\"SR07\"},\"createorg\":{\"number\":\"root\"},"
                + "\"datafield01\":\"Galaxy\"},{\"number\":\"T2\",\"structrepo\":{\"number\":\"SR99\"},\"createorg\":{\"number\":\"root\"}}]");
        // The import runs from a fresh gai_table_repo bill. The row naming SR99 has no repository
        // to go to and is not saved.
        type("close", "open gai_table_repo", "import " + rows);
        awaitBackground();
        List<DynamicObject> saved = Store.get().loadAll("gai_table_repo");
        // Only the SR07 row is saved.
        assertEquals(1, saved.size());
        assertEquals("Galaxy", saved.get(0).getString("datafield01_tag"));
    }
}
