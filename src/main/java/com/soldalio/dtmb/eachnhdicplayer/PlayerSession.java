/*
 * Wraps one named engine session as text commands of the form "verb key value". execute returns
 * the engine's answer only on success and null otherwise, so each wrapper reports a failure as
 * false, null or a default.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;

/**
 * One engine session, by name. "play" goes through Cipl.execute, so the licence gate applies.
 */
class PlayerSession {
    final Cipl engine;
    final String name;
    final char escape;

    PlayerSession(Cipl engine, String name, char escape) {
        this.engine = engine;
        this.name = name;
        this.escape = escape;
    }

    private String[] execute(String cmd) {
        String[] rc = engine.execute(name, cmd);
        // A failed command gives null, whichever error it was.
        return engine.convertReturnToError(rc).succeeded() ? rc : null;
    }

    String getString(String key) {
        String[] rc = execute("get " + key);
        // Both a failure and an empty answer give "".
        return rc == null || rc[1] == null ? "" : rc[1];
    }

    boolean setString(String key, String value) {
        return execute("set " + key + " " + value) != null;
    }

    int getValue(String key) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean setValue(String key, int value) {
        return setString(key, String.valueOf(value));
    }

    boolean select(String kind, int n) {
        return execute("select " + kind + " " + n) != null;
    }

    CSplitBlob show(String item) {
        String[] rc = execute("show " + item);
        // The answer's second field is split into rows with the session's escape character.
        return rc == null ? null : new CSplitBlob(rc[1], escape);
    }

    boolean play() {
        return execute("play") != null;
    }

    boolean pause() {
        return execute("pause") != null;
    }

    boolean resume() {
        return execute("resume") != null;
    }

    boolean stop() {
        return execute("stop") != null;
    }
}
