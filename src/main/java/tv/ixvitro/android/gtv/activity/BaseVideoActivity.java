/*
 * Plays one video in a full-screen TextureView and closes itself with a result code for the
 * caller. When the surface is ready, onSurfaceTextureAvailable creates the MediaPlayer and the
 * on-screen MyMediaController and prepares the source. The prepared listener then queues
 * MEDIAPLAYER_STARTING on playHandler. That handler jumps to the resume point and runs a 500 ms
 * tick that refreshes the controller, shows subtitles and checks for forced seeks.
 * MyMediaController.setProgress watches for stalls and failed seeks, and every way out goes
 * through movieComplete, movieFinish or resetActivity, which report lastposition, playtime and the
 * other extras back.
 */
package tv.ixvitro.android.gtv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.ixvitro.android.gtv.R;
import tv.ixvitro.android.gtv.constant.MovieResult;
import tv.ixvitro.android.gtv.utils.AppUtils;

/**
 * Abstract base for the player screens. The MediaPlayerControl methods all check mediaplayer for
 * null, so calls that arrive after mpDestroy or resetActivity do nothing. movieuri, title,
 * description, startdate and the subtitle maps are read when the surface becomes available:
 * setDataSource and the MyMediaController constructor use them there. A subclass must therefore
 * fill them in before that point, normally in its own onCreate after super.onCreate.
 */
public abstract class BaseVideoActivity extends Activity implements
		TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

	/**
	 * Message codes for playHandler. STARTING polls every 100 ms until the player reports a real
	 * duration and position. PLAYING is the 500 ms playback tick. SEEKING waits until the position
	 * reaches seekstart and then goes back to PLAYING.
	 */
	private static final int MEDIAPLAYER_STARTING = 1;
	private static final int MEDIAPLAYER_PLAYING = 2;
	private static final int MEDIAPLAYER_SEEKING = 3;
	/**
	 * Static, so one dialog is shared by every instance. onPause drops it, so the next
	 * showProgress builds a new one with the current activity as its context.
	 */
	private static ProgressDialog sProgress;
	
	private MediaPlayer mediaplayer = null;
	/**
	 * Read only by the Lollipop checks in setProgress. The stall-skip logic there runs only when
	 * this is 0.
	 */
	protected int audio_ch = 2;
	/**
	 * Resume point in milliseconds. onCreate fills it from the seconds-based intent extra, and
	 * MEDIAPLAYER_STARTING seeks to it.
	 */
	protected int currentPlayPosition = 0;
	/**
	 * Position where the current watched segment began. pause, seekTo and completion add the
	 * segment length to playtime and move this forward.
	 */
	private int playstarttime = 0;
	/**
	 * Total watched milliseconds, reported to the caller as "playtime". It starts at -1 and only
	 * ever has whole segments added to it.
	 */
	protected int playtime = -1;
	private MyMediaController videocontroller = null;
	/**
	 * Set by seekTo and cleared in onSeekComplete. While it is true, stall counting, safe-position
	 * seeks and the seek check in setProgress are held back.
	 */
	private boolean isSeek = false;
	/**
	 * Target of the last forced seek. MEDIAPLAYER_SEEKING keeps polling until the current position
	 * reaches it.
	 */
	private int seekstart = -1;
	/**
	 * Despite the names, videoWidth and videoHeight hold the full display size that getVideoSize
	 * stores. onTouchEvent uses them to find the right-hand volume strip.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Last known good position in milliseconds. It is updated on each playing tick and adjusted by
	 * the error paths, and resetActivity reports it in seconds as the resume point.
	 */
	protected int lastposition = 0;
	/**
	 * prepointX and prepointY stay 0 until a move follows ACTION_DOWN, which is how ACTION_UP
	 * tells a plain tap from a drag. firstpointY is the volume-drag anchor and moves one step at a
	 * time.
	 */
	private float prepointX = 0.0f;
	private float prepointY = 0.0f;
	private float firstpointX = 0.0f;
	private float firstpointY = 0.0f;
	/**
	 * Both maps are keyed by a cue's start second as a decimal string. The first holds the cue
	 * text and the second holds the cue's end second.
	 */
	protected Map<String, String> subtitledata;
	protected Map<String, String> subtitledeldata;
	/**
	 * End second of the subtitle on screen. Once the lookup time passes it, showSubtitle clears
	 * the label.
	 */
	protected float subtitlehiddentime;
	/**
	 * subtitledelay is the user offset, kept between -20 and 20 s by the warning-panel buttons.
	 * Both delays are added to the playback second before the lookup.
	 */
	protected int subtitledelay = 0;
	protected int subtitlebasedelay = 10;

	private int maxVolume;
	/**
	 * fpslist holds a rolling window of at most ten per-frame rates. currentfps is their average,
	 * and showSubtitle resets it to 0 on every tick, so a non-zero value means at least one frame
	 * arrived since the last tick.
	 */
	private ArrayList<Double> fpslist = new ArrayList<Double>();
	private double currentfps;
	protected boolean isLive = false;
	/**
	 * Set only on KitKat, to the first position the player reports. getCurrentPosition subtracts
	 * it when AppUtils.isCurrentPositionFail() is true.
	 */
	private int firstPosition = 0;
	/**
	 * Counts consecutive ticks with no frames. max_fps_error is the limit before the KitKat multi
	 * warning appears, and onCreate sets it per SDK level.
	 */
	private int fpserror;
	private int max_fps_error = 10;
	/**
	 * Target of the most recent seekTo. The Lollipop branch of setProgress checks it once the seek
	 * completes and then sets it back to 0.
	 */
	private int lastSeekTime = 0;

	protected Uri movieuri;
	protected String title;
	private TextureView textureView;
	protected String description;
	protected String startdate;
	/**
	 * Time of the previous frame, 0 until the first frame arrives.
	 */
	private long preTimeMillis;
	/**
	 * Retry counter carried in through the intent. The server-died handler and the prepare-failure
	 * path use it to decide between restarting and showing a dialog.
	 */
	private int errorCount;
	/**
	 * Makes sure a server-died error is handled only once, because mpDestroy and resetActivity
	 * must not run twice for the same failure.
	 */
	private boolean closing = false;
	protected boolean isMulti = false;
	
	
	/**
	 * Reference 16:9 box, 320 by 180. getVideoSize scales it to fit the display.
	 */
	private static final int VIDEOWIDTH = 320; //16:9
	private static final int VIDEOHEIGHT = 180;
	private static final int SUBTITLE_LABEL_MARGIN_BOTTOM = 10;
	/**
	 * Forty-second window before the end. Stalls inside it count as finished, and Lollipop seeks
	 * into it are clamped.
	 */
	private static final int LAST_MARGIN_TIME = 40 * 1000;

	@SuppressLint("HandlerLeak")
	private Handler playHandler = new Handler() {
		// Counts STARTING polls. After more than 100 polls, about 10 s at 100 ms each, the handler
		// moves on to PLAYING without seeking to the resume point.
		int setCount = 0;
		@Override
		public void handleMessage(Message msg) {
			// After mpDestroy or resetActivity the field is null, so any message still queued is
			// dropped here.
			if (mediaplayer == null)
				return;
			switch (msg.what) {
			case MEDIAPLAYER_STARTING:
				Log.i("startposition", "starting:" + currentPlayPosition + ",count:" + setCount);
				int currentPosition = mediaplayer.getCurrentPosition();
				// A duration or position of 0 or less means playback has not really begun, so the
				// poll is queued again.
				if (getDuration() <= 0 || currentPosition <= 0) {
					setCount++;
					if (setCount > 100) { //10sec wait.
						sendMessageDelayed(obtainMessage(MEDIAPLAYER_PLAYING), 500);
						return;
					}
					sendMessageDelayed(obtainMessage(MEDIAPLAYER_STARTING), 100);
					return;
				}
				// Pausing before the resume seek means the seek and the restart happen together
				// rather than while playback is running from 0.
				mediaplayer.pause();
				// KitKat can report a non-zero position at start. It is kept as the offset that
				// getCurrentPosition removes.
				if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
					firstPosition = currentPosition;
				}
				Log.i("MOVIE_VIEW", "firstPosition:" + firstPosition + ",duration:" + getDuration());
				int startposition = 0;
				// Resumes only when a saved point exists and the current position is more than 5 s
				// before the end. For example, a resume point of 65000 in a 3,600,000 ms movie
				// seeks to 65000 and also records it as lastposition.
				if (currentPlayPosition > 5 && getCurrentPosition() < getDuration() - 5000) {
					Log.i("startposition", "starting:" + currentPlayPosition + ",duration:" + getDuration());
					startposition = currentPlayPosition;
					mediaplayer.seekTo(startposition);
					lastposition = startposition;
				}
				mediaplayer.start();
				Log.i("PLAYER2", "startposition1:" + startposition + "," + getCurrentPosition());
				videocontroller.show(MyMediaController.sDefaultTimeout);
				// Hands over to the 500 ms PLAYING tick.
				sendMessageDelayed(obtainMessage(MEDIAPLAYER_PLAYING), 500);
				break;
			case MEDIAPLAYER_PLAYING:
				// When playback is paused the tick simply stops rescheduling. start() queues a
				// fresh PLAYING message.
				if (isPlaying()) {
					if(getCurrentPosition() > 0) {
						// Positions of 0 are not stored, so a momentary 0 during buffering keeps
						// the earlier resume point.
						lastposition = getCurrentPosition();
					}
					Log.i("MOVIE_VIEW", "did firstPosition:" + firstPosition + ",duration:" + getDuration());
					videocontroller.setProgress();
					showSubtitle(getCurrentPosition());
					// The base isSafePosition returns -1. A subclass result above 0 forces a seek
					// there, unless a seek is already running.
					int safeposition = isSafePosition(getCurrentPosition());
					if (safeposition > 0 && ! isSeek) {
						Log.i("PLAYER", "seekTo:" + safeposition);
						seekstart = safeposition;
						seekTo(safeposition);
						sendMessageDelayed(obtainMessage(MEDIAPLAYER_SEEKING), 500);
					} else {
						sendMessageDelayed(obtainMessage(MEDIAPLAYER_PLAYING), 500);
					}
				}
				break;
			case MEDIAPLAYER_SEEKING:
				// The SEEKING poll keeps going every 500 ms until the position has reached the
				// forced-seek target, then resumes the PLAYING tick.
				if(seekstart > getCurrentPosition()) {
					sendMessageDelayed(obtainMessage(MEDIAPLAYER_SEEKING), 500);
				} else {
					sendMessageDelayed(obtainMessage(MEDIAPLAYER_PLAYING), 500);
				}
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		textureView = (TextureView) findViewById(R.id.textureView1);
		textureView.setSurfaceTextureListener(this);
		
		subtitledata = new HashMap<String, String>();
		subtitledeldata = new HashMap<String, String>();
		
		// The spinner stays up until the prepared runnable dismisses it or onPause drops it.
		showProgress(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		errorCount = getIntent().getIntExtra("errorCount", 0);
		// The extra is in seconds. For example, 65 becomes 65000 ms.
		currentPlayPosition = getIntent().getIntExtra("currentPlayPosition", 0) * 1000;
		Log.i("startposition", "get currentPlayPosition:" + currentPlayPosition);
		// KitKat allows 10 frameless ticks and Lollipop allows 5. Other versions keep the field
		// default of 10.
		switch (android.os.Build.VERSION.SDK_INT) {
		case android.os.Build.VERSION_CODES.KITKAT:
			max_fps_error = 10;
			break;
		case android.os.Build.VERSION_CODES.LOLLIPOP:
		case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:
			max_fps_error = 5;
			break;
		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released first. STARTING and PLAYING messages then return early on the
		// null check, and pending SEEKING messages are removed.
		mpDestroy();
		playHandler.removeMessages(MEDIAPLAYER_SEEKING);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override public void onPause() {
		super.onPause();
		if (mediaplayer != null && mediaplayer.isPlaying())
			mediaplayer.pause();
		if (videocontroller != null)
			videocontroller.show();
		if (sProgress != null) {
			// Dropping the static dialog makes the next showProgress create one bound to a live
			// activity.
			dismissProgress();
			sProgress = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float nowpointX = event.getX();
		float nowpointY = event.getY();
		// 動画コントローラの表示/非表示を切り替え
		if (videocontroller != null && event.getAction() == MotionEvent.ACTION_UP) {
			// While the subtitle-delay panel is open, a tap only closes it and leaves the
			// controller as it is.
			if (videocontroller.getVisibilitySubtitleWorningLayout() == View.VISIBLE) {
				videocontroller.hideSubtitleWorningLayout();
			} else {
				if (videocontroller.getVisibility() == View.VISIBLE) {
					videocontroller.hide();
				} else {
					videocontroller.show();
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.i("VOLUME", "videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
			// A new touch sets the volume anchor and marks that no movement has happened yet.
			firstpointX = event.getX();
			firstpointY = event.getY();
			prepointX = 0.0f;
			prepointY = 0.0f;
		}
		// タッチ終了時
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// 移動なしのタップで停止中なら再生
			if (!isPlaying() && prepointX == 0.0f && prepointY == 0.0f) {
				// This runs on the same ACTION_UP that has just toggled the controller, so a tap
				// on a paused video both starts it and toggles the controls.
				start();
			}
			firstpointX = 0.0f;
			firstpointY = 0.0f;
			prepointX = 0.0f;
			prepointY = 0.0f;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// 画面右側1/3の領域で音量を調整
			if (nowpointX > videoWidth * 2 / 3) {
				// Each volume step is the display height times 1.1 divided by the maximum volume.
				// For example, 1080 px and a maximum of 15 give 1188 / 15 = 79 px per step.
				// maxVolume is read in onSurfaceTextureAvailable.
				int volumeheight = (int) (videoHeight * 1.1);
				int parvol = volumeheight / maxVolume;
				// Dragging 200 px up with 79 px steps gives Uppoint 2. The anchor moves by 158 px,
				// so the leftover 42 px counts toward the next step instead of being lost.
				if (firstpointY - nowpointY > parvol) {
					int Uppoint = (int) ((firstpointY - nowpointY) / parvol);
					AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int nowVol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int newVol = nowVol + Uppoint;
					// A change that would pass the maximum is skipped, but the anchor still moves.
					// Continuing to drag therefore never builds up pending steps.
					if (newVol <= maxVolume)
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI);
					firstpointY = firstpointY - (Uppoint * parvol);
					Log.i("VOLUME", "volume +" + Uppoint + ";" + firstpointY + "," + nowVol);
				}
				// Downward mirror of the step above. A result below 0 is skipped in the same way.
				if (nowpointY - firstpointY > parvol) {
					int Downpoint = (int) ((nowpointY - firstpointY) / parvol);
					AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int nowVol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int newVol = nowVol - Downpoint;
					if (newVol >= 0)
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI);
					firstpointY = firstpointY + (Downpoint * parvol);
					Log.i("VOLUME", "volume -" + Downpoint + ";" + firstpointX + "," + firstpointY + "," + nowVol);
				}
			}
			// Any move makes prepointX and prepointY non-zero, which stops ACTION_UP from treating
			// the gesture as a tap.
			prepointX = event.getX();
			prepointY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	public void mpDestroy() {
		if (mediaplayer != null) {
			// Four listeners are removed before release so that no more callbacks reach this
			// activity. Nulling the field then turns every null-checked method into a no-op.
			mediaplayer.stop();
			mediaplayer.setOnPreparedListener(null);
			mediaplayer.setOnCompletionListener(null);
			mediaplayer.setOnInfoListener(null);
			mediaplayer.setOnSeekCompleteListener(null);
			mediaplayer.release();
			mediaplayer = null;
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the display size, so the view is refitted to 16:9.
		roundVideoView();
	}

	// SurfaceTextureが生成されたとき
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// The view is sized before the player exists, and this also records the display size used
		// by the touch volume strip.
		Point videosize = getVideoSize();
		textureView.setLayoutParams(new FrameLayout.LayoutParams(videosize.x,
				videosize.y, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			Log.i("PLAYER2", "make mediaplayer");
			mediaplayer = new MediaPlayer();
			// 動画再生完了時のリスナー
			mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Log.i("MOVIE_VIEW", "movie complete");
					// The last segment is added to playtime before the result is reported.
					playtime += getCurrentPosition() - playstarttime;
					movieComplete();
				}
			});
			mediaplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Log.i("MOVIE_VIEW", "listener:" + getDuration());
					return false;
				}
			});
			mediaplayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					Log.i("PLAYER", "seekstart:" + getCurrentPosition());
					if (isPlaying())
						Log.i("MOVIE_VIEW", "mp seekstart:" + getCurrentPosition());
					// Clearing the zero counter stops the time spent seeking from counting as a
					// stall.
					isSeek = false;
					videocontroller.resetZeroCount();
				}
			});
			mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("ERROR_REPLAY", "what:" + what + ",extra:" + extra);
					if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
						if (! closing) {
							closing = true;
							Log.i("ERROR_REPLAY", "lastposition:" + lastposition);
							// A saved position above 10 s is kept. Otherwise the starting resume
							// point is reported, so an early failure does not send the user back
							// to 0.
							lastposition = (lastposition > 10 * 1000) ? lastposition : currentPlayPosition;
							mpDestroy();
							// After five restarts the resume point skips 30 s and the user gets a
							// dialog. Below that, each restart skips further: the third failure
							// raises errorCount to 3 and adds 15000 ms.
							if(errorCount >= 5) {
								lastposition += 30 * 1000;
								errorCount = 0;
								showErrorDialog();
							} else {
								errorCount++;
								lastposition += (errorCount * 5000);
								mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									@Override
									public boolean onError(MediaPlayer mp, int what, int extra) {
										return false;
									}
								});
								// RESULT_RESET with the moved lastposition lets the caller
								// relaunch the player past the failing spot.
								resetActivity(new Intent(), MovieResult.RESULT_RESET);
							}
						}
					} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) { //multi login
						Log.i("PLAYER2", "multi login");
						movieFinish();
					}
					// Returning false lets MediaPlayer call the completion listener as well,
					// unless mpDestroy has already removed it.
					return false;
				}
			});
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					Log.i("PLAYER2", "prepared");
					// The runnable waits one second on the handler's thread before it starts
					// playback. It then dismisses the spinner, queues STARTING and shows the
					// controls.
					new Handler().post(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ex) {}
							dismissProgress();
							playHandler.sendEmptyMessage(MEDIAPLAYER_STARTING);
							mediaplayer.start();
							videocontroller.show();
						}
					});
				}
			});
			Surface paramSurface = new Surface(surface);
			mediaplayer.setSurface(paramSurface);
			// The controller is built here because its constructor reads title, description,
			// startdate and the subtitle map, all of which must be set by now.
			videocontroller = new MyMediaController();
			videocontroller.setMediaPlayer(mediaplayer);
			// The volume step size in onTouchEvent divides by this value.
			maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			Log.i("VOLUME", "max volume:" + maxVolume);
			mediaplayer.setDataSource(this, movieuri);
			Log.i("PLAYER2", "set data source");
			// prepare() is synchronous, so a bad source shows up here as an IOException rather
			// than through the error listener.
			mediaplayer.prepare();
			Log.i("MOVIE_VIEW", "HW:" + textureView.isHardwareAccelerated());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("MOVIE_VIEW", "ioexception");
			mpDestroy();
			// After more than two failed attempts the user is told. Otherwise the activity closes
			// with RESULT_PREPARE_ERROR.
			if (errorCount > 2) {
				showFailDialog();
			} else {
				resetActivity(new Intent(), MovieResult.RESULT_PREPARE_ERROR);
			}
			e.printStackTrace();
		}
	}

	// SurfaceTextureの大きさが変更されたとき
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	// SurfaceTextureが破棄されたとき
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The player's output surface is going away, so the player is released with it.
		mpDestroy();
		return false;
	}

	// SurfaceTextureが更新されたとき
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		long currentTimeMillis = System.currentTimeMillis();
		if (preTimeMillis > 0) {
			// The frame rate comes from the gap since the previous frame. For example, frames 40
			// ms apart give 25 fps.
			double fps = (double) 1000 / (currentTimeMillis - preTimeMillis);
			fpslist.add(fps);
			double total = 0.0;
			for (int i = 0; i < fpslist.size(); i++) {
				total += fpslist.get(i);
			}
			// This averages the new sample with up to nine older ones. Trimming after the average
			// keeps at most ten samples in the list.
			currentfps = total / fpslist.size();
			Log.i("VIDEO_FPS", String.format("fps:%f", currentfps));
			if (fpslist.size() >= 10) {
				fpslist.remove(0);
			}
		}
		preTimeMillis = currentTimeMillis;
	}

	protected void showSubtitle(int position) {
		// The position is truncated to whole seconds before the two delays are added. For example,
		// 65,900 ms with no user delay gives 65 + 0 + 10 = 75, so the cue stored under "75" is
		// shown.
		float nowtime = (position / 1000) + subtitledelay + subtitlebasedelay;
		String subtitletime = String.valueOf((int) nowtime);
		if (subtitletime != null) {
			String subtitle = subtitledata.get(subtitletime);
			if (subtitle != null) {
				TextView subtitleLabel = (TextView) findViewById(R.id.activity_video_text_subtitle);
				subtitleLabel.setVisibility(RelativeLayout.VISIBLE);
				subtitleLabel.setText(subtitle);
				String hiddentime = subtitledeldata.get(subtitletime);
				// The label stays visible until the lookup time passes this end second, even on
				// ticks that find no cue.
				subtitlehiddentime = Float.parseFloat(hiddentime);
			}
		}
		if (nowtime > subtitlehiddentime) {
			TextView subtitleLabel = (TextView) findViewById(R.id.activity_video_text_subtitle);
			subtitleLabel.setText("");
			subtitleLabel.setVisibility(RelativeLayout.INVISIBLE);
		}
		Log.v("MOVIE_FPS", "currentfps:" + currentfps + "(" + fpserror);
		// A zero rate means no frame arrived since the previous tick, because currentfps is reset
		// at the end of each call.
		if (currentfps == 0) {
			if (fpserror >= max_fps_error) {
				// Only KitKat in multi mode shows the audio warning, and only after max_fps_error
				// frameless ticks in a row.
				if (isMulti) {
					switch (android.os.Build.VERSION.SDK_INT) {
					case android.os.Build.VERSION_CODES.KITKAT:
						RelativeLayout subtitleLayout = (RelativeLayout) findViewById(R.id.activity_video_layout_audio_worning);
						if (subtitleLayout.getVisibility() == View.INVISIBLE) {
							subtitleLayout.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
			} else {
				fpserror++;
			}
		} else {
			// Once frames are flowing again at 20 fps or less on KitKat multi, the warning is
			// hidden. Any frame resets the frameless counter.
			if (isMulti && android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT && currentfps <= 20) {
				RelativeLayout subtitleLayout = (RelativeLayout) findViewById(R.id.activity_video_layout_audio_worning);
				if (subtitleLayout.getVisibility() == View.VISIBLE) {
					subtitleLayout.setVisibility(View.INVISIBLE);
				}
			}
			fpserror = 0;
		}
		// The reset means the next tick sees only frames that arrive from now on.
		currentfps = 0;
		return;
	}

	public void setCurrentPlayPosition(int position) {
	}
	
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (mediaplayer == null) {
			return 0;
		}
		int currentPosition = mediaplayer.getCurrentPosition();
		// When the AppUtils check is true, the KitKat start offset is removed and the result is
		// clamped at 0. For example, a raw 5000 with an offset of 1200 gives 3800.
		if (AppUtils.isCurrentPositionFail()) {
			if (firstPosition > 0)
				currentPosition -= firstPosition;
			if (currentPosition < 0)
				currentPosition = 0;
		}
		return currentPosition;
		
	}

	@Override
	public int getDuration() {
		return (mediaplayer == null) ? 0 : mediaplayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return (mediaplayer == null) ? false : mediaplayer.isPlaying();
	}

	@Override
	public void pause() {
		if (mediaplayer != null) {
			mediaplayer.pause();
			videocontroller.switchButton();
			// The segment is closed before pausing so that playtime does not count paused time.
			// The PLAYING loop ends by itself because isPlaying turns false.
			playtime += getCurrentPosition() - playstarttime;
			playHandler.removeMessages(MEDIAPLAYER_SEEKING);
		}
	}

	@Override
	public void seekTo(int pos) {
		if (mediaplayer != null) {
			// This stays true until onSeekComplete, which also resets the stall counter.
			isSeek = true;
			// On Lollipop, targets inside the last 40 s are pulled back to 500 ms after the window
			// start. For example, a duration of 600,000 and a target of 590,000 give 560,500.
			if ((android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP ||
					android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) &&
					pos > getDuration() - (LAST_MARGIN_TIME)) {
				pos = getDuration() - (LAST_MARGIN_TIME) + 500;
			}
			// A seek while playing closes the watched segment and starts a new one at the target.
			// A seek while paused leaves the accounting alone.
			if (mediaplayer.isPlaying()) {
				playtime += getCurrentPosition() - playstarttime;
				playstarttime = pos;
			}
			Log.i("PLAYER2", "seekto:" + pos);
			// Saved so that the Lollipop branch of setProgress can check where playback actually
			// landed.
			lastSeekTime = pos;
			mediaplayer.seekTo(pos);
		}
	}

	@Override
	public void start() {
		if (mediaplayer != null) {
			mediaplayer.start();
			videocontroller.switchButton();
			// The new segment starts at the position where playback resumed.
			playstarttime = getCurrentPosition();
			// A tick still queued from before a quick pause would run a second loop beside this one.
			playHandler.removeMessages(MEDIAPLAYER_PLAYING);
			playHandler.sendMessageDelayed(playHandler.obtainMessage(MEDIAPLAYER_PLAYING), 500);
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	// 画面サイズに合わせて動画の表示サイズを調整する
	public void roundVideoView() {
		Point videosize = getVideoSize();
		textureView.setLayoutParams(new FrameLayout.LayoutParams(videosize.x,
				videosize.y, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
	}

	// 最大化
	private Point getVideoSize() {
		// The 16:9 box is scaled by whichever axis fits first. For example, a 1920 by 1200 display
		// gives a width rate of 6.0 and a height rate of 6.67, so the view is 1920 by 1080.
		int videowidth = VIDEOWIDTH; //16:9
		int videoheight = VIDEOHEIGHT;
		Point activitysize = getActivitySize();
		int activitywidth = activitysize.x;
		int activityheight = activitysize.y;
		float widthrate = (float) activitywidth / videowidth;
		float heightrate = (float) activityheight / videoheight;
		int viewwidth;
		int viewheight;
		if (heightrate > widthrate) {
			viewwidth = activitywidth;
			viewheight = (int) (videoheight * widthrate);
		} else {
			viewwidth = (int) (videowidth * heightrate);
			viewheight = activityheight;
		}
		// The full display size is stored, not the fitted size, because the volume strip uses the
		// whole screen.
		videoWidth = activitywidth;
		videoHeight = activityheight;
		return new Point(viewwidth, viewheight);
	}

	private Point getActivitySize() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		return size;
	}

	/**
	 * Drives the controller views. Its own handler only hides the controls and runs a single
	 * progress refresh; the repeating refresh comes from the PLAYING tick of playHandler.
	 * setProgress also holds the stall and seek checks that can end playback.
	 */
	private class MyMediaController {
		private static final int FADE_OUT = 1;
		private static final int SHOW_PROGRESS = 2;
		/**
		 * Default auto-hide delay of 10 s.
		 */
		private static final int sDefaultTimeout = 10000;
		private boolean mDragging;
		private RelativeLayout videocontroller_view;
		private ImageButton videocontroller_play_btn;
		private ImageButton videocontroller_pause_btn;
		private SeekBar videocontroller_seek_bar;
		private TextView timecurrent_tview;
		private TextView duration_tview;
		private TextView movie_title;
		private TextView movie_description;
		private TextView movie_startdate;
		private TextView infoButton;
		private TextView subtitleButton;
		private RelativeLayout subtitleworningLayout;
		private TextView fps_tview;
		private boolean infoshow = false;
		private int preCurrentTime = 0;
		/**
		 * zeroCount counts setProgress calls with no progress, no frames and no seek.
		 * success_count counts the calls with progress and clears cm_error_count after 150.
		 * seek_count counts Lollipop calls made during a seek.
		 */
		private int zeroCount = 0;
		private int cm_error_count = 0;
		private int success_count = 0;
		private int seek_count = 0;
	
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FADE_OUT:
					hide();
					break;
				case SHOW_PROGRESS:
					Log.i("MOVIE_VIEW", "show progress");
					setProgress();
					break;
				} // end switch
			}
		};
	
		public int getVisibilitySubtitleWorningLayout() {
			return subtitleworningLayout.getVisibility();
		}
		
		public void hideSubtitleWorningLayout() {
			subtitleworningLayout.setVisibility(View.INVISIBLE);
		}
		
		public void setSubtitleButtomMargin() {
			// The subtitle sits 10 px above the bottom edge. When the controller is visible it is
			// raised by the height of both control rows and the info row so that it stays above
			// them.
			RelativeLayout subtitleLayout = (RelativeLayout) findViewById(R.id.activity_video_layout_subtitle);
			LinearLayout video_controller_layout1 = (LinearLayout) findViewById(R.id.activity_video_layout_movie_control_1);
			LinearLayout video_controller_layout2 = (LinearLayout) findViewById(R.id.activity_video_layout_movie_control_2);
			LinearLayout video_info_layout = (LinearLayout) findViewById(R.id.activity_video_layout_movie_info);
			int bottom = SUBTITLE_LABEL_MARGIN_BOTTOM;
			if(getVisibility() == View.VISIBLE) {
				int c1Height = video_controller_layout1.getHeight();
				int c2Height = video_controller_layout2.getHeight();
				int controllerheight = (c1Height + c2Height);
				int infoheight = video_info_layout.getHeight();
				bottom += controllerheight + infoheight;
			}
			Log.v("SUBTITLE", "bottom:" + bottom);
			RelativeLayout.LayoutParams subtitleLayoutParam = (RelativeLayout.LayoutParams) subtitleLayout.getLayoutParams();
			subtitleLayoutParam.setMargins(0, 0, 0, bottom);
			subtitleLayout.setLayoutParams(subtitleLayoutParam);
		}
		
		public MyMediaController() {
			videocontroller_view = (RelativeLayout) findViewById(R.id.video_controller_layout);
			// The controller starts hidden. This also sets the first subtitle margin.
			setVisibility(View.GONE);
			videocontroller_play_btn = (ImageButton) findViewById(R.id.mc_btn_play);
			videocontroller_pause_btn = (ImageButton) findViewById(R.id.mc_btn_pause);
			ImageButton videocontroller_rew_btn = (ImageButton) findViewById(R.id.mc_btn_rew);
			ImageButton videocontroller_ff_btn = (ImageButton) findViewById(R.id.mc_btn_ff);
			timecurrent_tview = (TextView) findViewById(R.id.time_current);
			duration_tview = (TextView) findViewById(R.id.duration);
			movie_title = (TextView) findViewById(R.id.movie_title);
			movie_description = (TextView) findViewById(R.id.activity_video_text_description);
			movie_startdate = (TextView) findViewById(R.id.activity_video_text_startdate);
			infoButton = (TextView) findViewById(R.id.activity_video_button_info);
			subtitleButton = (TextView) findViewById(R.id.activity_video_button_subtitle);
			
			subtitleworningLayout = (RelativeLayout) findViewById(R.id.activity_video_layout_subtitleworning);
			TextView subtitleLabel = (TextView) findViewById(R.id.activity_video_text_subtitle);
			Button subtitlePlusButton = (Button) findViewById(R.id.activity_video_button_subtitleworning_plus);
			Button subtitleMinusButton = (Button) findViewById(R.id.activity_video_button_subtitleworning_minus);
			TextView subtitledelayLabel = (TextView) findViewById(R.id.activity_video_text_subtitleworning_delay);
			  
			fps_tview = (TextView) findViewById(R.id.activity_video_text_fps);
			
			// Parts with no data are hidden, and the info button disappears when neither
			// description nor start date exists.
			if (title != null)
				movie_title.setText(title);
			if (description != null) {
				movie_description.setText(description);
			} else {
				movie_description.setVisibility(View.GONE);
			}
			if (startdate != null) {
				movie_startdate.setText(startdate);
			} else {
				movie_startdate.setVisibility(View.GONE);
			}
			if (subtitledata.size() == 0) {
				subtitleButton.setVisibility(View.GONE);
			}
			if (description == null && startdate == null) {
				infoButton.setVisibility(View.GONE);
			}
			subtitledelayLabel.setText("0秒");
			
			videocontroller_seek_bar = (SeekBar) findViewById(R.id.mc_seekBar);
			// The bar works in thousandths of the duration.
			videocontroller_seek_bar.setMax(1000);
			videocontroller_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onStartTrackingTouch(SeekBar seekBar) {
					// A one-hour timeout keeps the controls up while dragging. mDragging stops
					// setProgress from moving the thumb under the finger.
					show(3600000);
					mDragging = true;
					mHandler.removeMessages(SHOW_PROGRESS);
				}
	
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	
				@Override public void onStopTrackingTouch(SeekBar seekBar) {
					Log.v("PLAYER2", "duration:" + getDuration() + ",progress:" + seekBar.getProgress());
					// The per-mille thumb position is turned back into milliseconds. For example,
					// a duration of 3,600,000 and progress 250 give 3600 × 250 = 900,000 ms.
					long newposition = (long) (getDuration() / 1000) * seekBar.getProgress();
					Log.v("MOVIE_VIEW", "newposition:" + newposition);
					seekTo((int) newposition);
					mDragging = false;
					setProgress();
					show();
					mHandler.sendEmptyMessage(SHOW_PROGRESS);
				}
			});
			
			videocontroller_play_btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					doPlayPause();
				}
			});
	
			videocontroller_pause_btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					doPlayPause();
				}
			});
	
			videocontroller_rew_btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Log.v("PLAYERREW", "current:" + getCurrentPosition());
					// Rewind moves back 15 s and fast-forward moves ahead 30 s, both through
					// seekTo, so the Lollipop end clamp applies.
					seekTo(getCurrentPosition() - 15000);
				}
			});
	
			videocontroller_ff_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					seekTo(getCurrentPosition() + 30000);
				}
			});
	
			infoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.v("hogehoge", "click info button");
					// Opening the info panel cancels the pending auto-hide, and hide() then does
					// nothing until the panel closes again. Closing it restores the 10 s
					// auto-hide.
					if (!infoshow && movie_description.getVisibility() != View.VISIBLE) {
						if (description != null) {
							movie_description.setVisibility(View.VISIBLE);
						}
						if (startdate != null) {
							movie_startdate.setVisibility(View.VISIBLE);
						}
						infoButton.setTextColor(Color.RED);
						infoshow = true;
						mHandler.removeMessages(FADE_OUT);
					} else {
						movie_description.setVisibility(View.GONE);
						movie_startdate.setVisibility(View.GONE);
						fps_tview.setVisibility(View.GONE);
						infoButton.setTextColor(Color.WHITE);
						infoshow = false;
						Message msg = mHandler.obtainMessage(FADE_OUT);
						mHandler.removeMessages(FADE_OUT);
						mHandler.sendMessageDelayed(msg, sDefaultTimeout);
					}

					Handler subtitleHandler = new Handler();
					// The margin is recomputed 10 ms later, after the visibility changes have been
					// laid out.
					subtitleHandler.postDelayed(new Runnable() {
						public void run() {
							setSubtitleButtomMargin();
						}
					}, 10);
				}
			});
	
			subtitleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					RelativeLayout subtitleLayout = (RelativeLayout) findViewById(R.id.activity_video_layout_subtitle);
					if (subtitleLayout.getVisibility() == View.VISIBLE) {
						subtitleLayout.setVisibility(View.INVISIBLE);
						subtitleButton.setTextColor(Color.WHITE);
					} else {
						subtitleLayout.setVisibility(View.VISIBLE);
						subtitleButton.setTextColor(Color.RED);
					}
					setSubtitleButtomMargin();
				}
			});
			
			subtitleLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Tapping a subtitle opens the delay panel. The next screen tap in
					// onTouchEvent closes it.
					subtitleworningLayout.setVisibility(View.VISIBLE);
				}
			});
			
			subtitlePlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user delay stays between -20 and 20 s. The label shows the new value.
					if (subtitledelay < 20)
						subtitledelay++;
					TextView subtitleDelayLabel = (TextView) findViewById(R.id.activity_video_text_subtitleworning_delay);
					subtitleDelayLabel.setText(subtitledelay + "秒");
				}
			});
			
			subtitleMinusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (subtitledelay > -20)
						subtitledelay--;
					TextView subtitleDelayLabel = (TextView) findViewById(R.id.activity_video_text_subtitleworning_delay);
					subtitleDelayLabel.setText(subtitledelay + "秒");
				}
			});
		}
	
		public void setMediaPlayer(MediaPlayer mp) {
	
		}
	
		public int getVisibility() {
			// GONE is reported when the layout is missing.
			int result = View.GONE;
			if (videocontroller_view != null)
				result = videocontroller_view.getVisibility();
			return result;
		}
	
		public void setVisibility(int visibility) {
			if (videocontroller_view != null) {
				videocontroller_view.setVisibility(visibility);
				setSubtitleButtomMargin();
			}
		}
	
		public void hide() {
			// While the info panel is open, the controls stay on screen.
			if(! infoshow) {
				setVisibility(View.GONE);
				infoButton.setTextColor(Color.WHITE);
				if(movie_description.getVisibility() == View.VISIBLE) {
					movie_description.setVisibility(View.GONE);
					movie_startdate.setVisibility(View.GONE);
				}
				try {
					mHandler.removeMessages(SHOW_PROGRESS);
				} catch (IllegalArgumentException ex) {
					// do nothing
				}
			}
		}
	
		public void show() {
			show(sDefaultTimeout);
		}
	
		public void show(int timeout) {
			// switchButton refreshes the progress and picks the play or pause icon before the
			// controls appear.
			switchButton();
			setVisibility(View.VISIBLE);
			// 再生位置更新ハンドラ開始
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
	
			Message msg = mHandler.obtainMessage(FADE_OUT);
			// A timeout of 0 schedules no auto-hide and leaves any earlier auto-hide in place.
			if (timeout != 0) {
				mHandler.removeMessages(FADE_OUT);
				mHandler.sendMessageDelayed(msg, timeout);
			}
		}
	
		// 再生ボタン、停止ボタン制御
		private void switchButton() {
			setProgress();
	
			if (isPlaying()) {
				videocontroller_play_btn.setVisibility(View.GONE);
				videocontroller_pause_btn.setVisibility(View.VISIBLE);
			} else {
				videocontroller_play_btn.setVisibility(View.VISIBLE);
				videocontroller_pause_btn.setVisibility(View.GONE);
			}
		}
	
		private void doPlayPause() {
			if (isPlaying()) {
				pause();
			} else {
				start();
			}
			switchButton();
		}
	
		/**
		 * Returns the displayed position, or 0 when a check has ended the activity. It is called
		 * by the PLAYING tick and also by the button and refresh paths, so each counter below
		 * counts calls, not exact 500 ms ticks.
		 */
		public int setProgress() {
			int position = 0;
			if (mediaplayer != null && !mDragging) {
				position = getCurrentPosition();
				// On KitKat a reported 0 is replaced by the last good position so the bar does not
				// jump back to the start.
				if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
					if(position == 0) {
						position = lastposition;
					}
				}
				int duration = getDuration();
				// A live stream shows a full, disabled bar and "LIVE" in place of times.
				if (isLive) {
					if (videocontroller_seek_bar != null) {
						videocontroller_seek_bar.setProgress(1000);
						videocontroller_seek_bar.setEnabled(false);
						videocontroller_seek_bar.setSecondaryProgress(0);
					}
					if (timecurrent_tview != null) {
						timecurrent_tview.setText("");
					}
					if (duration_tview != null) {
						duration_tview.setText("LIVE");
					}
				} else {
					if (position > 0) {
						if (videocontroller_seek_bar != null) {
							if (duration > 0) {
								// The long arithmetic avoids int overflow on long movies. For
								// example, 900,000 of 3,600,000 ms gives 250.
								long pos = 1000L * position / duration;
								videocontroller_seek_bar.setProgress((int) pos);
								videocontroller_seek_bar.setEnabled(true);
							} else {
								videocontroller_seek_bar.setProgress(0);
								videocontroller_seek_bar.setEnabled(false);
							}
							videocontroller_seek_bar.setSecondaryProgress(0);
						}
						if (timecurrent_tview != null) {
							timecurrent_tview.setText(stringForTime(position));
						}
						if (duration_tview != null) {
							duration_tview.setText(stringForTime(duration));
						}
					}
				}
				// This is the progress since the previous call. No progress, no new frames and no
				// seek together count as one stall step.
				int durationTime = position - preCurrentTime;
				if (durationTime == 0 && currentfps == 0 && !isSeek) {
					zeroCount++;
					success_count = 0;
				} else {
					zeroCount = 0;
					success_count++;
				}
				if (success_count > 150) {
					cm_error_count = 0;
				}
				if(isSeek && (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP ||
						android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
					seek_count++;
				} else {
					seek_count = 0;
				}
				Log.v("MOVIE_VIEW", "current position(" + zeroCount + "):" + position + "(" + durationTime + ")" + duration + "," + isSeek + "," + currentfps + "," + lastposition);
				if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP ||
						android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
					Log.v("AUDIO_CHECK", "audio_ch:" + audio_ch  + ",pos:" + position);
					// With audio_ch 0, a stall of more than five steps near the end completes the
					// movie. In multi mode it skips ahead instead: on Lollipop the skip grows with
					// each recent failure (30, 60, then 90 s), and on Lollipop MR1 it stays at 30
					// s.
					if (audio_ch == 0 && !isSeek && zeroCount > 5 && currentfps == 0) {
						Log.v("MOVIE_VIEW", "poserror:" + position + "," + duration);
						if (lastposition >= (duration - LAST_MARGIN_TIME)) {
							Log.v("MOVIE_VIEW", "poserror:movie finish");
							lastposition = duration;
							movieComplete();
							return 0;
						} else if (isMulti) {
							cm_error_count++;
							Log.i("MOVIE_VIEW", "poserror:skip 30 sec." + cm_error_count);
							zeroCount = 0;
							int newposition = position;
							if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
								newposition = newposition + (cm_error_count * 30000);
							} else {
								newposition += 30000;
							}
							seekTo(newposition);
						}
					} 
					// Once the seek has finished, landing more than 10 s from the target counts as
					// a failed seek. The target is reported as the resume point.
					if (! isSeek && lastSeekTime > 0) {
						if (lastSeekTime - 10 * 1000 > position || lastSeekTime + 10 * 1000 < position) {
							Log.e("MOVIE_VIEW", "seek error!!" + lastSeekTime + "," + position);
							lastposition = lastSeekTime;
							lastSeekTime = 0;
							movieComplete();
							return 0;
						} else {
							Log.w("MOVIE_VIEW", "seek OK" + lastSeekTime + "," + position);
							lastSeekTime = 0;
						}
					} 
					if (! isLive) {
						// The sum falls below 40 s only when the position has dropped by nearly
						// the whole duration. For example, a duration of 600,000 and a move from
						// 590,000 to 5,000 give a change of -585,000 and a sum of 15,000, which
						// ends the movie.
						if (duration + durationTime < 40000) {
							Log.w("MOVIE_VIEW", "poserror:Jump from Last to Top");
							lastposition = duration;
							movieComplete();
							return 0;
						}
					} 
					// A seek still unfinished after more than 20 calls gives up and reports the
					// seek target.
					if (seek_count > 20) {
						lastposition = lastSeekTime;
						lastSeekTime = 0;
						movieComplete();
						return 0;
					} 

				}
				// On KitKat the player may stall for 240 steps before it gives up. Elsewhere the
				// limit is 40.
				int max_zero_count = 40;
				switch (android.os.Build.VERSION.SDK_INT) {
				case android.os.Build.VERSION_CODES.KITKAT:
					max_zero_count = 240;
					break;
				}

				// Near the end a stall counts as finished. Otherwise the player stops and the
				// activity closes with RESULT_RESET.
				if (zeroCount > max_zero_count) {
					Log.v("MOVIE_VIEW", "play fail");
					if (position > duration - LAST_MARGIN_TIME) {
						Log.v("MOVIE_VIEW", "poserror:movie finish");
						lastposition = duration;
						movieComplete();
						return 0;
					} else {
						mediaplayer.stop();
						resetActivity(new Intent(), MovieResult.RESULT_RESET);
						return 0;
					}
				} else {
					// The previous position is updated only on calls that do not stop playback.
					preCurrentTime = position;
				}
			}
			return position;
		}
	
		private String stringForTime(int timeMs) {
			StringBuilder mFormatBuilder;
			Formatter mFormatter;
			// Hours appear only when present. For example, 3,725,000 ms gives "1:02:05" and 65,900
			// ms gives "01:05".
			int totalSeconds = timeMs / 1000;
			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;
			mFormatBuilder = new StringBuilder();
			mFormatBuilder.setLength(0);
			mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
			if (hours > 0) {
				return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
			} else {
				return mFormatter.format("%02d:%02d", minutes, seconds).toString();
			}
		}

		/**
		 * Called from onSeekComplete, so stall counting starts again after every seek.
		 */
		public void resetZeroCount() {
			zeroCount = 0;
		}
	}

	/**
	 * Hook for the PLAYING tick. Any value above 0 forces a seek to that position, and -1 means no
	 * forced seek.
	 */
	protected int isSafePosition(int position) {
		return -1;
	}
	/**
	 * Closes the activity and reports to the caller the resume point in seconds (65,900 ms gives
	 * 65), the media path, title, watched time and live flag. Codes (MovieResult): RESULT_RESET
	 * for restarts and mid-movie closes, RESULT_COMPLETE after the end, RESULT_STOP from the fail
	 * dialog, RESULT_PREPARE_ERROR after a failed data source, RESULT_FINISH from movieFinish.
	 */
	protected void resetActivity(Intent intent, int resultCode) {
		Log.i("MOVIE_VIEW", "base reset activity:" + resultCode + ",lastposition:" +  lastposition);
		// The division truncates to whole seconds. movieuri must be non-null here, because its
		// string form is always put into the result.
		intent.putExtra("lastPlayPosition", lastposition / 1000);
		intent.putExtra("mediaPath", movieuri.toString());
		intent.putExtra("title", title);
		intent.putExtra("playtime", playtime);
		intent.putExtra("onair", isLive);
		setResult(resultCode, intent);
		// The player is stopped and released here directly, and the field is nulled, so any
		// handler messages still queued turn into no-ops.
		if (mediaplayer != null) {
			mediaplayer.stop();
			mediaplayer.release();
		}
		mediaplayer = null;
		finish();
	}
	
	protected void movieComplete() {
		Log.i("MOVIE_VIEW", "base movie complete," + lastposition + "," + getDuration());
		// Ending within 30 s of the duration counts as finished: the resume point is reset to 0
		// and the code is RESULT_COMPLETE.
		if (lastposition > (getDuration() - 30000)) {
			lastposition = 0;
			resetActivity(new Intent(), MovieResult.RESULT_COMPLETE);
		} else {
			resetActivity(new Intent(), MovieResult.RESULT_RESET);
		}
	}
	
	protected void movieFinish() {
		Log.i("MOVIE_VIEW", "base movie finish");
		// Used when the player reports an unknown error with extra -1.
		resetActivity(new Intent(), MovieResult.RESULT_FINISH);
	}
	
	protected void showProgress(Context ctx) {
		// The dialog is created lazily and reused across instances until onPause drops it.
		if (sProgress == null) {
			createProgress(ctx, R.string.msg_loading);
		}
		if (!sProgress.isShowing())
			sProgress.show();
	}

	protected void dismissProgress() {
		if (sProgress != null && sProgress.isShowing()) {
			try {
				sProgress.dismiss();
			} catch (IllegalArgumentException e) {
				// exception is ignore
			}

		}
	}

	protected void createProgress(Context ctx, int msgResID) {
		if (sProgress == null) {
			sProgress = new ProgressDialog(ctx);
			sProgress.setMessage(ctx.getText(msgResID));
			sProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			sProgress.setCancelable(true);
			// Cancelling the spinner finishes without calling setResult, so the caller gets no
			// result extras.
			sProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	}
	
	protected void setSubtitleData(File vttfile) {
		if(! vttfile.isFile()) {
			return;
		}
		InputStreamReader isr;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(new FileInputStream(vttfile), "UTF-8");
			br = new BufferedReader(isr);
			String line;
			int showtime = 0;
			int hiddentime = 0;
			// The pattern has two groups, so every timing line has both start and end parsed.
			// Fractions are truncated: "00:01:05.500" gives 65.
			Pattern p = Pattern.compile("([0-9]+:[0-9]+:[0-9]+\\.[0-9]+) --> ([0-9]+:[0-9]+:[0-9]+\\.[0-9]+)");
			while((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);
				if(m.find()) {
					String starttime = m.group(1);
					String[] starttimearray = starttime.split(":");
					int hour = Integer.parseInt(starttimearray[0]);
					int min = Integer.parseInt(starttimearray[1]);
					float sec = Float.parseFloat(starttimearray[2]);
					showtime = (int) ((hour * 60 * 60) + (min * 60) + sec);
					if(m.groupCount() > 1) {
						String endtime = m.group(2);
						String[] endtimearray = endtime.split(":");
						hour = Integer.parseInt(endtimearray[0]);
						min = Integer.parseInt(endtimearray[1]);
						sec = Float.parseFloat(endtimearray[2]);
						hiddentime = (int) ((hour * 60 * 60) + (min * 60) + sec);
					}
					Log.i("SUBTITLE", "starttime:" + showtime + ",endtime:" + hiddentime);
				} else {
					// Only the first non-empty text line after a timing line is stored, because
					// any other line resets showtime to 0. Cues that start at second 0 are
					// dropped, and a second cue with the same start second overwrites the first.
					if (line.length() != 0 && ! "WEBVTT".equals(line)) {
						if(showtime > 0) {
							Log.i("SUBTITLE", showtime + "," + hiddentime + ":" + line);
							subtitledata.put(String.valueOf(showtime), line);
							subtitledeldata.put(String.valueOf(showtime), String.valueOf(hiddentime));
						}
					}
					showtime = 0;
				}
			}
			TextView subtitleButton = (TextView) findViewById(R.id.activity_video_button_subtitle);
			// The subtitle button is shown here because the controller constructor may already
			// have hidden it while the map was empty.
			if (subtitledata.size() != 0) {
				subtitleButton.setVisibility(View.VISIBLE);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reader is closed on every path, including a parse failure partway through the
			// file.
			AppUtils.close(br);
		}
		return;
	}
	
	protected void showErrorDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.mediaplayer_error_dialog_title).setMessage(R.string.mediaplayer_local_error_dialog_message)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK reports RESULT_RESET with the moved resume point. Cancel finishes
						// without a result.
						resetActivity(new Intent(), MovieResult.RESULT_RESET);
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		Log.i("ERROR_REPLAY", "playtime:" + playtime);
		// A dialog shown after the activity has closed can throw, so the failure is only logged.
		try {
			dialog.show();
		} catch (Exception e) {
			Log.i("ERROR", "error dialog show");
		}
	}

	protected void showFailDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.mediaplayer_error_dialog_title).setMessage(R.string.mediaplayer_streaming_error_dialog_message)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK closes the screen with RESULT_STOP. This is reached after more than
						// two failed prepares.
						resetActivity(new Intent(), MovieResult.RESULT_STOP);
					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		try {
			dialog.show();
		} catch (Exception e) {
			Log.i("ERROR", "error dialog show");
		}
	}


}
