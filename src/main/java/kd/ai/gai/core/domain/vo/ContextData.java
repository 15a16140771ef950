/*
 * Holds the reference block of one answer: the ids of its session, task and flow, a title, and a
 * list of Item entries. It is a plain mutable bean that takes its values from the five-argument
 * constructor or the setters; nothing is checked, so any field may stay null.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.AttType;

/**
 * The references shown at the bottom of an answer.
 */
public class ContextData {
    private String chatSessionId;
    private String taskId;
    private String flowId;
    private String title;
    /**
     * The list object is kept as given and not copied, so later changes to the caller's list show
     * here.
     */
    private List<Item> fileList;

    public ContextData() {
    }

    /**
     * Stores the values in field order without checks; a null fileList leaves the bean with no
     * list rather than an empty one.
     */
    public ContextData(String chatSessionId, String taskId, String flowId, String title, List<Item> fileList) {
        this.chatSessionId = chatSessionId;
        this.taskId = taskId;
        this.flowId = flowId;
        this.title = title;
        this.fileList = fileList;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getFileList() {
        return fileList;
    }

    public void setFileList(List<Item> fileList) {
        this.fileList = fileList;
    }

    /**
     * A file or link shown under an answer.
     */
    public static class Item {
        private String name;
        /** The file path or link. */
        private String content;
        /**
         * This is a primitive, so an item that is never given an order holds 0; nothing in this
         * class sorts by it.
         */
        private int order;
        private String fileId;
        /**
         * Stays null until set, because no default type is assigned.
         */
        private AttType type;
        /** Whether the file opens in the platform's own preview. */
        private boolean previewByCosmic;

        /**
         * Leaves order at 0, previewByCosmic false and every object field null.
         */
        public Item() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public AttType getType() {
            return type;
        }

        public void setType(AttType type) {
            this.type = type;
        }

        public boolean isPreviewByCosmic() {
            return previewByCosmic;
        }

        public void setPreviewByCosmic(boolean previewByCosmic) {
            this.previewByCosmic = previewByCosmic;
        }
    }
}
