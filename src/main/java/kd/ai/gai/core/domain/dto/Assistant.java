package kd.ai.gai.core.domain.dto;

/**
 * An assistant: its id, the prompt it answers with (0 for none) and what the chat panel shows of it.
 */
public class Assistant {
    private long id;
    /** The prompt the assistant answers with; 0 for none. */
    private long promptId;
    private String name;
    private String picture;
    private String introduce;
    private String openingSpeech;

    public Assistant() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }
}
