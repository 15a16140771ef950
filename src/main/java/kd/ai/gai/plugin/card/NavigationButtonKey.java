package kd.ai.gai.plugin.card;

/**
 * The function buttons of a navigation card, in their order on the card.
 */
public enum NavigationButtonKey {
    BUTTONAP_ONE(1),
    BUTTONAP_TWO(2);

    private final int id;

    NavigationButtonKey(int id) {
        this.id = id;
    }

    /** The button's position on the card, counted from 1. */
    public int getId() {
        return id;
    }
}
