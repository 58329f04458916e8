// Stand-in for the forum's XML-RPC server and the feed/media web hosts (tests and the start only).
// One JDK HttpServer on 127.0.0.1: /forum answers XML-RPC from the state held below, /feeds/<name> serves
// stubs/feeds/<name> with {base} replaced by baseUrl(), /media/<name> serves a generated 64 KiB payload.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer implements XmlRpcHandler {

    public static class Forum {
        public String id, name, url = "";
        public boolean isCategory, canRead = true;
        public List<Forum> children = new ArrayList<>();
    }

    public static class Topic {
        public String id, forumId, title;
    }

    public static class User {
        public String id, name, password, iconUrl;
    }

    public static class Message {
        public String id, authorId, content;
        public Date time;
    }

    public static class Conversation {
        public String id, subject;
        public List<User> participants = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
    }

    /** Makes get_conversations answer result false with a message. */
    public volatile boolean failConversations;
    public final List<Forum> forums = new ArrayList<>();
    public final List<Topic> topics = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    /** Newest first. */
    public final List<Conversation> conversations = new ArrayList<>();
    public final byte[] media = new byte[64 * 1024];

    private HttpServer httpServer;
    private ExecutorService executor;
    private final XmlRpcStreamServer xmlRpcServer = new XmlRpcStreamServer() {};
    private int nextId = 1000;

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        stub.xmlRpcServer.setHandlerMapping(name -> stub);
        stub.fill();
        stub.httpServer.createContext("/forum", stub::handleForum);
        stub.httpServer.createContext("/feeds/", stub::handleFeed);
        stub.httpServer.createContext("/media/", stub::handleMedia);
        stub.executor = Executors.newCachedThreadPool();
        stub.httpServer.setExecutor(stub.executor);
        stub.httpServer.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    private void fill() {
        for (int i = 0; i < media.length; i++) media[i] = (byte) (i % 251);

        addUser("1", "alice", "secret", baseUrl() + "/media/alice.png");
        addUser("2", "bob", "hunter2", "");
        addUser("3", "carol", "pass3", "");

        Forum general = addForum(null, "1", "General", true, 0);
        addForum(general, "11", "Announcements", false, 3);
        Forum help = addForum(general, "12", "Help", false, 2);
        addForum(help, "121", "Setup", false, 4);
        addForum(help, "122", "Playback", false, 3);
        addForum(general, "13", "Website", false, 0).url = baseUrl() + "/media/website.html";
        Forum community = addForum(null, "2", "Community", true, 0);
        addForum(community, "21", "Off topic", false, 45);
        addForum(community, "22", "Staff room", false, 2).canRead = false;

        // 26 conversations, three hours apart, the newest first
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int i = 1; i <= 26; i++) {
            User author = users.get(i % 3);
            User other = users.get((i + 1) % 3);
            Conversation conversation = new Conversation();
            conversation.id = String.valueOf(i);
            conversation.subject = "Conversation " + i;
            conversation.participants.add(author);
            conversation.participants.add(other);
            Date time = new Date(now - i * 3L * 3600 * 1000);
            conversation.messages.add(newMessage(author, "Hello from " + author.name + " (" + i + ")", new Date(time.getTime() - 60000)));
            conversation.messages.add(newMessage(other, "Reply from " + other.name + " (" + i + ")", time));
            conversations.add(conversation);
        }
    }

    private void addUser(String id, String name, String password, String iconUrl) {
        User user = new User();
        user.id = id;
        user.name = name;
        user.password = password;
        user.iconUrl = iconUrl;
        users.add(user);
    }

    private Forum addForum(Forum parent, String id, String name, boolean isCategory, int topicCount) {
        Forum forum = new Forum();
        forum.id = id;
        forum.name = name;
        forum.isCategory = isCategory;
        (parent == null ? forums : parent.children).add(forum);
        for (int i = 1; i <= topicCount; i++) {
            Topic topic = new Topic();
            topic.id = id + "-" + i;
            topic.forumId = id;
            topic.title = name + " topic " + i;
            topics.add(topic);
        }
        return forum;
    }

    private Message newMessage(User author, String content, Date time) {
        Message message = new Message();
        message.id = String.valueOf(nextId++);
        message.authorId = author.id;
        message.content = content;
        message.time = time;
        return message;
    }

    //region XML-RPC
    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        switch (request.getMethodName()) {
            case "get_config":
                return map("is_open", true, "can_search", true, "guest_search", true,
                        "access_restricted", true, "has_permissions", true);
            case "get_forum":
                return forumStructs(forums);
            case "get_topic":
                return getTopic((String) request.getParameter(0), (Integer) request.getParameter(1), (Integer) request.getParameter(2));
            case "search_topic":
                return searchTopic(text(request.getParameter(0)), (Integer) request.getParameter(1), (Integer) request.getParameter(2));
            case "login":
                return login(text(request.getParameter(0)), text(request.getParameter(1)));
            case "get_conversations":
                return getConversations((Integer) request.getParameter(0), (Integer) request.getParameter(1));
            case "new_conversation":
                return newConversation(signedInUser(request), (Object[]) request.getParameter(0),
                        text(request.getParameter(1)), text(request.getParameter(2)));
            case "get_conversation":
                return getConversation((String) request.getParameter(0));
            default:
                throw new XmlRpcException(0, "Unknown method " + request.getMethodName());
        }
    }

    private Object[] forumStructs(List<Forum> list) {
        Object[] structs = new Object[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Forum forum = list.get(i);
            HashMap<String, Object> struct = map("forum_id", forum.id, "forum_name", bytes(forum.name),
                    "sub_only", forum.isCategory, "url", forum.url, "can_read", forum.canRead);
            if (!forum.children.isEmpty()) struct.put("child", forumStructs(forum.children));
            structs[i] = struct;
        }
        return structs;
    }

    private HashMap<String, Object> getTopic(String forumId, int page, int size) {
        Forum forum = findForum(forums, forumId);
        if (forum == null) return failure("Forum not found");
        if (!forum.canRead) return failure("You do not have permission to read this forum");
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.forumId.equals(forumId)) found.add(topic);
        }
        return topicPage(found, page, size);
    }

    private HashMap<String, Object> searchTopic(String query, int page, int size) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics) {
            if (findForum(forums, topic.forumId).canRead && topic.title.toLowerCase().contains(query.toLowerCase())) found.add(topic);
        }
        return topicPage(found, page, size);
    }

    private HashMap<String, Object> topicPage(List<Topic> found, int page, int size) {
        List<Object> structs = new ArrayList<>();
        for (Topic topic : page(found, page, size)) {
            structs.add(map("topic_id", topic.id, "forum_id", topic.forumId, "topic_title", bytes(topic.title)));
        }
        return map("result", true, "total_topic_num", found.size(), "topics", structs.toArray());
    }

    private HashMap<String, Object> login(String name, String password) {
        User user = findUser(name);
        if (user == null || !user.password.equals(password)) return failure("Incorrect user name or password");
        return map("result", true, "user_id", user.id, "username", bytes(user.name));
    }

    private HashMap<String, Object> getConversations(int page, int size) {
        if (failConversations) return failure("Conversations are not available right now");
        List<Object> structs = new ArrayList<>();
        for (Conversation conversation : page(conversations, page, size)) {
            structs.add(map("conv_id", conversation.id, "conv_subject", bytes(conversation.subject),
                    "author_id", conversation.messages.get(0).authorId, "participants", participants(conversation),
                    "last_conv_time", conversation.messages.get(conversation.messages.size() - 1).time));
        }
        return map("result", true, "total_conversation_num", conversations.size(), "list", structs.toArray());
    }

    private HashMap<String, Object> newConversation(User user, Object[] recipients, String subject, String body) {
        if (user == null) return failure("Please sign in first");
        Conversation conversation = new Conversation();
        conversation.id = String.valueOf(nextId++);
        conversation.subject = subject;
        conversation.participants.add(user);
        for (Object recipient : recipients) {
            User other = findUser(text(recipient));
            if (other == null) return failure("Unknown user: " + text(recipient));
            conversation.participants.add(other);
        }
        conversation.messages.add(newMessage(user, body, new Date(System.currentTimeMillis() / 1000 * 1000)));
        conversations.add(0, conversation);
        return map("result", true, "conv_id", conversation.id);
    }

    private HashMap<String, Object> getConversation(String id) {
        for (Conversation conversation : conversations) {
            if (!conversation.id.equals(id)) continue;
            List<Object> structs = new ArrayList<>();
            for (Message message : conversation.messages) {
                structs.add(map("msg_id", message.id, "msg_author_id", message.authorId,
                        "msg_content", bytes(message.content), "post_time", message.time));
            }
            return map("result", true, "conv_id", conversation.id, "conv_subject", bytes(conversation.subject),
                    "participants", participants(conversation), "list", structs.toArray());
        }
        return failure("Conversation not found");
    }

    private HashMap<String, Object> participants(Conversation conversation) {
        HashMap<String, Object> participants = new HashMap<>();
        for (User user : conversation.participants) {
            participants.put(user.id, map("username", bytes(user.name), "icon_url", user.iconUrl));
        }
        return participants;
    }

    /** The user whose name and password came with the request (HTTP basic authentication), or null. */
    private User signedInUser(XmlRpcRequest request) {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        User user = findUser(config.getBasicUserName());
        return user != null && user.password.equals(config.getBasicPassword()) ? user : null;
    }

    private User findUser(String name) {
        for (User user : users) {
            if (user.name.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    private static Forum findForum(List<Forum> list, String id) {
        for (Forum forum : list) {
            if (forum.id.equals(id)) return forum;
            Forum child = findForum(forum.children, id);
            if (child != null) return child;
        }
        return null;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(Math.max(page, 0) * size, all.size());
        return all.subList(from, Math.min(from + size, all.size()));
    }

    private static HashMap<String, Object> failure(String message) {
        return map("result", false, "result_text", bytes(message));
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }
    //endregion

    //region HTTP
    private void handleForum(HttpExchange exchange) throws IOException {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            config.setBasicUserName(pair[0]);
            config.setBasicPassword(pair.length > 1 ? pair[1] : "");
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            xmlRpcServer.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() { return in; }
                public OutputStream newOutputStream() { return out; }
                public void close() { }
            });
        } catch (XmlRpcException ex) {
            throw new IOException(ex);
        }
        send(exchange, 200, "text/xml", out.toByteArray());
    }

    private void handleFeed(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs", "feeds", exchange.getRequestURI().getPath().substring("/feeds/".length()));
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", bytes("Not found"));
            return;
        }
        String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", baseUrl());
        send(exchange, 200, "application/xml; charset=utf-8", bytes(body));
    }

    /**
     * Every path under /media/ gets the same generated 64 KiB payload, with only an .mp3 ending
     * changing the content type, whereas a real web host serves the contents of the file that was
     * named.
     */
    private void handleMedia(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestURI().getPath().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = media.length - 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            from = Integer.parseInt(parts[0]);
            if (parts.length > 1 && !parts[1].isEmpty()) to = Math.min(to, Integer.parseInt(parts[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
        }
        send(exchange, range != null ? 206 : 200, type, Arrays.copyOfRange(media, from, to + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    //endregion
}
