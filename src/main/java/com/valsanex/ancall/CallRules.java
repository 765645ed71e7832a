package com.valsanex.ancall;

/**
 * The routing rule used until AppActivity has set up its own whitelist: the whitelisted number
 * keeps ringing so the carrier's no-reply forwarding can take it (target 13000000002).
 */
final class CallRules {
    static final String WHITELIST = "13000000001";

    private CallRules() { }

    /** True when the call stays manual: a whitelisted number, or one that cannot be read. */
    static boolean shouldForward(String phone) {
        try {
            return WHITELIST.equals(UiState.canonical(phone));
        } catch (RuntimeException unreadable) {
            return true;
        }
    }
}
