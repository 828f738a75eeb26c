/*
 * Turns lifecycle and visible-hint changes into one pair of callbacks. onVisible runs when the
 * fragment is both resumed and hinted visible, and onInvisible runs when either condition stops
 * holding. mResumed keeps hint changes made while paused from firing callbacks. The overrides are
 * final, so subclasses cannot bypass this bookkeeping.
 */
package com.multi.downloader;

import android.app.Fragment;

public abstract class UserVisibleHintFragment extends Fragment {

    private boolean mResumed;

    @Override
    public final void setUserVisibleHint(final boolean isVisibleToUser) {
        // The comparison runs before super updates the hint, so getUserVisibleHint still returns
        // the old value here.
        final boolean isVisibleChanged = mResumed && (isVisibleToUser != getUserVisibleHint());
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleChanged) {
            if (isVisibleToUser) {
                onVisible();
            } else {
                onInvisible();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.mResumed = true;
        if (getUserVisibleHint()) {
            onVisible();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.mResumed = false;
        // onInvisible runs only when the hint was visible, which pairs it with the onVisible from
        // onResume.
        if (getUserVisibleHint()) {
            onInvisible();
        }
    }

    protected abstract void onVisible();
    protected abstract void onInvisible();

}
