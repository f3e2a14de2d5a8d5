/*
 * Parses a conversion-list response. On a success status it reads hit, version and a ProgramInfo
 * array sized by hit. On any other status, or any JSON error, hit becomes 0 and version takes a
 * fixed fallback string.
 */
package tv.ixvitro.android.gtv.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.constant.GTVConvListResult;

public class GTVProgramConv {
	private int status;
	private int hit;
	private String version;
	private ProgramInfo programs[];
	
	public GTVProgramConv(JSONObject json) {
		try {
			this.status = json.getInt("status");
			if(this.status == GTVConvListResult.SUCCESS) {
				this.hit = json.getInt("hit");
				this.version = json.getString("version");
				// With hit 0 the array stays null. If the list is shorter than hit, the trailing
				// slots stay null.
				if(this.hit != 0) {
					programs = new ProgramInfo[this.hit];
					JSONArray programlist = json.getJSONArray("program");
					for(int i = 0; i < programlist.length(); i++) {
						JSONObject data = programlist.getJSONObject(i);
						programs[i] = new ProgramInfo(data);
					}
				}
			} else {
				this.hit = 0;
				this.version = "GTV.1302170";
			}
		} catch (JSONException e) {
			// A JSON error after the array was allocated keeps it, but hit 0 makes toString skip
			// it.
			this.status = GTVConvListResult.ERROR_FATAL;
			this.hit = 0;
			this.version = "GTV.1302170";
		}
	}
		
	public int getStatus() {
		return (this.status);
	}
	
	public int getHit() {
		return(this.hit);
	}
	
	public String getVersion() {
		return(this.version);
	}
	
	public ProgramInfo[] getProgram() {
		return(this.programs);
	}
	
	public ProgramInfo getProgram(int i) {
		return(this.programs[i]);		
	}
	
	public String toString() {
		String strresult = "{";
		strresult = strresult + String.format("\"status\":\"%d\",", this.status);
		strresult = strresult + String.format("\"hit\":\"%d\",", this.hit);
		strresult = strresult + String.format("\"version\":\"%s\"", this.version);
		// Programs are printed under the same condition that created the array.
		if(this.status == GTVConvListResult.SUCCESS && this.hit != 0) {
			strresult = strresult + ",\"program\":[";
			for(int i = 0; i < this.programs.length; i++) {
				strresult = strresult + (i > 0 ? "," : "") + this.programs[i];
			}
			strresult = strresult + "]";
		}
		strresult = strresult + "}";
		
		return(strresult);
	}
	
}
