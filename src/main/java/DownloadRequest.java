/**
 * One transfer: status 0 running, 1 done, 2 no connection, 3 refused by the server, 4 broken off,
 * 6 aborted. length is the byte count once done (preset to the pack size while a pack downloads).
 */
class DownloadRequest {
    int status;
    byte[] data;
    int length;
    /**
     * Bytes read so far; the transfer thread adds to it as each block arrives, before the transfer
     * ends.
     */
    int received;

    DownloadRequest(LevelMenu menu) {
    }
}
