/*
 * Screen that loads the user's collections, lists them, and reloads after the detail screen
 * returns RESULT_OK. loadData asks CollectionManager for the list and rebuilds each action's
 * DeviceData. It then copies the result into the list the adapter already holds. Device messages
 * arriving through onMsgFromDeviceData are forwarded to the adapter so that an open run dialog can
 * update its statuses.
 */
package com.iot.tn.app.collection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseReceiverMsgFragment;
import com.iot.tn.app.base.listener.OnFinishChangeDataType;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataBuilder;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends BaseReceiverMsgFragment {

    /**
     * Request code for the detail screen, used both for adding from the menu and for opening a row
     * from the adapter.
     */
    public static final int CODE_ADD_COLLECTION = 41;

    public static CollectionFragment newInstance() {
        CollectionFragment fragment = new CollectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private SwipeRefreshLayout swipeRefresh;
    private CollectionAdapter collectionAdapter;
    private Context context;
    private TextView tvNotify;

    private List<MCollection> collectionList = new ArrayList<>();

    public CollectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);
        // Must be set before bindView, which passes it to the adapter and the view helpers.
        context = getActivity();
        bindView(view);
        // Runs each time the view is created, so the list is fetched from the server again on
        // every recreation.
        loadData();
        return view;
    }

    private void bindView(View view) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        ViewUtil.MSwipeRefresh.setSwipeRefresColor(swipeRefresh);
        swipeRefresh.setOnRefreshListener(this::loadData);

        collectionAdapter = new CollectionAdapter(context, collectionList).setFragment(this);
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(collectionAdapter);

        ViewUtil.MSwipeRefresh.swipeRefreshWithRecycleView(swipeRefresh, rv);
        ViewUtil.setLayoutRV(context, rv, true);
        tvNotify = view.findViewById(R.id.tvNotify);
    }

    public void loadData() {
        new CollectionManager(context)
                .setOnStartLoadData(() -> {
                    ViewUtil.MSwipeRefresh.showSwipeRefreshLayout(swipeRefresh);
                }).setOnFinishChangeDataType((OnFinishChangeDataType<List>) (list, msg, isSuccess) -> {
            // On failure the previous list stays on screen, and only the spinner and toast are
            // handled.
            if (isSuccess) {
                pareCollection(list);
            }
            finishLoadCollection(msg, isSuccess);
        }).getCollectionList();
    }

    private void pareCollection(List<MCollection> list) {
        for (MCollection collection : list) {
            if (collection.getActionList() == null) continue;
            for (MCollectionAction action : collection.getActionList()) {
                DeviceData deviceData = action.getDeviceData();
                // The server's DeviceData is replaced by the one DeviceDataBuilder derives from
                // the action's device and the index found in that device. The run dialog and
                // checkMsg use this replacement.
                deviceData = DeviceDataBuilder.buildDataDeviceFromDeviceAndType(action.getDevice(), deviceData,
                        DeviceDataBuilder.getIndexInDevice(action.getDevice(), deviceData));
                action.setDeviceData(deviceData);
            }
        }
        // The contents are swapped in place because the adapter holds this same list reference.
        collectionList.clear();
        collectionList.addAll(list);
        collectionAdapter.notifyDataSetChanged();

        // The notice shows only when the loaded list is empty.
        tvNotify.setVisibility(collectionList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void finishLoadCollection(String msg, boolean isSuccess) {
        ViewUtil.MSwipeRefresh.dismisSwipeRefreshLayout(swipeRefresh);
        // The spinner is always dismissed, and a toast appears only for failures that carry a
        // non-empty message.
        if (!isSuccess && !TextUtils.isEmpty(msg)) {
            ViewUtil.MToast.toast(context, msg);
        }
    }

    @Override
    public void onMsgFromDeviceData(String topic, String msg) {
        // Messages can arrive before onCreateView has built the adapter, so they have no effect
        // until then.
        if (collectionAdapter != null) {
            collectionAdapter.checkMsg(topic, msg);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, such as those from the host activity, so that
        // this menu appears alone.
        menu.clear();
        inflater.inflate(R.menu.fragment_collection, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // Passing a null collection opens the detail screen with no collection to show.
            startActivityForResult(DetailCollectionActivity.getIntentToShow(context, null), CODE_ADD_COLLECTION);
        }
        // Every menu item is reported as handled, not just add.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Adding and editing both return here; any other request or result code leaves the list
        // untouched.
        if (requestCode == CODE_ADD_COLLECTION && resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }
}
