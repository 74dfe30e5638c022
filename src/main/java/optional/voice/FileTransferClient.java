/*
 * Moves files over HTTP with one shared OkHttp client: download streams a GET reply into a local
 * file, and upload posts a file as a multipart form and reads a JSON verdict from the reply. Both
 * run their call synchronously with execute, so they block the calling thread for as long as the
 * transfer takes. Results go to the optional TransferCallback: onProgress while bytes move, then
 * onSuccess, onFailure or onError. Upload progress comes from ProgressRequestBody as OkHttp writes
 * the body, and download progress from the read loop here. Every callback use is null-checked, so
 * a null callback runs the transfer without reporting.
 */
package optional.voice;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

public class FileTransferClient implements NetworkCallback {
    private static final String TAG = "NetworkHandler";

    /**
     * One value in milliseconds bounds connecting, writing and reading alike.
     */
    public static final int TIMEOUT_MS = 60000;
    private OkHttpClient client;


    /**
     * The client is built once per instance, and retryOnConnectionFailure lets OkHttp retry a
     * failed connection attempt before the call fails.
     */
    public FileTransferClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true).build();

    }

    @Override
    public void download(String fileLink, File file, TransferCallback callback) {
        Timber.tag(TAG).e("start download");
        // buildRequest runs URI.create before the try, so a malformed link throws to the caller
        // instead of reaching onError.
        Call call = client.newCall(buildRequest(fileLink));
        Response response;

        InputStream is = null;
        // The file is copied in 2 KB chunks, and len holds the byte count of the last read.
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            response = call.execute();
            if (response == null) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("response is null"));
                }
                return;
            }
            // An error status is the server's refusal: its page is not saved as the file.
            if (!response.isSuccessful()) {
                response.close();
                if (callback != null) {
                    callback.onFailure(response.code() + " " + response.message());
                }
                return;
            }

            is = response.body().byteStream();
            // Opening the stream creates or truncates the target file, and a failure here, such as
            // a missing parent directory, is reported through onError.
            fos = new FileOutputStream(file);
            long contentLength = response.body().contentLength();

            long sum = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // For example, 1024 of 4096 bytes gives 0.25, and the last chunk gives 1.0 when
                // the body length matches the header.
                double progress = (double) sum / contentLength;
                // Without a content length (-1, as in a chunked reply) no fraction is known.
                if (callback != null && contentLength > 0) {
                    callback.onProgress(progress);
                }
            }
            fos.flush();
            if (callback != null) {
                // onSuccess receives the source link and the local path, in that order.
                callback.onSuccess(fileLink, file.getPath());
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other; a close error can reach onError even after onSuccess.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        }
    }

    @Override
    public void upload(String url, String filename, TransferCallback callback) {
        Timber.tag(TAG).e("start upload");
        File file = new File(filename);
        // Missing paths, directories and empty files are rejected before any request is built.
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("file is invalid"));
            }
            return;
        }

        // Building the request hashes the whole file for the md5 part, and URI.create here also
        // sits outside the try.
        Call call = client.newCall(buildUploadRequest(url, file, callback));
        Response response;
        try {
            response = call.execute();

            if (response == null) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("response is null"));
                }
                return;
            }

            // The body is parsed as JSON whatever the HTTP status, and a body that is not JSON
            // throws into onError.
            JSONObject jsonObject = new JSONObject(response.body().string());

            // Without a status_code key the value stays -1, so only an explicit 0 counts as
            // success.
            int statusCode = -1;
            if (jsonObject.has("status_code")) {
                statusCode = jsonObject.optInt("status_code");
            }

            if (0 == statusCode) {
                // On success the data field is passed as the first onSuccess argument, and a
                // missing data key throws into onError.
                String urlKey = jsonObject.getString("data");
                if (callback != null) {
                    callback.onSuccess(urlKey, filename);
                }
            } else {
                // The whole JSON reply becomes the failure message.
                String errorMessage = jsonObject.toString();
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    private Request buildRequest(String url) {
        URI uri = URI.create(url);
        return new Request.Builder().url(url)
                .addHeader("Host", uri.getHost())
                .build();
    }

    private Request buildUploadRequest(String url, File file, TransferCallback callback) {
        URI uri = URI.create(url);
        MultipartBody.Builder builder = new MultipartBody.Builder();

        ProgressRequestBody body = new ProgressRequestBody(file, callback);

        // The file part uses ProgressRequestBody so progress is reported while OkHttp writes it;
        // md5 and the fixed file_type go as plain fields.
        builder.addFormDataPart("file", file.getName(), body);
        builder.addFormDataPart("md5", FileHashUtil.md5(file));
        builder.addFormDataPart("file_type", "mpeg");

        return new Request.Builder().url(url)
                .post(builder.build()).addHeader("Host", uri.getHost()).build();
    }
}
