/*
 * Names one tool an agent uses by id, name and number; Agent keeps a list of these.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A tool an agent uses.
 */
public class Tool {
    /**
     * Boxed Long, null until set, like the two strings beside it.
     */
    private Long id;
    private String name;
    private String number;

    public Tool() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
