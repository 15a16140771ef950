// Stand-in for the host's business exception: a message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    /** The code of a business exception raised with a message only. */
    private static final String BIZ_ERROR = "bos.bizerror";

    public KDBizException(String message) {
        super(message, new ErrorCode(BIZ_ERROR, message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
