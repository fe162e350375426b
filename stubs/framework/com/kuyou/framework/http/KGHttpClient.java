/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.http;

import com.kuyou.framework.common.base.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/** HTTP through HttpURLConnection (so the JVM's standard proxy settings apply). */
public class KGHttpClient {

    private static final int TIMEOUT = 15000;

    public interface IDownloadListener {
        void onProgressChanged(byte[] data, int offset, int length, int percent);
    }

    /** Sends the request and hands the whole body to response.setContext. */
    public static void request(RequestPackage request, ResponsePackage<?> response) throws AppException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        download(request, (data, offset, length, percent) -> body.write(data, offset, length));
        response.setContext(body.toByteArray());
    }

    /** Sends the request and hands the body to the listener piece by piece. */
    public static void download(RequestPackage request, IDownloadListener listener) throws AppException {
        HttpURLConnection connection = null;
        try {
            String url = request.getUrl();
            if (request.getRequestType() == 1) {
                url += request.getGetRequestParams();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            HttpEntity entity = request.getRequestType() == 2 ? request.getPostRequestEntity() : null;
            if (entity != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new AppException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                done += count;
                listener.onProgressChanged(buffer, 0, count, total > 0 ? (int) (done * 100 / total) : 0);
            }
            in.close();
        } catch (IOException e) {
            throw new AppException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
