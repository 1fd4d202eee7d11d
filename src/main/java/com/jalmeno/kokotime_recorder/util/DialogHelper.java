/*
 * Process-wide helper for user-facing dialogs and for posting work to a UI Handler. init must run
 * first, or getInstance returns null; it stores the Handler. Every dialog is built on
 * MainActivity.getInstance(), with resource text fetched through AppPrefs. showAlert and
 * showFatalError end the app when dismissed, showDialog offers a single OK button, and the
 * showToast family shows a layout-based dialog that closes itself after two seconds. The static
 * ensurePermissions gate works without an instance.
 */
package com.jalmeno.kokotime_recorder.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.PermissionActivity;
import com.jalmeno.kokotime_recorder.R;

public class DialogHelper {
	public static DialogHelper getInstance() {
		return instance;
	}
	public static void init(Activity activity, Handler handler) {
		instance = new DialogHelper(activity, handler);
	}

	/**
	 * Opens PermissionActivity, tagged with the requester, when the getString3 value for
	 * APPS_MAILADDRESS_KEY is empty or a permission is missing, and returns false in that case.
	 * The assignment inside the condition records that outcome. Because || short-circuits,
	 * permissions are not checked while that value is empty.
	 */
	public static boolean ensurePermissions(Activity act, String requester) {
		boolean submitted = false;

		AppPrefs prefs = AppPrefs.getInstance();
		if( submitted = TextUtils.isEmpty(prefs.getString3("APPS_MAILADDRESS_KEY", "")) || !hasRequiredPermissions(act) ) {
			Intent intent = new Intent(act, PermissionActivity.class);
			intent.putExtra("requester", requester);
			act.startActivity(intent);
		}

		return !submitted;
	}

	/**
	 * External storage write, camera and account access must all be granted to this process.
	 */
	private static boolean hasRequiredPermissions(Context context) {
		int pid = android.os.Process.myPid();
		int uid = android.os.Process.myUid();

		return (PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, pid, uid)
				&& PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.CAMERA, pid, uid)
				&& PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.GET_ACCOUNTS, pid, uid));
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	/**
	 * Without a Handler, posts are dropped silently; postDelayed behaves the same.
	 */
	public void post(Runnable runnable) {
		if( null != handler ) {
			handler.post(runnable);
		}
	}

	public void postDelayed(Runnable runnable, long milisec) {
		if( null != handler ) {
			handler.postDelayed(runnable, milisec);
		}
	}

	/**
	 * The dialog's only outcome is exit: OK and cancelling (such as the back key) both call
	 * exitApp, and touches outside are ignored.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setMessage(message);
		builder.setPositiveButton(AppPrefs.getInstance().getStringById(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.getInstance().exitApp();
			}
		});
		try {
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					MainActivity.getInstance().exitApp();
				}
			});
			dialog.show();
		} catch (Throwable e) {
			AppUtil.logException(e);
		}
	}

	public void showFatalError() {
		showAlert(AppPrefs.getInstance().getStringById(R.string.fatal_error));
	}

	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	/**
	 * A null title leaves the dialog untitled, while an empty one uses the app name.
	 */
	public void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		if (null != title) {
			if (title.isEmpty()) {
				builder.setTitle(R.string.app_name);
			} else {
				builder.setTitle(title);
			}
		}
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		AlertDialog dialog = builder.create();
		try {
			dialog.show();
		} catch (Throwable e) {
			AppUtil.logException(e);
		}
	}

	public void showInfo(String message) {
		showToast(message, null);
	}

	public void showMessage(int resourceId) {
		showToast(AppPrefs.getInstance().getStringById(resourceId), null);
	}
	public void showMessage(int resourceId, DialogInterface.OnCancelListener listener) {
		showToast(AppPrefs.getInstance().getStringById(resourceId), listener);
	}
	/**
	 * The two-second cancel is posted before showing. cancel also fires the optional
	 * OnCancelListener, so the listener runs on auto-close as well as on a manual cancel.
	 */
	public void showToast(final String message, DialogInterface.OnCancelListener listener) {
		View view = AppPrefs.getInstance().getToastView(R.layout.up_toast);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setView(view);
		((TextView) view.findViewById(R.id.textView)).setText(message);
		final AlertDialog dialog = builder.create();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try { dialog.cancel(); }
				catch (Throwable e) { AppUtil.logException(e); }
			}
		}, 2000);
		if (null != listener) {
			dialog.setOnCancelListener(listener);
		}
		try {
			dialog.show();
		} catch (Throwable e) {
			AppUtil.logException(e);
		}
	}

	private DialogHelper(Activity activity, Handler h){
		synchronized (lock) {
			handler = h;
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
	}

	private Handler handler = null;

	public static DialogHelper instance;

	private static final Object lock = new Object();

	/**
	 * Stored and returned only; this class never applies it.
	 */
	private long timeOffset = 0;
}
