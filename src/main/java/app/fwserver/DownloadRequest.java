package app.fwserver;

/**
 * A file to fetch from the update server, with the server's credentials.
 */
public class DownloadRequest {
    public final String url;
    public final String userName;
    public final String password;

    public DownloadRequest(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }
}
