package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where a retrieval node takes its repositories from; {@link #getId()} is the stored repo type.
 */
public enum SelectRepoTypeEnum {
    SELECT("select"),
    DYNAMIC("dynamic"),
    META("meta"),
    UNIVERSAL("universal"),
    DYNAMIC_UNIVERSAL("dynamic_universal");

    private final String id;

    SelectRepoTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The label shown in the repo type list.
     */
    public String getName() {
        switch (this) {
            case SELECT:
                return ResManager.loadKDString("选择知识库", "SelectRepoTypeEnum_0", "ai-gai-core");
            case DYNAMIC:
                return ResManager.loadKDString("动态知识库(文档)", "SelectRepoTypeEnum_1", "ai-gai-core");
            case META:
                return ResManager.loadKDString("元数据解读", "SelectRepoTypeEnum_3", "ai-gai-core");
            case UNIVERSAL:
                return ResManager.loadKDString("通用知识库", "SelectRepoTypeEnum_4", "ai-gai-core");
            default:
                return ResManager.loadKDString("动态知识库(通用)", "SelectRepoTypeEnum_5", "ai-gai-core");
        }
    }
}
