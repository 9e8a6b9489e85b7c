/*
 * Shows, in a pull-to-refresh list, the devices the logged-in user has shared with others. The
 * adapter is created with isShare true, so cancelling a row sends the recipient's user id. The
 * fragment and adapter share one list. Each successful load from DeviceShareManager replaces its
 * contents in place and notifies the adapter.
 */
package com.iot.tn.app.deviceshare;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.app.base.listener.OnFinishChangeDataType;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceShareListFragment extends BaseFragment {

    public static DeviceShareListFragment newInstance() {

        Bundle args = new Bundle();
        DeviceShareListFragment fragment = new DeviceShareListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_share_fragment, container, false);
        // bindView must come first, because the load callbacks touch swipeRefresh and adapter.
        bindView(view);
        loadData();
        return view;
    }


    private SwipeRefreshLayout swipeRefresh;
    /**
     * Held by the adapter by reference. Rows change only through clear, addAll and remove on this
     * instance.
     */
    private List<DeviceShare> deviceList = new ArrayList<>();
    private DeviceShareListAdapter adapter;

    private void bindView(View view) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        ViewUtil.MSwipeRefresh.setSwipeRefresColor(swipeRefresh);
        // Each pull starts a fresh request through a new manager.
        swipeRefresh.setOnRefreshListener(this::loadData);

        adapter = new DeviceShareListAdapter(getActivity(), deviceList, true);

        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        ViewUtil.MSwipeRefresh.swipeRefreshWithRecycleView(swipeRefresh, recyclerView);
        ViewUtil.setLayoutRV(getContext(), recyclerView, true);
    }

    /**
     * The spinner is shown through the start callback and dismissed on every finish, whether the
     * load succeeded or failed.
     */
    private void loadData() {
        new DeviceShareManager(getContext())
                .setOnStartLoadData(() -> {
                    ViewUtil.MSwipeRefresh.showSwipeRefreshLayout(swipeRefresh);
                })
                .setOnFinishChangeDataType((OnFinishChangeDataType<List<DeviceShare>>) (data, pMessage, success) -> {
                    ViewUtil.MSwipeRefresh.dismisSwipeRefreshLayout(swipeRefresh);
                    if (!success) {
                        ViewUtil.MToast.toast(getContext(), pMessage);
                    } else {
                        // A successful reply with null data keeps the rows already shown.
                        if (data != null) {
                            deviceList.clear();
                            deviceList.addAll(data);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).getDeviceShare();
    }
}
