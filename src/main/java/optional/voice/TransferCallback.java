package optional.voice;

/**
 * What the caller of a transfer hears: progress from 0 to 1, then one of the outcomes.
 */
public interface TransferCallback {
    void onProgress(double progress);

    /**
     * @param url  the uploaded file's link, or the downloaded link.
     * @param path the local file's path.
     */
    void onSuccess(String url, String path);

    /**
     * @param message the server's whole reply.
     */
    void onFailure(String message);

    void onError(Exception e);
}
