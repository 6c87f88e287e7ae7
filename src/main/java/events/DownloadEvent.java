/*
 * Immutable record of one download step for IDownloadListener: the URL becomes the EventObject
 * source, and the other values are set once in the constructor and only read back.
 */
package events;

import java.net.URL;
import java.util.EventObject;

/**
 * One step of a file download; its source is the URL the file comes from.
 */
public class DownloadEvent extends EventObject {

    /**
     * Step kind as listeners read it: 0 started, 1 progress, 2 finished.
     */
    private int type;
    private int totalSize;
    private int alreadyDownloaded;
    private String fileName;

    public DownloadEvent(int type, int totalSize, int alreadyDownloaded, String fileName, URL url) {

        // EventObject rejects a null source with IllegalArgumentException, so url must not be
        // null.
        super(url);
        this.type = type;
        this.totalSize = totalSize;
        this.alreadyDownloaded = alreadyDownloaded;
        this.fileName = fileName;
    }

    public int getType() {

        return type;
    }

    public int getTotalSize() {

        return totalSize;
    }

    public int getAlreadyDownloaded() {

        return alreadyDownloaded;
    }

    public String getFileName() {

        return fileName;
    }
}
