/*
 * Holds the outcome that is passed to OperationListener: a success flag, plus an optional HTTP
 * response and throwable.
 */
package app.mce;

import app.log.HttpClient;

public class OperationResult {
    private boolean success;
    private Throwable throwable;
    private HttpClient.HttpResponse errorInfo;

    public OperationResult(boolean success, HttpClient.HttpResponse errorInfo, Throwable throwable) {
        this.success = success;
        this.throwable = throwable;
        this.errorInfo = errorInfo;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public HttpClient.HttpResponse getErrorInfo() {
        return errorInfo;
    }

    /**
     * Returns null when no HTTP response was recorded; otherwise returns that response's message.
     */
    public String getErrorMessage() {
        return errorInfo != null ? errorInfo.getResponseMessage() : null;
    }

    public boolean isSuccess() {
        return success;
    }

}
