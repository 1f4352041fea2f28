/*
 * Sends the request's parameters plus one file read from a path as multipart form data. Only
 * body() is replaced here, so the file goes with post(); a get() puts the parameters in the URL
 * and sends no file.
 */
package com.galvano.platform.account.net;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads one file (the "file" part) with the request's parameters, as multipart form data.
 */
public class JoypleMultipartRequest extends JoypleAppRequest {
    private final File file;

    public JoypleMultipartRequest(String apiPath, String filePath) {
        super(apiPath);
        this.file = new File(filePath);
    }

    @Override
    RequestBody body() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> param : getParams().entrySet()) {
            builder.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
        }
        // OkHttp reads the file when the body is written, and the part carries the file's own
        // name, typed as raw bytes.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.get("application/octet-stream"), file));
        return builder.build();
    }
}
