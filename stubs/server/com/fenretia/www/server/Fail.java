// Stands in for the app's remote backend: an error answer (success 0) of the in-process stand-in.
package com.fenretia.www.server;

public class Fail extends RuntimeException {
    public final int code;

    public Fail(int code, String text) {
        super(text);
        this.code = code;
    }
}
