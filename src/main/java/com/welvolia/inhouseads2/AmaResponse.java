package com.welvolia.inhouseads2;

/**
 * Result callback of the plug-in's background requests and downloads; onSuccess runs on the main
 * thread with the task's result, which may be null.
 */
public interface AmaResponse {
    /**
     * Implementations must accept a null object.
     */
    void onSuccess(Object object);
}
