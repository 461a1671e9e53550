/*
 * Turns a transaction Result into the text shown to REST clients. Each non-ok constant is looked
 * up in the shared StringLoaderSingleton under a key equal to its own name, and ok maps to an
 * empty string.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.transaction.Result;

public class ResultFormatter {
    public static String toString(Result r) {
        // The locale must already be set through updateLocale, because loadString asserts that a
        // loader exists.
        StringLoaderSingleton stringLoader = StringLoaderSingleton.getInstance();
        switch(r) {
        case ok:
            return "";
        case badQuality:
            return stringLoader.loadString("badQuality");
        case invalidAgent:
            return stringLoader.loadString("invalidAgent");
        case unauthorized:
            return stringLoader.loadString("unauthorized");
        case invalidTag:
            return stringLoader.loadString("invalidTag");
        case requestPending:
            return stringLoader.loadString("requestPending");
        case unsupported:
            return stringLoader.loadString("unsupported");
        case badSyntax:
            return stringLoader.loadString("badSyntax");
        case rejected:
            return stringLoader.loadString("rejected");
        // Any constant not listed here trips the assertion when assertions are enabled; otherwise
        // the enum's own unlocalized name is returned.
        default:
            assert false:String.format("No handler exists for formatting result %s as an internationalized string", r);
            return r.toString();
        }
    }
}
