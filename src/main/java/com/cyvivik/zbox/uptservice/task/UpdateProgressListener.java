/*
 * Callbacks for a multi-image update, where imageIndex names the image and process counts bytes
 * read out of total.
 */
package com.cyvivik.zbox.uptservice.task;

public interface UpdateProgressListener {
    void onProgress(int imageIndex, int total, int process);
    void onFileRead(int imageIndex);
    void onFileEnd(int imageIndex);
    void onFinish();
}
