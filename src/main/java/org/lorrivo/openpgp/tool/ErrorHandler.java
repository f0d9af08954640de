/*
 * Receives error reports from Arguments, with an optional exception or numeric code.
 */
package org.lorrivo.openpgp.tool;

public interface ErrorHandler {
    void error(String message);

    void error(String message, Exception exception);

    void error(String message, int code);
}
