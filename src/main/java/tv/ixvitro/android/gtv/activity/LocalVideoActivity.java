package tv.ixvitro.android.gtv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.bean.ProgramInfo;
import tv.ixvitro.android.gtv.httpserver.SimpleWebServer;
import tv.ixvitro.android.gtv.utils.CryptUtils;

@SuppressWarnings("deprecation")
public class LocalVideoActivity extends BaseVideoActivity {
	private ProgramInfo programinfo;
	private SimpleWebServer server;
	private String gtvid;
	private String mFileDir;
	/**
	 * Objects with from and to in seconds, taken from the programme record and read by
	 * isSafePosition.
	 */
	private JSONArray dvrerrors;

	private static final String serverip = "127.0.0.1";
	private static final int serverport = 8089;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFileDir = getIntent().getStringExtra("filedir");
		int position = getIntent().getIntExtra("position", 0);
		// Precondition: a saved record must exist at this index, otherwise programinfo is null and
		// the next line throws.
		getProgramInfo(position);
		gtvid = programinfo.getGtvId();

		title = programinfo.getTitle();
		description = programinfo.getDescription();
		audio_ch = programinfo.getAudio_ch();
		SimpleDateFormat sdfstartdate = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分～", Locale.JAPAN);
		String startdatetext = sdfstartdate.format(programinfo.getStartdate());
		// Duration is in seconds; e.g. 1800 gives 30分.
		String durationtext = String.format("%d分", programinfo.getDuration() / 60);
		String broadcaster = programinfo.getBc();
		startdate = broadcaster + " " + startdatetext + " (" + durationtext + ")";
		playtime = programinfo.getPlayTime();
		dvrerrors = programinfo.getDvrErrors();

		movieuri = Uri.parse("http://localhost:" + serverport + "/" + gtvid + ".m3u8");
		Log.i("VIDEO_VIEW", "start Local video:" + movieuri.toString());
		Log.i("DOWNLOAD", "dvrerrors:" + dvrerrors);
		int duration = programinfo.getDuration() * 1000;
		Log.i("Resume", "local video currentPlayPosition:" + currentPlayPosition + "(" + duration + ")");
		// Resuming in the last 5 seconds restarts from 0; e.g. 1800 s is 1,800,000 ms, so a saved
		// position above 1,795,000 becomes 0.
		if (currentPlayPosition > (duration - 5000)) {
			currentPlayPosition = 0;
		}
		Log.i("Resume", "local video currentPlayPosition:" + currentPlayPosition);
		File vttfile = new File(mFileDir + "/" + gtvid + ".vtt");
		setSubtitleData(vttfile);
		subtitlebasedelay = 5;
		// Multi-audio is turned on for audio_ch 0 unless the broadcaster name contains the
		// full-width text checked.
		if (audio_ch == 0) {
			if (broadcaster.indexOf("ＮＨＫ") < 0) {
				isMulti = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// server is null after onPause, so each return to the foreground builds a fresh one.
		if (server == null) {
			try {
				byte[] iv = new byte[16];
				File tsfile = new File(mFileDir + "/" + gtvid + ".ts");
				if (tsfile.isFile()) {
					// The derived key uses the .ts file's last-modified time along with the id and
					// start date. It decrypts the record's stored key, which is then handed to the
					// server for the directory.
					byte[] garaponkey = CryptUtils.getIxvitroKey(gtvid, programinfo.getStartdate().getTime(), tsfile.lastModified());
					byte[] key_of_key = CryptUtils.cipherDecrypt(CryptUtils.asByteArray(programinfo.getKey()), garaponkey, iv);
					server = new SimpleWebServer(serverip, serverport, new File(mFileDir), key_of_key, programinfo.getOldver(), true);
					server.start();
				} else {
					Log.e("HTTPD_VIDEO", "tsfile is not there:" + tsfile.toString());
				}
			} catch (Exception e) {
				// Failures are only logged; playback then requests a port where nothing was
				// started.
				Log.v("HTTPD_VIDEO", "exception:" + e.toString());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		pause();
		// The position is read after pausing and before resetActivity reports RESULT_OK.
		currentPlayPosition = getCurrentPosition();
		resetActivity(new Intent(), RESULT_OK);
		super.onBackPressed();
	}

	private void getProgramInfo(int position) {
		String saved_data = getSharedPreferences("IxvitroData", MODE_PRIVATE)
				.getString("downdata", "");
		if (saved_data != null && saved_data.length() > 0) {
			try {
				JSONArray json_array = (new JSONObject(saved_data)).getJSONArray("downdata");
				if (position < json_array.length()) {
					JSONObject data = json_array.getJSONObject(position);
					programinfo = new ProgramInfo(data);
				}
			} catch (JSONException e) {
				programinfo = null;
			}
		}
	}

	/**
	 * Returns -1 for a clear position, or a target 8 s past the end of the matching range. A range
	 * matches from 3 s before its start up to its end. Each target is checked again, so a landing
	 * spot inside a later range jumps once more. E.g. ranges 100–120 s and 125–130 s with position
	 * 99,000: it matches the first range, giving 128,000, which lies in 122,000–130,000, giving
	 * 138,000, which is clear.
	 */
	@Override
	protected int isSafePosition(int position) {
		int next = -1;
		if (dvrerrors != null) {
			for (int i = 0; i < dvrerrors.length(); i++) {
				try {
					JSONObject json = dvrerrors.getJSONObject(i);
					if (json != null) {
						int from = json.getInt("from") * 1000;
						int to = json.getInt("to") * 1000;
						if ((position > from - 3000) && (position < to)) {
							next = to + 8000;
							while (true) {
								int check = isSafePosition(next);
								if (check > 0) {
									next = check;
								} else {
									break;
								}
							}
							Log.i("PLAYER2", "safe skip:" + position + "-" + next);
							Toast.makeText(this, R.string.player_dvr_error_skip, Toast.LENGTH_LONG).show();
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return next;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
