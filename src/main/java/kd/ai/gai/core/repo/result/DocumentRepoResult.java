package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * What a search of document repositories returns: the matching chunks, best first.
 */
public class DocumentRepoResult {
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
     * A chunk of a document.
     */
    public static class Item {
        /** Text of the chunk. */
        private String content;
        /** Name of the file the chunk comes from. */
        private String fileName;
        /** Download address of that file. */
        private String fileUrl;
        /** Similarity to the query, from 0 to 1. */
        private Double score;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public Double getScore() {
            return score;
        }

        public void setScore(Double score) {
            this.score = score;
        }
    }
}
