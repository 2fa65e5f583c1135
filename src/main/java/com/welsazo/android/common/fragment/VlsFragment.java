/*
 * Base fragment that resolves its host activity, listens for broadcasts chosen by subclasses and
 * forwards page events to that activity. getHostActivity returns an activity given through
 * setActivity, or else caches getActivity() on first use, and the other members reach the activity
 * through it. Receivers are registered in onActivityCreated for each action from getFilterActions
 * and removed in onDestroy.
 */
package com.welsazo.android.common.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.welsazo.android.api.ImageLoader;

public class VlsFragment extends Fragment {
    protected VlsFragment self = this;

    /**
     * Null when the host activity does not implement PageListener, which makes both notify methods
     * do nothing.
     */
    private PageListener getListener() {
        if (getHostActivity() instanceof  PageListener) {
            return (PageListener)activity;
        }

        return null;
    }

    public interface PageListener {
        void onPageSelected(VlsFragment fragment, int pageNumber, boolean direction);
        void onPageChanged(VlsFragment fragment, int pageNumber);
    }

    protected BroadcastReceiver receiver = null;
    private FragmentActivity activity;

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentActivity getHostActivity() {
        if (this.activity == null) {
            this.activity = getActivity();
        }

        return this.activity;
    }

    public ImageLoader getAppHelper() {
        return ImageLoader.getInstance(getHostActivity());
    }

    public String getAppPackage() {
        return getHostActivity().getPackageName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerReceivers();
    }

    protected void registerReceivers() {
        String[] actions = getFilterActions();
        if (actions != null) {
            // One receiver object serves every action; each action gets its own IntentFilter
            // registration and each delivery goes to onReceived.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        onReceived(context, intent);
                    }
                };
            }

            for (String action : actions) {
                getHostActivity().registerReceiver(receiver, new IntentFilter(action));
            }
        }
    }

    protected void unregisterReceivers() {
        // A single unregisterReceiver call removes every filter registered for this receiver.
        if (getFilterActions() != null && receiver != null) {
            getHostActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Null means no receiver is registered; subclasses return action names to receive broadcasts.
     */
    public String[] getFilterActions() {
        return null;
    }

    public void onReceived(Context context, Intent intent) {

    }

    public void notifyPageSelected(VlsFragment fragment, int pageNumber, boolean direction) {
        if (getListener() != null) {
            getListener().onPageSelected(fragment, pageNumber, direction);
        }
    }

    public void notifyPageChanged(VlsFragment fragment, int pageNumber) {
        if (getListener() != null) {
            getListener().onPageChanged(fragment, pageNumber);
        }
    }
}
