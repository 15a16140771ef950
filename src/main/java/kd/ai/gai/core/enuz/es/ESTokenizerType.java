package kd.ai.gai.core.enuz.es;

import java.util.Locale;

/**
 * The tokenizers of the full-text engine; the text of a constant is the tokenizer name.
 */
public enum ESTokenizerType {
    IKMAXWORD;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
