package app.core.listener;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

// Names the fragment whose child back stack MainActivity pops on Back before its own.
public class ParentFragmentChangeListener {

    public MainActivity mainActivity;
    public Fragment fragment;

    public ParentFragmentChangeListener(MainActivity mainActivity, Fragment fragment) {
        this.mainActivity = mainActivity;
        this.fragment = fragment;
    }
}
