// Stand-in for the host's client: the program's start, reading typed commands and printing what the open form shows.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

public class Shell {
    private final PrintStream out;
    private String line;

    public Shell(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("standin.db.url") == null) {
            Settings.set("db.url", Settings.get("shell.db.url"));
        }
        if (System.getProperty("standin.servers.dir") == null) {
            Settings.set("servers.dir", Settings.get("shell.servers.dir"));
        }
        new java.io.File(Settings.get("data.dir")).mkdirs();
        try {
            kd.bos.standin.server.ModelServer.start();
            kd.bos.standin.server.KnowledgeServer.start();
            kd.bos.standin.server.VectorServer.start();
            kd.bos.standin.server.FulltextServer.start();
            kd.bos.standin.server.OcrServer.start();
            kd.bos.standin.server.McpServerStandIn.start();
            int toolApi = kd.bos.standin.server.ToolApiServer.start();
            if (System.getProperty("standin.openapi.url") == null) {
                Settings.set("openapi.url", "http://127.0.0.1:" + toolApi);
            }
            kd.bos.standin.server.ContentCheckServer.start();
            kd.bos.standin.server.WebServer.start();
            kd.bos.servicehelper.schedule.ScheduleServiceHelper.startSchedule();
            Shell shell = new Shell(System.out);
            Reader reader = args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                    : new InputStreamReader(System.in, StandardCharsets.UTF_8);
            try (BufferedReader in = new BufferedReader(reader)) {
                System.out.println("stand-in shell: type commands, 'quit' to end");
                String line;
                while ((line = in.readLine()) != null) {
                    if (!shell.run(line)) {
                        break;
                    }
                }
            }
        } finally {
            // every server started above is stopped, or its threads would keep the program alive
            kd.bos.standin.server.ModelServer.stop();
            kd.bos.standin.server.KnowledgeServer.stop();
            kd.bos.standin.server.McpServerStandIn.stop();
            kd.bos.standin.server.ToolApiServer.stop();
            kd.bos.standin.server.VectorServer.stop();
            kd.bos.standin.server.FulltextServer.stop();
            kd.bos.standin.server.OcrServer.stop();
            kd.bos.standin.server.ContentCheckServer.stop();
            kd.bos.standin.server.WebServer.stop();
            Store.reset();
        }
    }

    /** The page a person works on: the last one opened that is still open. */
    public static FormView current() {
        List<IFormView> views = new ArrayList<>(SessionManager.getCurrent().views().values());
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) instanceof FormView && !((FormView) views.get(i)).isClosed()) {
                return (FormView) views.get(i);
            }
        }
        return null;
    }

    /** Runs one command line; false after quit. */
    public boolean run(String line) {
        this.line = line.trim();
        List<String> words = split(line);
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return true;
        }
        out.println("> " + line.trim());
        try {
            // as the host, each request ends the plug-ins of the last one and makes the pages' plug-ins anew
            List<IFormView> pages = new ArrayList<>(SessionManager.getCurrent().views().values());
            pages.stream().filter(FormView.class::isInstance).forEach(v -> ((FormView) v).endRequest());
            pages.stream().filter(FormView.class::isInstance).forEach(v -> ((FormView) v).newRequest());
            if (!execute(words)) {
                return false;
            }
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            out.println("! " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        flush();
        return true;
    }

    private void flush() {
        kd.bos.threads.ThreadPools.awaitIdle(Long.parseLong(Settings.get("shell.wait.ms")));
        for (String line : FormView.drainLog()) {
            out.println("  " + line);
        }
    }

    private boolean execute(List<String> w) {
        String cmd = w.get(0);
        FormView view = current();
        switch (cmd) {
            case "quit":
                return false;
            case "open":
                open(w);
                break;
            case "list":
                ListCommands.list(w);
                break;
            case "setting":
                Settings.set(w.get(1), w.size() > 2 ? w.get(2) : null);
                break;
            case "upgrade":
                kd.bos.service.upgrade.UpgradeResult r = ((kd.bos.service.upgrade.IUpgradeService) FormView.newInstance(w.get(1)))
                        .beforeExecuteSqlWithResult(null, null, null, null);
                out.println("  upgrade " + (r.isSuccess() ? "success" : "failed") + ": " + r.getLog());
                break;
            case "schedule":
                kd.bos.servicehelper.schedule.ScheduleServiceHelper.runEnabledJobs().forEach(l -> out.println("  job " + l));
                break;
            case "data":
                for (DynamicObject row : Store.get().loadAll(w.get(1))) {
                    out.println("  " + describe(row));
                }
                break;
            default:
                if (view == null) {
                    out.println("! no open form");
                    return true;
                }
                onView(view, w);
        }
        return true;
    }

    private void onView(FormView view, List<String> w) {
        if (ListCommands.run(this, view, w)) {
            return;
        }
        switch (w.get(0)) {
            case "show":
                out.println("  form " + view.getFormId() + " \"" + view.title() + "\" " + view.getFormShowParameter().getStatus());
                out.println("  " + describe(view.getModel().getDataEntity()));
                break;
            case "set":
                view.postBack(w.get(1), w.size() > 2 ? w.get(2) : null, w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "newrow":
                view.getModel().createNewEntryRow(w.get(1));
                break;
            case "delrow":
                view.getModel().deleteEntryRow(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "focus":
                view.getModel().setEntryCurrentRowIndex(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "click":
                view.getControl(w.get(1)).click();
                break;
            case "op":
                view.invokeOperation(w.get(1));
                break;
            case "answer":
                // a box shown by the page a settings page sits inside is answered there
                while (view.pendingConfirm() == null && view.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                        && view.getParentView() instanceof FormView) {
                    view = (FormView) view.getParentView();
                }
                view.answer(answer(w.get(1)));
                break;
            case "return":
                view.returnDataToParent(w.size() > 1 ? com.alibaba.fastjson.JSON.parse(Commands.rest(line, 1)) : null);
                view.close();
                break;
            case "close":
                view.close();
                break;
            default:
                Commands.run(this, view, w);
        }
    }

    public PrintStream out() {
        return out;
    }

    /** The command line being run, as typed. */
    String line() {
        return line;
    }

    private static MessageBoxResult answer(String word) {
        switch (word.toLowerCase()) {
            case "yes":
                return MessageBoxResult.Yes;
            case "no":
                return MessageBoxResult.No;
            case "ok":
                return MessageBoxResult.OK;
            default:
                return MessageBoxResult.Cancel;
        }
    }

    private void open(List<String> w) {
        Meta meta = Meta.get(w.get(1));
        FormShowParameter p = meta.entity != null ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(meta.id);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (String arg : w.subList(2, w.size())) {
            int eq = arg.indexOf('=');
            String key = arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            if ("pk".equals(key)) {
                ((BillShowParameter) p).setPkId(Store.get().keyOf(meta.entityMeta().id, value));
            } else if ("status".equals(key)) {
                p.setStatus(kd.bos.bill.OperationStatus.valueOf(value.toUpperCase()));
            } else {
                p.setCustomParam(key, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            }
        }
        FormView.open(p, current());
    }

    /** A row as "entity{key=value, ...}", with entries and references by id. */
    public static String describe(DynamicObject row) {
        if (row == null) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder(row.getDataEntityType().getName()).append('{');
        boolean first = true;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.values().get(p.getName().toLowerCase());
            if (v == null) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(describe(r));
                }
                v = rows;
            } else if (v instanceof String && ((String) v).length() > 120) {
                v = ((String) v).substring(0, 120) + "...";
            }
            sb.append(first ? "" : ", ").append(p.getName()).append('=').append(v);
            first = false;
        }
        return sb.append('}').toString();
    }

    /** Splits a line into words; "double quotes" keep spaces, \" is a double quote, and \n in a word is a new line. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' ) {
                quoted = !quoted;
                if (cur == null) {
                    cur = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) {
                    words.add(cur.toString());
                    cur = null;
                }
            } else if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                // \" is a double quote inside a word
                cur = cur == null ? new StringBuilder() : cur;
                cur.append('"');
                i++;
            } else if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                cur = cur == null ? new StringBuilder() : cur;
                cur.append('\n');
                i++;
            } else {
                cur = cur == null ? new StringBuilder() : cur;
                cur.append(c);
            }
        }
        if (cur != null) {
            words.add(cur.toString());
        }
        return words;
    }
}
