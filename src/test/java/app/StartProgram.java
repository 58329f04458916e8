/*
 * Prints instead of asserting: after launching, refreshing the home list and waiting, it writes
 * the toolbar title, every module list entry and the visible text of each laid-out home row to
 * standard output.
 */
package app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.online.tv.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.list.FeedArticleListFragment;

/**
 * The README's start command: the stub server plus MainActivity launched as the launcher does, a pull to
 * refresh, then what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        MainActivity activity = TestSupport.launch().get();
        FeedArticleListFragment home = (FeedArticleListFragment) TestSupport.content(activity);
        home.onRefresh();
        // The second wait covers work queued after the first one returned.
        TestSupport.idle();
        TestSupport.idle();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Modules:");
        ListView modules = activity.findViewById(R.id.module_list);
        for (int i = 0; i < modules.getAdapter().getCount(); i++) {
            System.out.println("  " + modules.getAdapter().getItem(i));
        }
        System.out.println("Home list:");
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        // Only the children currently laid out are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            print(list.getChildAt(i));
        }
    }

    public static void print(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        // Rows with no visible text print nothing.
        if (text.length() > 0) {
            System.out.println("  " + text);
        }
    }

    public static void collect(View view, StringBuilder text) {
        // A hidden view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined in tree order, for example "Title" then "Feed" gives "Title |
            // Feed"; a TextView's children, if any, are not visited.
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
