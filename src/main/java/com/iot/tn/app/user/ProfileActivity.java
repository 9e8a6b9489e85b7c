/*
 * Hosts the profile screens in a single container. It opens on ProfileFragment, and swaps in the
 * edit or change-password fragment on request, pushing those onto the back stack so Back returns
 * to the profile. Activity results and permission results are forwarded to the edit fragment.
 * Profile-change notifications from the base class make the profile fragment reload from the
 * server.
 */
package com.iot.tn.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.iot.tn.R;
import com.iot.tn.app.base.BaseFragment;
import com.iot.tn.app.base.BaseReceiverMsgActivity;
import com.iot.tn.util.ViewUtil;

public class ProfileActivity extends BaseReceiverMsgActivity {

    private EditProfileFragment editProfileFragment;
    private ProfileFragment profileFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        bindView();
        profileFragment = ProfileFragment.newInstance();
        // The first fragment is not put on the back stack, so Back leaves the activity instead of
        // emptying the container.
        displayFragment(profileFragment,false);
    }

    private void bindView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewUtil.setUpToolbar(this,toolbar);
    }

    /**
     * replace removes whichever fragment currently fills the container. With addToBackStack true,
     * Back pops the transaction and restores the previous fragment.
     */
    public void displayFragment(BaseFragment fragment, boolean addToBackStack){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if(addToBackStack){
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void displayEditFragment(){
        // The reference is kept so that results can be forwarded to it. It remains set after the
        // fragment is popped.
        editProfileFragment = EditProfileFragment.newInstance();
        displayFragment(editProfileFragment,true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once an edit fragment has been created in this activity.
        if(editProfileFragment !=null){
            editProfileFragment.onActivityResultFromActivity(requestCode,resultCode,data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // image permission request of the edit fragment
        if(requestCode == EditProfileFragment.CODE_REQUEST_PERMISTION){
            if(editProfileFragment !=null){
                editProfileFragment.onRequestPermissionsResultByActivity(requestCode,permissions,grantResults);
            }
        }
    }

    @Override
    public void onChangeProfile() {
        if(profileFragment != null){
            profileFragment.reloadData();
        }
    }
}
