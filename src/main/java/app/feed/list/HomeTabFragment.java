/*
 * Declares an empty Fragment subclass with no behaviour of its own.
 */
package app.feed.list;

import androidx.fragment.app.Fragment;

public class HomeTabFragment extends Fragment {
}
