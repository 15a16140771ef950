package kd.ai.gai.plugin.card.action;

import kd.bos.form.IFormView;

/**
 * What a navigation card, or one of its buttons, does when clicked.
 */
public interface NavigationAction {

    /** Does it from the view that shows the card. */
    void operate(IFormView view);
}
