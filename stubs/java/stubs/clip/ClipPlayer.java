/*
 * Stand-in for the smart clip's video-ad player, the outside SDK that SmartClipActivity asks for its
 * clip (the first commit names none of its classes): a plain stand-in, not rebuilt. It logs what it
 * is asked for, finds no clip and reports that to its listener (posted to the main thread, like a
 * finished request).
 */
package stubs.clip;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ClipPlayer {

	/** Told once the clip has ended, or that none was found (played false). */
	public interface ClipListener {
		void onClipEnd(boolean played);
	}

	/** Asks for a clip of that publisher and category, to play over the activity; none is found. */
	public static void requestClip(Activity activity, String publisherId, String category, final ClipListener listener) {
		Log.i("ClipPlayer", "clip asked: publisher " + publisherId + ", category " + category);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onClipEnd(false);
			}
		});
	}
}
