/*
 * Drives the plugin's photo capture under Robolectric, playing both the camera app and the user.
 * Each test starts GoogleSignIn afresh with a temporary data folder and calls
 * GoogleSignIn.startCamera. It then answers whatever the plugin started: the capture intent with a
 * JPEG written to its MediaStore entry, the permission dialog, or a permission request. Messages
 * the plugin sends to the game are read back from the log with Game.messages, and the pixel checks
 * trace where a red corner ends up after each EXIF orientation.
 */
package jp.co.garnolin.bitnyanters;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;

/**
 * Native graphics makes Bitmap compress, decode and getPixel work on real pixels, which the size
 * and colour checks below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<GoogleSignIn> controller;
	private File dataPath;

	@Before
	public void start() throws ReflectiveOperationException, IOException {
		controller = Game.start();
		dataPath = folder.newFolder("data");
	}

	private void grant(String... permissions) {
		// Permissions are granted on the application's shadow; a test that leaves CAMERA out
		// reaches the permission dialog or request instead of the camera.
		shadowOf(controller.get().getApplication()).grantPermissions(permissions);
	}

	/** The camera that startCamera opened, with the MediaStore entry that it writes to. */
	private IntentForResult camera() {
		// getNextStartedActivityForResult consumes the intent, so a test that starts the camera
		// twice must call camera() once per start.
		IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(9101, camera.requestCode);
		return camera;
	}

	/**
	 * The camera writes a white 40x20 JPEG with a red 10x10 top left corner and the EXIF orientation to
	 * the entry's file, and answers RESULT_OK.
	 */
	private void takePhoto(IntentForResult camera, int orientation) throws IOException {
		int[] pixels = new int[40 * 20];
		for (int i = 0; i < pixels.length; i++) {
			// Pixel i lies at x = i % 40, y = i / 40: i = 45 is (5, 1) and red, i = 410 is (10,
			// 10) and white, so red fills x 0 to 9 and y 0 to 9.
			pixels[i] = i % 40 < 10 && i / 40 < 10 ? Color.RED : Color.WHITE;
		}
		File photo = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(pixels, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		// The photo goes to the file path that the entry's DATA column names, as a camera app
		// writing to EXTRA_OUTPUT would; that directory need not exist yet.
		Path target = new File(entry(camera, MediaStore.Images.Media.DATA)).toPath();
		Files.createDirectories(target.getParent());
		Files.copy(photo.toPath(), target);
		shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** The media store's column of the camera's entry, or null when the entry is gone. */
	private String entry(IntentForResult camera, String column) {
		Uri entry = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (Cursor cursor = controller.get().getContentResolver().query(entry, new String[] {column}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/** Where the plugin saves the camera's photo: the data path, under the photo's file name. */
	private File saved(IntentForResult camera) {
		return new File(dataPath, new File(entry(camera, MediaStore.Images.Media.DATA)).getName());
	}

	@Test
	public void photoIsTurnedByItsExifAndSavedIntoTheDataPath() throws IOException {
		grant(WRITE_EXTERNAL_STORAGE, CAMERA);
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		IntentForResult camera = camera();
		assertEquals("photo1", entry(camera, MediaStore.Images.Media.TITLE));
		takePhoto(camera, ExifInterface.ORIENTATION_ROTATE_90);

		File saved = saved(camera);
		assertEquals(Collections.singletonList("NativeCameraPlugin.OnCaptured(" + saved.getPath() + ")"), Game.messages());
		Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
		// ROTATE_90 turns the 40x20 photo a quarter turn clockwise into 20x40, sending (x, y) to
		// (19 - y, x); red moves to x 10 to 19, y 0 to 9, which holds (17, 2).
		assertEquals(20, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
		assertRed(bitmap, 17, 2);
	}

	private static void assertRed(Bitmap bitmap, int x, int y) {
		// JPEG at quality 90 is lossy, so the check is a low green channel: white has green 255
		// and red has 0, and 100 separates them despite noise.
		assertTrue(Color.green(bitmap.getPixel(x, y)) < 100);
	}

	@Test
	public void transposedAndTransversePhotosAreFlippedAboutTheirDiagonals() throws IOException {
		grant(WRITE_EXTERNAL_STORAGE, CAMERA);
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		IntentForResult transposed = camera();
		// Transpose mirrors about the main diagonal, (x, y) to (y, x), so red stays at the top
		// left of the 20x40 result and holds (2, 2).
		takePhoto(transposed, ExifInterface.ORIENTATION_TRANSPOSE);
		assertRed(BitmapFactory.decodeFile(saved(transposed).getPath()), 2, 2);

		GoogleSignIn.startCamera(dataPath.getPath(), "photo2");
		IntentForResult transverse = camera();
		// Transverse mirrors about the other diagonal, (x, y) to (19 - y, 39 - x), moving red to x
		// 10 to 19, y 30 to 39, which holds (17, 37).
		takePhoto(transverse, ExifInterface.ORIENTATION_TRANSVERSE);
		assertRed(BitmapFactory.decodeFile(saved(transverse).getPath()), 17, 37);
	}

	@Test
	public void cancelDeletesTheEntryAndAMissingPhotoIsAnError() {
		grant(WRITE_EXTERNAL_STORAGE, CAMERA);
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		IntentForResult camera = camera();
		// Cancelling must delete the entry the plugin created, so entry() finds no row and returns
		// null.
		shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(entry(camera, MediaStore.Images.Media.TITLE));
		assertEquals(Collections.singletonList("NativeCameraPlugin.OnCancel()"), Game.messages());

		GoogleSignIn.startCamera(dataPath.getPath(), "photo2");
		// RESULT_OK with nothing written to the entry's file is reported as an error, not a
		// capture; index 1 skips the earlier cancel.
		shadowOf(controller.get()).receiveResult(camera().intent, Activity.RESULT_OK, null);
		assertEquals("NativeCameraPlugin.OnError(撮影した画像の取得に失敗しました。)", Game.messages().get(1));
	}

	private AlertDialog shownDialog() {
		// The dialog lives in a DialogFragment under this tag, which is what brings it back after
		// the activity is recreated.
		return (AlertDialog) ((DialogFragment) controller.get().getFragmentManager()
				.findFragmentByTag("PermissionAlertDialog")).getDialog();
	}

	/** The dialog that the missing camera permission without rationale shows, checked to name it. */
	private AlertDialog permissionDialog() {
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		// Idling lets the fragment transaction commit, so the dialog exists before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = shownDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("「写真と動画の撮影」の権限がない"));
		return dialog;
	}

	@Test
	public void permissionDialogClosesOrOpensTheAppsSettingsAndItsGoingCancels() {
		grant(WRITE_EXTERNAL_STORAGE);
		AlertDialog dialog = permissionDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertEquals(Collections.singletonList("NativeCameraPlugin.OnCancel()"), Game.messages());

		permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + controller.get().getPackageName(), settings.getDataString());
		assertEquals("NativeCameraPlugin.OnCancel()", Game.messages().get(1));
	}

	@Test
	public void permissionDialogStaysOverRecreationAndCancelsOnce() {
		grant(WRITE_EXTERNAL_STORAGE);
		permissionDialog();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreation alone must not cancel; the fragment restores its dialog on the new activity.
		assertEquals(Collections.emptyList(), Game.messages());
		AlertDialog dialog = shownDialog();
		assertTrue(dialog.isShowing());
		assertEquals(2, new HashSet<>(ShadowDialog.getShownDialogs()).size()); // one for each activity
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("NativeCameraPlugin.OnCancel()"), Game.messages());
	}

	@Test
	public void withRationaleThePermissionIsRequestedAndTheAnswerFollowed() {
		PackageManager pm = controller.get().getPackageManager();
		// With a rationale due, the plugin calls requestPermissions instead of showing its dialog:
		// 9102 follows the storage rationale here, 9103 the camera one.
		shadowOf(pm).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(9102, request.requestCode);
		// Calling onRequestPermissionsResult directly plays a user who denies; the denial ends in
		// the camera start error.
		controller.get().onRequestPermissionsResult(9102, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(Collections.singletonList("NativeCameraPlugin.OnError(カメラの起動に失敗しました。)"), Game.messages());

		grant(WRITE_EXTERNAL_STORAGE);
		shadowOf(pm).setShouldShowRequestPermissionRationale(CAMERA, true);
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		request = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(9103, request.requestCode);
		grant(CAMERA);
		controller.get().onRequestPermissionsResult(9103, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		camera();
	}

	@Test
	public void captureFinishesAfterTheActivityIsRecreated() throws IOException {
		grant(WRITE_EXTERNAL_STORAGE, CAMERA);
		GoogleSignIn.startCamera(dataPath.getPath(), "photo1");
		IntentForResult camera = camera();
		// The capture result reaches the recreated activity, so the pending photo must survive
		// recreation for OnCaptured to be sent.
		controller.recreate();
		takePhoto(camera, ExifInterface.ORIENTATION_ROTATE_90);
		assertEquals(Collections.singletonList("NativeCameraPlugin.OnCaptured(" + saved(camera) + ")"), Game.messages());
	}
}
