/*
 * Carries a repository's id, number and name as a plain bean; the id is a boxed Long, so it stays
 * null until it is set.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A repository made from uploaded files.
 */
public class RepoDataInfo {
    private Long id;
    private String number;
    private String name;

    public RepoDataInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
