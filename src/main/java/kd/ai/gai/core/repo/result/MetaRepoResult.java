package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * What a search of a metadata repository returns: the matching entity descriptions, best first.
 */
public class MetaRepoResult {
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
     * The description of an entity and some of its fields.
     */
    public static class Item {
        /** Number of the business object. */
        private String entityKey;
        /** Caption of the business object. */
        private String entityName;
        /** The entity chunk as JSON. */
        private String content;
        /** Similarity to the query, from 0 to 1. */
        private Double score;

        public String getEntityKey() {
            return entityKey;
        }

        public void setEntityKey(String entityKey) {
            this.entityKey = entityKey;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Double getScore() {
            return score;
        }

        public void setScore(Double score) {
            this.score = score;
        }
    }
}
