package kd.ai.gai.core.enuz;

/**
 * The kinds of payload a form sends back to its chat control; the constant names are the action
 * names the control reads.
 */
public enum ResultActionType {
    initial,
    newChat,
    processList,
    getAgentList,
    getChatInfoList,
    getChatItemList,
    openAudio,
    saveFileResult,
    deleteChat,
    renameChat,
    saveMsgFeedback,
    initAgentPlayground,
    agentEdit,
    queryTraceLogs
}
