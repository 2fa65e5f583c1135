package com.welsazo.android.streamzoo;

/**
 * What the host activities offer to their list fragments: the ActivityDelegate, the load
 * hook (setFragmentAnimation, which subclasses override to fetch the current page) and the
 * refresh, message, page and back hooks of the screen.
 */
public interface ActivityCallbacks {

    ActivityDelegate getDelegate();

    /** Reloads the screen's content from the first page. */
    void refreshContent();

    /** Fetches the current page when the host is ready; the flag is passed on to the request. */
    void setFragmentAnimation(boolean animate);

    void onMessage(int what, String message);

    void onSelectionChanged(int index);

    void onPageChanged(int page);

    /** Calls setFragmentAnimation with the host's current flag, i.e. loads the next page. */
    void applyAnimationFlag();

    void refreshListFragment();

    void handleBackPress();

    void setAnimateFragments(boolean animate);
}
