/*
 * Shows the streaming video settings: a switch for the external player, a switch for the flash
 * player and a switch for the warning, each kept as a string in AppSettings. createView registers
 * the listeners, onResume loads the stored values, and onCheckedChanged saves changes. The
 * external player and flash are kept exclusive: switching one on while the other is on opens a
 * dialog that cannot be cancelled, and the choice there either reverts the switch or turns the
 * other one off. The fragment reports itself to MainActivity when its view is built, and reports
 * the connection screen when it is destroyed.
 */
package tv.ixvitro.android.gtv.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class SettingStreamingVideoFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private MainActivity mActivity;
	private View mView;
	private LayoutInflater mInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("ProgramConv","StreamingVideoFragment->onCreate");
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		Log.i("ProgramConv","StreamingVideoFragment->onResume");
		super.onResume();
		final Switch s = (Switch) mView.findViewById(R.id.tab_setting_connection_video_switch);
		final Switch ws = (Switch)mView.findViewById(R.id.tab_setting_connection_video_worning_switch);
		final Switch fs = (Switch)mView.findViewById(R.id.setting_flash_video_switch);
		
			// Only the exact string "false" turns the warning off; null or any other value keeps
			// it on.
			if("false".equals( AppSettings.getVideoWorning(mActivity))){
				ws.setChecked(false);
			}else{
				ws.setChecked(true);
			}
		
			// This hides only the flash row; its switch still gets a value below even when hidden.
			if(AppUtils.isFlashPlayerInstalled(mActivity)){
				mView.findViewById(R.id.setting_flash_video).setVisibility(View.VISIBLE);
			}else{
				mView.findViewById(R.id.setting_flash_video).setVisibility(View.GONE);
			}
			
			// External excludes flash. For example, a stored "external" gives s on and fs off,
			// while "internal" with flash "true" gives s off and fs on. As the listeners are live,
			// any change made here is also written back through onCheckedChanged.
			if("external".equals(AppSettings.getVideoPlayer(mActivity))){
				s.setChecked(true);
				fs.setChecked(false);
			}else{
				s.setChecked(false);
				fs.setChecked( "true".equals( AppSettings.getFlashVideo(mActivity)));	
			}
			
			if(AppUtils.isMXPlayerInstalled(mActivity)){
				mView.findViewById(R.id.setting_video_linkgoogleplay).
				setVisibility(View.GONE);
			}else{
				mView.findViewById(R.id.setting_video_linkgoogleplay).
				setVisibility(View.VISIBLE);
			}
	}
	@Override
	public void onPause() {
		super.onPause();
		
	};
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
		mActivity.settingFragmentShow(TabTag.STAB_STREAMING_VIDEO_FRAGMENT);
		return mView;
	}
	private void createView(){
		Log.i("ProgramConv","StreamingVideoFragment->createView");
		// Inflated with no parent; onResume and onCheckedChanged both look up switches in the
		// mView set here.
		mView = mInflater.inflate(R.layout.tab_setting_streaming_video, null, false);
		
		final Switch s = (Switch) mView.findViewById(R.id.tab_setting_connection_video_switch);
		final Switch ws = (Switch)mView.findViewById(R.id.tab_setting_connection_video_worning_switch);
		final Switch fs = (Switch)mView.findViewById(R.id.setting_flash_video_switch);
		
		// The three switches share this fragment as their listener, told apart by id in
		// onCheckedChanged.
		s.setOnCheckedChangeListener(this);
		
		mView.findViewById(R.id.setting_video_linkgoogleplay).setOnClickListener(this);
		
		fs.setOnCheckedChangeListener(this);
		ws.setOnCheckedChangeListener(this);
        
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Looked up on each call and made final so the dialog callbacks below can reach both
		// switches.
		final Switch vs = (Switch) mView.findViewById(R.id.tab_setting_connection_video_switch);
		final Switch fs = (Switch)mView.findViewById(R.id.setting_flash_video_switch);
        switch (buttonView.getId()) {
		
        case R.id.tab_setting_connection_video_switch:
        	Log.i("PlayerSelect","video player:"+isChecked);

        	if(isChecked){
        		// While the dialog is open the switch shows on, but nothing is saved until a
        		// button is pressed.
        		if(fs.isChecked()){
        			new AlertDialog.Builder(mActivity)
        			.setTitle(R.string.setting_video_switch_change)
        			.setMessage(R.string.setting_video_switch_change_message)
        			.setCancelable(false) // a button must set the switch and the setting alike

        			.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i("ProgramConv","change cancel");
							// Unchecking calls onCheckedChanged again with false, which stores
							// "internal", so the setting ends where it began.
							vs.setChecked(false);
							dialog.dismiss();
						}})

        			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i("ProgramConv","change OK");
							AppSettings.setVideoPlayer(mActivity,"external");
							// Clearing flash calls onCheckedChanged again for the flash switch
							// with false, which stores "false" for flash.
							fs.setChecked(false);
							dialog.dismiss();
						}})
        			.create().show();
        		}else{
        			AppSettings.setVideoPlayer(mActivity,"external");
        		}
        	}
        	else{
        		// Turning the external player off needs no check, because it cannot clash with
        		// flash.
        		AppSettings.setVideoPlayer(mActivity,"internal");
        	}
        	
	        break;
	        
        case R.id.setting_flash_video_switch:
        	Log.i("PlayerSelect","flash player:"+isChecked);

        	if(isChecked){
        		// Mirrors the player case: flash on while the external player is on needs
        		// confirmation first.
        		if(vs.isChecked()){
        			new AlertDialog.Builder(mActivity)
        			.setTitle(R.string.setting_flash_switch_change)
        			.setMessage(R.string.setting_flash_switch_change_message)
        			.setCancelable(false) // a button must set the switch and the setting alike
        			.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i("ProgramConv","change cancel");
							// Unchecking calls onCheckedChanged again with false, which stores
							// "false" for flash.
							fs.setChecked(false);
							dialog.dismiss();
						}})

        			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i("ProgramConv","change OK");
							AppSettings.setFlashVideo(mActivity,"true");
							// Clearing the player switch calls onCheckedChanged again with false,
							// which stores "internal".
							vs.setChecked(false);
							dialog.dismiss();
						}})
        			.create().show();
        		}else{
        			AppSettings.setFlashVideo(mActivity,"true");
        		}
        	}
        	else{
        		AppSettings.setFlashVideo(mActivity,"false");
        	}
	        break;
	        
		
        case R.id.tab_setting_connection_video_worning_switch:
        	
	        if (isChecked) {
	        	// Stored as "true" or "false", the strings onResume checks.
	        	AppSettings.setVideoWorning(mActivity,"true");
	        } else {
	        	AppSettings.setVideoWorning(mActivity,"false");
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
			// Opens the player's store page from a string resource, as in the download settings
			// screen.
			Uri uri = Uri.parse(getString(R.string.web_setting_uri_googleplay_mxplayer));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);	
			
			break;
		}
	}

}
