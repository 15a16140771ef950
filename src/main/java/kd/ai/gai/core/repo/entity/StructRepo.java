package kd.ai.gai.core.repo.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A structured repository ({@code gai_struct_repo}) with its fields in their order.
 */
public class StructRepo {
    private Long repoId;
    /** Number of the repository bill. */
    private String number;
    /** Number of the repository's schema in the knowledge store. */
    private String repoNumber;
    /** One of {@link kd.ai.gai.core.repo.constant.RepoConstant.RepoType}. */
    private String repoType;
    /** The fields by sequence; never null. */
    private List<StructRepoField> fields;
    /** Business object the data is synchronised from; empty when none. */
    private String sourceBizObjectNumber;
    /** Caption of that business object. */
    private LocaleString sourceBizObjectName;

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public void setFields(List<StructRepoField> fields) {
        this.fields = fields;
    }

    public String getSourceBizObjectNumber() {
        return sourceBizObjectNumber;
    }

    public void setSourceBizObjectNumber(String sourceBizObjectNumber) {
        this.sourceBizObjectNumber = sourceBizObjectNumber;
    }

    public LocaleString getSourceBizObjectName() {
        return sourceBizObjectName;
    }

    public void setSourceBizObjectName(LocaleString sourceBizObjectName) {
        this.sourceBizObjectName = sourceBizObjectName;
    }

    public List<StructRepoField> getFields() {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }
}
