package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of document repository, by the stored type.
 */
public enum RepoTypeEnum {
    QA("qa"),
    DOC("doc"),
    KD_CODE_GEN("kd_code_gen");

    private final String type;

    RepoTypeEnum(String type) {
        this.type = type;
    }

    private String label() {
        switch (this) {
            case QA:
                return ResManager.loadKDString("问答知识库", "RepoTypeEnum_0", "ai-gai-core");
            case DOC:
                return ResManager.loadKDString("文档知识库", "RepoTypeEnum_1", "ai-gai-core");
            default:
                return ResManager.loadKDString("代码生成知识库", "RepoTypeEnum_2", "ai-gai-core");
        }
    }

    /**
     * The label of a stored type; the type itself when it is unknown.
     */
    public static String getName(String type) {
        for (RepoTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value.label();
            }
        }
        return type;
    }
}
