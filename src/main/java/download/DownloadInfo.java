/*
 * Pairs a download's channel id with its album id for events.
 */
package download;

public class DownloadInfo
{
    int id;
    int albumId;

    DownloadInfo(int id, int albumId) {
        this.id = id;
        this.albumId = albumId;
    }
}
