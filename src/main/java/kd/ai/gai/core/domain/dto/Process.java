/*
 * Plain holder of a process's id, number and name, filled by setters. The id is a primitive long,
 * so an unset one reads as 0 rather than null.
 */
package kd.ai.gai.core.domain.dto;

/**
 * A task flow (process) by its id, number and name.
 */
public class Process {
    private long id;
    private String number;
    private String name;

    public Process() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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
