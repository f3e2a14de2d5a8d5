/*
 * Shows the switches for how downloaded video is played: one chooses the external or internal
 * player and one controls the download warning, and both are kept in AppSettings. createView
 * inflates the layout and registers this fragment as the listener. onResume then loads the stored
 * values into the switches, and onCheckedChanged writes user changes back. When
 * AppUtils.checkInternalVideoNg() is true, the player switch is disabled and the warning row is
 * hidden. The fragment reports itself to MainActivity through settingFragmentShow when its view is
 * built, and reports the connection screen again when it is destroyed.
 */
package tv.ixvitro.android.gtv.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.constant.TabTag;
import tv.ixvitro.android.gtv.utils.AppSettings;
import tv.ixvitro.android.gtv.utils.AppUtils;

public class SettingDownloadVideoFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private MainActivity mActivity;
	private View mView;
	private LayoutInflater mInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		final Switch s = (Switch) mView.findViewById(R.id.tab_setting_connection_video_switch);
		final Switch ws = (Switch)mView.findViewById(R.id.tab_setting_connection_video_worning_switch);
		
		// The listeners are already registered, so setChecked calls onCheckedChanged only when the
		// state really changes, and then it writes back the value just read. The warning switch is
		// skipped when its row is hidden.
		if(!AppUtils.checkInternalVideoNg()){
			// Only the exact string "false" turns the warning off; null or any other stored value
			// leaves it on.
			if("false".equals( AppSettings.getDownVideoWorning(mActivity))){
				ws.setChecked(false);
			}else{
				ws.setChecked(true);
			}
		}
		// Only "external" turns the player switch on, so null or any other value shows the
		// internal player.
		s.setChecked("external".equals(AppSettings.getDownVideoPlayer(mActivity)));	
		
		// Checked on every resume, so installing the player while the user is away hides the store
		// link on return.
		if(AppUtils.isMXPlayerInstalled(mActivity)){
			mView.findViewById(R.id.setting_video_linkgoogleplay).
			setVisibility(View.GONE);
		}else{
			mView.findViewById(R.id.setting_video_linkgoogleplay).
			setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.settingFragmentShow(TabTag.STAB_CONNECTION_FLAGMENT);	
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mActivity = (MainActivity)getActivity();
		mInflater = inflater;
		createView();
		mActivity.settingFragmentShow(TabTag.STAB_DOWNLOAD_VIDEO_FRAGMENT);
		return mView;
	}

	private void createView(){
		// Inflated with no parent; the fragment manager attaches the returned view, and onResume
		// relies on mView being set here.
		mView = mInflater.inflate(R.layout.tab_setting_download_video, null, false);
		
		final Switch s = (Switch) mView.findViewById(R.id.tab_setting_connection_video_switch);
		final Switch ws = (Switch)mView.findViewById(R.id.tab_setting_connection_video_worning_switch);
		
		s.setOnCheckedChangeListener(this);
		
		mView.findViewById(R.id.setting_video_linkgoogleplay).setOnClickListener(this);
		
		ws.setOnCheckedChangeListener(this);
		
		if(AppUtils.checkInternalVideoNg()){
			s.setEnabled(false);
			mView.findViewById(R.id.tab_setting_connection_video_worning).setVisibility(View.GONE);
		}
        
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
		
        case R.id.tab_setting_connection_video_switch:
        	Log.i("PlayerSelect","video player:"+isChecked);

        	if(isChecked){
        		// Stored as the strings "external" and "internal", which onResume compares
        		// against.
        		AppSettings.setDownVideoPlayer(mActivity,"external");
        	}
        	else{
        		AppSettings.setDownVideoPlayer(mActivity,"internal");
        	}
        	
	        	  break;
		
        case R.id.tab_setting_connection_video_worning_switch:
        	
	        if (isChecked) {
	        	AppSettings.setDownVideoWorning(mActivity,"true");
	        } else {
	        	AppSettings.setDownVideoWorning(mActivity,"false");
	        }
	         break;
        }
	}

	@Override
	public void onClick(View v) {
		
		final int id = v.getId();
		Log.i("Alert","click id="+id);
		switch(id) {
		case R.id.setting_video_linkgoogleplay:
			// The URI comes from a string resource and opens in whatever app handles ACTION_VIEW.
			Uri uri = Uri.parse(getString(R.string.web_setting_uri_googleplay_mxplayer));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);	
			
			break;
		}
		
		
	}
}
