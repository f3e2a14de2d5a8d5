/*
 * Describes one recorded program, built from a JSON object and turned back into one by getJson,
 * which is how downloaded programs are saved. isData records whether every required key parsed;
 * when it is false, most getters return a fixed fallback instead of the field. Download state,
 * play position and progress change through setters afterwards. Java serialization carries
 * dvrerrors as text through writeObject and readObject.
 */
package tv.ixvitro.android.gtv.bean;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfo implements Serializable {
	/**
	 * Values of conv_state. Only CONV_STATE_FINISH makes the constructor read conv_size and
	 * down_count.
	 */
	public static final int CONV_STATE_FINISH = 1;
	public static final int CONV_STATE_CONVERTING = 2;
	public static final int CONV_STATE_WAIT = 3;
	public static final int CONV_STATE_FAILURE = 4;
	public static final int CONV_STATE_UNSUPPORT = 5;
	
	/**
	 * The constructor always starts download_flg at DOWNLOAD_NOT, even when the JSON came from
	 * getJson with another flag.
	 */
	public static final int DOWNLOAD_NOT = 0;
	public static final int DOWNLOAD_WAIT = 1;
	public static final int DOWNLOAD_FAIL = 2;
	public static final int DOWNLOAD_FINISH = 3;
	public static final int DOWNLOAD_SAVE = 4;
	
	private boolean isData;
	private String gtvid;
	private Date startdate;
	private int duration;
	private int ch;
	private String title;
	private String description;
	private String genre;
	private boolean favorite;
	private String bc;
	private String bc_tags;
	private boolean ts;
	private boolean oldver;
	
	private int  conv_state;
	private int conv_size;
	private int down_count;
	private int download_flg;
	
	private String key_of_key;
	private int currentPlayPosition;
	
	private int playtime;
	
	private double progress;
	
	// JSONArray is not Serializable: writeObject and readObject carry it as its JSON text.
	private transient JSONArray dvrerrors;
	
	private int audio_ch;

	/**
	 * The constructor, toString and getJson share this format, so a saved startdate parses back.
	 * The time zone is the device default.
	 */
	private SimpleDateFormat sdfstartdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
	
	/**
	 * These keys are required: gtvid, startdate, duration, ch, title, description, genre,
	 * favorite, bc, bc_tags, ts and conv_state, plus conv_size and down_count when conversion
	 * finished. A missing one leaves isData false and skips the rest. audio_ch, oldver,
	 * key_of_key, currentPlayPosition, playtime and dvrerrors fall back to defaults when absent.
	 */
	public ProgramInfo(JSONObject data) {
		currentPlayPosition = 0;
		playtime = 0;
		audio_ch = 2;
		Log.i("ProgramInfo", data.toString());

		try {
			gtvid = data.getString("gtvid");
			try {
				startdate = sdfstartdate.parse(data.getString("startdate"));
			} catch (ParseException e) {
				// An unparsable date falls back to the time of construction rather than failing
				// the whole object.
				startdate = new Date();
			}
			
			// duration is either seconds or "HH:mm:ss"
			if(data.getString("duration").contains(":")) {
				// "01:30:05" gives 1*3600 + 30*60 + 5 = 5405 seconds. The text must have three
				// parts.
				String[] duration_array = data.getString("duration").split(":");
				duration = Integer.valueOf(duration_array[0]) * 60 * 60;
				duration += Integer.valueOf(duration_array[1]) * 60;
				duration += Integer.valueOf(duration_array[2]);
			} else {
				duration = data.getInt("duration");
			}
			ch = data.getInt("ch");
			title = data.getString("title");
			description = data.getString("description");
			genre = data.getString("genre");
			favorite = (data.getInt("favorite") == 1);
			bc = data.getString("bc");
			bc_tags = data.getString("bc_tags");
			ts = (data.getInt("ts") == 1);
			
			try {
				audio_ch = data.getInt("audio_ch");
			} catch (JSONException e) {
				audio_ch = 2;
			}
			try {
				oldver = (data.getInt("oldver") == 1);
			} catch(JSONException e) {
				// A missing oldver counts as an old-version entry.
				oldver = true;
			}
			conv_state = data.getInt("conv_state");
			if(conv_state == CONV_STATE_FINISH) {
				conv_size = data.getInt("conv_size");
				down_count = data.getInt("down_count");
			} else {
				conv_size = 0;
				// For unfinished conversions down_count is 10, so getDown_remainder gives 9 - 10 =
				// -1.
				down_count = 10;
			}
			download_flg = DOWNLOAD_NOT;
			try {
				key_of_key = data.getString("key_of_key");
			} catch(JSONException e) {
				key_of_key = null;
			}
			try {
				currentPlayPosition = data.getInt("currentPlayPosition");
			} catch(JSONException e) {
				currentPlayPosition = 0;
			}
			try {
				playtime = data.getInt("playtime");
			} catch(JSONException e) {
				playtime = 0;
			}
			try {
				dvrerrors = data.getJSONArray("dvrerrors");
			} catch(JSONException e) {
				dvrerrors = null;
			}
			
			
			isData = true;			
		} catch(JSONException e) {
			isData = false;
		}
		progress=0.0;
	}
	
	public boolean getIsData() {
		return isData;
	}
	public String getGtvId() {
		return (isData)?gtvid:"";
	}
	public Date getStartdate() {
		return (isData)?startdate:null;
	}
	public int getDuration() {
		return (isData)?duration:0;
	}
	public int getCh() {
		return (isData)?ch:0;
	}
	public String getTitle() {
		return (isData)?title:null;
	}
	public String getDescription() {
		return (isData)?description:null;
	}
	public String genre() {
		return (isData)?genre:null;
	}
	public boolean getFavorite() {
		return (isData)?favorite:false;
	}
	public String getBc() {
		return (isData)?bc:null;
	}
	public String getBc_tags() {
		return (isData)?bc_tags:null;
	}
	public boolean ts() {
		return (isData)?ts:false;
	}
	public boolean getOldver() {
		return (isData)?oldver:true;
	}
	public int getConv_state() {
		return (isData)?conv_state:0;
	}
	public int getConv_size() {
		return (isData)?conv_size:0;
	}
	public int getDown_count() {
		return (isData)?down_count:0;
	}
	public int getDownload_flg() {
		return (isData)?download_flg:DOWNLOAD_NOT;
	}
	
	public String getKey() {
		return (isData)?key_of_key:null;
	}
	
	public int getCurrentPlayPosition() {
		return (isData)?currentPlayPosition:0;
	}
	
	public int getPlayTime() {
		return (isData)?playtime:0;
	}
	public JSONArray getDvrErrors() {
		return (isData)?dvrerrors:null;
	}
	
	/**
	 * Counts down from 9, so down_count 2 leaves 7. Without data getDown_count is 0, giving 9.
	 */
	public int getDown_remainder() {
		return 9 - getDown_count();
	}
	
	public double getProgress() {
		return (progress);
	}
	
	public int getAudio_ch() {
		return audio_ch;
	}
	
	public void setDF_wait() {
		download_flg = DOWNLOAD_WAIT;
	}
	
	public void setDF_fail() {
		download_flg = DOWNLOAD_FAIL;
	}
	
	public void setDF_save() {
		download_flg = DOWNLOAD_SAVE;
	}
	public void setDF_finish() {
		download_flg = DOWNLOAD_FINISH;
	}
	
	public void setKey(String key) {
		key_of_key = key;
	}
	
	public void setCurrentPlayPosition(int playposition) {
		currentPlayPosition = playposition;
	}
	
	public void setPlayTime(int time) {
		// Zero and negative times are stored as 0.
		if(time > 0) {
			playtime = time;
		} else {
			playtime = 0;
		}
	}
	
	public void setDvrerrors(JSONArray json) {
		dvrerrors = json;
	}
	
	public void setOldver(boolean value) {
		oldver = value;
	}
	
	public void setProgress(double value) {
		progress=value;
	}
	
	/**
	 * The output is not strict JSON: every value is quoted, text is not escaped, and ch is written
	 * in hex (ch 27 prints "1b"). An object without data prints "{}".
	 */
	public String toString() {
		String strresult = "{";
		if(isData) {
			strresult = strresult + String.format("\"gtvid\":\"%s\",", gtvid);
			strresult = strresult + String.format("\"startdate\":\"%s\",", sdfstartdate.format(startdate));
			strresult = strresult + String.format("\"duration\":\"%s\",", duration);
			strresult = strresult + String.format("\"ch\":\"%x\",", ch);
			strresult = strresult + String.format("\"title\":\"%s\",", title);
			strresult = strresult + String.format("\"description\":\"%s\",", description);
			strresult = strresult + String.format("\"genre\":\"%s\",", genre);
			strresult = strresult + String.format("\"favorite\":\"%s\",", favorite);
			strresult = strresult + String.format("\"bc\":\"%s\",", bc);
			strresult = strresult + String.format("\"bc_tags\":\"%s\",", bc_tags);
			strresult = strresult + String.format("\"ts\":\"%s\",", ts);
			strresult = strresult + String.format("\"oldver\":\"%s\",", oldver);
			strresult = strresult + String.format("\"conv_state\":\"%s\",", conv_state);
			strresult = strresult + String.format("\"conv_size\":\"%s\",", conv_size);
			strresult = strresult + String.format("\"down_count\":\"%s\",", down_count);
			strresult = strresult + String.format("\"download_flg\":\"%s\",", download_flg);
			strresult = strresult + String.format("\"key_of_key\":\"%s\",", key_of_key);
			strresult = strresult + String.format("\"currentPlayPosition\":\"%d\",", currentPlayPosition);
			strresult = strresult + String.format("\"playtime\":\"%d\",", playtime);
			if(dvrerrors != null) {
				strresult = strresult + String.format("\"dvrerrors\":\"%s\",", dvrerrors.toString());
			}
			strresult = strresult + String.format("\"audio_ch\":\"%d\"", audio_ch);
		}
		strresult = strresult + "}";
		return(strresult);
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
		// This is written after the default fields, so readObject must read it at the same point.
		// Null stays null.
		out.writeObject(dvrerrors != null ? dvrerrors.toString() : null);
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		String errors = (String) in.readObject();
		try {
			dvrerrors = errors != null ? new JSONArray(errors) : null;
		} catch (JSONException e) {
			// Malformed stored text ends deserialization with InvalidObjectException.
			throw new java.io.InvalidObjectException(e.toString());
		}
	}

	public String getJsonString() {
		return (getJson().toString());
	}
	
	/**
	 * Writes the keys the constructor reads, with booleans as 1 or 0, so the object can be
	 * rebuilt. A null key_of_key or dvrerrors drops its key, which the constructor then treats as
	 * absent. progress is not written, and an object without data yields an empty object.
	 */
	public JSONObject getJson() {
		JSONObject data = new JSONObject();
		if(isData) {
			try {
				data.put("gtvid", gtvid);
				data.put("startdate", sdfstartdate.format(startdate));
				data.put("duration", duration);
				data.put("ch", ch);
				data.put("title", title);
				data.put("description", description);
				data.put("genre", genre);
				data.put("favorite", (favorite)?1:0);
				data.put("bc", bc);
				data.put("bc_tags", bc_tags);
				data.put("ts", (ts)?1:0);
				data.put("oldver", (oldver)?1:0);
				data.put("conv_state", conv_state);
				data.put("conv_size", conv_size);
				data.put("down_count", down_count);
				data.put("download_flg", download_flg);
				data.put("key_of_key", key_of_key);
				data.put("currentPlayPosition", currentPlayPosition);
				data.put("playtime", playtime);
				data.put("dvrerrors", dvrerrors);
				data.put("audio_ch", audio_ch);
				
			} catch (JSONException e) {
				data = new JSONObject();
			}
		}
		return data;
	}
}
