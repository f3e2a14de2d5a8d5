/*
 * Plays a streamed recording described by a JSON string from the launching intent, and fills the
 * player's title, description, broadcast line and audio flags from that JSON. A programme whose
 * start time plus duration is still ahead of the clock is treated as live: it reports a duration
 * of 0 and skips subtitles. A finished programme fetches its subtitle file in a background task,
 * which writes it to the cache directory and hands it to the player on the main thread. On back
 * press or reset, the subtitle URL and the raw JSON are added to the result intent before the base
 * class handles it.
 */
package tv.ixvitro.android.gtv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixvitro.android.gtv.constant.MovieResult;

public class StreamingVideoActivity extends BaseVideoActivity
{
    /**
     * Subtitle URL read from the intent, kept so resetActivity can pass it on; it is never read
     * for a live stream.
     */
    private String subtitleurl;
    /**
     * Raw JSON text from the intent, kept unparsed so resetActivity can return it exactly as
     * received.
     */
    private String gtv_json_str;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        movieuri = Uri.parse(intent.getStringExtra("mediaPath"));
        gtv_json_str = intent.getStringExtra("json");
        Log.i("AUDIO_CHECK", "get json:" + gtv_json_str);
        try
        {
            // A missing key or a wrong value type throws JSONException, which skips every later
            // assignment in this block; fields set before the failing key keep their new values.
            JSONObject gtv_json = new JSONObject(gtv_json_str);
            title = gtv_json.getString("title");
            description = gtv_json.getString("description");
            Log.i("MOVIE_VIEW", "" + gtv_json.toString());
            // startdate and duration arrive in seconds and are scaled to milliseconds to compare
            // with the clock. Example: startdate 1,000 and duration 1,800 give 1,000,000 and
            // 1,800,000, so the stream counts as live while currentTimeMillis is below 2,800,000.
            int duration = gtv_json.getInt("duration") * 1000;
            long starttime = gtv_json.getLong("startdate") * 1000;
            Log.i("MOVIE_VIEW", "" + starttime + "," + duration + "," + System.currentTimeMillis());
            if (System.currentTimeMillis() < starttime + duration)
            {
                isLive = true;
            }

            String broadcaster = gtv_json.getString("bc");
            // Formats the same start time as Japanese-style date text in the device's default time
            // zone, ending with a range mark.
            String startdatetext = (new SimpleDateFormat(
                    "yyyy年MM月dd日 HH時mm分～")).format(new Date(Long.valueOf(gtv_json.getString("startdate")) * 1000));

            // Integer division into whole minutes: 1,800 seconds gives 30, and anything under 60
            // gives 0.
            String durationtext = String.format("%d分", gtv_json.getInt("duration") / 60);
            startdate = broadcaster + " " + startdatetext + " (" + durationtext + ")";
            audio_ch = gtv_json.getInt("audio_ch");
            // Channel 0 sets isMulti unless the broadcaster name contains the fixed full-width
            // text.
            if (audio_ch == 0 && broadcaster.indexOf("ＮＨＫ") < 0)
            {
                isMulti = true;
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (isLive == false)
        {
            subtitleurl = intent.getStringExtra("subtitleurl");
            // Comparing against the literal skips only an empty string; the download runs on a
            // background thread and returns its file through onPostExecute.
            if ("".equals(subtitleurl) == false)
            {
                AsyncHttpRequest getsubtitle = new AsyncHttpRequest();
                getsubtitle.execute(subtitleurl);
            }
        }

        Log.i("MOVIE_VIEW", "streaming video(" + isLive + "). mediaPath:" + movieuri);
        Log.i("MOVIE_VIEW", "statposition:" + currentPlayPosition);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	    super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // Back press returns RESULT_STOP through resetActivity before the activity finishes.
        resetActivity(new Intent(), MovieResult.RESULT_STOP);
        super.onBackPressed();
    }

    @Override
    protected void resetActivity(Intent intent, int resultCode)
    {
        Log.i("MOVIE_VIEW", "resetActivity:" + lastposition);
        // Keeps a saved position above 10000 and otherwise falls back to the current position;
        // e.g. lastposition 5000 with currentPlayPosition 42000 becomes 42000.
        lastposition = (lastposition > 10000) ? lastposition : currentPlayPosition;
        // The subtitle URL and original JSON go into the intent handed to the base class along
        // with resultCode.
        intent.putExtra("subtitleurl", subtitleurl);
        intent.putExtra("json", gtv_json_str);
        super.resetActivity(intent, resultCode);
    }

    @Override
    public int getDuration()
    {
        // A live stream reports 0 instead of the base class's duration.
        if (isLive == true)
        {
            return 0;
        } else
        {
            return super.getDuration();
        }
    }

    @Override
    public int getAudioSessionId()
    {
        // Always reports audio session id 0.
        return 0;
    }

    /*
     * 以降は字幕を取得するクラス。
     */
    public class AsyncHttpRequest extends AsyncTask<String, Void, String>
    {
        /**
         * Assigned on the worker thread and read in onPostExecute; AsyncTask makes the assignment
         * visible on the main thread.
         */
        private File outfile;
        /*
         * バックグランド処理
         */
        @Override
        protected String doInBackground(String... params)
        {
            String subtitleurl = params[0];
            Log.i("SUBTITLE", "url:" + subtitleurl);
            HttpURLConnection http = null;
            InputStream in = null;
            outfile = new File(getCacheDir(), "subtitle.vtt");
            FileOutputStream out = null;

            int size;
            byte line[];

            try
            {
                // The cache file name is the same every time, so the old file is removed first and
                // each download replaces it.
                outfile.delete();
                URL url = new URL(subtitleurl);
                http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                // Only the connect step gets a 2000 ms limit here.
                http.setConnectTimeout(2000);
                http.connect();
                in = http.getInputStream();

                out = new FileOutputStream(outfile);
                line = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((size = in.read(line)) > 0)
                {
                    out.write(line, 0, size);
                }
            } catch (MalformedURLException mue)
            {
                Log.e("SUBTITLE", mue.toString());
                mue.printStackTrace();
            } catch (IOException ioe)
            {
                Log.e("SUBTITLE", ioe.toString());
                ioe.printStackTrace();
            } finally
            {
                // Releases the connection, then the input, then the output; an IOException while
                // closing is swallowed.
                try
                {
                    if (http != null)
                    {
                        http.disconnect();
                    }
                    if (in != null)
                    {
                        in.close();
                    }
                    if (out != null)
                    {
                        out.close();
                    }
                } catch (IOException e)
                {
                    // do nothing
                }
            }
            // The result is the file held in outfile, not this return value, which is always null.
            return null;
        }

        /*
         * メインスレッド後処理
         */
        @Override
        protected void onPostExecute(String result)
        {
            Log.i("SUBTITLE", "hogehoge");
            // Hands the cache file to the player whether or not the download worked; after a
            // failure the file may be absent or partial.
            setSubtitleData(outfile);
        }
    }
}
