package com.quaronia.library.framework;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.minelix.ams501.util.AppLog;

/**
 * Base for screens that inflate getLayoutId() and set themselves up in onViewCreated(View). Like
 * AbsDialogFragment, the flags below are true until the matching lifecycle callback runs.
 */
public abstract class AbsSupportFragment extends Fragment {

    /**
     * Stays true until onCreateView runs, and becomes true again in onDestroyView. Callbacks and
     * posted messages that arrive after the view is gone check it and return.
     */
    public boolean viewDestroyed = true;

    /**
     * True until the first onResume, and set again on pause.
     */
    public boolean paused = true;

    public abstract String getFragmentName();

    public abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A reattached fragment reads as having no view until onCreateView runs.
        viewDestroyed = true;
    }

    /**
     * The layout kept by a persistent screen (see isPersistent); null until the first onCreateView.
     */
    public View persistentView;

    /**
     * A persistent screen keeps its inflated layout when its view is destroyed, and the next
     * onCreateView hands the same layout back instead of inflating a new one. Off by default.
     */
    protected boolean isPersistent() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isPersistent() && persistentView != null) {
            // A view can have only one parent, so it leaves its old container first.
            if (persistentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) persistentView.getParent()).removeView(persistentView);
            }
            viewDestroyed = false;
            return persistentView;
        }
        View rootView = inflater.inflate(getLayoutId(), container, false);
        if (isPersistent()) {
            persistentView = rootView;
        }
        viewDestroyed = false;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once getView() returns the inflated layout.
        onViewCreated(view);
    }

    /**
     * Subclasses find their views and start their work here.
     */
    public void onViewCreated(View view) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug("AbsSupportFragment", String.format("%s onDestroyView", getFragmentName()));
        viewDestroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }
}
