/*
 * Unchecked exception thrown by HttpReq and HttpRes, mostly wrapping an IOException or
 * MalformedURLException so their chained calls need no throws clauses.
 */
package com.github.valtavik;

public class DoHttpException extends RuntimeException {

    public DoHttpException() {
    }

    public DoHttpException(String message) {
        super(message);
    }

    public DoHttpException(String message, Throwable cause) {
        super(message, cause);
    }

    public DoHttpException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes the suppression and stack-trace flags straight to RuntimeException.
     */
    public DoHttpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
