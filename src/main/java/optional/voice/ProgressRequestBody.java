package optional.voice;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okio.BufferedSink;

import timber.log.Timber;

/**
 * Request body that streams a file in 4096-byte chunks and reports progress to the callback.
 */
public class ProgressRequestBody extends RequestBody {

    private static final String TAG = "UploadRequestBody";
    private TransferCallback callback;
    private File file;

    private static final int BUFFER_SIZE = 4096;

    public ProgressRequestBody(File file, TransferCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    public void setCallback(TransferCallback callback) {
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("multipart/form-data");
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        // total is a double so that fileRead / total is floating division; for example, 2048 of
        // 8192 bytes gives 0.25.
        double total = file.length();
        Timber.tag(TAG).d("writeTo: total:" + (total / 1024 / 1024));
        byte[] buffer = new byte[BUFFER_SIZE];

        FileInputStream fileInputStream = new FileInputStream(file);

        int len;
        long fileRead = 0;

        // A read or write error is left to fail the call, so no truncated body is sent; the upload
        // prints it and reports it to the callback's onError.
        try {
            while ((len = fileInputStream.read(buffer)) != -1) {
                fileRead += len;
                bufferedSink.write(buffer, 0, len);

                if (callback != null) {
                    // Progress is reported after the chunk is counted and written, so the last
                    // value is 1.0.
                    callback.onProgress(fileRead / total);
                }
            }
        } finally {
            fileInputStream.close();
        }
    }
}
