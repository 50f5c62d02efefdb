/*
 * Plays the camera, gallery and media-scanner side of the picture flow under Robolectric. A
 * screen's picture view starts CameraActivity for a result, and the helpers answer its camera or
 * gallery intent with a generated two-colour JPEG. They then send touches to move or zoom the
 * picture, draw the window so the crop frame is placed, and tap Done. Checks read colours at
 * fractions of width and height, both in the screen's image view and in the picture downloaded
 * from the URL the backend stored. The order is fixed: answer the intent, render, edit, finish,
 * then AppDriver.reply hands the result back to the calling screen.
 */
package com.eldano.merchant;

import static com.eldano.merchant.BusinessTest.merchant;
import static com.eldano.merchant.BusinessTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldano.merchant.camera.CameraActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Pictures from the app's start: taken with the camera or picked from the gallery, moved, zoomed,
 * rotated and cropped, then uploaded or removed, for the business, a client, a service, a group
 * and a staff member. The test plays the camera and gallery apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

	@Before
	public void mediaScanner() {
		// Registers MediaScanner under the media store authority before each test, so that calls
		// the camera code makes to that authority resolve to a file URI.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	@Test
	public void businessPictureFromCamera() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_badge_image).performClick();
		// leave returns the intent the business screen started for a result, and enter opens the
		// camera from it.
		final ShadowActivity.IntentForResult request = AppDriver.leave(business);
		final CameraActivity camera = AppDriver.enter(request);

		shoot(camera, Color.RED, Color.BLUE);
		// Fitted in the 240 px frame (red left of 120, blue right of it), then moved 60 px left.
		drag(camera, -60);
		finish(camera);
		// Hands the camera's result back to the screen that asked for it.
		AppDriver.reply(business, request, camera);

		// With the boundary moved from 120 to 60 of 240 px, a quarter of the width, the point at
		// 1/8 is red and the point at 3/8 is blue. Fractions give the same answer in the shown
		// picture and the downloaded one, whatever their sizes.
		assertTrue(shows(business, R.id.business_badge_image, "RED BLUE", 0.125f, 0.5f, 0.375f, 0.5f));
		final JSONObject stored = merchant();
		// merchant() returns the backend's record, whose img_url links the uploaded file, so the
		// upload itself is checked and not only the screen.
		assertEquals("RED BLUE", colors(download(stored.getString("img_url")), 0.125f, 0.5f, 0.375f, 0.5f));
	}

	@Test
	public void businessCoverFromGallery() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_cover_image).performClick();
		final ShadowActivity.IntentForResult request = AppDriver.leave(business);
		final CameraActivity camera = AppDriver.enter(request);

		pick(camera, new ByteArrayInputStream(picture(Color.RED, Color.BLUE)));
		// Fitted in the cover's frame the picture leaves the sides empty; zoomed twice, it fills them.
		zoom(camera, 2);
		finish(camera);
		AppDriver.reply(business, request, camera);

		assertTrue(shows(business, R.id.business_cover_image, "RED BLUE", 0.05f, 0.5f, 0.95f, 0.5f));
		// The cover's link sits inside the merchant's page configuration JSON, under cover_url's
		// value.
		final String link = new JSONObject(merchant()
				.getString("pageconfig_json")).getJSONObject("cover_url").getString("value");
		assertEquals("RED BLUE", colors(download(link), 0.05f, 0.5f, 0.95f, 0.5f));

		// Removed again.
		business.findViewById(R.id.business_cover_image).performClick();
		final ShadowActivity.IntentForResult again = AppDriver.leave(business);
		final CameraActivity loaded = AppDriver.enter(again);
		// Waits up to 10 s for the empty item to become visible before tapping it.
		assertTrue(AppDriver.waitFor(() -> AppDriver.menuItem(loaded, R.id.subitem_empty).isVisible(), 10000));
		AppDriver.tapMenu(loaded, R.id.subitem_empty);
		finish(loaded);
		AppDriver.reply(business, again, loaded);
		// Once removed, the cover view keeps a BitmapDrawable with no bitmap, and the page
		// configuration no longer holds the old link.
		assertEquals(null, ((BitmapDrawable) ((ImageView) business.findViewById(R.id.business_cover_image)).getDrawable()).getBitmap());
		assertFalse(merchant().getString("pageconfig_json").contains(link));
	}

	@Test
	public void businessPictureRotatedThenRemoved() throws Exception {
		final BusinessActivity business = open();
		final ImageView badge = (ImageView) business.findViewById(R.id.business_badge_image);
		business.findViewById(R.id.business_badge_image).performClick();
		ShadowActivity.IntentForResult request = AppDriver.leave(business);
		CameraActivity camera = AppDriver.enter(request);
		shoot(camera, Color.RED, Color.BLUE);
		finish(camera);
		AppDriver.reply(business, request, camera);

		// The stored picture comes back in the camera; turned a quarter clockwise, red is on top.
		business.findViewById(R.id.business_badge_image).performClick();
		request = AppDriver.leave(business);
		camera = AppDriver.enter(request);
		// A final copy lets the lambda use the camera while the variable itself is reassigned.
		final CameraActivity loaded = camera;
		assertTrue(AppDriver.waitFor(() -> AppDriver.menuItem(loaded, R.id.subitem_rotate).isVisible(), 10000));
		AppDriver.tapMenu(loaded, R.id.subitem_rotate);
		render(camera);
		finish(camera);
		AppDriver.reply(business, request, camera);
		// Red was on the left; after a quarter turn clockwise it is on top, so the points sit in
		// the middle column at 1/8 and 7/8 of the height.
		assertTrue(shows(business, R.id.business_badge_image, "RED BLUE", 0.5f, 0.125f, 0.5f, 0.875f));
		final String url = merchant().getString("img_url");
		assertEquals("RED BLUE", colors(download(url), 0.5f, 0.125f, 0.5f, 0.875f));

		business.findViewById(R.id.business_badge_image).performClick();
		request = AppDriver.leave(business);
		camera = AppDriver.enter(request);
		// A final copy for the lambda, since camera is reassigned.
		final CameraActivity again = camera;
		assertTrue(AppDriver.waitFor(() -> AppDriver.menuItem(again, R.id.subitem_empty).isVisible(), 10000));
		AppDriver.tapMenu(again, R.id.subitem_empty);
		finish(camera);
		AppDriver.reply(business, request, camera);
		// Emptied, the badge falls back to the business placeholder drawable and img_url becomes
		// empty.
		assertEquals(R.drawable.pictures_business, shadowOf(badge.getDrawable()).getCreatedFromResId());
		assertEquals("", merchant().getString("img_url"));
	}

	@Test
	public void unreadablePictures() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_badge_image).performClick();
		final CameraActivity camera = AppDriver.enter(AppDriver.leave(business));
		AppDriver.tapMenu(camera, R.id.item_camera);
		final ShadowActivity.IntentForResult shot = AppDriver.leave(camera);
		// Creates the camera's output file empty, so there is no picture to decode.
		new FileOutputStream(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).close();
		AppDriver.reply(camera, shot, Activity.RESULT_OK, new Intent());
		assertEquals(camera.getString(R.string.txt_camera_cant_display), ShadowToast.getTextOfLatestToast());

		// Gallery content that is text rather than an image produces the gallery's own message.
		pick(camera, new ByteArrayInputStream("not a picture".getBytes()));
		assertEquals(camera.getString(R.string.txt_gallery_cant_display), ShadowToast.getTextOfLatestToast());
		// Neither failure reaches the merchant's record: picprofile_id is still -1.
		assertEquals(-1, merchant().getInt("picprofile_id"));
	}

	@Test
	public void clientServiceGroupAndStaffPictures() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		AppDriver.postSigned("putClient.php", "what", "client", "op", "insert", "data", "{\"firstname\":\"Carl\",\"lastname\":\"Client\"}");
		// The group insert answers with the new group's id, which the service needs in order to
		// join that group.
		final int group = AppDriver.postSigned("putService.php", "what", "group", "op", "insert", "data", "{\"name\":\"Hair\"}")
				.getJSONObject("data").getInt("group_id");
		AppDriver.postSigned("putService.php", "what", "service", "op", "insert", "data", "{\"name\":\"Haircut\",\"price\":\"25\","
				+ "\"duration\":30,\"group_id\":" + group + "}");
		AppDriver.postSigned("putStaff.php", "what", "staff", "op", "insert", "data", "{\"firstname\":\"Sam\",\"lastname\":\"Staff\"}");

		// Each call starts from the screen the previous call left in front and opens the next list
		// from its side menu. The colour pairs differ per entity, so a stored picture cannot be
		// mistaken for another entity's.
		Activity screen = picture(calendar, R.id.item_clients, "Carl Client", R.id.client_badge_profile, Color.RED, Color.BLUE);
		assertTrue(shows(screen, R.id.client_badge_profile, "RED BLUE", 0.25f, 0.5f, 0.75f, 0.5f));
		assertEquals("RED BLUE", stored("getClientList.php", "clients", "Carl"));
		screen = picture(screen, R.id.item_services, "Haircut", R.id.service_badge_profile, Color.BLUE, Color.RED);
		assertTrue(shows(screen, R.id.service_badge_profile, "BLUE RED", 0.25f, 0.5f, 0.75f, 0.5f));
		assertEquals("BLUE RED", stored("getServiceList.php", "services", "Haircut"));
		screen = picture(screen, R.id.item_personnel, "Sam Staff", R.id.staff_badge_profile, Color.BLUE, Color.BLUE);
		assertTrue(shows(screen, R.id.staff_badge_profile, "BLUE BLUE", 0.25f, 0.5f, 0.75f, 0.5f));
		assertEquals("BLUE BLUE", stored("getStaffList.php", "staff", "Sam"));
		// The group is found in the services list under its own name, and its badge is on the
		// group's screen.
		screen = picture(screen, R.id.item_services, "Hair", R.id.service_group_badge_profile, Color.RED, Color.RED);
		assertTrue(shows(screen, R.id.service_group_badge_profile, "RED RED", 0.25f, 0.5f, 0.75f, 0.5f));
		assertEquals("RED RED", stored("getServiceList.php", "groups", "Hair"));
	}

	@Test
	public void uploadRefusedStaysInEditing() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final int client = AppDriver.postSigned("putClient.php", "what", "client", "op", "insert", "data",
				"{\"firstname\":\"Carl\",\"lastname\":\"Client\"}").getJSONObject("data").getInt("client_id");
		calendar.findViewById(R.id.item_clients).performClick();
		final Activity list = AppDriver.follow();
		AppDriver.tapText(list, "Carl Client");
		final Activity screen = AppDriver.follow();
		AppDriver.waitFor(() -> screen.findViewById(R.id.client_badge_profile).isShown(), 10000);
		screen.findViewById(R.id.client_badge_profile).performClick();
		final ShadowActivity.IntentForResult request = AppDriver.leave(screen);
		final CameraActivity camera = AppDriver.enter(request);
		shoot(camera, Color.RED, Color.BLUE);

		// Deleted from another device meanwhile: the backend refuses the picture.
		AppDriver.postSigned("putClient.php", "what", "client", "op", "delete", "data", "{\"client_id\":" + client + "}");
		// done only taps Done; the failure is detected by waiting for its toast.
		AppDriver.done(camera);
		assertTrue(AppDriver.waitFor(() -> camera.getString(R.string.unable_to_save_picture).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After the refusal the camera stays open in editing, showing the edit prompt.
		assertFalse(camera.isFinishing());
		assertEquals(camera.getString(R.string.txt_edit_picture), ((TextView) camera.findViewById(R.id.txt_message)).getText().toString());
		// Back discards the picture and leaves.
		BusinessTest.back(camera);
		// Back after a refused upload finishes the camera with RESULT_CANCELED.
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}

	//############################################################################################
	// Helpers
	//############################################################################################

	/**
	 * From the side menu of a screen, opens a list, taps the row of the name and the picture of
	 * the screen it opens, takes a picture and stores it; gives that screen, back in front.
	 */
	static Activity picture(final Activity from, final int menuItem, final String name, final int badge, final int left,
			final int right) throws Exception {
		// The item is clicked on the given screen, which must carry the side menu items; follow
		// returns the activity that the click started.
		from.findViewById(menuItem).performClick();
		final Activity list = AppDriver.follow();
		AppDriver.tapText(list, name);
		final Activity screen = AppDriver.follow();
		// The badge is waited for until it is shown before it is clicked.
		AppDriver.waitFor(() -> screen.findViewById(badge).isShown(), 10000);
		screen.findViewById(badge).performClick();
		final ShadowActivity.IntentForResult request = AppDriver.leave(screen);
		final CameraActivity camera = AppDriver.enter(request);
		shoot(camera, left, right);
		finish(camera);
		AppDriver.reply(screen, request, camera);
		return screen;
	}

	/** Whether the image view comes to show a picture with these colors at these points. */
	static boolean shows(final Activity screen, final int imageId, final String colors, final float... points) {
		final ImageView image = (ImageView) screen.findViewById(imageId);
		return AppDriver.waitFor(() -> (image.getDrawable() instanceof BitmapDrawable) && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
				&& colors.equals(colors(((BitmapDrawable) image.getDrawable()).getBitmap(), points)), 10000);
	}

	/** The colors on the left and right of the stored picture of a listed item with the given name. */
	static String stored(final String script, final String list, final String name) throws Exception {
		// postSigned with no fields fetches the whole list, and the named array holds its items.
		final JSONArray items = AppDriver.postSigned(script).getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			// The name is matched with its quotes anywhere in the item's JSON, so "Hair" does not
			// match "Haircut". The first match wins, and "none" is returned when nothing matches,
			// so the equality check fails with a readable value.
			if (items.getJSONObject(i).toString().contains("\"" + name + "\"")) {
				return colors(download(items.getJSONObject(i).getString("img_url")), 0.25f, 0.5f, 0.75f, 0.5f);
			}
		}
		return "none";
	}

	/** Stands in for the device's media scanner, which gives the file's address back. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(final String method, final String arg, final Bundle extras) {
			final Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
			return null;
		}

		@Override
		public String getType(final Uri uri) {
			return null;
		}

		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			return null;
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] args) {
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
			return 0;
		}
	}

	/** A 400 x 300 JPEG picture, its left half of one color and its right half of another. */
	static byte[] picture(final int left, final int right) {
		// Erases the bitmap to the right-hand colour and paints the left 200 of 400 px, putting
		// the boundary at half the width. JPEG at quality 95 blurs colours near the boundary,
		// which the thresholds in colors() allow for.
		final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(right);
		final Paint paint = new Paint();
		paint.setColor(left);
		new Canvas(bitmap).drawRect(0, 0, 200, 300, paint);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Takes a picture: the camera app writes it where the app asks and answers OK. */
	static void shoot(final CameraActivity camera, final int left, final int right) throws Exception {
		AppDriver.idle();
		AppDriver.tapMenu(camera, R.id.item_camera);
		final ShadowActivity.IntentForResult shot = AppDriver.leave(camera);
		// The camera intent names the file to write in EXTRA_OUTPUT; the picture comes back
		// through that file, so the OK answer carries an empty intent.
		final Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(picture(left, right));
		}
		AppDriver.reply(camera, shot, Activity.RESULT_OK, new Intent());
		render(camera);
	}

	/** Picks a picture in the gallery app: it answers with the address of the picture's content. */
	static void pick(final CameraActivity camera, final InputStream content) {
		AppDriver.idle();
		AppDriver.tapMenu(camera, R.id.item_gallery);
		final ShadowActivity.IntentForResult chooser = AppDriver.leave(camera);
		// nanoTime gives each call a new content URI, so a stream registered by an earlier pick is
		// not reused.
		final Uri picture = Uri.parse("content://gallery.example/pictures/" + System.nanoTime());
		shadowOf(camera.getContentResolver()).registerInputStream(picture, content);
		AppDriver.reply(camera, chooser, Activity.RESULT_OK, new Intent().setData(picture));
		render(camera);
	}

	/** Spreads two fingers around the middle of the screen by the given factor. */
	static void zoom(final Activity camera, final int factor) {
		// The first finger lands at (140, 200), and fingers(…, 20) places the pair at 140 and 180,
		// so the second pointer joins beside the first. Moving to 20 × factor apart grows the span
		// from 40 to 40 × factor: factor 2 gives 120 and 200, a span of 80.
		camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 140, 200, 0));
		// Pointer index 1 goes into the action's index bits, so this down and the later up refer
		// to the second finger.
		camera.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
		camera.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20 * factor));
		camera.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20 * factor));
		camera.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 140, 200, 0));
		render(camera);
	}

	/** Two fingers on a line through the middle of the screen (160, 200), the given distance apart. */
	static MotionEvent fingers(final int action, final int apart) {
		final MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		final MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = 160 + (i == 0 ? -apart : apart);
			coords[i].y = 200;
		}
		// Builds two pointers, ids 0 and 1, at 160 ± apart on y = 200, with x and y precision 1.
		return MotionEvent.obtain(0, 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Draws the window, as a device does on every frame (it places the crop frame). */
	static void render(final Activity activity) {
		// Bitmap.createBitmap rejects a zero size, so the window must be laid out before this
		// runs.
		AppDriver.idle();
		final View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Drags the picture sideways with one finger. */
	static void drag(final Activity camera, final int dx) {
		AppDriver.idle();
		// Down at the centre, one move by dx, then up at the new point: a single-finger drag.
		camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		camera.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160 + dx, 200, 0));
		camera.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
		render(camera);
	}

	/** Taps Done and waits until the picture is stored and the camera closes. */
	static void finish(final Activity camera) {
		AppDriver.done(camera);
		// Allows up to 10 s for the upload and the finish; RESULT_OK confirms the camera returned
		// a picture.
		assertTrue(AppDriver.waitFor(camera::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
	}

	/** The colors (RED, BLUE or OTHER) at the given points (x, y as fractions of the size). */
	static String colors(final Bitmap bitmap, final float... points) {
		final StringBuilder found = new StringBuilder();
		for (int i = 0; i < points.length; i += 2) {
			// Fractions scale to pixels, so 0.125 of 400 is 50; a fraction of 1 would point one
			// past the last pixel.
			final int color = bitmap.getPixel((int) (points[i] * bitmap.getWidth()), (int) (points[i + 1] * bitmap.getHeight()));
			// Red needs red above 160 and blue below 96, and blue the reverse; anything else, such
			// as colours blended at the boundary, is OTHER.
			found.append(i == 0 ? "" : " ").append((Color.red(color) > 160 && Color.blue(color) < 96) ? "RED"
					: (Color.blue(color) > 160 && Color.red(color) < 96) ? "BLUE" : "OTHER");
		}
		return found.toString();
	}

	static Bitmap download(final String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			final byte[] bytes = in.readAllBytes();
			// decodeByteArray returns null for bytes that are not an image, and colors() then
			// fails with a NullPointerException.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
	}
}
