/*
 * A list plugin declared as a row-click and click listener; initialize registers nothing, and
 * entryRowClick only delegates to the interface's default implementation.
 */
package kd.ai.gai.plugin.card;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

public class GaiCardCosmicListPlugin extends AbstractListPlugin implements RowClickEventListener , ClickListener, ListRowClickListener {

    public GaiCardCosmicListPlugin() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
    }

}
