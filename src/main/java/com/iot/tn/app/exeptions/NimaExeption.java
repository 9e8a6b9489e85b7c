/*
 * Checked exception that carries a message and, optionally, an underlying cause.
 */
package com.iot.tn.app.exeptions;

public class NimaExeption extends Exception {
    public NimaExeption(String message) {
        super(message);
    }

    public NimaExeption(String message, Throwable cause) {
        super(message, cause);
    }
}
