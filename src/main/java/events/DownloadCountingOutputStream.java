/*
 * Wraps an output stream so that after each write it sends a progress event of type 1 to
 * Base.fireDownloadEvent. The event carries the total and written byte counts, the file name and
 * the URL. The total has to be set with setTotalBytes before copying starts.
 */
package events;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import main.Base;

import org.apache.commons.io.output.CountingOutputStream;

public class DownloadCountingOutputStream extends CountingOutputStream {

    private long totalBytes;
    private String fileName;
    private String remoteURL;

    public DownloadCountingOutputStream(OutputStream out, String file, String url) {

        super(out);
        fileName = file;
        remoteURL = url;
    }

    public void setTotalBytes(long total) {

        totalBytes = total;
    }

    protected void afterWrite(int n) throws IOException {
        super.afterWrite(n);

        long byteCount = this.getByteCount();
        int perc = 0;
        if (totalBytes > 0L) {
            long percLong = byteCount / totalBytes;
            percLong = percLong * 100;
            perc = Math.round(percLong);
        }
        // Counts are narrowed to int, and a total of -1 for an unknown length is passed on as is.
        DownloadEvent e = new DownloadEvent(1, (int) totalBytes, (int) byteCount, fileName, new URL(remoteURL));
        Base.fireDownloadEvent(e);

    }
}
