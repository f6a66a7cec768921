package com.github.valtavik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * 接受响应信息
 */
public class HttpRes {

    // connection instance 来源 HttpReq
    private HttpURLConnection conn;

    /**
     * Cached so repeated code() calls return the first status without querying the connection
     * again.
     */
    private Integer codeStatus;
    private byte[] resData;

    public HttpRes(HttpURLConnection conn) {
        this.conn = conn;
    }

    /**
     * 获取响应头
     *
     * @return
     */
    public Map<String, List<String>> headers() {
        return conn.getHeaderFields();
    }

    /**
     * 获取某响应头的值
     *
     * @param key
     * @return
     */
    public List<String> header(String key) {
        return headers().get(key);
    }

    /**
     * 获取连接的输出流
     *
     * @return
     * @throws IOException
     */
    public OutputStream stream() throws IOException {
        return conn.getOutputStream();
    }

    /**
     * 获取响应状态码
     *
     * @return
     */
    public int code() {
        try {
            if (codeStatus == null) {
                // Fetching the status reads the response line, which may block up to the read
                // timeout.
                codeStatus = conn.getResponseCode();
            }
            return codeStatus;
        } catch (IOException e) {
            throw new DoHttpException(e);
        }
    }

    /**
     * 获取响应文本
     *
     * @return
     */
    public String text() {
        return text("utf-8");
    }

    /**
     * 获取响应内容
     *
     * @param charsetName 字符编码格式
     * @return
     */
    public String text(String charsetName) {
        try {
            // The body is read once; after the first read the connection has been disconnected by
            // release, so later calls use the cached bytes, empty or not.
            if (resData == null)
                resData = result();
            return new String(resData, 0, resData.length, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new DoHttpException(e);
        } finally {
            // Disconnects after every call, so a second text() returns the cached body and
            // result() does not run again.
            release();
        }
    }

    /**
     * 获取响应流
     *
     * @return
     */
    private byte[] result() {
        InputStream inputStream = null;
        try {
            int responseCode = conn.getResponseCode();
            // Only 200 to 206 read the normal stream; 3xx and above read the error stream, so
            // error bodies are returned as text too.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_PARTIAL) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }
        } catch (IOException e) {
            throw new DoHttpException(e);
        }
        // the error stream is null when the server sent no body
        if (inputStream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buff = new byte[1024];
            // len is reused as the read length; after a short read it shrinks and later reads ask
            // for at most that many bytes.
            int len = 1024;
            while (-1 != (len = inputStream.read(buff, 0, len))) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            throw new DoHttpException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * 响应下载
     *
     * @param outPath 文件输出地址eg：fileA/file.data
     * @return
     */
    public File file(String outPath) {
        File file = new File(outPath);
        // An existing file is overwritten rather than appended to.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    throw new DoHttpException("创建" + outPath + "失败");
                }
            } catch (IOException e) {
                throw new DoHttpException(e);
            }
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            int len;
            // Always uses the normal input stream, so a non-2xx status throws an IOException here
            // instead of saving the error body.
            try (InputStream inputStream = conn.getInputStream()) {
                byte[] b = new byte[1024];
                while ((len = inputStream.read(b)) != -1) {
                    outputStream.write(b, 0, len);
                }
            }
        } catch (IOException e) {
            throw new DoHttpException(e);
        } finally {
            // The connection is closed even when writing fails, so the response cannot be read
            // again.
            release();
        }
        return file;
    }

    private void release() {
        conn.disconnect();
    }
}
