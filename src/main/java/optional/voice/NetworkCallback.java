/*
 * download saves fileLink into the given File. upload sends to url the local file whose path is
 * passed as filename.
 */
package optional.voice;

import java.io.File;

/**
 * Voice-file transfers. The calls block, and their results reach the callback.
 */
public interface NetworkCallback {
    void download(String fileLink, File file, TransferCallback callback);

    void upload(String url, String filename, TransferCallback callback);
}
