package kd.ai.gai.core.service;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The assistants configured in gai_gpt_assistant_config.
 */
public final class AssistantService {
    private static final String ENTITY = "gai_gpt_assistant_config";
    /** The assistant of the sidebar, which every tenant has. */
    private static final long DEFAULT_ASSISTANT_ID = 10000L;

    private AssistantService() {
    }

    /** The sidebar's assistant, or null when it is not stored. */
    public static Assistant getDefault() {
        return getOne(DEFAULT_ASSISTANT_ID);
    }

    /** An assistant by id, or null when there is none. */
    public static Assistant getOne(long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (row == null) {
            return null;
        }
        Assistant assistant = new Assistant();
        assistant.setId(row.getLong("id"));
        assistant.setPromptId(row.getLong("prompt_id"));
        assistant.setName(row.getString("name"));
        assistant.setPicture(row.getString("picture"));
        assistant.setIntroduce(row.getString("introduce"));
        assistant.setOpeningSpeech(row.getString("openingspeech"));
        return assistant;
    }
}
