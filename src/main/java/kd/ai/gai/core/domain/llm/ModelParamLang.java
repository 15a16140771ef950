package kd.ai.gai.core.domain.llm;

/**
 * The labels of the model parameters in the user's language.
 */
public class ModelParamLang {
    public ModelParamLang() {
    }
}
