package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's share service, which cannot be reached here.
 */
public interface Sharer {

    /**
     * The result of a completed share.
     */
    final class Result {
    }
}
