/*
 * Shows a dialog naming a missing permission, with one button that opens this app's system
 * settings page and another that cancels. The listener given to showDialog is called when the
 * fragment is destroyed, whichever button was used. The fragment is retained across configuration
 * changes, so its listener field survives them.
 */
package jp.co.garnolin.bitnyanters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class PermissionAlertDialog extends DialogFragment
		implements DialogInterface.OnClickListener {

	private final static String TAG = "PermissionAlertDialog";
	private static final String PERMISSION_NAME = "PermissionName";

	private OnPermissionAlertDialogListener listener = null;

	public static PermissionAlertDialog showDialog(
			String permissionName,
			FragmentManager fragmentManager,
			OnPermissionAlertDialogListener listener) {

		PermissionAlertDialog instance = new PermissionAlertDialog();

		Bundle bundle = new Bundle();
		// The permission name goes in the arguments bundle so onCreateDialog can still read it
		// when the dialog is rebuilt.
		bundle.putString(PERMISSION_NAME, permissionName);

		instance.listener = listener;
		instance.setArguments(bundle);
		instance.setRetainInstance(true);
		instance.show(fragmentManager, TAG);

		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String permissionName = getArguments().getString(PERMISSION_NAME);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(permissionName + "の権限がないので、アプリ情報の「許可」から設定してください");
		builder.setPositiveButton("アプリ情報", this);
		builder.setNegativeButton("キャンセル", this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// アプリの設定画面を開くためのintent
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + getActivity().getPackageName()));
				// NEW_TASK starts the settings screen in its own task, separate from the Unity
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivity().startActivity(intent);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
		}
	}

	@Override
	public void onDestroyView() {
		// 保持したダイアログが画面の再生成で閉じられても、フラグメントは削除しない
		if (getDialog() != null) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Because the instance is retained, this runs only when the fragment is finally removed,
		// not on each screen rotation.
		if(listener != null) listener.onPermissionFinished();
	}

	public interface OnPermissionAlertDialogListener {
		void onPermissionFinished();
	}
}
