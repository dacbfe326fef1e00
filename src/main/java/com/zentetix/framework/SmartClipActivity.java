package com.zentetix.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;

import java.io.Serializable;

/**
 * Video clip shown before the navigation (extra parent "splash") or before a video (extra parent
 * "videolist"). The video-ad player is not part of the app: a placeholder stands for the clip, and
 * when it ends or is skipped the screen goes on where its parent was going.
 */
public class SmartClipActivity extends Activity implements ServiceConnection {

	/** Length of the placeholder clip. */
	private static final long CLIP_LENGTH_MS = 5000;

	private UIService uiservice;
	private boolean bounded;
	private CountDownTimer mClip;
	private boolean mDone;

	private String mParent;
	private String mCategory;
	private String mPublisherId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_clip_layout);

		mParent = getIntent().getStringExtra("parent");
		// The video list hands over category and publisher id; from the splash they are read here.
		mCategory = getIntent().getStringExtra("cat");
		mPublisherId = getIntent().getStringExtra("pl");
		if (IPConstants.app_settings != null) {
			if (mCategory == null)
				mCategory = IPConstants.app_settings.get("app_std_smart_clip_adv_cat");
			if (mPublisherId == null)
				mPublisherId = IPConstants.app_settings.get("app_std_smart_clip_adv_publisher_id");
		}
		Logger.logD(SmartClipActivity.class.getSimpleName(), "clip cat: " + mCategory + " publisher: " + mPublisherId);

		findViewById(R.id.smart_clip_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goOn();
			}
		});

		bindService(new Intent(this, UIService.class), this, Context.BIND_AUTO_CREATE);

		// Without a publisher id there is no clip to play: the screen goes on once the service is
		// bound.
		if (Utils.isNotEmpty(mPublisherId)) {
			mClip = new CountDownTimer(CLIP_LENGTH_MS, CLIP_LENGTH_MS) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					goOn();
				}
			};
			mClip.start();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		uiservice = ((UIService.LocalUIServiceBinder) service).getService();
		bounded = true;
		if (!Utils.isNotEmpty(mPublisherId))
			goOn();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		bounded = false;
	}

	/**
	 * After the clip: the navigation root (as the splash starts it) or the video detail.
	 */
	private void goOn() {
		if (mDone)
			return;
		mDone = true;
		if (mClip != null)
			mClip.cancel();

		try {
			if ("videolist".equals(mParent)) {
				Intent inte = new Intent(this, Class.forName(ClassUtils.getActivityPath("VideoDetailActivity")));
				inte.putExtra("uniqueid", getIntent().getStringExtra("uniqueid"));
				inte.putExtra("Gid", getIntent().getStringExtra("Gid"));
				Serializable adMap = getIntent().getSerializableExtra("adMap");
				if (adMap != null)
					inte.putExtra("adMap", adMap);
				startActivity(inte);
			} else {
				Intent inte = new Intent(this, Class.forName(NavigationHelper.getNavActivity(this)));
				startActivity(inte);
				if (bounded)
					uiservice.checkStartLogin();
				UIService.clearLevelStack();
			}
		} catch (Exception e) {
			Logger.logD(SmartClipActivity.class.getSimpleName(), e);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mClip != null)
			mClip.cancel();
		if (bounded)
			unbindService(this);
		super.onDestroy();
	}
}
