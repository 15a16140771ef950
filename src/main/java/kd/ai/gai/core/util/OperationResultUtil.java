package kd.ai.gai.core.util;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Texts of operation results.
 */
public final class OperationResultUtil {
    private OperationResultUtil() {
    }

    /**
     * The result's message followed by the message of every error or validation entry, one a
     * line.
     */
    public static String getOperationResultMessage(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        if (result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.getMessage());
            }
        }
        return sb.toString();
    }
}
