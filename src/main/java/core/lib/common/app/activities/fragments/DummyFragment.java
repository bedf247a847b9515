package core.lib.common.app.activities.fragments;

import androidx.fragment.app.Fragment;

/**
 * An empty placeholder fragment.
 */
public class DummyFragment extends Fragment {
}
