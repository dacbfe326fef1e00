/*
 * Base activity for screens that share an item through either the system share chooser or a
 * Facebook feed dialog. onCreate reads the item's id, link, title, description and image name from
 * the intent held in `in`, and builds the image URL from the CDN setting, the user id and the
 * device width. The lifecycle methods attach the status callback to the active Facebook session on
 * start and detach it on stop. They also forward activity results to the session and save it with
 * the instance state. Without an open session, the Facebook button opens the account screen
 * instead of the dialog.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.exceptions.FacebookException;
import com.facebook.exceptions.FacebookOperationCanceledException;
import com.facebook.widget.FacebookWebDialog;

public abstract class FacebookShareActivity extends FacebookActivity {
	public CustomButton btnFacebook, btnMsgShare;
	public String mUniqueId, mUrl, mTitle, mDescription, mImage, mImageUrl;
	public boolean isBtnClicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
		// The callback must exist before onStart runs, because onStart attaches it only when it is
		// non-null.
		statusCallback = new SessionStatusCallback();
		mUniqueId = in.getStringExtra("Id");
		mUrl = in.getStringExtra("Url");
		mTitle = in.getStringExtra("Title");
		mDescription = in.getStringExtra("Description");
		mImage = in.getStringExtra("Image");

		// The URL is built only when an image name is present; otherwise mImageUrl stays null and
		// the dialog's picture parameter is null. For example, a width of 720 gives the segment
		// "720x0/".
		if (Utils.isNotEmpty(mImage) && mImage.length() > 0) {
			mImageUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + widthDevice + "x0/" + mImage;
		}
	}

	@Override
	public void onCreateContentView() {
		sessionInitializer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (statusCallback != null) {
			Session session = Session.getActiveSession();
			if (session != null) {
				// Each session access first sets the static Session.insideTabGroup flag to false.
				Session.insideTabGroup = false;
				session.removeCallback(statusCallback);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (statusCallback != null) {
			Session session = Session.getActiveSession();
			if (session != null) {
				Session.insideTabGroup = false;
				session.addCallback(statusCallback);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			// The result goes to the session before the superclass sees it, so a pending login can
			// complete.
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			Session.saveSession(session, outState);
		}
	}

	public void androidShare(View view) {
		// isBtnClicked is cleared as soon as startActivity returns, so it blocks only calls made
		// during this synchronous path.
		if (view != null && !isBtnClicked) {
			isBtnClicked = true;
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The share text is the suggestion string immediately followed by the title, with no
			// separator added.
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.std_suggest_generic_text) + mTitle);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.std_link_share_by_message)));
			isBtnClicked = false;
		}
	}

	public void publishFeedDialog(View view) {
		if (view != null) {
			Session session = getSession();
			// In effect this is true when there is no session or it is not open. The account
			// screen class is then looked up by name and started.
			if (session == null || !session.isOpened() || (!session.isOpened() && !session.isClosed())) {
				try {
					if (mContext != null) {
						String completePath = ClassUtils.getActivityPath("AccountActivity");
						Intent intent = new Intent(mContext, Class.forName(completePath));
						startActivity(intent);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				// No dialog is shown in this case; the user has to tap again after logging in.
				return;
			}

			if (session != null && session.isOpened()) {
				Bundle params = new Bundle();
				// The title is used as both the caption and the name of the post.
				params.putString("caption", mTitle);
				params.putString("description", mDescription);
				params.putString("picture", mImageUrl);
				params.putString("name", mTitle);
				params.putString("link", mUrl);
				if (mContext != null) {
					FacebookWebDialog feedDialog = (new FacebookWebDialog.FeedDialogBuilder(mContext, session, params)).setOnCompleteListener(new FacebookWebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// On success the post id is read but not used. A cancellation is
							// silent, and any other error shows a toast.
							if (error == null) {
								values.getString("post_id");
							} else if (!(error instanceof FacebookOperationCanceledException)) {
								Toast.makeText(getActivity().getApplicationContext(), getString(R.string.facebook_share_error), Toast.LENGTH_SHORT).show();
							}
						}
					}).build();
					feedDialog.show();
				}
			}
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Intentionally empty; onSessionStateChange forwards to it, so session changes have no
		 * effect here.
		 */
		@Override
		public void call(Session session, SessionState state, Exception exception) { }
	}

	@Override
	protected void onSessionStateChange(SessionState state, Exception exception) {
		if (statusCallback != null) statusCallback.call(getSession(), state, exception);
	}

	//OnClickListener for the Fb Button
	public View.OnClickListener fbShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			publishFeedDialog(view);
		}  
	};

	//OnClickListener for the message share button
	public View.OnClickListener msgShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			androidShare(view);
		}  
	};
}
