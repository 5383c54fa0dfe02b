package com.calnolio.singleinstance;

/**
 * Receives errors raised on background threads, where no caller could catch them.
 */
public interface ExceptionHandler {

    /**
     * Handles exceptions that occur during activation of a {@link SingleInstance}.
     *
     * @param e the exception
     */
    void handleException(Throwable e);

}
