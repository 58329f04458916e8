/*
 * Wraps an Apache XML-RPC client for the forum server's methods. Each public method builds its
 * parameters, sending free text as UTF-8 byte arrays, and goes through call, which handles the
 * failover to the secondary config. A successful login writes the credentials into both configs,
 * so later calls to either server are authenticated. The static helpers result and text turn a
 * returned struct's result fields and byte-array strings into a Result and Java strings.
 */
package app.core.api;

import android.content.Context;

import com.online.tv.app.R;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import app.core.util.Logger;

/**
 * XML-RPC calls to the forum server. Structs come back as HashMap, names as byte[]. A call that fails
 * on the primary URL with a transport error is tried again on the secondary URL.
 */
public class ForumClient {

    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    // The server's message for a failed call, or the standard error when it gave none.
    public static String errorMessage(Context context, Result<?> result) {
        return result != null && result.message != null && result.message.length() > 0
                ? result.message : context.getString(R.string.standard_error_message);
    }

    /**
     * One client serves both servers; each call passes the config to use, so the config set on the
     * client itself is only a default.
     */
    public XmlRpcClient client;
    public XmlRpcClientConfigImpl config;
    /**
     * Config for the secondary URL; null when none was given, which turns off failover in call.
     */
    public XmlRpcClientConfigImpl config2;

    public ForumClient(String url, String url2) throws MalformedURLException {
        config = newConfig(url);
        if (url2 != null) {
            config2 = newConfig(url2);
        }
        client = new XmlRpcClient();
        client.setConfig(config);
    }

    public static XmlRpcClientConfigImpl newConfig(String url) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        // With extensions off, requests use only standard XML-RPC types, without the library's
        // vendor additions.
        config.setEnabledForExtensions(false);
        return config;
    }

    public Object call(String method, Object... params) throws XmlRpcException {
        try {
            return client.execute(config, method, params);
        } catch (XmlRpcException ex) {
            // Only transport failures fail over: an HTTP transport error, or any error wrapping an
            // IOException. A fault answered by the server is rethrown at once, as is any error
            // when there is no secondary config. If the retry fails too, its exception reaches the
            // caller.
            if (config2 == null || !(ex instanceof XmlRpcHttpTransportException || ex.linkedException instanceof IOException)) {
                throw ex;
            }
            Logger.logException(ex);
            return client.execute(config2, method, params);
        }
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> callStruct(String method, Object... params) throws XmlRpcException {
        // The cast throws ClassCastException if the server answers with something other than a
        // struct.
        return (HashMap<String, Object>) call(method, params);
    }

    public HashMap<String, Object> getConfig() throws XmlRpcException {
        return callStruct("get_config");
    }

    public Object[] getForum() throws XmlRpcException {
        return (Object[]) call("get_forum");
    }

    public HashMap<String, Object> getTopic(String forumId, int page, int size) throws XmlRpcException {
        return callStruct("get_topic", forumId, page, size);
    }

    public HashMap<String, Object> searchTopic(String query, int page, int size) throws XmlRpcException {
        // The query is sent as byte[], which the library encodes as base64, so non-ASCII text
        // arrives as UTF-8 bytes.
        return callStruct("search_topic", bytes(query), page, size);
    }

    /** On success later calls carry the user name and password (HTTP basic authentication). */
    public HashMap<String, Object> login(String userName, String password) throws XmlRpcException {
        HashMap<String, Object> struct = callStruct("login", bytes(userName), bytes(password));
        // The credentials are stored only when result is exactly TRUE; a failed login leaves any
        // earlier credentials in place.
        if (Boolean.TRUE.equals(struct.get("result"))) {
            // Both configs get the credentials, so a call that fails over to the secondary server
            // is authenticated as well.
            for (XmlRpcClientConfigImpl c : new XmlRpcClientConfigImpl[] {config, config2}) {
                if (c == null) {
                    continue;
                }
                c.setBasicUserName(userName);
                c.setBasicPassword(password);
            }
        }
        return struct;
    }

    public HashMap<String, Object> getConversations(int page, int size) throws XmlRpcException {
        return callStruct("get_conversations", page, size);
    }

    public HashMap<String, Object> newConversation(String[] recipients, String subject, String body) throws XmlRpcException {
        Object[] names = new Object[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            names[i] = bytes(recipients[i]);
        }
        return callStruct("new_conversation", names, bytes(subject), bytes(body));
    }

    public HashMap<String, Object> getConversation(String conversationId) throws XmlRpcException {
        return callStruct("get_conversation", conversationId);
    }

    /** A Result whose success and message come from the struct's "result" and "result_text". */
    public static <T> Result<T> result(HashMap<String, Object> struct) {
        Result<T> result = new Result<T>();
        // A missing or non-Boolean result counts as failure; data is left null for the caller to
        // fill.
        result.success = Boolean.TRUE.equals(struct.get("result"));
        result.message = text(struct.get("result_text"));
        return result;
    }

    public static String text(Object value) {
        // A byte[] is decoded as UTF-8, a String passes through, and null stays null; any other
        // type throws ClassCastException.
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    public static byte[] bytes(String value) {
        // A null value throws NullPointerException, so callers must pass text.
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
