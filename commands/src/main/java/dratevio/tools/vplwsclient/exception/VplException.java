package dratevio.tools.vplwsclient.exception;

/**
 * The VPL server gave an error answer.
 */
public class VplException extends Exception {
    /**
     * The message is passed to Exception unchanged, so getMessage returns it.
     */
    public VplException(String message) {
        super(message);
    }
}
