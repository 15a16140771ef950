/*
 * Drives the business-object configuration form from field picking to a built repository, then
 * follows the link from the config list back to that repository. The repository servers are
 * started once for the class. Each test enters input through scripted commands, then reads results
 * from the form model and from Store. The upload runs on background thread pools, so each test
 * waits for them to go idle before reading the repository, its documents or its text chunks.
 */
package kd.ai.gai.plugin.nl2api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

class BizobjCfgTest extends HostTest {

    @BeforeAll
    static void modelService() {
        startRepoServers();
    }

    @Test
    void picksFieldsOfABusinessObjectAndBuildsARepoFromThem() {
        FormView cfg = open("gai_n2a_bizobj_cfg");
        // The picker is opened and cancelled first, so the next assertion can show that cancelling
        // returns to the config form without choosing any field.
        type("set entitynumber bos_user", "set chunk_lengthlimit 500", "set maxvaluecount 100", "op selectfield", "click btncancel");
        assertEquals("gai_n2a_bizobj_cfg", current().getFormId()); // Cancel closes the picker
        type("op selectfield");
        // Ticking rows 0 and 1 and confirming is what writes the JSON metadata that names bos_user
        // as the entity.
        type("tick fieldentryentity 0", "tick fieldentryentity 1", "click btnok");
        String tag = (String) cfg.getModel().getValue("metadata_tag");
        assertTrue(tag.contains("\"entityNumber\":\"bos_user\""), tag);
        cfg.invokeOperation("saveds");
        assertTrue(cfg.shown().stream().anyMatch(s -> s.contains("保存成功")));
        DynamicObject saved = Store.get().loadAll("gai_n2a_bizobj_cfg").get(0);
        // No name was typed, so the saved name is expected to start with "User_", and the
        // repository built from it must carry the same name.
        assertTrue(saved.getString("name").startsWith("User_"));
        assertEquals("业务对象配置", saved.getString("metadata"));

        cfg.getModel().setValue("index_method", "text-embedding-ada-002");
        // The value repository is switched on for field row 1 only, which is why the upload is
        // expected to produce two documents.
        cfg.getModel().setValue("enablevaluerepo", true, 1);
        cfg.invokeOperation("uploadrepo");
        // The wait allows up to 20000 ms, so the status fields are read only after indexing has
        // finished and show "C".
        ThreadPools.awaitIdle(20000);
        DynamicObject repo = Store.get().loadAll("gai_repo_info").get(0);
        assertEquals(saved.getString("name"), repo.getString("name"));
        DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
        assertEquals(2, docs.size());
        assertEquals(repo.getString("name") + ".txt", docs.get(0).getString("file_name"));
        assertEquals("C", repo.getString("status"));
        assertEquals("C", docs.get(1).getString("file_status"));
        java.util.List<DynamicObject> chunks = Store.get().loadAll("gai_text_chunk");
        // No chunk's content may begin with a JSON "content" wrapper; the assertion message prints
        // all chunks when this fails.
        assertTrue(chunks.stream().noneMatch(c -> c.getString("content_tag").startsWith("{\"content\"")), chunks.toString());

        // The saved config row must point at the repository just built, and clicking its name in
        // the list must open that same record.
        assertEquals(repo.getPkValue(), Store.get().loadAll("gai_n2a_bizobj_cfg").get(0).getDynamicObject("repo").getPkValue());
        type("list gai_n2a_bizobj_cfg", "link repo_name 0");
        assertEquals("gai_repo_info", current().getFormId());
        assertEquals(repo.getPkValue(), current().getModel().getDataEntity().getPkValue());
    }

    @Test
    void aRepoNameWithoutAnUnderscoreStillGetsItsValueFile() {
        FormView cfg = open("gai_n2a_bizobj_cfg");
        // Here the typed name "Users" contains no underscore, and the value document must still be
        // named after it.
        type("set entitynumber bos_user", "set chunk_lengthlimit 500", "set maxvaluecount 100", "op selectfield",
                "tick fieldentryentity 0", "tick fieldentryentity 1", "click btnok", "set name Users");
        cfg.invokeOperation("saveds");
        cfg.getModel().setValue("index_method", "text-embedding-ada-002");
        cfg.getModel().setValue("enablevaluerepo", true, 1);
        cfg.invokeOperation("uploadrepo");
        ThreadPools.awaitIdle(20000);
        DynamicObjectCollection docs = Store.get().loadAll("gai_repo_info").get(0).getDynamicObjectCollection("doc_manage");
        assertEquals(2, docs.size());
        assertTrue(docs.get(1).getString("file_name").startsWith("Users."), docs.get(1).getString("file_name"));
    }
}
