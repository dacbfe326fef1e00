/*
 * Host stand-in: plays the part of the Android system around the app under Robolectric. It does only
 * what Android would: starts the activities the app asks for (and pauses, stops and destroys the ones it
 * finishes or leaves), creates the services it binds (UIService) and hands their binders to bindService,
 * runs the main looper and advances the clock so timers fire. An activity gets its intent as Android delivers
 * it: written to a Parcel and read back (a list extra comes back an ArrayList, a map a HashMap); one started
 * for a result hands its result, when it finishes, to the activity that asked (in a tab bar, the tab's).
 * FLAG_ACTIVITY_CLEAR_TOP and SINGLE_TOP act as on a device. It also prints a screen: the activity's class
 * and its visible texts.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
	private final List<Activity> reached = new ArrayList<>();
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
	/** The intent each live activity was asked for with. */
	private final Map<Activity, Intent> askedWith = new HashMap<>();

	public Host() {
		// on a device, unbinding does not report the service as disconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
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

	/**
	 * Starts the activity an intent names; the one in front is paused, then stopped. A new task
	 * (FLAG_ACTIVITY_CLEAR_TASK) first finishes the activities there are. FLAG_ACTIVITY_CLEAR_TOP
	 * finishes the activities above an open one of that class and that one too, unless
	 * FLAG_ACTIVITY_SINGLE_TOP keeps it; SINGLE_TOP hands the intent (onNewIntent) to the one kept, or
	 * to one of that class in front, in place of a new one.
	 */
	public Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			int flags = intent.getFlags();
			if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
				for (ActivityController<? extends Activity> controller : live)
					controller.get().finish();
			int open = live.size() - 1;
			while (open >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && live.get(open).get().getClass() != type)
				open--;
			if (open >= 0 && live.get(open).get().getClass() == type && !live.get(open).get().isFinishing()) {
				for (ActivityController<? extends Activity> above : live.subList(open + 1, live.size()))
					above.get().finish();
				if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
					return live.get(open).newIntent(delivered(intent)).get();
				if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
					live.get(open).get().finish();
			}
			ActivityController<? extends Activity> previous = live.isEmpty() ? null : live.get(live.size() - 1);
			if (previous != null && !stopped.contains(previous))
				previous.pause();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, delivered(intent)).setup();
			live.add(controller);
			reached.add(controller.get());
			askedWith.put(controller.get(), intent);
			if (previous != null && !stopped.contains(previous)) {
				previous.stop();
				stopped.add(previous);
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent, e);
		}
	}

	/** The intent as Android hands it to the activity it starts: written to a Parcel and read back. */
	private static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/** Runs the main looper until the app rests: no message due, no activity asked for, no background task running. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 20000;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// activities asked for together start in the order asked (Robolectric hands out the newest first)
			List<Intent> asked = new ArrayList<>();
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
				asked.add(0, next);
			for (Intent intent : asked) {
				if (intent.getComponent() != null)
					start(intent);
				busy = true;
			}
			busy |= reapFinished();
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			if (busy)
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince > 300)
				return;
			sleep(20);
		}
		throw new IllegalStateException("the app never came to rest: " + (current() == null ? "no screen" : screen(current())));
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
				Intent request = askedWith.remove(controller.get());
				if (i > 0)
					giveResult(controller.get(), request, live.get(i - 1).get());
				if (stopped.remove(controller))
					controller.destroy();
				else
					controller.pause().stop().destroy();
				any = true;
			}
		}
		// the activity that comes to the front again is restarted and resumed
		if (any && !live.isEmpty() && stopped.remove(live.get(live.size() - 1)))
			live.get(live.size() - 1).restart().resume();
		return any;
	}

	/** Hands a finished activity's result to the one below it (its tab's activity in a tab bar), if that asked for one. */
	private void giveResult(Activity finished, Intent request, Activity below) {
		Activity caller = below instanceof ActivityGroup ? ((ActivityGroup) below).getLocalActivityManager().getCurrentActivity() : below;
		try {
			shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		} catch (RuntimeException e) {
			// not started for a result
		}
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
			String text = String.valueOf(((TextView) view).getText()).trim();
			// icon glyphs (the icon font's private use characters) are left out
			if (text.length() > 0 && !text.chars().allMatch(c -> c >= 0xE000 && c <= 0xF8FF))
				texts.add(text);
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
