package com.ixretec.android.nvlisten.module;

import android.content.Context;
import android.text.TextUtils;

import com.ixretec.android.nvlisten.util.JSONUtils;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Base of the server calls. A subclass sets method, builds the form string with fixParams,
 * encodeParam and createSign, and sends it; the response comes back in onFinish under the method
 * name, and the subclass ends by calling sendMessage, which tells that method's listener.
 */
public abstract class Module {
    /**
     * System property that points every request at another server, e.g. "http://127.0.0.1:8090/".
     * Its scheme, host and port replace those of address; unset, address is used as given.
     */
    private static final String KEY_SERVER = "nvlisten.server";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final String NETWORK_ERROR_MESSAGE = "网络连接失败，请检查网络设置。";

    protected String moduleName;
    protected String address;
    protected Context currentContext;
    protected int mediaId;
    protected String method;
    /**
     * The body of the last response.
     */
    protected String result;
    protected int errorCode;
    protected String errorMessage = "";

    private HashMap<String, ResultListener> listeners = new HashMap<String, ResultListener>();

    /**
     * Parses a response that arrived under the name method. Implementations end in sendMessage.
     */
    protected abstract void onFinish(String method, String result);

    protected void addListener(String method, ResultListener listener) {
        listeners.put(method, listener);
    }

    /**
     * Calls the listener of method, if any, with the current error code and message.
     */
    protected void sendMessage(String method) {
        ResultListener listener = listeners.get(method);
        if (listener != null) {
            listener.onFinish(errorCode, errorMessage);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Gives "&name=value" with the value URL-encoded as UTF-8; an empty or null value gives
     * "&name=" when canBeEmpty. Otherwise an empty value gives "", sets error 1 with message and
     * tells the listener of the current method.
     */
    protected String encodeParam(String name, String value, boolean canBeEmpty, String message) {
        if (TextUtils.isEmpty(value)) {
            if (!canBeEmpty) {
                errorCode = 1;
                errorMessage = message;
                sendMessage(method);
                return "";
            }
            value = "";
        }
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "&" + name + "=" + value;
    }

    /**
     * Appends encodeParam of each name and value to out, stopping at the first one that fails.
     */
    protected void encodeParams(String[] names, String[] values, boolean canBeEmpty, StringBuffer out) {
        for (int i = 0; i < names.length; i++) {
            String param = encodeParam(names[i], values[i], canBeEmpty, names[i] + "不能为空。");
            if (param.equals("")) {
                return;
            }
            out.append(param);
        }
    }

    /**
     * Opens the form string: "method=<method>", then "&module=<moduleName>" when one is set.
     */
    protected String fixParams() {
        String data = "method=" + method;
        if (!TextUtils.isEmpty(moduleName)) {
            data += "&module=" + moduleName;
        }
        return data;
    }

    /**
     * Returns "sign=" and the MD5 of data as 32 lower-case hex digits.
     */
    protected String createSign(String data) {
        StringBuilder sign = new StringBuilder("sign=");
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
            for (byte b : digest) {
                sign.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sign.toString();
    }

    /**
     * Reads code and message from the body. An empty or non-JSON body means the connection
     * failed: error 1 with a network-failure message.
     */
    protected void resolveErrorCode(String result) {
        JSONObject json = JSONUtils.createJSONObject(result);
        if (json == null) {
            errorCode = 1;
            errorMessage = NETWORK_ERROR_MESSAGE;
            return;
        }
        errorCode = JSONUtils.resolveInt(json, KEY_CODE);
        errorMessage = JSONUtils.resolveString(json, KEY_MESSAGE);
    }

    /**
     * Sends data to address (POST when post) under the current method name. The connection is made
     * on the calling thread, whose looper then receives the result; onFinish gets the name the
     * connection hands back, since method may have changed meanwhile.
     */
    protected void send(String data, boolean post) {
        NetworkConnection connection = new NetworkConnection(serverAddress(address), currentContext, mediaId);
        connection.setPost(post);
        connection.connect(method, data, new NetworkConnection.NetworkConnectionListener() {
            @Override
            public void onResult(String name, String body) {
                result = body;
                resolveErrorCode(result);
                onFinish(name, result);
            }
        });
    }

    /**
     * Applies the nvlisten.server property to address.
     */
    private static String serverAddress(String address) {
        String server = System.getProperty(KEY_SERVER);
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(address)) {
            return address;
        }
        try {
            URL base = new URL(server);
            URL url = new URL(address);
            return new URL(base.getProtocol(), base.getHost(), base.getPort(), url.getFile()).toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return address;
        }
    }

    /**
     * Told when a call ends: code 0 is success, otherwise message says why.
     */
    public interface ResultListener {
        void onFinish(int code, String message);
    }
}
