/*
 * Holds one skill row for the agent form, with a common core of id, name, number and description
 * and two optional parts: an operation name for tool skills and a file count for repository
 * skills. The constructors choose which part is filled, so an instance built through a constructor
 * carries at most one of them.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A skill of an agent (a tool operation, process, prompt or repository) as the agent form shows it.
 */
public class AgentSkill {
    private String id;
    private String name;
    private String number;
    private String desc;
    /**
     * The type code of the skill, with typeName as its displayed label; both stay null under the
     * four-argument constructor.
     */
    private String type;
    private String typeName;
    /** The operation of a tool skill. */
    private String operationName;
    /** The number of files of a repository skill. */
    private int fileCount;

    public AgentSkill() {
    }

    /**
     * Fills only the common core, leaving type, typeName and operationName null and fileCount 0.
     */
    public AgentSkill(String id, String name, String number, String desc) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.desc = desc;
    }

    /**
     * For a tool skill; fileCount stays 0.
     */
    public AgentSkill(String id, String name, String number, String desc, String type, String typeName, String operationName) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.desc = desc;
        this.type = type;
        this.typeName = typeName;
        this.operationName = operationName;
    }

    /**
     * For a repository skill; operationName stays null, so a repository with no files and a tool
     * skill both read 0 from getFileCount.
     */
    public AgentSkill(String id, String name, String number, String desc, String type, String typeName, int fileCount) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.desc = desc;
        this.type = type;
        this.typeName = typeName;
        this.fileCount = fileCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
}
