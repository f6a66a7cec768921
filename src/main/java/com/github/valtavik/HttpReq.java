package com.github.valtavik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 该类成员变量除必填成员变量之外，都可以省略默认赋予初始值，目的是为了减少对象空指针的判断使代码相对简洁（这是一个权衡，等响应的判断比较多的时候这也是一个问题）
 */
public class HttpReq {

    // 用于post是否需要OutputStream
    private volatile boolean doOutput = false;
    // URL 或 URI (必要)
    private volatile URL url;
    // 请求方式  ( GET POST PUT DELETE )
    private volatile String method;


    // 默认为null，提供代理服务 (非必要)
    private volatile Proxy proxy;
    // 连接对象 (非必要)
    private volatile HttpURLConnection con;
    // 默认为0 即读取永远不会超时(代表无限) (非必要)
    private volatile int readTimeout = 0;
    // 默认为0 即对象连接 不会超时(代表无限)。(非必要)
    private volatile int connectTimeout = 0;
    // 无类型的内存输出流 (非必要)
    private volatile ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 请求头键值对 (非必要)
    private volatile Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
    // 文本键值对 (非必要)
    private volatile Map<String, Object> postTextParam = new HashMap<String, Object>();
    // 文件键值对 (非必要)
    private volatile Map<String, File> postFileParam = new HashMap<String, File>();
    // 判断要发送的参数中是否含有文件 (非必要)
    private volatile boolean hasFileData = false;
    // cookie (非必要)
    private volatile Map<String, String> cookieMap = new HashMap<String, String>();

    // 用于保存响应头
    private volatile Map<String, List<String>> resHeaders;

    private static final String CRLF = "\r\n";
    private static final String BOUNDARY = "------dohttp_valtavik";

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_DELETE = "DELETE";

    /**
     * Static, so one interceptor set through any constructor applies to every HttpReq in the
     * process until another one replaces it.
     */
    private static Interceptor interceptor;

    public HttpReq() {
    }

    public HttpReq(Interceptor interceptor) {
        // Writes the shared static field, replacing any interceptor an earlier instance installed.
        HttpReq.interceptor = interceptor;
    }

    /**
     * 设置客户端代理
     *
     * @param userAgent
     * @return
     */
    public HttpReq userAgent(String userAgent) {
        header("User-Agent", userAgent);
        return this;
    }

    /**
     * 设置请求头
     *
     * @param name
     * @param value
     * @return
     */
    public HttpReq header(String name, String value) {
        notBlank(name, "header key");
        notBlank(value, "header value");
        // Values accumulate per name, but config sends them with setRequestProperty, so only the
        // last value of each name reaches the wire.
        List<String> list = headerMap.get(name);
        if (list == null) {
            list = new ArrayList<String>();
        }
        list.add(value);
        headerMap.put(name, list);
        return this;
    }

    /**
     * 删除请求头
     *
     * @param name
     * @return
     */
    public HttpReq header_remove(String name) {
        headerMap.remove(name);
        return this;
    }

    /**
     * 直接设置请求头
     *
     * @param headers
     * @return
     */
    public HttpReq header(Map<String, List<String>> headers) {
        if (headers == null) {
            return this;
        }
        // Replaces the whole map rather than merging, so headers added earlier are dropped; a null
        // argument leaves the current map unchanged.
        this.headerMap = headers;
        return this;
    }

    /**
     * 设置cookie
     *
     * @param key
     * @param value
     * @return
     */
    public HttpReq cookie(String key, String value) {
        notBlank(key, "cookie key");
        notBlank(value, "cookie value");
        cookieMap.put(key, value);
        return this;
    }

    public Map<String, String> cookies() {
        return cookieMap;
    }

    /**
     * 设置代理
     *
     * @param ip
     * @param port
     * @return
     */
    public HttpReq proxy(CharSequence ip, int port) {
        notBlank(ip, "代理ip");
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip.toString(), port));
        return this;
    }

    /**
     * 设置读取超时时间
     *
     * @param readTimeout 最好大于1
     * @return
     */
    public HttpReq readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * 设置连接超时时间
     *
     * @param connectTimeout 最好大于1
     * @return
     */
    public HttpReq connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * 添加请求参数 key value
     *
     * @param key
     * @param value
     * @return
     */
    public HttpReq param(String key, Object value) {
        // A null value is stored and later written as the text "null" in both the form and
        // multipart bodies.
        postTextParam.put(key, value);
        return this;
    }

    /**
     * 添加文件
     *
     * @param paramName
     * @param file
     * @return
     */
    public HttpReq param(String paramName, File file) {
        // Once set, this flag stays until setParam sends the files and clears it with them.
        hasFileData = true;
        postFileParam.put(paramName, file);
        return this;
    }

    /**
     * 添加请求参数 Map<String, Object>
     *
     * @param paramMap
     * @return
     */
    public HttpReq param(Map<String, Object> paramMap) {
        // Replaces the map with a copy in the caller's order; setParam clears only the copy after
        // sending.
        postTextParam = new LinkedHashMap<String, Object>(paramMap);
        return this;
    }

    /**
     * 字节数组类型的数据
     *
     * @param data
     * @return
     */
    public HttpReq param(byte[] data) {
        try {
            // Raw bytes go into the same buffer that setParam appends form data to, so mixing them
            // with param(key, value) sends both.
            out.write(data);
            out.flush();
            return this;
        } catch (IOException e) {
            throw new DoHttpException(e);
        }
    }

    /**
     * 基本认证
     *
     * @param username 用户名
     * @param password 密码
     * @return
     */
    public HttpReq basic(String username, String password) {
        // Credentials are UTF-8 encoded before Base64, for example "a:b" becomes "YTpi".
        String auth = base64(username + ":" + password, "utf-8");
        header("Authorization", "Basic " + auth);
        return this;
    }

    /**
     * 配置为get请求方法
     *
     * @param url
     * @return
     */
    public HttpRes get(String url) {
        return configMethod(url, METHOD_GET);
    }

    /**
     * 配置为post请求方法
     *
     * @param url
     * @return
     */
    public HttpRes post(String url) {
        return configMethod(url, METHOD_POST);
    }

    /**
     * 配置为put请求方法
     *
     * @param url
     * @return
     */
    public HttpRes put(String url) {
        return configMethod(url, METHOD_PUT);
    }

    /**
     * 配置为delete请求方法
     *
     * @param url
     * @return
     */
    public HttpRes delete(String url) {
        return configMethod(url, METHOD_DELETE);
    }

    /**
     * 参数配置
     *
     * @param url    请求地址
     * @param method 请求方式
     * @return 返回结果
     */
    private HttpRes configMethod(String url, String method) {
        notBlank(url, "请求地址");
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            this.url = new URL(url);
            this.method = method;
        } catch (MalformedURLException e) {
            throw new DoHttpException(e);
        }
        // The connection is opened, sent and its response headers read before the interceptor
        // runs, so interceptors see a completed exchange.
        HttpRes res = new HttpRes(createConnection());
        // Only doOutput is reset; cookies, headers, proxy and timeouts carry over to the next
        // request.
        release();
        if (interceptor != null) {
            interceptor.intercept(this, res);
        }
        return res;
    }

    /**
     * base64编码
     *
     * @param input
     * @param charset
     * @return
     */
    private String base64(String input, String charset) {
        try {
            Base64.Encoder encoder = Base64.getEncoder();
            return new String(encoder.encode(input.getBytes(charset)), charset);
        } catch (UnsupportedEncodingException e) {
            throw new DoHttpException("base64编码失败");
        }
    }

    /**
     * Create connection base on the parameter that you give
     *
     * @return instance of HttpURLConnection
     */
    private HttpURLConnection createConnection() {
        try {
            if (proxy == null) {
                // Without a proxy the system default proxy selection applies.
                con = (HttpURLConnection) url.openConnection();
            } else {
                con = (HttpURLConnection) url.openConnection(proxy);
            }
            // config the connection
            config(con);
            // send post data
            if (doOutput) {
                // Body data is written only for POST and PUT, because config sets doOutput just
                // for those methods.
                setParam(con);
            }
            // Reading header fields forces the request to be sent, so this must come after
            // setParam has written the body.
            onComplete();
        } catch (IOException e) {
            // A failed send leaves no body bytes behind for the next request.
            out.reset();
            throw new DoHttpException(e);
        }
        return con;
    }

    private void onComplete() {
        // save responseHeaders
        resHeaders = con.getHeaderFields();
        // parse cookie and cache
        List<String> cookies = resHeaders.get("Set-Cookie");
        if (cookies != null && cookies.size() > 0) {
            String[] split;
            for (String cookieStr : cookies) {
                // Only the name=value part before the first ';' is kept; attributes such as Path
                // or Expires are dropped.
                cookieStr = cookieStr.split(";")[0];
                // The limit of 2 keeps '=' inside the value, so "t=a=b" stores value "a=b"; a bare
                // name stores an empty value.
                split = cookieStr.split("=", 2);
                cookieMap.put(split[0], split.length > 1 ? split[1] : "");
            }
        }
    }

    /**
     * send data to server that use method "post" and "put"
     *
     * @param con instance of HttpURLConnection
     */
    private void setParam(HttpURLConnection con) throws IOException {
        if (hasFileData) {
            // text data
            if (!postTextParam.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> entry : postTextParam.entrySet()) {
                    // Each text part is boundary line, disposition header, blank line, value,
                    // separated by CRLF.
                    sb.append("--").append(BOUNDARY).append(CRLF);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(CRLF);
                    sb.append(CRLF);
                    sb.append(entry.getValue()).append(CRLF);
                }
                // getBytes uses the platform default charset, so non-ASCII names or values depend
                // on the JVM setting.
                out.write(sb.toString().getBytes());
            }
            // file data
            for (Map.Entry<String, File> entry : postFileParam.entrySet()) {
                File file = entry.getValue();
                // Unknown extensions are sent as application/octet-stream.
                String contentType = getContentType(file.getName());
                StringBuilder sbf = new StringBuilder();
                sbf.append("--").append(BOUNDARY).append(CRLF);
                sbf.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\";");
                sbf.append("filename=\"").append(file.getName()).append("\"").append(CRLF);
                sbf.append("Content-Type: ").append(contentType).append(CRLF);
                sbf.append(CRLF);
                out.write(sbf.toString().getBytes());
                // The whole file is read into memory before sending, so large files need a
                // matching heap.
                out.write(getFileBytes(file));
                out.write(CRLF.getBytes());
            }
            // The closing delimiter has the extra "--" suffix that ends the multipart body.
            out.write(("--" + BOUNDARY + "--" + CRLF + CRLF).getBytes());
        } else {
            int cnt = 0;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : postTextParam.entrySet()) {
                if (cnt != 0) {
                    sb.append("&");
                }
                // Keys and values are URL-encoded as UTF-8, so '&', '=' or spaces stay inside them.
                sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
                cnt++;
            }
            out.write(sb.toString().getBytes());
        }
        // Writing to getOutputStream opens the request body; the buffer is then emptied so a later
        // call sends only its own bytes.
        out.writeTo(con.getOutputStream());
        out.flush();
        out.close();
        out.reset();
        // Params are cleared after each send, unlike headers and cookies, which persist.
        postTextParam.clear();
        postFileParam.clear();
        hasFileData = false;
    }

    private byte[] getFileBytes(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        try (FileInputStream in = new FileInputStream(file)) {
            int n;
            // 一边读一边写
            while ((n = in.read(b)) != -1) {
                out.write(b, 0, n);
            }
        } catch (IOException e) {
            throw new DoHttpException(e);
        }
        return out.toByteArray();
    }

    private String getContentType(String file) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(file);
        return contentType == null ? "application/octet-stream" : contentType;
    }

    /**
     * config connection
     *
     * @param con instance of HttpURLConnection
     */
    private void config(HttpURLConnection con) throws ProtocolException {
        // Must be set before the connection is used; it is skipped for plain form posts, which
        // then carry no Content-Type from this class.
        if (hasFileData) {
            // multipart/form-data (needed parameter)
            con.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
        }

        // the method of connection (needed)
        con.setRequestMethod(method);

        // doOutput (needed)
        doOutput = METHOD_POST.equalsIgnoreCase(method) || METHOD_PUT.equalsIgnoreCase(method);
        // doOutput must be decided here, before setParam, because createConnection checks it right
        // after config.
        con.setDoOutput(doOutput);

        con.setDoInput(true);

        con.setUseCaches(false);

        // set readTimeout like this:5 * 1000 which action five senconds.
        con.setReadTimeout(readTimeout);
        // set connectTimeout:
        con.setConnectTimeout(connectTimeout);

        // set cookie
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
            sb.append(entry.getKey()).
                    append("=").
                    append(entry.getValue()).
                    append(";");
        }
        // An empty Cookie header is still sent when no cookies are stored.
        con.setRequestProperty("Cookie", sb.toString());

        // set other header
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            String key = entry.getKey();
            List<String> valueList = entry.getValue();
            for (String value : valueList) {
                // setRequestProperty replaces earlier values for the same key, so only the last
                // list entry is kept.
                con.setRequestProperty(key, value);
            }
        }
    }

    /**
     * 下一次请求释放一些可以重用的参数 cache old : cookie proxy readTimeout connectTimeout
     */
    public void release() {
        doOutput = false;
    }

    private <T extends CharSequence> T notBlank(T argument, String name) {
        if (argument == null) throw new IllegalArgumentException(name + " 可能为null");
        if (argument.length() == 0)
            throw new IllegalArgumentException(name + " 可能为空");
        return argument;
    }

}
