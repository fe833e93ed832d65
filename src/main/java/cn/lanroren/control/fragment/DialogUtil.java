/*
 * Shows dialogs on the current activity and keeps a registry of them for closing later. host()
 * resolves the activity and registers lifecycle callbacks on the Application once, so the current
 * activity follows each resume and is cleared on destroy. show() records each dialog with its
 * content view and drops it on dismiss. removeDialog finds entries by activity, context or view.
 * Showing from a non-Activity context needs an activity learned earlier.
 */
package cn.lanroren.control.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 对话框工具: progress dialog, alerts, and content views shown as a dialog or a bottom panel.
 * <p>
 * The screens inflate some content views from getBaseContext(), which is no Activity, so
 * DialogUtil remembers the activity it last served: it learns it from the calls that pass one
 * (the screens call showProgressDialog as they load) and from then on follows the application's
 * resumed activity. It keeps each dialog it shows with its content view, so removeDialog can find
 * them again by activity, by context or by a view inside the content.
 */
public class DialogUtil {
	/** Dialogs shown and not yet dismissed, each with its content view (null for a progress dialog). */
	private static final Map<Dialog, View> shown = new LinkedHashMap<Dialog, View>();
	/**
	 * Weak, so remembering an activity never keeps it alive after it finishes.
	 */
	private static WeakReference<Activity> current = new WeakReference<Activity>(null);
	/**
	 * Comparing against this keeps registration to once per Application.
	 */
	private static WeakReference<Application> watched = new WeakReference<Application>(null);

	private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(Activity activity) {
			current = new WeakReference<Activity>(activity);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Its dialogs go with it, so no window is leaked.
			removeDialog(activity);
			// Cleared only if no other activity has resumed since, so a newer one stays current.
			if (current.get() == activity)
				current = new WeakReference<Activity>(null);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	};

	/** The activity to show on: the context itself when it is one, otherwise the one last served. */
	private static Activity host(Context context) {
		Application app = (Application) context.getApplicationContext();
		// Registration happens on the first call, so resumes before any DialogUtil call are not
		// tracked.
		if (watched.get() != app) {
			app.registerActivityLifecycleCallbacks(callbacks);
			watched = new WeakReference<Application>(app);
		}
		// An Activity context always wins and becomes current; otherwise the result is null if no
		// activity has been seen.
		if (context instanceof Activity)
			current = new WeakReference<Activity>((Activity) context);
		return current.get();
	}

	private static void show(final Dialog dialog, View content) {
		// Recorded before show and removed by the dismiss listener, so the map holds only open
		// dialogs. This replaces any dismiss listener set earlier on the dialog.
		shown.put(dialog, content);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				shown.remove(dialog);
			}
		});
		dialog.show();
	}

	public static void showProgressDialog(Context context, int iconResId, String message) {
		Activity activity = host(context);
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setOwnerActivity(activity);
		dialog.setIndeterminateDrawable(activity.getResources().getDrawable(iconResId));
		dialog.setMessage(message);
		// Outside touches do not cancel it, but the back key still does, and that cancel also
		// dismisses it out of the map.
		dialog.setCanceledOnTouchOutside(false);
		show(dialog, null);
	}

	/**
	 * 提示框 with the chosen buttons.
	 *
	 * @param cancelable the back key closes it
	 * @param positive   shows the OK button
	 * @param negative   shows the Cancel button
	 */
	public static void showAlertDialog(Context context, int iconResId, String title, String message,
			boolean cancelable, boolean positive, boolean negative,
			AlertDialogFragment.DialogOnClickListener listener) {
		// The host must be a FragmentActivity or the cast throws. The fragment's dialog is not
		// recorded in shown, so removeDialog never closes it.
		FragmentActivity activity = (FragmentActivity) host(context);
		// commitAllowingStateLoss lets this run after the activity has saved its state; the dialog
		// may then be missing after a restore.
		activity.getSupportFragmentManager().beginTransaction()
				.add(AlertDialogFragment.newInstance(iconResId, title, message, cancelable, positive,
						negative, listener), "AlertDialogFragment")
				.commitAllowingStateLoss();
	}

	/** A confirmation: cancelable, with OK and Cancel. */
	public static void showAlertDialog(Context context, int iconResId, String title, String message,
			AlertDialogFragment.DialogOnClickListener listener) {
		showAlertDialog(context, iconResId, title, message, true, true, true, listener);
	}

	private static Dialog contentDialog(View content) {
		// The content's context decides the host, so a view inflated from a non-Activity context
		// lands on the remembered activity.
		Activity activity = host(content.getContext());
		Dialog dialog = new Dialog(activity);
		dialog.setOwnerActivity(activity);
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		return dialog;
	}

	/** Shows the content view as a dialog in the middle of the screen. */
	public static void showDialog(View content) {
		show(contentDialog(content), content);
	}

	/** Shows the content view as a full-width panel at the bottom of the screen. */
	public static void showFragment(View content) {
		Dialog dialog = contentDialog(content);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		show(dialog, content);
	}

	/** Closes the dialogs shown on this activity, or whose content view was made with this context. */
	public static void removeDialog(Context context) {
		// Iterates over a copy because dismiss removes entries from shown during the loop;
		// LinkedHashMap order closes the oldest dialog first.
		for (Map.Entry<Dialog, View> entry : new ArrayList<Map.Entry<Dialog, View>>(shown.entrySet())) {
			// Matches by owner activity or by the context the content view was made with, so
			// passing the base context closes every dialog whose content was inflated from it.
			if (entry.getKey().getOwnerActivity() == context
					|| (entry.getValue() != null && entry.getValue().getContext() == context))
				dismiss(entry.getKey());
		}
	}

	/** Closes the dialog whose content view is this view or holds it. */
	public static void removeDialog(View view) {
		for (Map.Entry<Dialog, View> entry : new ArrayList<Map.Entry<Dialog, View>>(shown.entrySet())) {
			// Walks up the parent chain until a parent is not a View, so a button deep inside the
			// content still matches. Progress dialogs have no content view and never match.
			for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
				if (v == entry.getValue()) {
					dismiss(entry.getKey());
					return;
				}
			}
		}
	}

	private static void dismiss(Dialog dialog) {
		// Dropped at once: the dismiss listener only runs later, from the main looper.
		shown.remove(dialog);
		dialog.dismiss();
	}
}
