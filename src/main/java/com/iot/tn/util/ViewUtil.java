/*
 * Static helpers for Android views, grouped into nested classes: toasts, swipe-to-refresh,
 * fragment swaps, the soft keyboard, permission checks with the image picker, web views and icon
 * tints, and opening a link in another app. Each helper works only on the views, activity or
 * context passed in and keeps no state of its own.
 */
package com.iot.tn.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.iot.tn.R;

public class ViewUtil {

    /**
     * Installs the toolbar as the action bar; the up arrow closes the screen.
     */
    public static void setUpToolbar(AppCompatActivity activity, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
        // The up arrow is shown and wired to Back only when an action bar exists after
        // setSupportActionBar.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());
        }
    }

    /**
     * The third argument, false, lays items out from start to end without reversing them.
     */
    public static void setLayoutRV(Context context, RecyclerView rv, boolean vertical) {
        rv.setLayoutManager(new LinearLayoutManager(context,
                vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Gives a ListView inside a scrolling layout the height of all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // With an UNSPECIFIED width spec, rows are measured at the width they ask for rather than
        // being limited to the list's width.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh, with no recycled view, so every call costs one getView
            // per item.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only go between rows: three rows of 40 px with 2 px dividers give 120 + 2 × 2 =
        // 124. An empty adapter gives 0, because max keeps the divider count from becoming -1.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static class MToast {
        public static void toast(Context context, int resId) {
            // A null context is dropped before getString, which would otherwise fail on it.
            if (context != null) toast(context, context.getString(resId));
        }

        /**
         * Null or empty text shows nothing.
         */
        public static void toast(Context context, String text) {
            // Every toast is short.
            if (context != null && !TextUtils.isEmpty(text))
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static class MSwipeRefresh {
        public static void setSwipeRefresColor(SwipeRefreshLayout swipeRefresh) {
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        }

        /**
         * Pull to refresh is enabled only while the list is at its top.
         */
        public static void swipeRefreshWithRecycleView(SwipeRefreshLayout swipeRefresh, RecyclerView rv) {
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // canScrollVertically(-1) is true while content is still above, so pulling
                    // only starts a refresh back at the top. Only scroll events update this, so
                    // the state before the first scroll stays as it was.
                    swipeRefresh.setEnabled(!recyclerView.canScrollVertically(-1));
                }
            });
        }

        public static void showSwipeRefreshLayout(SwipeRefreshLayout swipeRefresh) {
            // Posting queues the change behind work already on the view's message queue, such as
            // the first layout.
            swipeRefresh.post(() -> swipeRefresh.setRefreshing(true));
        }

        public static void dismisSwipeRefreshLayout(SwipeRefreshLayout swipeRefresh) {
            // Posting the change keeps it in order after any earlier posted show.
            swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
        }
    }

    public static class Fragm {
        /** Without the back stack, the steps left on it are dropped first, so Back leaves the screen. */
        public static void addFragment(FragmentManager manager, int containerId, Fragment fragment, boolean addToBackStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Both the pop and the
            // commit below are queued, so they run in that order.
            if (!addToBackStack) manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // replace removes whatever fragments are in the container before adding the new one.
            FragmentTransaction transaction = manager.beginTransaction().replace(containerId, fragment);
            if (addToBackStack) transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public static class KeyBoard {
        public static void hideSoftKeyboard(Activity activity) {
            View view = activity.getCurrentFocus();
            // With no focused view there is no window token to hide the keyboard from, so nothing
            // is done.
            if (view != null) dismissKeyboard(activity, view);
        }

        public static void dismissKeyboard(Activity activity, View view) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static class MPopup {
        public static boolean checkPermissions(Activity activity, String[] permissions) {
            // Returns true only when every permission is granted; an empty array also gives true.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
            return true;
        }

        /**
         * Opens the image picker once storage may be read. Without the permission it is asked for
         * with requestPermission when askPermission is true; the activity receives both results.
         */
        public static void chooseFile(Activity activity, int requestSelect, int requestPermission, boolean askPermission) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (checkPermissions(activity, permissions)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // The picked image comes back to the activity's onActivityResult with the code
                // requestSelect.
                activity.startActivityForResult(intent, requestSelect);
            } else if (askPermission) {
                ActivityCompat.requestPermissions(activity, permissions, requestPermission);
            }
        }
    }

    public static class MIcon {
        public static void showWebView(WebView webView, String assetName) {
            webView.loadUrl("file:///android_asset/" + assetName);
        }

        public static void setColorImageView(Context context, int colorRes, ImageView imageView) {
            // ContextCompat.getColor turns the resource id into an ARGB value, and setColorFilter
            // tints the image with it in SRC_ATOP mode.
            imageView.setColorFilter(ContextCompat.getColor(context, colorRes));
        }
    }

    public static class MOpenApp {
        /**
         * Hands the Messenger link to Android; without an app for it a toast says so.
         */
        public static void showFbChat(Context context, String uri) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException e) {
                // The toast shows the link itself.
                MToast.toast(context, uri);
            }
        }
    }
}
