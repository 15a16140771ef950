/*
 * Pairs each status of the Milvus Java client's R.Status with a Chinese explanation and maps a
 * numeric code back to its constant. The numeric value is not stored here but read from the
 * client's status on each call, so it is always the code that the linked client assigns.
 */
package kd.ai.gai.core.enuz.repo;

import io.milvus.param.R;

/**
 * The status codes a vector store call answers with, with their explanation.
 */
public enum MilvusErrorCode {
    SUCCESS(R.Status.Success, "成功"),
    UNEXPECTED_ERROR(R.Status.UnexpectedError, "服务端意外错误"),
    CONNECT_FAILED(R.Status.ConnectFailed, "连接失败"),
    PERMISSION_DENIED(R.Status.PermissionDenied, "没有权限"),
    COLLECTION_NOT_EXISTS(R.Status.CollectionNotExists, "集合不存在"),
    ILLEGAL_ARGUMENT(R.Status.IllegalArgument, "参数不合法"),
    OUT_OF_MEMORY(R.Status.OutOfMemory, "内存不足"),
    RPC_ERROR(R.Status.RpcError, "远程调用失败"),
    CLIENT_NOT_CONNECTED(R.Status.ClientNotConnected, "客户端未连接"),
    VERSION_MISMATCH(R.Status.VersionMismatch, "客户端与服务端版本不匹配"),
    PARAM_ERROR(R.Status.ParamError, "请求参数错误"),
    ILLEGAL_RESPONSE(R.Status.IllegalResponse, "服务端返回不合法"),
    UNKNOWN(R.Status.Unknown, "未知错误");

    private final R.Status status;
    /**
     * The explanation is fixed Chinese text and is not loaded through ResManager, so it does not
     * change with the user's language.
     */
    private final String translation;

    MilvusErrorCode(R.Status status, String translation) {
        this.status = status;
        this.translation = translation;
    }

    /**
     * The status code.
     */
    public int getValue() {
        return status.getCode();
    }

    public String getTranslation() {
        return translation;
    }

    /**
     * The status of this code; {@link #UNKNOWN} for a code not listed.
     */
    public static MilvusErrorCode forNumber(int code) {
        // Compares the code with each constant's getValue in declaration order. A status the
        // client defines but this list lacks therefore comes back as UNKNOWN with its explanation,
        // and the result is never null.
        for (MilvusErrorCode value : values()) {
            if (value.getValue() == code) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
