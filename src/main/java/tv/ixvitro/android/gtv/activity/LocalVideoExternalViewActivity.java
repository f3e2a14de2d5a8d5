package tv.ixvitro.android.gtv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.bean.ProgramInfo;
import tv.ixvitro.android.gtv.httpserver.SimpleWebServer;
import tv.ixvitro.android.gtv.utils.AppUtils;
import tv.ixvitro.android.gtv.utils.CryptUtils;

public class LocalVideoExternalViewActivity extends Activity {
	private ProgramInfo programinfo;
	private SimpleWebServer server;
	private String gtvid;
	private Uri movieuri;
	private String mFileDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFileDir = getIntent().getStringExtra("filedir");
		int position = getIntent().getIntExtra("position", 0);

		getProgramInfo(position);
		// Precondition: a saved record must exist at this index, otherwise programinfo is null
		// here.
		gtvid = programinfo.getGtvId();

		movieuri = Uri.parse("http://localhost:8080/" + gtvid + ".m3u8");

		Log.i("myhttpd", "position:" + position);
		if (server == null) {
			try {
				byte[] iv = new byte[16];
				File tsfile = new File(mFileDir + "/" + gtvid + ".ts");
				if (tsfile.isFile()) {
					Log.i("HTTPD", "myhttpd started at oldver:" + programinfo.getOldver());
					byte[] garaponkey = CryptUtils.getIxvitroKey(gtvid,programinfo.getStartdate().getTime(), tsfile.lastModified());
					byte[] key_of_key = CryptUtils.cipherDecrypt(CryptUtils.asByteArray(programinfo.getKey()), garaponkey, iv);
					server = new SimpleWebServer("127.0.0.1",
					                             8080, new File(mFileDir), key_of_key,
					                             programinfo.getOldver(), false);
					server.start();
				} else {
					Log.e("HTTPD_VIDEO", "tsfile is not there:" + tsfile.toString());
				}
			} catch (Exception e) {
				Log.v("HTTPD_VIDEO", "exception:" + e.toString());
				// Nothing serves the programme: no external player is started for it.
				movieuri = null;
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("myhttpd", "resume");
		Log.i("MOVIE_VIEW", "start external. mediaPath:" + movieuri);
		// movieuri is cleared by onActivityResult and by a failed start, so returning from the
		// player never launches it a second time.
		if (movieuri != null) {
			startActivityForResult(AppUtils.getExternalIntent(movieuri, programinfo.getTitle(), programinfo.getCurrentPlayPosition()), 7373);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping only here, not in onPause, lets the server keep answering while the external
		// player covers this activity.
		if (server != null) {
			server.stop();
			server = null;
			Log.i("myhttpd", "stoped");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("myhttpd", "activity result:" + requestCode + "," + resultCode);
		// The position extra is treated as milliseconds and stored as seconds; e.g. 90,500 becomes
		// 90. With a null intent no result is set, so the caller gets RESULT_CANCELED.
		if (intent != null) {
			int position = intent.getIntExtra("position", 0);
			Log.i("myhttpd", "external position:" + position);
			intent.putExtra("lastPlayPosition", position / 1000);
			intent.putExtra("mediaPath", movieuri.toString());
			setResult(resultCode, intent);
		}
		movieuri = null;
		finish();
	}

	private void getProgramInfo(int position) {
		String saved_data = getSharedPreferences("IxvitroData", MODE_PRIVATE).getString("downdata", "");
		// A JSON error is swallowed and leaves programinfo null.
		if (saved_data.length() > 0) {
			try {
				JSONArray json_array = (new JSONObject(saved_data)).getJSONArray("downdata");
				if (position < json_array.length()) {
					JSONObject data = json_array.getJSONObject(position);
					programinfo = new ProgramInfo(data);
				}
			} catch (JSONException e) {
			}
		}
	}
}
