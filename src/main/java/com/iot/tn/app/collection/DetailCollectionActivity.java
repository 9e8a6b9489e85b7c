/*
 * Screen for viewing, editing, creating or deleting one collection of device actions. A collection
 * arrives as Gson JSON in the intent extra, and when there is none the screen starts a new
 * collection. The user adds an action through three chained dialogs (device, switch data point,
 * then on or off), and each pick is appended to the list that the RecyclerView adapter shows. Save
 * and delete each create a CollectionManager whose start and finish callbacks show and dismiss a
 * progress dialog. On success the activity returns RESULT_OK and closes.
 */
package com.iot.tn.app.collection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.google.gson.Gson;
import com.iot.tn.R;
import com.iot.tn.app.base.BaseActivity;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.DeviceData;
import com.iot.tn.app.devicedata.DeviceDataBuilder;
import com.iot.tn.app.switchdevice.SwitchData;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailCollectionActivity extends BaseActivity {

    /**
     * This intent extra key carries the collection as a Gson JSON string.
     */
    public static final String COLLECTION_JSON = "COLLECTION_JSON";
    /**
     * Null means the screen is creating a new collection rather than editing one.
     */
    private MCollection collection;
    /**
     * The adapter holds this same list instance, so it is changed in place and never reassigned.
     */
    private List<MCollectionAction> actionList = new ArrayList<>();
    private CollectionActionAdapter actionAdapter;
    private EditText editName;
    private ProgressDialog dialog;

    public DetailCollectionActivity() {
    }

    /**
     * The whole collection, actions included, is serialized so that getIntentData can rebuild it.
     */
    public static Intent getIntentToShow(Context context, MCollection collection) {
        Intent intent = new Intent(context, DetailCollectionActivity.class);
        intent.putExtra(COLLECTION_JSON, new Gson().toJson(collection));
        return intent;
    }

    private void getIntentData() {
        String json = getIntent().getStringExtra(COLLECTION_JSON);
        // A missing or empty extra leaves collection null, which the rest of the screen treats as
        // a new collection.
        if (!TextUtils.isEmpty(json)) {
            collection = new Gson().fromJson(json, MCollection.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_collection);

        // bindView must come before showData, because showData writes into editName and
        // actionAdapter.
        bindView();
        getIntentData();
        showData();

        // The keyboard is hidden only when an existing collection is opened.
        if (collection != null) {
            ViewUtil.KeyBoard.hideSoftKeyboard(this);
        }
    }

    private void bindView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewUtil.setUpToolbar(this, toolbar);

        //recyclerview
        actionAdapter = new CollectionActionAdapter(context, actionList);
        RecyclerView rv = findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(actionAdapter);
        ViewUtil.setLayoutRV(context, rv, true);

        findViewById(R.id.btnAddAction).setOnClickListener(v -> showPopupDevice());

        editName = findViewById(R.id.editName);
    }

    private void showData() {
        if (collection == null) {
            return;
        }

        setTitle(collection.getName());
        editName.setText(collection.getName());

        // The name and title are still shown when the collection has no actions.
        if (collection.getActionList() == null) {
            return;
        }

        //add action list
        pareDeviceDataOfCollectionActionByType();

        actionList.clear();
        actionList.addAll(collection.getActionList());
        actionAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces each action's Gson-deserialized device data with the object DeviceDataBuilder
     * builds from the action's device, the data, and that data's index in the device.
     */
    private void pareDeviceDataOfCollectionActionByType() {
        if (collection == null || collection.getActionList() == null) {
            return;
        }

        for (MCollectionAction action : collection.getActionList()) {
            DeviceData d = DeviceDataBuilder.buildDataDeviceFromDeviceAndType(
                    action.getDevice()
                    , action.getDeviceData()
                    , DeviceDataBuilder.getIndexInDevice(action.getDevice(), action.getDeviceData())
            );
            action.setDeviceData(d);
        }
    }

    //region ### Select action for collection
    private void showPopupDevice() {
        // The names are built in the same order as deviceList, so the dialog's position maps
        // straight back to a device.
        List<Device> deviceList = Preference.getDeviceList(context);
        List<String> deviceNameList = new ArrayList<>();
        for (Device device : deviceList) {
            deviceNameList.add(device.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, deviceNameList);

        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_device)
                .setAdapter(adapter, (dialog, which) -> showPopupDataDevice(deviceList.get(which)))
                .show();
    }

    private void showPopupDataDevice(Device device) {
        List<String> dataDeviceNameList = new ArrayList<>();
        // Only switch-type data points are offered as targets for an action.
        List<SwitchData> dataDeviceList = DeviceDataBuilder
                .getDataDeviceListByType(device, DeviceData.DATA_TYPE_SWITCH);
        for (SwitchData dataDevice : dataDeviceList) {
            dataDeviceNameList.add(dataDevice.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, dataDeviceNameList);

        new AlertDialog.Builder(context)
                .setTitle(device.getName())
                .setAdapter(adapter, (dialog, which) -> showPopupAction(device, dataDeviceList.get(which)))
                .show();
    }

    private void showPopupAction(Device device, SwitchData dataDevice) {
        List<String> actionNameList = new ArrayList<>();
        List<String> actionValueList = new ArrayList<>();

        // Names and values are parallel lists: position 0 is on and position 1 is off, so the
        // picked position selects the matching MQTT string.
        actionNameList.add(getString(R.string.turn_on));
        actionNameList.add(getString(R.string.turn_off));
        actionValueList.add(dataDevice.getStringMqttOn());
        actionValueList.add(dataDevice.getStringMqttOff());

        String title = device.getName() + " > " + dataDevice.getName();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, actionNameList);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, (dialog, which) -> {
                    //add action to list
                    MCollectionAction action = new MCollectionAction()
                            .setDevice(device)
                            .setDeviceData(dataDevice)
                            .setValue(actionValueList.get(which));
                    // The action is only added locally and reaches the server when Save is
                    // pressed.
                    actionList.add(action);
                    actionAdapter.notifyDataSetChanged();
                })
                .show();
    }
    //endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_collection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call below.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                delete();
                break;

            case R.id.menu_save:
                save();
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        //name
        String name = editName.getText().toString().trim();
        // The name is trimmed, so a name of only spaces also blocks the save and moves focus to
        // the field.
        if (TextUtils.isEmpty(name)) {
            editName.requestFocus();
            ViewUtil.MToast.toast(context, R.string.pls_enter_collection_name);
            return;
        }

        // A new MCollection has id 0, which makes createCollection add it instead of updating.
        if (collection == null) {
            collection = new MCollection();
        }
        // The same actionList instance is handed over, so the collection sends exactly what the
        // adapter shows.
        collection
                .setName(name)
                .setActionList(actionList);

        // Both callbacks are registered before the request method runs, because that method
        // triggers the load start itself.
        new CollectionManager(context)
                .setOnFinishChangeData((message, isSuccess) -> finishChangeCollection(message, isSuccess))
                .setOnStartLoadData(() -> startChangeCollection(R.string.save, R.string.saving))
                .createCollection(collection);
    }

    private void delete() {
        // Nothing exists on the server yet, so the screen just closes without asking.
        if (collection == null) {
            finish();
            return;
        }

        String message = getString(R.string.are_you_sure_delete) + " " + collection.getName();
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> doDelete())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * collection is non-null here, because delete() returns earlier when it is null.
     */
    private void doDelete() {
        new CollectionManager(context)
                .setOnStartLoadData(() -> startChangeCollection(R.string.delete, R.string.deleteing))
                .setOnFinishChangeData((message, isSuccess) -> finishChangeCollection(message, isSuccess))
                .deleteCollection(collection.getId());
    }

    /**
     * title and message are string resource ids resolved through getString.
     */
    private void startChangeCollection(int title, int message) {
        dialog = new ProgressDialog(context);
        dialog.setTitle(getString(title));
        dialog.setMessage(getString(message));
        dialog.show();
    }

    private void finishChangeCollection(String message, boolean isSuccess) {
        // The dialog can be null if no load was ever started on this screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (!TextUtils.isEmpty(message)) {
            ViewUtil.MToast.toast(context, message);
        }

        // On failure the screen stays open with the user's edits, so the user can try again.
        if (isSuccess) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
