/*
 * Runs one HTTP GET of url?query on its own thread, gathers the whole body in memory, then
 * publishes it to the DownloadRequest with status 1, or sets a failure code that says how far the
 * transfer got. abort, called from another thread, holds the same lock as the final publish, so a
 * request stopped with status 6 keeps that status whatever the worker reaches later. close
 * releases the stream and connection from either side.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches url?query into a DownloadRequest and sets its status.
 */
class DownloadThread extends Thread {
    DownloadRequest request;
    String url;
    String query;
    HttpConnection connection;
    InputStream in;
    boolean aborted;

    DownloadThread(LevelMenu menu, DownloadRequest request, String url, String query) {
        this.request = request;
        this.url = url;
        this.query = query;
    }

    public void run() {
        // Stays 2 until a response code arrives, so failing to open or connect reports no
        // connection.
        int failure = 2;
        try {
            connection = (HttpConnection) Connector.open(url + "?" + query);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                failure = 3;
                throw new Exception();
            }
            // From here on, any exception, such as a dropped stream, reports 4.
            failure = 4;
            in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
                request.received += n;
            }
            synchronized (this) {
                if (!aborted) {
                    request.data = bytes.toByteArray();
                    request.length = request.data.length;
                    request.status = 1;
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (!aborted) { request.status = failure; }
            }
        } finally {
            close();
        }
    }

    // Stops the transfer; the request ends with status 6
    synchronized void abort() {
        // Set under the lock, so the worker's later publish or failure leaves status 6 in place.
        aborted = true;
        request.status = 6;
        close();
    }

    void close() {
        try { if (in != null) { in.close(); } } catch (Exception e) { }
        try { if (connection != null) { connection.close(); } } catch (Exception e) { }
    }
}
