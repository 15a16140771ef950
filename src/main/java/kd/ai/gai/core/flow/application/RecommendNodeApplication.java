package kd.ai.gai.core.flow.application;

/**
 * Settings of the recommended-question node of a flow.
 */
public final class RecommendNodeApplication {

    /**
     * The similarity a recommended question needs when the node names none.
     */
    public static final float DEFAULT_SIMILARITY = 0.7f;

    private RecommendNodeApplication() {
    }
}
