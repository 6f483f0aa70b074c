/*
 * Callback told when a download finishes and whether it failed.
 */
package com.ralnorel.pokerlt;

public interface DownloadCallback {
    void done(boolean didDownloadFail);
}
