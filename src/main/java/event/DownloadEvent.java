package event;

import download.DownloadTask;

/**
 * Posted on the bus (main thread) when a download task is added or changes state or progress.
 */
public class DownloadEvent {
    public final DownloadTask task;

    public DownloadEvent(DownloadTask task) {
        this.task = task;
    }
}
