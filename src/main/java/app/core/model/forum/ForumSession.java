package app.core.model.forum;

/** One module's sign-in state; userName is set once the server accepted the login. */
public class ForumSession {
    public String userName;

    public boolean isSignedIn() {
        return userName != null;
    }
}
