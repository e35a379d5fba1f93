/*
 * An immutable value that a downloader publishes for each progress step. It holds the segment
 * count, the index of the segment being fetched, that segment's own progress, and the names of the
 * output file and of the fragment. All are fixed at construction and read through getters.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

/** One progress step of a video download: which segment of how many, and how far it is. */
public class VideoDownloaderProgressData {
    private final int totalFiles;
    private final int currentFile;
    private final int currentFileNumber;
    private final int currentFragmentProgress;
    private final String outFileName;
    private final String currentFragmentName;

    public VideoDownloaderProgressData(int totalFiles, int currentFile, int currentFileNumber, int currentFragmentProgress, String outFileName, String currentFragmentName) {
        this.totalFiles = totalFiles;
        this.currentFile = currentFile;
        this.currentFileNumber = currentFileNumber;
        this.currentFragmentProgress = currentFragmentProgress;
        this.outFileName = outFileName;
        this.currentFragmentName = currentFragmentName;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getCurrentFile() {
        return currentFile;
    }

    public int getCurrentFragmentProgress() {
        return currentFragmentProgress;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public String getCurrentFragmentName() {
        return currentFragmentName;
    }
}
