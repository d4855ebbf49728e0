package com.wellaren.helper;

/**
 * Releases what a screen holds when it is destroyed; nothing creates one yet.
 */
public final class CleanupHelper {

    public void destroy() {
    }
}
