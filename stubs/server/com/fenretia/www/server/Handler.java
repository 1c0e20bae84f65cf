// Stands in for the app's remote backend: one API path of the in-process stand-in.
package com.fenretia.www.server;

public interface Handler {
    Object handle(Call c) throws Exception;
}
