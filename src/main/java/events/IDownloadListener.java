package events;

import java.util.EventListener;

public interface IDownloadListener extends EventListener {

    // 0 = file download started, 1 = progress, 2 = file download finished
    void downloadEventOccured(DownloadEvent e);
}
