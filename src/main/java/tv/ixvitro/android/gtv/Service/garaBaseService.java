/*
 * Base for bound services driven by Messenger messages. onBind returns the binder of one
 * Messenger, and its handler stores any replyTo in reply before passing each message to the
 * subclass's handlingMessage.
 */
package tv.ixvitro.android.gtv.Service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * サービスのベース
 *
 *
 */
public abstract class garaBaseService extends Service {
	final Messenger mMessenger = new Messenger(new MsgHandler());
	/**
	 * Holds the last non-null replyTo seen, so subclasses can answer later messages that carry
	 * none; null until a message supplies one.
	 */
	public Messenger reply;

	@Override
	public IBinder onBind(Intent intent) {
		log("bind");
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log("unbind");
		return super.onUnbind(intent);
	}

	protected void log(String log) {
		Log.i(getClass().getSimpleName(), log);
	}

	@SuppressLint("HandlerLeak")
	private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.replyTo != null) {
				reply = msg.replyTo;
			}
			handlingMessage(msg);
		}
	}

	protected abstract void handlingMessage(Message msg);
}
