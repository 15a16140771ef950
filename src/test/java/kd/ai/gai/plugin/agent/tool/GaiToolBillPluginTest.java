/*
 * Checks the Swagger path of the tool bill. A pasted OpenAPI document is parsed into API entry
 * rows, and a row is then tested by calling a local HTTP server started once for the class. The
 * pass status comes back onto the row, and the URL import dialog writes its returned document into
 * the Swagger editor. The server takes its port at start, so every local URL is built from
 * apiPort.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.CodeEdit;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.server.ToolApiServer;

class GaiToolBillPluginTest extends HostTest {

    private static int apiPort;

    /**
     * A port of 0 lets the server take any free port, which start returns.
     */
    @BeforeAll
    static void server() {
        Settings.set("toolapi.port", "0");
        apiPort = ToolApiServer.start();
    }

    /**
     * One GET operation, getPet, at /pets/{id}, with a required path id and an optional query
     * lang, answering a Pet schema through a $ref. server becomes the servers url, so the same
     * document can point at the local server or at an outside host.
     */
    private static String swagger(String server) {
        return "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},\"servers\":[{\"url\":\"" + server + "\"}],"
                + "\"paths\":{\"/pets/{id}\":{\"get\":{\"operationId\":\"getPet\",\"summary\":\"A pet\","
                + "\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}},"
                + "{\"name\":\"lang\",\"in\":\"query\",\"schema\":{\"type\":\"string\"}}],"
                + "\"responses\":{\"200\":{\"description\":\"ok\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}}}}},"
                + "\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}}}}}";
    }

    /**
     * Opens a new bill with the basic info passed under toolbasicinfo, puts the document in the
     * code editor and runs the parser item. The bill comes back already holding the parsed rows.
     */
    private static FormView newSwaggerTool(String server) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gai_tool");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("toolbasicinfo", JSON.parseObject("{\"name\":{\"zh_CN\":\"Pets\"},\"description\":{\"zh_CN\":\"Pet API\"},\"picture\":\"\"}"));
        FormView bill = FormView.open(p, null);
        ((CodeEdit) bill.getControl("swagger_edit")).setText(swagger(server));
        type("item apicontrolbar parser_swagger");
        return bill;
    }

    @Test
    void swaggerOperationIsParsedAndTestedAgainstItsServer() {
        FormView bill = newSwaggerTool("http://127.0.0.1:" + apiPort);
        assertEquals("getPet", bill.getModel().getEntryEntity("apientity").get(0).getString("api_operation"));
        // id 7 should fill the path and lang the query; the match on /pets/7 and lang en checks
        // both in what the server echoes back.
        type("row apientity 0", "op test_api", "set request_body \"{\\\"id\\\":\\\"7\\\",\\\"lang\\\":\\\"en\\\"}\"", "op test");
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("\"path\":\"/pets/7\"") && s.contains("\"lang\":\"en\"")));
        type("close");
        assertEquals("通过", bill.getModel().getEntryEntity("apientity").get(0).getString("api_test_status"));
        type("click import_url");
        assertEquals("gai_tool_api_import", current().getFormId());
        // The import dialog returns the document as a JSON string. Pointing it at a different host
        // shows that the editor text was replaced by the returned one.
        type("return " + JSON.toJSONString(swagger("https://api.example.com")));
        assertTrue(((CodeEdit) bill.getControl("swagger_edit")).getText().contains("\"url\":\"https://api.example.com\""));
    }
}
