/*
 * Holds the folder path that uploads are saved to, null until set; DLNAContext keeps one instance.
 */
package com.dortenia.mediacenter.core.dlna;

public class LocalResourceConfiguration {
    private String uploadSavePath;

    public String getUploadSavePath() {
        return uploadSavePath;
    }

    public void setUploadSavePath(String uploadSavePath) {
        this.uploadSavePath = uploadSavePath;
    }
}
