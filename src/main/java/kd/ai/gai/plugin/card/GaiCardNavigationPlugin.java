/*
 * Builds one card row per entry of the navigation card list, in list order, and uses each row's
 * name field to find its card data again. Creation writes each row's name, description and button
 * captions; binding then hides the buttons that have no action. A click on a row or a button maps
 * the focused row back to its card data by name and runs the matching action on this view.
 */
package kd.ai.gai.plugin.card;

import java.util.EventObject;
import java.util.List;

import kd.ai.gai.plugin.card.action.NavigationAction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The builder navigation cards: one card per {@link NavigationCardData} with its name, description
 * and button captions. Clicking a card runs the card's action; clicking one of its buttons runs
 * that button's action for the card in focus.
 */
public class GaiCardNavigationPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String CARD_ENTRY = "cardentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cards = this.getControl(CARD_ENTRY);
        cards.addRowClickListener(this);
        for (NavigationButtonKey key : NavigationButtonKey.values()) {
            this.addClickListeners(buttonKey(key));
        }
    }

    /**
     * The lower-case constant name is both the button's control key and the prefix of its caption
     * field, e.g. BUTTONAP_ONE gives "buttonap_one" and "buttonap_one_name".
     */
    private static String buttonKey(NavigationButtonKey key) {
        return key.name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<NavigationCardData> cards = NavigationCardData.getNavigationCardDataList();
        // All rows are created at once, so row i holds card i of the list.
        this.getModel().batchCreateNewEntryRow(CARD_ENTRY, cards.size());
        for (int row = 0; row < cards.size(); row++) {
            NavigationCardData card = cards.get(row);
            this.getModel().setValue("card_name", card.getName(), row);
            this.getModel().setValue("card_desc", card.getDesc(), row);
            for (NavigationButtonKey key : NavigationButtonKey.values()) {
                this.getModel().setValue(buttonKey(key) + "_name", card.getButtonName(key), row);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry entry = this.getControl(CARD_ENTRY);
        List<NavigationCardData> cards = NavigationCardData.getNavigationCardDataList();
        for (int row = 0; row < cards.size(); row++) {
            for (NavigationButtonKey key : NavigationButtonKey.values()) {
                // Relies on rows keeping the list order set when they were created; a button is
                // visible only when its action is non-null.
                entry.setChildVisible(cards.get(row).getButtonAction(key) != null, row, buttonKey(key));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        NavigationCardData card = card(evt.getRow());
        if (card != null && card.getCardAction() != null) {
            card.getCardAction().operate(this.getView());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((kd.bos.form.control.Control) evt.getSource()).getKey();
        // Button clicks act on the card of the entry's current row, not necessarily the card the
        // button is drawn on.
        NavigationCardData card = card(this.getModel().getEntryCurrentRowIndex(CARD_ENTRY));
        for (NavigationButtonKey button : NavigationButtonKey.values()) {
            NavigationAction action = card == null ? null : card.getButtonAction(button);
            if (action != null && buttonKey(button).equalsIgnoreCase(key)) {
                action.operate(this.getView());
            }
        }
    }

    private NavigationCardData card(int row) {
        // An index out of range, such as -1 when no row has focus, gives null, so the click does
        // nothing.
        if (row < 0 || row >= this.getModel().getEntryRowCount(CARD_ENTRY)) {
            return null;
        }
        DynamicObject data = this.getModel().getEntryRowEntity(CARD_ENTRY, row);
        // The card is looked up by the name stored in the row, not by its index.
        return NavigationCardData.getNavigationCardData(data.getString("card_name"));
    }
}
