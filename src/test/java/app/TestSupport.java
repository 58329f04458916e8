package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.online.tv.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.common.AppAsyncTask;
import stubs.StubServer;

/** Shared by the tests: the stub server, MainActivity launched as the launcher does, and waiting for background work. */
public class TestSupport {

    public static StubServer server;

    public static StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return server;
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        // A new test: work left over from an earlier test's application no longer counts.
        AppAsyncTask.UNFINISHED.set(0);
        // The download manager made for an earlier test's application goes with it.
        if (ExoDownLoadManger.getSingle() != null) {
            ExoDownLoadManger.getSingle().release();
        }
        ExoDownLoadManger.init(app());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ServerUrl", server().baseUrl()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Waits until no AppAsyncTask runs and the main looper has nothing due. */
    public static void idle() {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (AppAsyncTask.UNFINISHED.get() <= 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }
}
