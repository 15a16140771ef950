// Stand-in for the host's tree list plug-in base: a list plug-in that also hears the group tree beside the list.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    /** The tree's nodes were (re)loaded. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }
}
