package kd.ai.gai.core.code;

import kd.ai.gai.core.engine.Errors;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Turns the product's error codes into engine errors.
 */
public final class GaiExceptionUtil {
    private GaiExceptionUtil() {
    }

    /** The error of a code, its message extended with the given detail when there is one. */
    public static Errors buildExtMsgErr(GaiErrorCode code, String detail) {
        String message = StringUtils.isEmpty(detail) ? code.getMsg() : code.getMsg() + ": " + detail;
        return new Errors(code.getCode(), message);
    }
}
