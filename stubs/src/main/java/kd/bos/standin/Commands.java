// Stand-in for the host's client events: the Shell commands that reach controls (custom, item, tree, link, f7, upload ...).
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * custom CONTROL EVENT [JSON]   the client component of a custom control sends an event
 * item TOOLBAR ITEM             a toolbar (or bar button) item is clicked
 * tree CONTROL NODEID           a tree node is clicked
 * expand CONTROL NODEID         a tree node is expanded and asks for its children
 * link FIELD [ROW]              the hyperlink of a field in a grid row is clicked
 * row GRID ROW                  a grid row is clicked
 * tick GRID ROW                 the check box of a grid row is ticked (or unticked), keeping the other ticked rows
 * gridpage GRID N               a paged grid shows page N
 * f7 FIELD [ROW]                the lookup of a basedata field is opened
 * upload CONTROL FILE           a file is uploaded to an attachment panel
 * search CONTROL TEXT           text is searched in a search box
 * tab CONTROL PAGE              a tab page is picked
 * progress CONTROL              the client polls a progress bar
 * callback [NAME]               the client calls back as the page asked (the oldest pending one by default)
 * import FILE [importtype=new|override] [keys=F1,F2]
 *                               imports the rows of a .json (array of objects) or .xlsx file (the host's layout:
 *                               row 2 field keys, "ref.number" for a basedata field, rows from row 4) into the
 *                               open page's entity, on an import page opened over it and closed when done; the
 *                               entity's metadata may name "importPlugins"; an entry's rows are a list of objects
 *                               under the entry's key
 */
final class Commands {
    private Commands() {
    }

    static void run(Shell shell, FormView view, List<String> w) {
        String arg1 = w.size() > 1 ? w.get(1) : null;
        view = owner(view, arg1);
        switch (w.get(0)) {
            case "custom":
                ((CustomControl) view.getControl(arg1)).customEvent(w.get(2), w.size() > 3 ? rest(shell.line(), 3) : null);
                break;
            case "item":
                view.getControl(arg1).itemClick(w.get(2));
                break;
            case "tree":
                ((TreeView) view.getControl(arg1)).nodeClick(w.get(2));
                break;
            case "expand":
                ((TreeView) view.getControl(arg1)).queryChildren(w.get(2));
                break;
            case "link": {
                String entry = entryOf(view, arg1);
                if (entry == null) {
                    shell.out().println("! no grid shows " + arg1);
                    break;
                }
                EntryGrid grid = view.getControl(entry);
                int row = w.size() > 2 ? Integer.parseInt(w.get(2)) : view.getModel().getEntryCurrentRowIndex(entry);
                grid.hyperLinkClick(arg1, row);
                break;
            }
            case "row":
                if (view.getControl(arg1) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view.getControl(arg1)).entryRowClick(Integer.parseInt(w.get(2)));
                } else {
                    ((EntryGrid) view.getControl(arg1)).rowClick(Integer.parseInt(w.get(2)));
                }
                break;
            case "tick": {
                EntryGrid grid = view.getControl(arg1);
                int row = Integer.parseInt(w.get(2));
                int[] old = grid.getSelectRows();
                int[] rows = java.util.Arrays.stream(old).anyMatch(r -> r == row)
                        ? java.util.Arrays.stream(old).filter(r -> r != row).toArray()
                        : java.util.stream.IntStream.concat(java.util.Arrays.stream(old), java.util.stream.IntStream.of(row)).toArray();
                grid.pickRows(rows, rows.length > old.length ? row : -1);
                break;
            }
            case "gridpage":
                ((EntryGrid) view.getControl(arg1)).fetchPage(Integer.parseInt(w.get(2)));
                break;
            case "f7":
                ((BasedataEdit) view.getControl(arg1)).openLookup(w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "upload":
                upload(view.getControl(arg1), new File(w.get(2)));
                break;
            case "search":
                ((Search) view.getControl(arg1)).search(w.size() > 2 ? w.get(2) : "");
                break;
            case "tab":
                ((Tab) view.getControl(arg1)).selectTab(w.get(2));
                break;
            case "progress":
                ((ProgressBar) view.getControl(arg1)).poll();
                break;
            case "import":
                importFile(view, w);
                break;
            case "callback":
                if (arg1 == null && view.pendingCallBacks().isEmpty()) {
                    shell.out().println("! no client call-back pending");
                    break;
                }
                view.clientCallBack(arg1 != null ? arg1 : view.pendingCallBacks().get(0));
                break;
            default:
                shell.out().println("! unknown command " + w.get(0));
        }
    }

    /**
     * The page that shows a control: the page itself when it declares the control, else the page
     * it is shown inside (in a container of that page, as a node's settings inside the flow
     * designer) that declares it, else the page itself.
     */
    static FormView owner(FormView view, String key) {
        FormView page = view;
        while (key != null && page != null && !page.meta().controls.containsKey(key.toLowerCase(java.util.Locale.ROOT))
                && page.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
                && page.getParentView() instanceof FormView) {
            page = (FormView) page.getParentView();
        }
        return page != null && key != null && page.meta().controls.containsKey(key.toLowerCase(java.util.Locale.ROOT)) ? page : view;
    }

    /** The typed line after its first words, quotes kept (a JSON argument). */
    static String rest(String line, int words) {
        String s = line.trim();
        for (int i = 0; i < words; i++) {
            s = s.substring(s.indexOf(' ') < 0 ? s.length() : s.indexOf(' ')).trim();
        }
        return s;
    }

    /** The entry that holds a field, or null when it is a field of the entity itself. */
    static String entryOf(FormView view, String field) {
        for (Map.Entry<String, EntityType> e : view.getModel().getDataEntityType().getAllEntities().entrySet()) {
            if (e.getValue() != view.getModel().getDataEntityType() && e.getValue().getProperty(field) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The client puts the file at a temporary url, then the panel takes it. */
    private static void upload(Control control, File file) {
        String url;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 3600);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ((AttachmentPanel) control).upload(file.getName(), (int) file.length(), url);
    }

    private static void importFile(FormView view, List<String> w) {
        String entity = view.getEntityId();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importstart");
        p.setCustomParam("billFormId", entity);
        FormView page = FormView.open(p, view);
        ImportContext ctx = new ImportContext(page, entity);
        for (String arg : w.subList(2, w.size())) {
            int eq = arg.indexOf('=');
            // as the host hands them, the key fields are comma-wrapped (",number,")
            ctx.addOption("keys".equals(arg.substring(0, eq)) ? "KeyFields" : arg.substring(0, eq),
                    "keys".equals(arg.substring(0, eq)) ? "," + arg.substring(eq + 1) + "," : arg.substring(eq + 1));
        }
        JSONArray names = Meta.get(entity).entityMeta().json.getJSONArray("importPlugins");
        BatchImportPlugin plugin = names == null || names.isEmpty() ? new BatchImportPlugin()
                : (BatchImportPlugin) FormView.newInstance(names.getString(0));
        plugin.setContext(RequestContext.get(), ctx, new ArrayList<>());
        ImportLogger logger = plugin.importData(readRows(new File(w.get(1))));
        logger.getLogs().forEach((row, lines) -> page.record("row " + row + ": " + String.join("; ", lines)));
        page.record("import done, " + logger.getFailed() + " failed");
        page.close();
    }

    /** The rows of an import file. */
    private static List<JSONObject> readRows(File file) {
        List<JSONObject> rows = new ArrayList<>();
        try {
            if (!file.getName().toLowerCase().endsWith(".xlsx")) {
                JSONArray array = JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.size(); i++) {
                    rows.add(array.getJSONObject(i));
                }
                return rows;
            }
            try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(file.toPath()))) {
                Sheet sheet = book.getSheetAt(0);
                DataFormatter fmt = new DataFormatter();
                // the host's import layout: row 0 the entity, row 2 the field keys, row 3 the captions, the rows from row 4
                Row head = sheet.getRow(2);
                for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    JSONObject data = new JSONObject(new java.util.LinkedHashMap<>());
                    for (Cell h : head) {
                        String key = fmt.formatCellValue(h).trim();
                        String value = fmt.formatCellValue(row.getCell(h.getColumnIndex()));
                        if (key.isEmpty() || value.isEmpty()) {
                            continue;
                        }
                        int dot = key.indexOf('.');
                        if (dot > 0) {
                            JSONObject ref = data.getJSONObject(key.substring(0, dot));
                            if (ref == null) {
                                ref = new JSONObject();
                                data.put(key.substring(0, dot), ref);
                            }
                            ref.put(key.substring(dot + 1), value);
                        } else {
                            data.put(key, value);
                        }
                    }
                    if (!data.isEmpty()) {
                        rows.add(data);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
