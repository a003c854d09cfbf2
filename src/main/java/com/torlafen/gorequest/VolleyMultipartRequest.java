/*
 * Builds a Volley request whose body is multipart/form-data: every entry of getParams becomes a
 * UTF-8 text part, then every entry of getByteData becomes a file part carrying its name, MIME
 * type and bytes. Subclasses override those two methods to supply content. The response is not
 * parsed; the listener gets the whole NetworkResponse on Volley's delivery thread.
 */
package com.torlafen.gorequest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: getParams() are sent as text parts and getByteData() as file
 * parts. The raw NetworkResponse goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Made once per request from the clock, so getBodyContentType and every delimiter in getBody
     * use the same string.
     */
    private final String boundary = "gorequest" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * File parts by form field name; none by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null means no file parts; subclasses return a map from form field name to part.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Volley's default getParams returns null, which adds no text parts. Text parts are
            // always written before file parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writePart(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                            + "Content-Type: text/plain; charset=UTF-8\r\n", entry.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writePart(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getType() + "\r\n", part.getContent());
                }
            }
            // The closing delimiter has two trailing dashes; with one param "a" set to "b" the
            // whole body reads --B, the two header lines, a blank line, b, then --B-- (B being the
            // boundary), each line ended by CRLF.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write makes the request send no body instead of a partial one.
            return null;
        }
        return out.toByteArray();
    }

    private void writePart(ByteArrayOutputStream out, String headers, byte[] content) throws IOException {
        // Each part is the delimiter line, its header lines, and an empty line before the raw
        // content; the CRLF written after the content ends the part.
        out.write(("--" + boundary + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry comes from the response headers, so Volley's cache rules still apply to
        // this raw response.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file part: its file name, its bytes and its MIME type.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
