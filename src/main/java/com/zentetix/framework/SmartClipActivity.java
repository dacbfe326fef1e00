package com.zentetix.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import stubs.clip.ClipPlayer;

/**
 * Started by the splash (extra parent "splash") or by VideosListActivity (parent "videolist") when
 * the smart clip setting is on. It asks the video-ad player (outside the app) for the clip of the
 * publisher id and category (the video list's extras pl and cat, or the settings from the splash;
 * none without a publisher id) and, once the player reports, goes on: from the splash, once the UI
 * service is bound, the screen starts the navigation as the splash does and finishes; from the
 * video list it opens the chosen video.
 */
public class SmartClipActivity extends Activity implements ServiceConnection, ClipPlayer.ClipListener {

	private boolean bounded;
	private boolean fromVideoList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromVideoList = "videolist".equals(getIntent().getStringExtra("parent"));
		String pl = fromVideoList ? getIntent().getStringExtra("pl") : IPConstants.app_settings.get("app_std_smart_clip_adv_publisher_id");
		String cat = fromVideoList ? getIntent().getStringExtra("cat") : IPConstants.app_settings.get("app_std_smart_clip_adv_cat");
		if (Utils.isNotEmpty(pl))
			ClipPlayer.requestClip(this, pl, cat, this);
		else
			onClipEnd(false);
	}

	@Override
	public void onClipEnd(boolean played) {
		if (fromVideoList) {
			openVideo();
			return;
		}
		bounded = bindService(new Intent(this, UIService.class), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Started by VideosListActivity (extra parent "videolist") before a video: goes on to the video's
	 * VideoDetailActivity (extras uniqueid, Gid, adMap) and finishes.
	 */
	private void openVideo() {
		Intent video = new Intent(this, VideoDetailActivity.class);
		video.putExtra("uniqueid", getIntent().getStringExtra("uniqueid"));
		video.putExtra("Gid", getIntent().getStringExtra("Gid"));
		video.putExtra("adMap", getIntent().getSerializableExtra("adMap"));
		startActivity(video);
		finish();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		UIService uiservice = ((UIService.LocalUIServiceBinder) service).getService();
		try {
			startActivity(new Intent(this, Class.forName(NavigationHelper.getNavActivity(this))));
			uiservice.checkStartLogin();
		} catch (Exception e) {
			Logger.logD(SmartClipActivity.class.getSimpleName(), e);
		}
		UIService.clearLevelStack();
		finish();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	protected void onDestroy() {
		if (bounded)
			unbindService(this);
		super.onDestroy();
	}
}
