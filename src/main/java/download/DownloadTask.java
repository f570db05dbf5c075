package download;

import java.io.Serializable;

/**
 * One download record. name is the unique key (TaskStore row); status follows the DownloadProgress
 * states: 0 none, 1 waiting, 2 loading, 3 paused, 4 error, 5 finished.
 */
public class DownloadTask {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_FINISH = 5;

    public String url;
    public String name;
    public String category;
    public String folderPath;
    public String fileName;
    public String filePath;
    public long totalSize;
    public long currentSize;
    public float progress;
    public int status;
    public long createTime;
    public Serializable extra;
}
