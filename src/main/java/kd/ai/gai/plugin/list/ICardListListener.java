/*
 * Lets a list plugin fill the card config and supply radio-button query filters.
 */
package kd.ai.gai.plugin.list;

public interface ICardListListener {
    void onInitCardListConfig(CardListConfig config);

    void onRadioButtonCheckFilter(RadioButtonFilterEvent e);
}
