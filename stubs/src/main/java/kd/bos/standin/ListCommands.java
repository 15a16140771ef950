// Stand-in for the host's client events of lists: the Shell commands that open lists and reach their rows (list, select, link, page, view, filter, tree).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

final class ListCommands {
    private ListCommands() {
    }

    /**
     * list ENTITY [param=value ...]: opens the entity's list; form=ID picks the list form,
     * lookup=true / multi=false make it a lookup, other parameters become custom parameters.
     */
    static void list(List<String> w) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(Meta.get(w.get(1)).id);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (String arg : w.subList(2, w.size())) {
            int eq = arg.indexOf('=');
            String key = arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            if ("form".equals(key)) {
                p.setFormId(value);
            } else if ("lookup".equals(key)) {
                p.setLookUp(Boolean.parseBoolean(value));
            } else if ("multi".equals(key)) {
                p.setMultiSelect(Boolean.parseBoolean(value));
            } else {
                p.setCustomParam(key, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            }
        }
        ListView.open(p, Shell.current());
    }

    /** The list commands on the open form; false when the command is not one of them. */
    static boolean run(Shell shell, FormView view, List<String> w) {
        ListView listView = view instanceof ListView ? (ListView) view : null;
        switch (w.get(0)) {
            case "select": {
                List<Object> keys = new ArrayList<>();
                for (String word : w.subList(1, w.size())) {
                    keys.add(listView == null ? key(word) : Store.get().keyOf(listView.getBillFormId(), word));
                }
                if (listView != null) {
                    listView.select(keys);
                } else {
                    BillList list = firstList(view);
                    list.selectRowsByKeys(keys);
                    if (list.getCurrentSelectedRowInfo() != null) {
                        list.rowClicked(list.getCurrentSelectedRowInfo().getRowKey());
                    }
                }
                return true;
            }
            case "link":
                // a list page's list, else a list shown inside the form when no grid of the form shows the field
                BillList list = listView != null ? listView.getBillList()
                        : Commands.entryOf(view, w.get(1)) == null && !ListView.declared(view, BillList.class).isEmpty()
                        ? ListView.declared(view, BillList.class).get(0) : null;
                if (list == null) {
                    return false;
                }
                int row = w.size() > 2 ? Integer.parseInt(w.get(2))
                        : list.getCurrentSelectedRowInfo() == null ? 0 : list.getCurrentSelectedRowInfo().getRowKey();
                list.hyperLinkClick(w.get(1), row);
                return true;
            case "page":
                firstList(view).pagerClick(Integer.parseInt(w.get(1)));
                return true;
            case "view":
                firstList(view).activeView(w.get(1));
                return true;
            case "filter": {
                List<Object> values = new ArrayList<>();
                for (String word : w.subList(2, w.size())) {
                    values.add(word);
                }
                firstOf(view, FilterContainer.class).search(w.get(1), values);
                return true;
            }
            case "tree":
                if (listView == null || listView.getTreeModel() == null) {
                    return false;
                }
                listView.treeNodeClick(w.get(2));
                return true;
            default:
                return false;
        }
    }

    private static Object key(String word) {
        try {
            return Long.valueOf(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    private static BillList firstList(FormView view) {
        if (view instanceof ListView) {
            return ((ListView) view).getBillList();
        }
        return firstOf(view, BillList.class);
    }

    private static <T extends Control> T firstOf(FormView view, Class<T> type) {
        List<T> controls = ListView.declared(view, type);
        if (controls.isEmpty()) {
            throw new IllegalStateException(view.getFormId() + " has no " + type.getSimpleName());
        }
        return controls.get(0);
    }
}
