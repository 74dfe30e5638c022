/*
 * In the tests, onFailure gets a rejected reply or a 404, while onError gets exceptions such as an
 * empty file or a reply that is not JSON.
 */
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
     * @param message the upload's whole reply, or the download's HTTP status and message.
     */
    void onFailure(String message);

    void onError(Exception e);
}
