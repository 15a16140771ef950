package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * What a search of a structured repository returns: the matching rows, best first.
 */
public class StructuredRepoResult {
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
     * A row of a structured repository.
     */
    public static class Item {
        /** Id of the row. */
        private Long dataId;
        /** The row's fields as a JSON object of caption to value. */
        private String content;
        /** Similarity to the query, from 0 to 1. */
        private Double score;

        public Long getDataId() {
            return dataId;
        }

        public void setDataId(Long dataId) {
            this.dataId = dataId;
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
