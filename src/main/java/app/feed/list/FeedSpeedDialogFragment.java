/*
 * Builds a single-choice alert from two parallel resource arrays. The entries array gives the
 * labels shown. The values array gives the strings compared with module.getLayout() and passed to
 * the listener, matched by index. The caller sets module and listener on the public fields before
 * showing the dialog.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.online.tv.app.R;

import java.util.Arrays;

/**
 * The layout dialog: lists the layout names, the module's current one checked, and hands the
 * choice to the listener.
 */
public class FeedSpeedDialogFragment extends DialogFragment {

    public interface SpeedChangeListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public SpeedChangeListener listener;
    public DialogInterface.OnDismissListener onDismissListener;

    public static FeedSpeedDialogFragment newInstance() {
        return new FeedSpeedDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.feed_layout_values);
        // indexOf gives -1 both when module is null and when its layout is not in the values
        // array. A -1 leaves no row checked.
        int checked = module != null ? Arrays.asList(layouts).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.feed_layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A dialog recreated by the system has no listener; it just closes.
                        if (listener != null) {
                            // which indexes the entries array, so the values array must list the
                            // same layouts in the same order.
                            listener.onLayoutSelected(layouts[which]);
                        }
                        // Every tap closes the dialog, so onDismiss below also fires.
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismiss handling, whether the dialog closed by a choice or
        // by cancel.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
