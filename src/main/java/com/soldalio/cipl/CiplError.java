/*
 * Maps native engine results to constants: an integer code picks a constant by ordinal, and an
 * error name picks it by name. Adding or reordering constants changes which native codes map
 * where. Any code or name that matches nothing counts as CI_EFAIL, so only CI_SOK reports success.
 */
package com.soldalio.cipl;

/**
 * Result of an engine call. The native side returns the ordinal; NExecute names the error in the
 * first field of its answer, where "" or null means success.
 */
public enum CiplError {
    CI_SOK,
    CI_EFAIL,
    CI_EUNEXPECTED,
    CI_ELICENSE;

    public static CiplError getError(int code) {
        // Negative or too large ordinals fall back to CI_EFAIL rather than throwing.
        if (code >= 0 && code < values().length) {
            return values()[code];
        }
        return CI_EFAIL;
    }

    public static CiplError getError(String name) {
        if (name == null || name.length() == 0) {
            return CI_SOK;
        }
        for (CiplError error : values()) {
            if (error.name().equals(name)) {
                return error;
            }
        }
        return CI_EFAIL;
    }

    public String errname() {
        return name();
    }

    public boolean succeeded() {
        return this == CI_SOK;
    }
};
