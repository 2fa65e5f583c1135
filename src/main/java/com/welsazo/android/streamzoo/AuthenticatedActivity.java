package com.welsazo.android.streamzoo;

/**
 * What the base activities offer to the helper, the callbacks and the tab hosts: the navigation
 * helper, and the refresh, reset, load and link hooks of the current screen.
 */
public interface AuthenticatedActivity {

    NavigationHelper getHelper();

    void refreshHelper();

    void resetPaging();

    void initHelper();

    long getHelperId();

    void setAutoLoad(boolean auto);

    void onStateChanged(int state);

    void onProgress(int value);
}
