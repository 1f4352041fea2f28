/*
 * Wraps an operation's outcome as a status flag plus either content or an error code and message;
 * status 1 means success and any other value means failure.
 */
package com.galvano.platform;

public class JoypleResult<T> {

    private int _status;
    private int _errorCode;
    private String _errorMessage;
    private T _content;

    public static JoypleResult<Void> getSuccessResult() {
        return new JoypleResult<>(1, null);
    }

    public static <T> JoypleResult<T> getSuccessResult(T content) {
        return new JoypleResult<>(1, content);
    }

    public static <T> JoypleResult<T> getFailResult(int errorCode, String errorMessage) {
        // Failure results carry null content, while success results keep error code 0 and a null
        // message.
        JoypleResult<T> result = new JoypleResult<>(0, null);
        result.setError(errorCode, errorMessage);

        return result;
    }

    /**
     * Leaves status at 0, so isSuccess returns false for a result made this way.
     */
    public JoypleResult() {
    }

    public JoypleResult(int status, T content) {
        _status = status;
        _content = content;
    }

    public JoypleResult<T> setError(int errorCode, String errorMessage) {
        _errorCode = errorCode;
        _errorMessage = errorMessage;

        return this;
    }

    public boolean isSuccess() {
        return _status == 1;
    }

    public T getContent() {
        return _content;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
