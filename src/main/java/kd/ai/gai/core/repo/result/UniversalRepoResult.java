package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * What a search of universal knowledge returns: the matching passages, best first.
 */
public class UniversalRepoResult {
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * The class of the items, whose properties make the flow's output parameters.
     */
    @JSONField(serialize = false)
    public Class<Item> getItemsClass() {
        return Item.class;
    }

    /**
     * A passage of universal knowledge.
     */
    public static class Item {
        /** Title of the source. */
        private String title;
        /** Text of the passage. */
        private String content;
        /** Where the passage comes from. */
        private String source;
        /** Similarity to the query, from 0 to 1. */
        private Double score;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public Double getScore() {
            return score;
        }

        public void setScore(Double score) {
            this.score = score;
        }
    }
}
