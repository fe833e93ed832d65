/*
 * DialogFragment that builds an AlertDialog from values kept in its arguments Bundle, so the
 * dialog can be rebuilt after its activity is recreated. The click listener lives only in a field.
 */
package cn.lanroren.control.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 提示对话框: icon, title, message and the buttons chosen by DialogUtil.showAlertDialog; a button
 * click closes it and calls the listener.
 */
public class AlertDialogFragment extends DialogFragment {

	public interface DialogOnClickListener {
		void onPositiveClick();

		void onNegativeClick();
	}

	private DialogOnClickListener listener;

	/**
	 * Package-private, so DialogUtil creates it. The arguments survive recreation but the listener
	 * field does not. cancelable is handed to setCancelable, which the fragment keeps itself.
	 */
	static AlertDialogFragment newInstance(int iconResId, String title, String message,
			boolean cancelable, boolean positive, boolean negative, DialogOnClickListener listener) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("icon", iconResId);
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("positive", positive);
		args.putBoolean("negative", negative);
		fragment.setArguments(args);
		fragment.setCancelable(cancelable);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(args.getInt("icon"))
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"));
		// Each button is added only when its flag is set; with both false, the dialog has no
		// buttons.
		if (args.getBoolean("positive")) {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A fragment restored by the system has lost its listener.
					if (listener != null)
						listener.onPositiveClick();
				}
			});
		}
		if (args.getBoolean("negative")) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onNegativeClick();
				}
			});
		}
		return builder.create();
	}
}
