/*
 * Gives fragments a callback they can set by chaining, a log tag and a back action that forwards
 * to the host activity.
 */
package com.iot.tn.app.base;

import android.support.v4.app.Fragment;

import com.iot.tn.app.base.listener.FragmentCallBack;

public class BaseFragment extends Fragment {
    /**
     * Holds the same value in every subclass, whereas getLogTag gives the runtime class's simple
     * name.
     */
    protected static final String TAG = BaseFragment.class.getName();
    protected FragmentCallBack fragmentCallBack;

    protected String getLogTag() {
        return this.getClass().getSimpleName();
    }

    public BaseFragment setFragmentCallBack(FragmentCallBack fragmentCallBack) {
        this.fragmentCallBack = fragmentCallBack;
        return this;
    }


    /**
     * Does nothing while the fragment is not attached to an activity.
     */
    protected void onBackPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

}
