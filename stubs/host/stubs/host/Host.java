/*
 * Host stand-in: plays the part of the Android system around the app under Robolectric. It does only
 * what Android would: starts the activities the app asks for (and pauses, stops and destroys the ones it
 * finishes or leaves), creates the services it binds (UIService) and hands their binders to bindService,
 * runs the main looper and advances the clock so timers fire. It also prints a screen: the activity's class
 * and its visible texts.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.framework.UIService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
	private final List<Activity> reached = new ArrayList<>();

	public Host() {
		bind(UIService.class);
	}

	private void bind(Class<? extends Service> type) {
		Service service = Robolectric.buildService(type).create().get();
		Intent intent = new Intent(app, type);
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts the activity an intent names; the one in front is paused, then stopped. */
	public Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> previous = live.isEmpty() ? null : live.get(live.size() - 1);
			if (previous != null && !previous.get().isFinishing())
				previous.pause();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			live.add(controller);
			reached.add(controller.get());
			if (previous != null && !previous.get().isFinishing())
				previous.stop();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent, e);
		}
	}

	/** Runs the main looper until the app rests: no message due, no activity asked for, no background task running. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 20000;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null)
					start(next);
				busy = true;
			}
			busy |= reapFinished();
			busy |= ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			if (busy)
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince > 300)
				return;
			sleep(20);
		}
	}

	/** Lets time pass on the app's clock, then settles. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	private boolean reapFinished() {
		boolean any = false;
		for (int i = live.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = live.get(i);
			if (controller.get().isFinishing()) {
				live.remove(i);
				controller.pause().stop().destroy();
				any = true;
			}
		}
		if (any && !live.isEmpty())
			live.get(live.size() - 1).start().resume();
		return any;
	}

	/** The activity in front. */
	public Activity current() {
		return live.isEmpty() ? null : live.get(live.size() - 1).get();
	}

	/** Every activity started so far, in order. */
	public List<Activity> reached() {
		return reached;
	}

	/** The activity's class and the texts a user sees on it (and on its open dialog, if any). */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		out.append(' ').append(texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			List<String> dialogTexts = new ArrayList<>();
			collect(dialog.getWindow().getDecorView(), dialogTexts);
			out.append(" dialog ").append(dialogTexts);
		}
		return out.toString();
	}

	/** Visible, non-empty texts under a view, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
