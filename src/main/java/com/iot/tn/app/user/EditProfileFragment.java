/*
 * Shows the logged-in user's name, phone and avatar for editing and lets the avatar be replaced
 * from the gallery or the camera. Picked images arrive through onActivityResultFromActivity, and
 * permission results through onRequestPermissionsResultByActivity. Both are called by the hosting
 * activity rather than by the framework. The save menu item runs saveProfile. It validates the
 * fields, writes whatever the avatar view shows to a JPEG file, and hands that path and the
 * updated user to UserManager.updateProfile. On success it broadcasts ACTION_CHANGE_PROFILE and
 * pops the screen.
 */
package com.iot.tn.app.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.util.Preference;
import com.iot.tn.util.ViewUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditProfileFragment extends BaseFragment {

    public static EditProfileFragment newInstance() {

        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    private static final int CODE_SELECT_IMAGE = 7826;
    private static final int CODE_TAKE_PHOTO = 7827;
    public static final int CODE_REQUEST_PERMISTION = 7828;

    private LinearLayout layoutAvatar;
    private EditText editName;
    private EditText editPhone;
    private ImageView ivAvatar;
    private ProgressDialog dialog;
    /**
     * Overwritten by saveProfile with the path of the JPEG that getSaveImageFilePath writes; that
     * path is what updateProfile receives.
     */
    private String avatarFilePath = "";
    /**
     * Null until loadData finds a login; saveProfile edits this object in place and sends it.
     */
    private User user = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.user_edit_profile_fragment, container, false);
        bindView(view);
        loadData();
        return view;
    }

    private void bindView(View view) {

        editName = view.findViewById(R.id.editUserName);
        editPhone = view.findViewById(R.id.editUserPhone);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        layoutAvatar = view.findViewById(R.id.layoutAvatar);

        // Tapping the avatar offers gallery or camera. The picked image only replaces what the
        // view shows; saveProfile turns it into a file later.
        ivAvatar.setOnClickListener(v -> {
            showPopupTakePhoto();
        });
    }

    private void loadData() {

        // With no login the toast is the only effect, so the fields stay empty and user stays
        // null.
        if (!Preference.isLogin(getContext())) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_login);
            return;
        }

        user = Preference.getUserLogin(getContext());

        editName.setText(user.getName());
        editPhone.setText(user.getPhone());

        new UserManager(getContext()).displayAvatar(ivAvatar, user.getAvatar());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other screens put in the menu, so only this screen's
        // items show.
        menu.clear();
        inflater.inflate(R.menu.user_edit_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_save) {
            saveProfile();
        }
        // Every item is reported as handled, but only menu_save does anything.
        return true;
    }

    private void saveProfile() {

        String userName = editName.getText().toString().trim();
        String userPhone = editPhone.getText().toString().trim();

        // Name is checked before phone, so when both are empty only the name error shows and the
        // name field gets focus.
        if (TextUtils.isEmpty(userName)) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_enter_name);
            editName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(userPhone)) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_enter_phone);
            editPhone.requestFocus();
            return;
        }
        // loadData left no user when nobody is logged in.
        if (user == null) {
            ViewUtil.MToast.toast(getContext(), R.string.pls_login);
            return;
        }

        // Whatever the avatar view currently shows is written to a new file on each save, whether
        // it is a newly picked picture or the one displayAvatar loaded.
        avatarFilePath = getSaveImageFilePath(ivAvatar);

        // The setters chain, so each returns the User. The in-memory user is changed before the
        // server answers.
        user.setName(userName).setPhone(userPhone);
        new UserManager(getContext())
                .setOnStartLoadData(() -> {
                    // The dialog is kept in a field so that the finish callback can dismiss it.
                    dialog = new ProgressDialog(getContext());
                    dialog.setTitle(R.string.update);
                    dialog.setMessage(getString(R.string.updating));
                    dialog.show();
                })
                .setOnFinishChangeData((mess, b) -> {
                    // The null check covers a finish that is reported without the start callback
                    // having run.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ViewUtil.MToast.toast(getContext(), mess);

                    // Only success (b true) leaves the screen; on failure the toast explains the
                    // problem and the form stays open for correction.
                    if (b)
                        finishEdit();
                })
                .updateProfile(avatarFilePath, user);
    }

    private void finishEdit() {

        // Receivers registered for ACTION_CHANGE_PROFILE get the broadcast before this screen
        // pops, so they can refresh the shown profile.
        Intent intent = new Intent("ACTION_CHANGE_PROFILE");
        getActivity().sendBroadcast(intent);
        getActivity().onBackPressed();
    }

    private void showPopupTakePhoto() {

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_photo)
                .setMessage(R.string.what_do_image_select_from)
                .setPositiveButton(R.string.gallery, (dialog, which) -> {
                    showPopupChooseFile(true);
                })
                .setNegativeButton(R.string.take_photo, (dialog, which) -> {
                    takePhoto();
                })
                .show();
    }

    private void takePhoto() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is started through the activity, so its result arrives at the activity's
        // onActivityResult rather than this fragment's. It reaches this screen only when the
        // activity forwards it to onActivityResultFromActivity.
        getActivity().startActivityForResult(intent, CODE_TAKE_PHOTO);
    }

    private void showPopupChooseFile(boolean openActivity) {

        // CODE_SELECT_IMAGE tags the pick result and CODE_REQUEST_PERMISTION tags the permission
        // request; both come back through the two ByActivity methods.
        ViewUtil.MPopup.chooseFile(getActivity(), CODE_SELECT_IMAGE, CODE_REQUEST_PERMISTION, openActivity);
    }

    /**
     * Either source loads the returned URI into the avatar at RGB_565, fitted and center-cropped.
     * The camera, started without an output location, returns no URI but a small picture in the
     * "data" extra, which is shown as it is. Other codes or a non-OK result leave the avatar as it
     * is.
     */
    public void onActivityResultFromActivity(int requestCode, int resultCode, Intent data) {

        if (requestCode == CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() == null) {
            ivAvatar.setImageBitmap(data.getParcelableExtra("data"));
        } else if ((requestCode == CODE_SELECT_IMAGE || requestCode == CODE_TAKE_PHOTO) && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Picasso.get().load(uri).config(Bitmap.Config.RGB_565).fit().centerCrop().into(ivAvatar);
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(index);
            cursor.close();
            return path;
        }
    }

    private String getSaveImageFilePath(ImageView imageView) {
        // Saves go under a fixed subfolder of the shared public Pictures directory; a failed
        // mkdirs is only logged.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NimaHome");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("NimaHome", "Failed to create directory");
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        String mediaFilePath = mediaStorageDir.getPath() + File.separator + imageFileName;
        Log.e("NimaHome", "selected camera path " + mediaFilePath);

        // Enabling the drawing cache lets getDrawingCache return a bitmap of the view as drawn, so
        // the JPEG matches the visible fitted crop rather than the source image.
        imageView.setDrawingCacheEnabled(true);
        Bitmap b = imageView.getDrawingCache();

        try (OutputStream out = new FileOutputStream(mediaFilePath)) {
            // Quality 100 is the highest JPEG setting. Any exception is only printed, and the path
            // is returned whether or not the write succeeded.
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mediaFilePath;
    }

    private Bitmap getBitmapFromView(View view) {

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Only the request code is checked. For CODE_REQUEST_PERMISTION the chooser runs again with
     * false, unlike the true passed from the gallery button.
     */
    public void onRequestPermissionsResultByActivity(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CODE_REQUEST_PERMISTION) {
            showPopupChooseFile(false);
        }
    }
}
