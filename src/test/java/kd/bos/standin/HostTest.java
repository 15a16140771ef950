package kd.bos.standin;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/** Base of the job tests: a fresh in-memory store and session, forms opened as the Shell opens them. */
public abstract class HostTest {
    private static final String[] SETTINGS = {"user.admin", "user.id", "db.url"};

    @BeforeEach
    void freshHost() {
        Settings.set("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=MySQL");
        Store.reset();
        kd.bos.context.RequestContext.newGlobalSession();
        FormView.drainLog();
    }

    @AfterEach
    void closeHost() {
        for (IFormView v : new ArrayList<>(SessionManager.getCurrent().views().values())) {
            SessionManager.getCurrent().remove(v.getPageId());
        }
        Store.reset();
        for (String key : SETTINGS) {
            Settings.set(key, null);
        }
    }

    /** Opens a form with custom parameters given as key, value pairs. */
    protected static FormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(p, null);
    }

    /** Opens a bill form on a stored row. */
    protected static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormView.open(p, null);
    }

    /** Starts the model-service stand-in on a free port (once per run); the seeded registry points at it. */
    protected static void startModelServer() {
        if (Settings.get("model.port").equals(System.getProperty("standin.model.port.started"))) {
            return;
        }
        Settings.set("model.port", "0");
        System.setProperty("standin.model.port.started", String.valueOf(kd.bos.standin.server.ModelServer.start()));
    }

    /** Starts the model, vector-store, full-text and web-site stand-ins on free ports (once per run). */
    protected static void startRepoServers() {
        startModelServer();
        if (!"started".equals(System.getProperty("a8.servers"))) {
            Settings.set("milvus.port", "0");
            Settings.set("es.port", "0");
            kd.bos.standin.server.VectorServer.start();
            kd.bos.standin.server.FulltextServer.start();
            Settings.set("web.port", "0");
            kd.bos.standin.server.WebServer.start();
            System.setProperty("a8.servers", "started");
        }
    }

    /** Runs Shell commands on the open pages, as a person types them. */
    protected static void type(String... lines) {
        Shell shell = new Shell(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        for (String line : lines) {
            shell.run(line);
        }
    }

    /** A row of an entity with the given field values (key, value, ...), saved in the store. */
    protected static kd.bos.dataentity.entity.DynamicObject row(String entity, Object... values) {
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        Store.get().save(row);
        return row;
    }

    /** The page most recently opened that is still open. */
    protected static FormView current() {
        return Shell.current();
    }
}
