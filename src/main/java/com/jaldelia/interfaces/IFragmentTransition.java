/*
 * Lets a caller ask its host to swap in a fragment under a given tag.
 */
package com.jaldelia.interfaces;

import android.support.v4.app.Fragment;

public interface IFragmentTransition {
    void replaceFragment(Fragment fragment, String tag);
}
