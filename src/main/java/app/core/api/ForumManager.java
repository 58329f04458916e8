/*
 * Turns the forum server's XML-RPC structs into the app's forum models and keeps per-module state.
 * Every fetching method first goes through getClient, which loads the module if needed and builds
 * the shared ForumClient from its cloud URLs. The answers are mapped into topic, conversation or
 * message lists inside a ForumClient.Result, whose data is set only on success. Loaded forums and
 * config are stored on the module's ModuleData, and a successful sign-in fills the module's
 * ForumSession. The cache getters and the client setup are synchronized.
 */
package app.core.api;

import com.appyet.context.ApplicationContext;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationList;
import app.core.model.forum.ConversationMessage;
import app.core.model.forum.ForumSession;
import app.core.model.forum.Topic;
import app.data.model.ForumModel;
import app.data.model.ModuleData;

/**
 * Forum data per module. The ModuleData and ForumSession objects are created once per module and only
 * filled or emptied afterwards, because the screens keep the objects they were first given.
 */
public class ForumManager {

    public ApplicationContext appContext;
    /**
     * A single client serves every module: it is built from the settings of whichever module first
     * reaches getClient and stays until initialize is called again.
     */
    public ForumClient client;
    public final HashMap<Long, ModuleData> moduleDataById = new HashMap<Long, ModuleData>();
    public final HashMap<Long, ForumSession> sessionsById = new HashMap<Long, ForumSession>();

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized ModuleData getModuleData(long moduleId) {
        // Synchronized, so two threads asking for a new id cannot create two objects and hand out
        // different ones.
        return moduleDataById.computeIfAbsent(moduleId, new Function<Long, ModuleData>() {
            @Override
            public ModuleData apply(Long id) {
                return new ModuleData();
            }
        });
    }

    public synchronized ForumSession getForumSession(long moduleId) {
        return sessionsById.computeIfAbsent(moduleId, new Function<Long, ForumSession>() {
            @Override
            public ForumSession apply(Long id) {
                return new ForumSession();
            }
        });
    }

    public ForumModel getForum(long moduleId, String forumId) {
        List<ForumModel> forums = getModuleData(moduleId).forums;
        // Null until loadForums has run, or after clearCache; in both cases, as for an unknown id,
        // the result is null.
        if (forums != null) {
            for (ForumModel forum : forums) {
                // A linear search over the flattened list, so sub-forums at any depth are found.
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Forgets the loaded forums. */
    public void clearCache(long moduleId) {
        getModuleData(moduleId).forums = null;
    }

    /** Forgets the forum config, so the next load asks the server again. */
    public void clearData(long moduleId) {
        getModuleData(moduleId).forumConfig = null;
    }

    public void loadModule(long moduleId) {
        // Replaces only the module on the existing ModuleData; the forums and config stay.
        getModuleData(moduleId).module = appContext.database.getModule(moduleId);
    }

    public boolean isInitialized() {
        return client != null;
    }

    public synchronized void initialize(String url, String url2) throws MalformedURLException {
        // A new client carries no login credentials, so an earlier sign-in has to be repeated on
        // it.
        client = new ForumClient(url, url2);
    }

    /** The client; the screens other than the forum list may come first, so it is set up here then. */
    public synchronized ForumClient getClient(long moduleId) throws Exception {
        if (!isInitialized()) {
            ModuleData moduleData = getModuleData(moduleId);
            // CloudService reads the URLs from the module's JsonData, so the module must be loaded
            // before initialize.
            if (moduleData.module == null) {
                loadModule(moduleId);
            }
            initialize(appContext.cloudService.getPrimaryCloudUrl(moduleData), appContext.cloudService.getSecondaryCloudUrl(moduleData));
        }
        return client;
    }

    public void loadForumConfig(long moduleId) throws Exception {
        // ModuleData's search, permission and access checks read the stored struct.
        getModuleData(moduleId).forumConfig = getClient(moduleId).getConfig();
    }

    /** Flattens the server's forum tree; top-level forums get parentId "-1". */
    public void loadForums(long moduleId) throws Exception {
        List<ForumModel> forums = new ArrayList<ForumModel>();
        // The list is stored only after the whole tree has been read, so a failed call leaves the
        // previous list in place.
        addForums(forums, getClient(moduleId).getForum(), "-1");
        getModuleData(moduleId).forums = forums;
    }

    @SuppressWarnings("unchecked")
    public void addForums(List<ForumModel> forums, Object[] structs, String parentId) {
        // Depth-first, with each forum added before its children: a tree of A with child B,
        // followed by C, gives the list A (parent -1), B (parent A), C (parent -1).
        for (Object item : structs) {
            HashMap<String, Object> struct = (HashMap<String, Object>) item;
            ForumModel forum = new ForumModel();
            forum.id = (String) struct.get("forum_id");
            forum.parentId = parentId;
            forum.title = ForumClient.text(struct.get("forum_name"));
            forum.url = (String) struct.get("url");
            // A forum is a category only when sub_only is TRUE, and readable unless can_read is
            // explicitly FALSE, so a missing flag means readable.
            forum.isCategory = Boolean.TRUE.equals(struct.get("sub_only"));
            forum.canRead = !Boolean.FALSE.equals(struct.get("can_read"));
            forums.add(forum);
            if (struct.get("child") != null) {
                addForums(forums, (Object[]) struct.get("child"), forum.id);
            }
        }
    }

    public ForumClient.Result<List<Topic>> getTopics(long moduleId, String forumId, int page, int size) throws Exception {
        return toTopics(getClient(moduleId).getTopic(forumId, page, size));
    }

    public ForumClient.Result<List<Topic>> searchTopics(long moduleId, String query, int page, int size) throws Exception {
        return toTopics(getClient(moduleId).searchTopic(query, page, size));
    }

    @SuppressWarnings("unchecked")
    public ForumClient.Result<List<Topic>> toTopics(HashMap<String, Object> struct) {
        // On failure data stays null and the caller reads the message; on success the topics array
        // must be present, and its order is kept.
        ForumClient.Result<List<Topic>> result = ForumClient.result(struct);
        if (result.success) {
            result.data = new ArrayList<Topic>();
            for (Object item : (Object[]) struct.get("topics")) {
                HashMap<String, Object> topicStruct = (HashMap<String, Object>) item;
                Topic topic = new Topic();
                topic.id = (String) topicStruct.get("topic_id");
                topic.title = ForumClient.text(topicStruct.get("topic_title"));
                result.data.add(topic);
            }
        }
        return result;
    }

    public ForumClient.Result<ForumSession> signIn(long moduleId, String userName, String password) throws Exception {
        HashMap<String, Object> struct = getClient(moduleId).login(userName, password);
        ForumClient.Result<ForumSession> result = ForumClient.result(struct);
        if (result.success) {
            // The module's shared session object is filled in place, so screens holding it see the
            // new user; a failed login leaves it unchanged.
            result.data = getForumSession(moduleId);
            // The name comes from the server's answer, not from what was typed.
            result.data.userName = ForumClient.text(struct.get("username"));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ForumClient.Result<ConversationList> getConversations(long moduleId, int page, int size) throws Exception {
        HashMap<String, Object> struct = getClient(moduleId).getConversations(page, size);
        ForumClient.Result<ConversationList> result = ForumClient.result(struct);
        if (result.success) {
            result.data = new ConversationList();
            result.data.conversations = new ArrayList<Conversation>();
            for (Object item : (Object[]) struct.get("list")) {
                HashMap<String, Object> conversationStruct = (HashMap<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = (String) conversationStruct.get("conv_id");
                conversation.title = ForumClient.text(conversationStruct.get("conv_subject"));
                conversation.authorId = (String) conversationStruct.get("author_id");
                // The participants stay as the raw struct map, keyed by author id.
                conversation.participants = (HashMap<String, Object>) conversationStruct.get("participants");
                // The library maps XML-RPC dateTime values to java.util.Date.
                conversation.time = (Date) conversationStruct.get("last_conv_time");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Result data: the new conversation's id. */
    public ForumClient.Result<String> newConversation(long moduleId, String recipient, String subject, String message) throws Exception {
        // The client takes an array of recipients; this method always sends to exactly one.
        HashMap<String, Object> struct = getClient(moduleId).newConversation(new String[] {recipient}, subject, message);
        ForumClient.Result<String> result = ForumClient.result(struct);
        if (result.success) {
            result.data = (String) struct.get("conv_id");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ForumClient.Result<List<ConversationMessage>> getMessages(long moduleId, String conversationId) throws Exception {
        HashMap<String, Object> struct = getClient(moduleId).getConversation(conversationId);
        ForumClient.Result<List<ConversationMessage>> result = ForumClient.result(struct);
        if (result.success) {
            HashMap<String, Object> participants = (HashMap<String, Object>) struct.get("participants");
            result.data = new ArrayList<ConversationMessage>();
            for (Object item : (Object[]) struct.get("list")) {
                HashMap<String, Object> messageStruct = (HashMap<String, Object>) item;
                ConversationMessage message = new ConversationMessage();
                // Starts as the author id and is replaced by the participant's user name when the
                // participants map has that id; otherwise the id is shown.
                message.authorName = (String) messageStruct.get("msg_author_id");
                HashMap<String, Object> user = (HashMap<String, Object>) participants.get(message.authorName);
                if (user != null) {
                    message.authorName = ForumClient.text(user.get("username"));
                }
                message.content = ForumClient.text(messageStruct.get("msg_content"));
                result.data.add(message);
            }
        }
        return result;
    }
}
