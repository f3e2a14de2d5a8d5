/*
 * Keeps downloaded programs in memory and mirrors them to shared preferences. load appends entries
 * parsed from the stored JSON, save rewrites the whole array from the list, and deleteAll empties
 * both. Lookups go by gtvid, and the remove overrides clean up the .ts and .m3u8 files.
 */
package tv.ixvitro.android.gtv.bean;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.activity.MainActivity;
import tv.ixvitro.android.gtv.utils.StringUtils;

/**
 * Downloaded programs, persisted as a JSON object {"downdata":[...]} under key "downdata" in the
 * "IxvitroData" preferences. Removing an element also deletes its files.
 */
public class GTVDownProgram extends ArrayList<ProgramInfo> {

	private static final long serialVersionUID = 1L;
	private SharedPreferences pref;
	private MainActivity mActivity;

	public GTVDownProgram(MainActivity activity) {
		super();
		pref = activity.getSharedPreferences("IxvitroData", MainActivity.MODE_PRIVATE);
		mActivity = activity;
	}

	/**
	 * Returns the stored array without touching the list. It gives null when nothing is stored or
	 * the text is not valid JSON.
	 */
	public JSONArray loadJsonArray() {
		String saved_data = pref.getString("downdata", "");
		if(saved_data.length() > 0) {
			try {
				JSONObject json = new JSONObject(saved_data);
				return json.getJSONArray("downdata");
			} catch (JSONException e) {
			}
		}
		return null;
	}
	
	/**
	 * Appends without clearing first, so entries already in the list stay. A JSON error part way
	 * through keeps the entries read so far.
	 */
	public void load() {
		String saved_data = pref.getString("downdata", "");
		if(saved_data.length() > 0) {
			try {
				JSONObject json = new JSONObject(saved_data);
				JSONArray json_array = json.getJSONArray("downdata");
				for(int i = 0; i < json_array.length(); i++) {
					JSONObject data = json_array.getJSONObject(i);
					ProgramInfo program = new ProgramInfo(data);
					this.add(program);
				}
			} catch(JSONException e) {
				
			}
		}
	}
	public void save() {
		JSONArray jsonarray = new JSONArray();
		for(ProgramInfo data : this) {
			jsonarray.put(data.getJson());
		}
		JSONObject json = new JSONObject();
		try {
			json.put("downdata", jsonarray);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("downdata", json.toString());
			editor.commit();
		} catch (JSONException e) {
		}
	}
	public void deleteAll() {
		// Each removal goes through the overridden remove(int), so every program's files are
		// deleted before the stored key is dropped.
		while(this.size() > 0) {
			this.remove(0);
		}
		pref.edit().remove("downdata").commit();
	}
	
	/**
	 * Returns the first matching index, or -1 for a null or empty id or no match.
	 */
	public int getPositionFromGtvid(String gtvid) {
		if(!StringUtils.isEmpty(gtvid)) {
			for(int i = 0; i < size(); i++) {
				ProgramInfo data = get(i);
				if(data != null && gtvid.equals(data.getGtvId())) {
					return i;
				}
			}
		}
		return -1;

	}

	/**
	 * Programs whose conversion has not finished add 0, because their conv_size is 0.
	 */
	public int getTotalSize() {
		int size = 0;
		for(int i = 0; i < size(); i++) {
			ProgramInfo data = get(i);
			size += data.getConv_size();
		}
		return size;
	}
	
	@Override
	public ProgramInfo remove(int position) {
		ProgramInfo data = super.remove(position);
		String gtvid = data.getGtvId();
		deletefile(gtvid);
		return data;
	}

	@Override
	public boolean remove(Object obj) {
		// The files are deleted whether or not obj was in the list.
		boolean result = super.remove(obj);
		ProgramInfo data = (ProgramInfo)obj;
		deletefile(data.getGtvId());
		return result;
	}
	
	public void deletefile(String gtvid) {
		File mFileDir = mActivity.getFileDir();
		File tsfile = new File(mFileDir, gtvid + ".ts");
		tsfile.delete();
		File m3u8file = new File(mFileDir, gtvid + ".m3u8");
		m3u8file.delete();
	}
}
