/*
 * Hosts the settings entry screen, with links to create an account, log in or open the help page,
 * plus the app version text. The create-account, login and connection fragments are built once in
 * onCreate, and every transaction into R.id.tab_setting_layout reuses them. onResume puts the
 * connection fragment over this screen whenever MainActivity reports a login. The two account
 * links replace the content and push a back-stack entry, so pressing back returns here.
 */
package tv.ixvitro.android.gtv.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.AppUtils;

public class SettingFragment extends BaseFragment 
implements View.OnClickListener {
	
	private MainActivity mActivity;
	private View mView;
	private LayoutInflater mInflater;

	private LoginFragment mLoginFragment;
	private CreateNewAccountFragment mCreateNewFragment;
	private ConnectionFragment mConnectionFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built once per instance, so every click and resume works with these same child fragment
		// objects.
		mLoginFragment = new LoginFragment();
        mCreateNewFragment = new CreateNewAccountFragment();
        mConnectionFragment = new ConnectionFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mActivity = (MainActivity)getActivity();
		mInflater = inflater;
		createView();
		mActivity.settingFragmentShow(TabTag.STAB_SETTING_FLAGMENT);
		return mView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so coming back from login or account creation while logged in moves
		// straight to the connection screen.
		if(mActivity.checkLogedIn()){
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			// Removing first lets the same instance be added again even if it already sits in the
			// container; the tag lets it be looked up as "ConnectionFragment".
			ft.remove( mConnectionFragment );
			ft.add(R.id.tab_setting_layout, mConnectionFragment,"ConnectionFragment");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Re-added on each resume; only its first showing is a step that back undoes.
			if (!mConnectionFragment.isAdded()) {
				ft.addToBackStack(null);
			}
            ft.commit();
		}
	};
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id) {
		case R.id.tab_setting_init_create_new_account_layout:// アカウントを作成する
			
			FragmentTransaction ft1 = mActivity.getSupportFragmentManager().beginTransaction();
			// replace takes out whatever fills the container, and the back-stack entry lets back
			// restore it.
			ft1.replace(R.id.tab_setting_layout, mCreateNewFragment);
			ft1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft1.addToBackStack(null);
            ft1.commit();
            
			break;
		case R.id.tab_setting_init_login_layout:// すでにアカウントを持っている場合
			
			FragmentTransaction ft2 = mActivity.getSupportFragmentManager().beginTransaction();
			// Same flow as account creation, but shows the reused login fragment.
			ft2.replace(R.id.tab_setting_layout, mLoginFragment);
			ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            
            ft2.addToBackStack(null);
            ft2.commit();
			break;
		case R.id.tab_setting_init_help_layout:
			// The help URI comes from a string resource and opens in the system's viewer for it.
			Uri uri = Uri.parse(getString(R.string.web_settings_uri_help));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;

		}
	}
	private void createView() {
		mView = mInflater.inflate(R.layout.tab_setting, null, false);
		mView.findViewById(R.id.tab_setting_init_create_new_account_layout).setOnClickListener(this);
		mView.findViewById(R.id.tab_setting_init_login_layout).setOnClickListener(this);
		mView.findViewById(R.id.tab_setting_init_help_layout).setOnClickListener(this);
		
		TextView tv = (TextView)mView.findViewById(R.id.tab_setting_init_version_text);
		// Shows the text that AppUtils.getVersionName returns for this activity.
		tv.setText(AppUtils.getVersionName( mActivity ));
	}
	
}
