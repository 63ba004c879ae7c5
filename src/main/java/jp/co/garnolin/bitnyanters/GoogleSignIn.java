/*
 * Bridges a Unity game to Google Sign-In and the device camera through static methods that Unity
 * calls, with results sent back by UnitySendMessage to the ProjectContext and NativeCameraPlugin
 * objects. onInitialize must run first: it builds one shared GoogleApiClient that requests an ID
 * token and connects it, and every sign-in and sign-out method uses that client. Sign-in tries a
 * silent sign-in and falls back to the interactive screen, whose result returns through
 * onActivityResult into handleSignInResult. The camera path checks the storage and camera
 * permissions, reserves a MediaStore entry and launches the capture intent. On success it rotates
 * or flips the photo to match its Exif orientation and writes a JPEG into the folder Unity
 * supplied. Static fields carry the photo Uri, target folder and file name from the request to the
 * later callbacks.
 */
package jp.co.garnolin.bitnyanters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Requests are started on UnityPlayer.currentActivity, so the overrides below only receive their
 * results when that activity is an instance of this class.
 */
public final class GoogleSignIn extends UnityPlayerActivity {
	/**
	 * Null until onInitialize builds it; the sign-in, sign-out, isConnected and onFinalize methods
	 * all dereference it without a check.
	 */
	private static GoogleApiClient sGoogleApiClient = null;

	private static final String LOG_TAG = "GoogleSignIn";
	// request code
	private static final int RC_SIGN_IN = 9001;  // Googleサインイン時に使用
	private static final int RC_RECONNECT = 9002;  // 接続失敗時の解決処理で使用
	/**
	 * Each request code must differ from the others so that onActivityResult and
	 * onRequestPermissionsResult can tell which request a result belongs to.
	 */
	private static final int RC_CAPTURE = 9101;
	private static final int RC_WRITE_EXTERNAL_STORAGE = 9102;
	private static final int RC_PERMISSION_CAMERA = 9103;
	private static final int RC_PERMISSION_ALERT_DIALOG = 9104;

	// 写真を保存するためのUri
	private static Uri sPhotoUri = null;

	/**
	 * Kept from the last startCamera call so a later permission grant can rerun startCamera with
	 * the same arguments, and captureResult knows which folder to save into.
	 */
	private static String sDataPath = "";
	private static String sFileName = "";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Static fields start over if the process is recreated while the camera app is in front,
		// so the Uri is also kept in the saved state and restored before the RC_CAPTURE result is
		// handled.
		outState.putParcelable("sPhotoUri", sPhotoUri);
	}

	@Override
	public  void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		sPhotoUri = savedInstanceState.getParcelable("sPhotoUri");
	}
	
	/**
	 * The client is built only on the first call; later calls only reconnect. connect is
	 * asynchronous and onConnected only logs, so the client may not be connected yet when this
	 * returns.
	 */
	public static void onInitialize() {
		if (sGoogleApiClient == null) {
			final Activity unityActivity = UnityPlayer.currentActivity;

			// ユーザーのIDと基本的なプロフィール情報、IDトークンを要求します。
			// Googleの認証に関する設定値を作成するらしい。
			GoogleSignInOptions gso = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(unityActivity.getString(R.string.default_web_client_id))
				.build();

			// クライアントオブジェクトを作成する。
			// これをもとにGoogleの認証に関する処理を実行するらしい。
			sGoogleApiClient = new GoogleApiClient .Builder(unityActivity)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(@Nullable Bundle bundle) {
						Log.d(LOG_TAG, "GoogleSignIn#onConnected()");
					}

					@Override
					public void onConnectionSuspended(int cause) {
						final String errorMessage = "onConnectionSuspended:cause " + cause;
						Log.d(LOG_TAG, "GoogleSignIn#onConnectionSuspended(): " + errorMessage);
						// Suspension is reported through the same OnOAuthError message that
						// sign-in failures use.
						UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthError", errorMessage);
					}
				})
				.addOnConnectionFailedListener(
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
								if (connectionResult.hasResolution()) {
									try {
										// The resolution screen's outcome comes back as
										// RC_RECONNECT in onActivityResult, which calls connect
										// again on RESULT_OK.
										connectionResult.startResolutionForResult(unityActivity, RC_RECONNECT);
									} catch (IntentSender.SendIntentException e) {
										String errorMessage = e.toString();
										Log.e(LOG_TAG, "IntentSender.SendIntentException: " + errorMessage);
										UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthError", errorMessage);
									}
								} else {
									final String errorMessage = connectionResult.getErrorMessage();
									Log.e(LOG_TAG, "GoogleSignIn#onConnectionFailed(): " + errorMessage);
									UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthError", errorMessage);
								}
							}
						}
				)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		}

		// An already connected client is left as it is, so a second call adds nothing.
		if (!sGoogleApiClient.isConnected()) {
			sGoogleApiClient.connect();
		}
	}

	public static void onFinalize() {
		sGoogleApiClient.disconnect();
	}

	public static boolean isConnected() {
		return sGoogleApiClient.isConnected();
	}

	public static void beginSignIn() {
		Log.d(LOG_TAG, "beginSignIn");
		// 前回サインインを確認
		OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(sGoogleApiClient);

		// The silent result may be ready at once or only later through the callback. Both paths
		// end in handleSignInResult, which opens the interactive screen only when the status is
		// SIGN_IN_REQUIRED.
		if (pendingResult.isDone()) {
			// 有効なサインイン情報があり、すぐに結果が得られる場合
			GoogleSignInResult result = pendingResult.get();
			handleSignInResult(result);
		} else {
			pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
				@Override
				public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
					handleSignInResult(googleSignInResult);
				}
			});
		}
	}

	public static void beginSignInSelection() {
		Log.d(LOG_TAG, "beginSignInSelection");
		// 前回サインインを確認
		OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(sGoogleApiClient);

		// The silent result itself is ignored; it only sets when reSignIn runs. The account is
		// always signed out and the sign-in screen shown, so the user can pick an account again.
		if (pendingResult.isDone()) {
			// 有効なサインイン情報があり、すぐに結果が得られる場合
			reSignIn();
		} else {
			pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
				@Override
				public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
					reSignIn();
				}
			});
		}
	}

	static void reSignIn()
	{
		// The sign-in intent is started only inside the sign-out callback, after sign-out has
		// finished; its result returns as RC_SIGN_IN.
		Auth.GoogleSignInApi.signOut(sGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(@NonNull Status status) {
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(sGoogleApiClient);
				UnityPlayer.currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});
	}

	public static void beginSignOut() {
		Log.d(LOG_TAG, "beginSignOut");
		Auth.GoogleSignInApi.signOut(sGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(@NonNull Status status) {
				// The Status is not checked, so OnOAuthEnd is sent whether or not the sign-out
				// succeeded.
				UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthEnd", "");
			}
		});
	}

	/**
	 * 権限が許可されているか確認し、未許可なら許可を求める
	 * @param permission アクセスする権限
	 * @param permissionName 権限の名前
	 * @param requestCode リクエストコード
	 * @return 許可ならtrue
	 */
	private static boolean checkGrantedPermission(String permission, String permissionName, int requestCode) {
		boolean isGranted = true;
		final Activity activity = UnityPlayer.currentActivity;

		// パーミッションチェック
		int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);

		// When no rationale is to be shown, the user gets the settings dialog instead of a system
		// request. Otherwise the system request is made, and its answer arrives in
		// onRequestPermissionsResult with requestCode.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// 許可貰えていない
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

				// アプリ情報の設定画面へ案内するダイアログを表示
				PermissionAlertDialog.showDialog(permissionName, activity.getFragmentManager(),
						new PermissionAlertDialog.OnPermissionAlertDialogListener() {
							@Override
							public void onPermissionFinished() {
								// Called from the dialog's onDestroy, so Unity receives OnCancel
								// whichever dialog button was used.
								UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnCancel", "");
							}
						});
			} else {
				// 許可を要求
				ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
			}

			// Returns false whenever the permission is missing, even if a request was just made.
			// The caller stops here, and the flow restarts only from the request's result.
			isGranted = false;
		}

		return isGranted;
	}

	public static void startCamera(String dataPath, String fileName) {

		sDataPath = dataPath;
		sFileName = fileName;

		// Storage is checked before the camera, so if both are missing only the storage request is
		// made. When it is granted, onRequestPermissionsResult calls startCamera again, and the
		// camera check follows.
		if (checkGrantedPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				"「端末内の写真、メディア、ファイルへのアクセス」", RC_WRITE_EXTERNAL_STORAGE)) {

			if (checkGrantedPermission(android.Manifest.permission.CAMERA,
					"「写真と動画の撮影」", RC_PERMISSION_CAMERA)) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

				// An empty MediaStore row is inserted first so the camera app writes into it
				// through EXTRA_OUTPUT. The Uri is later used to read the file path or to delete
				// the row.
				sPhotoUri = UnityPlayer.currentActivity.getContentResolver()
						.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, sPhotoUri);

				UnityPlayer.currentActivity.startActivityForResult(intent, RC_CAPTURE);
			}
		}
	}

	// Googleサインインの結果を得る
	private static void handleSignInResult(GoogleSignInResult result) {
		Log.d(LOG_TAG, "handleSignInResult:" + result.isSuccess());

		// On success only the ID token goes to Unity; a successful result with a null account
		// sends nothing.
		if (result.isSuccess()) {

			GoogleSignInAccount acct = result.getSignInAccount();

			if (acct != null) {
				// IDトークンを取得
				String oauthToken = acct.getIdToken();
				// IDトークンをUnity側に渡す
				UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthSuccess", oauthToken);
			}

		} else {
			// 無効なサインイン情報
			if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
				Log.d(LOG_TAG, "handleSignInResult: SIGN_IN_REQUIRED");
				// Opens the interactive sign-in screen; its result comes back through
				// onActivityResult into this method again.
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(sGoogleApiClient);
				UnityPlayer.currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
			} else {
				String errorMessage = result.getStatus().toString();
				Log.e(LOG_TAG, "GoogleSignInAccount:Error:" + errorMessage);
				UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthError", errorMessage);
			}
		}
	}

    /**
     * 権限リクエストの結果が返ってきた時
     * @param requestCode リクエストコード
     * @param permissions 権限
     * @param grantResults 権限の付与結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull  int[] grantResults) {

        switch (requestCode) {
            case RC_WRITE_EXTERNAL_STORAGE:
            case RC_PERMISSION_CAMERA:
                // An empty grantResults counts as a refusal. A grant reruns startCamera, which
                // checks both permissions in order, so a storage grant leads on to the camera
                // check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera(sDataPath, sFileName);
                } else {
                    UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnError", "カメラの起動に失敗しました。");
                }
                break;
            default:

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case RC_RECONNECT:
				// 解決処理が済んだら接続し直す
				if (resultCode == RESULT_OK) {
					sGoogleApiClient.connect();
				} else {
					UnityPlayer.UnitySendMessage("ProjectContext", "OnOAuthError", "onConnectionFailed:resultCode " + resultCode);
				}
				break;
			case RC_SIGN_IN:
				// resultCode is not checked here; the result read from the intent decides between
				// token and error in handleSignInResult.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
				handleSignInResult(result);
				break;
			case RC_CAPTURE:
				if (resultCode == RESULT_OK) {
					// The DATA column gives the file path the camera wrote for the reserved row,
					// and captureResult reads it as a plain file.
					String[] columns = {MediaStore.Images.Media.DATA};
					Cursor c = UnityPlayer.currentActivity.getContentResolver().query(sPhotoUri, columns, null, null, null);
					c.moveToFirst();
					String imagePath = c.getString(0);
					c.close();
					captureResult(imagePath);
				} else {
					// On a cancel, the row reserved in startCamera is deleted so no empty image
					// entry remains.
					UnityPlayer.currentActivity.getContentResolver().delete(sPhotoUri, null, null);
					UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnCancel", "");
				}
				break;
			case RC_PERMISSION_ALERT_DIALOG:
				Log.d(LOG_TAG, "PermissionAlertDialogResult");
				UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnCancel", "");
				break;
		}

	}

	/**
	 * Unity receives OnCaptured with the new file path or OnError, and a missing source file ends
	 * the method before any decoding.
	 */
	private void captureResult(String sourcePath) {
		// 撮影した画像をsDataPathのフォルダに保存する。
		final File sourceFile = new File(sourcePath);

		// ファイルが存在しないとき
		if (!sourceFile.exists()) {
			Log.e(LOG_TAG, "撮影したファイルが存在しません！ source path:" + sourcePath);
			UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnError", "撮影した画像の取得に失敗しました。");
			return;
		}

		// Exif情報の向きに合わせて回転・反転する
		boolean rotate = false;
		// rotate stays false for normal, undefined or unlisted orientations and when Exif cannot
		// be read, so the bitmap is then saved exactly as decoded.
		Matrix matrix = new Matrix();
		try {
			final ExifInterface exifInterface = new ExifInterface(sourcePath);
			final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation) {
				case ExifInterface.ORIENTATION_UNDEFINED:
				case ExifInterface.ORIENTATION_NORMAL:
					//"None"
					rotate = false;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					//"Rotate 90 CW"
					matrix.postRotate(90F);
					rotate = true;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					//"Rotate 180"
					matrix.postRotate(180F);
					rotate = true;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					//"Rotate 270 CW"
					matrix.postRotate(270F);
					rotate = true;
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					//"Flip Horisontal"
					matrix.postScale(-1F, 1F);
					rotate = true;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					//"Flip Vertical"
					matrix.postScale(1F, -1F);
					rotate = true;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					//"Transpose"
					matrix.postRotate(90F);
					matrix.postScale(-1F, 1F);
					rotate = true;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					//"Transverse"
					matrix.postRotate(270F);
					matrix.postScale(-1F, 1F);
					rotate = true;
					break;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Exif情報の取得に失敗！ message:" + e.getMessage() + ",source path:" + sourcePath);
		}

		Bitmap source = BitmapFactory.decodeFile(sourcePath);
		Bitmap destination = source;
		if (rotate) {
			int imageHeight = source.getHeight();
			int imageWidth = source.getWidth();
			// The new bitmap takes the transformed bounds, so a 4000x3000 photo rotated 90 becomes
			// 3000x4000. The source is then recycled because only destination is used from here
			// on.
			destination = Bitmap.createBitmap(source, 0, 0, imageWidth, imageHeight, matrix, true);
			source.recycle();
		}

		String fileName = sourceFile.getName(); //画像のファイル名
		// 保存先ファイルの作成
		final File destinationFile = new File(sDataPath + "/" + fileName);

		try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
			// Quality 100 is the highest JPEG setting, so the saved file is re-encoded with the
			// least compression loss.
			destination.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnCaptured", destinationFile.getPath());
		} catch (IOException e) {
			Log.e(LOG_TAG, "ファイルの書き込みに失敗！ message:" + e.getMessage() + ",destination path:" + destinationFile.getPath());
			UnityPlayer.UnitySendMessage("NativeCameraPlugin", "OnError", "画像ファイルの保存に失敗しました。");
		} finally {
			// Recycled on both success and failure, because the bitmap is not used after the
			// write.
			destination.recycle();
		}
	}
}
