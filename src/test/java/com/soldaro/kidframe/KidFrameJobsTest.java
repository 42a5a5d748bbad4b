/*
 * Drives the widget's configure screen, its broadcast receiver, its full-photo viewer and its
 * SQLite store under Robolectric with native graphics, so bitmaps are real and pixel reads are
 * meaningful. The helpers replay each launcher step: configure binds an id and starts the screen,
 * pick answers the picker the screen started, and place runs the whole flow through OK. Tests then
 * check three things: the result the screen hands back, the row read straight from kidframe.db
 * with row, and the views the shadowed widget manager recorded for each id.
 */
package com.soldaro.kidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the widget, started the way the launcher starts it, with real bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KidFrameJobsTest {
  /**
   * Application context, used to build intents and to locate the database file that row opens.
   */
  private Context app;
  /**
   * Shadow of the widget manager; ids are bound through it and each widget's last views are read
   * back with getViewFor.
   */
  private ShadowAppWidgetManager host;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    host = shadowOf(AppWidgetManager.getInstance(app));
  }

  /** Binds the id to KidFrameW and starts the configure screen for it, as the launcher does. */
  private KidFrame configure(int appWidgetId) {
    // The id is bound to KidFrameW before the screen starts, so views the screen sends for it can
    // later be read back with getViewFor.
    host.bindAppWidgetId(appWidgetId, new ComponentName(app, KidFrameW.class));
    Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClass(app, KidFrame.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // setup runs create, start and resume; idling the main looper then runs anything posted, such
    // as the toast and picker start that configureShowsTheScreenAndStartsThePicker checks.
    KidFrame activity = Robolectric.buildActivity(KidFrame.class, start).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Answers the picker the screen started last with the given photo, or with a cancel. */
  private static void pick(KidFrame activity, Bitmap photo) {
    ShadowActivity screen = shadowOf(activity);
    // Takes the next pending start off the queue, so each pick must follow exactly one picker
    // start, from configure or a Select click.
    Intent picker = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    // A null photo stands for the user backing out: RESULT_CANCELED with no data.
    if (photo == null) {
      screen.receiveResult(picker, Activity.RESULT_CANCELED, null);
    } else {
      // The bitmap travels in the "data" extra, and the tests show the screen displays it from
      // there.
      screen.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }
  }

  private static Bitmap photo(int color) {
    // 500 by 500 matches the outputX and outputY the picker is asked for, which is why the stored
    // full image is 500 wide.
    Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  /** Configures, picks, chooses a frame and presses OK: the whole placement of a widget. */
  private KidFrame place(int appWidgetId, int frame) {
    KidFrame activity = configure(appWidgetId);
    pick(activity, photo(Color.RED));
    ((Spinner) activity.findViewById(R.id.frameSpinner)).setSelection(frame);
    // Idling lets the spinner's selection be handled before OK is pressed, so the chosen frame is
    // the one saved.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.oButton).performClick();
    return activity;
  }

  /**
   * In theViewerOfAnIdWithNoRowIsEmpty this returns null, so the view there holds a BitmapDrawable
   * whose bitmap is null; a missing drawable would throw instead.
   */
  private static Bitmap shown(View root, int id) {
    return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
  }

  /**
   * Frames are told apart by the resource id each border drawable was created from.
   */
  private static int drawableRes(View widget, int id) {
    return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Column 0 is the full image, 1 the thumbnail, 2 the frame index; the cursor is empty when the
   * id has no row.
   */
  private Cursor row(int appWidgetId) {
    String path = app.getDatabasePath("kidframe.db").getPath();
    return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).rawQuery("SELECT imageHex, thumbHex, imageFrame FROM images WHERE appWidgetId = ?",
        new String[] {Integer.toString(appWidgetId)});
  }

  /** The screen's answer to the launcher: the result code, with the widget id. */
  private static void assertResult(int resultCode, int appWidgetId, Activity activity) {
    // The id is read with a default of 0, so a result intent without the extra fails for every id
    // these tests use.
    assertEquals(resultCode, shadowOf(activity).getResultCode());
    assertEquals(appWidgetId, shadowOf(activity).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  private void broadcast(Intent intent) {
    // The explicit component delivers the broadcast straight to KidFrameW, and idling runs it
    // before the assertions.
    app.sendBroadcast(intent.setComponent(new ComponentName(app, KidFrameW.class)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void configureShowsTheScreenAndStartsThePicker() {
    KidFrame activity = configure(11);

    assertNotNull(activity.findViewById(R.id.selImg));
    // Three frames, matching the three top borders in eachFrameOfTheSpinnerIsTheOneStored.
    assertEquals(3, ((Spinner) activity.findViewById(R.id.frameSpinner)).getCount());
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    assertEquals(500, picker.getIntExtra("outputX", 0));
    assertEquals(500, picker.getIntExtra("outputY", 0));
    // The prompt appears as soon as the screen starts, before any pick.
    assertEquals("Please Select an Image", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void aMissingWidgetIdIsRejected() {
    // No extras and so no widget id: the screen cancels and finishes at once.
    KidFrame activity = Robolectric.buildActivity(KidFrame.class).setup().get();

    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pickingShowsThePhotoAndSelectPicksAgain() {
    KidFrame activity = configure(12);
    Bitmap first = photo(Color.RED);
    pick(activity, first);
    // assertSame proves the very bitmap from the result is shown, not a copy.
    assertSame(first, shown(activity.getWindow().getDecorView(), R.id.selImg));

    activity.findViewById(R.id.sButton).performClick();
    Bitmap second = photo(Color.BLUE);
    pick(activity, second);
    assertSame(second, shown(activity.getWindow().getDecorView(), R.id.selImg));

    activity.findViewById(R.id.sButton).performClick();
    pick(activity, null);
    // A cancelled pick keeps the earlier photo.
    assertSame(second, shown(activity.getWindow().getDecorView(), R.id.selImg));
    // A picker that answers OK with a content Uri and no bitmap changes nothing either.
    activity.findViewById(R.id.sButton).performClick();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    assertSame(second, shown(activity.getWindow().getDecorView(), R.id.selImg));
    // The stored thumbnail is blue at (50, 50), the middle of a 100-pixel thumbnail, so the last
    // successful pick is what gets saved, not the Uri-only answer.
    activity.findViewById(R.id.oButton).performClick();
    try (Cursor cur = row(12)) {
      assertTrue(cur.moveToFirst());
      byte[] thumb = cur.getBlob(1);
      assertEquals(Color.BLUE, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(50, 50));
    }
  }

  @Test
  public void savingStoresTheRowAndDrawsTheWidget() {
    KidFrame activity = place(13, 2);

    assertResult(Activity.RESULT_OK, 13, activity);
    try (Cursor cur = row(13)) {
      assertTrue(cur.moveToFirst());
      byte[] full = cur.getBlob(0);
      byte[] thumb = cur.getBlob(1);
      // The full image keeps the picked 500 width, while the thumbnail is 100 high, one fifth of
      // it.
      assertEquals(500, BitmapFactory.decodeByteArray(full, 0, full.length).getWidth());
      assertEquals(100, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getHeight());
      assertEquals(2, cur.getInt(2));
    }
    View widget = host.getViewFor(13);
    assertEquals(100, shown(widget, R.id.widImg).getWidth());
    // This listener on the centre border is what tappingTheWidgetShowsTheFullPhotoUntilTapped
    // clicks.
    assertTrue(widget.findViewById(R.id.centerBrd).hasOnClickListeners());
  }

  @Test
  public void eachFrameOfTheSpinnerIsTheOneStored() {
    int[] tops = {R.drawable.bblack_top, R.drawable.wblack_top, R.drawable.bcurve_top};
    // Frame i is placed on id 20 + i; index 0 maps to bblack, 1 to wblack, 2 to bcurve.
    for (int frame = 0; frame < 3; frame++) {
      place(20 + frame, frame);
      assertEquals(tops[frame], drawableRes(host.getViewFor(20 + frame), R.id.topBrd));
    }
  }

  @Test
  public void cancelAndAFailedSaveReportCanceledWithTheId() {
    KidFrame canceled = configure(14);
    canceled.findViewById(R.id.cButton).performClick();
    assertResult(Activity.RESULT_CANCELED, 14, canceled);
    assertTrue(canceled.isFinishing());

    // A second placement on the same id is answered with RESULT_CANCELED, and the row keeps frame
    // 0 instead of taking 1.
    place(15, 0);
    KidFrame again = place(15, 1);
    assertResult(Activity.RESULT_CANCELED, 15, again);
    try (Cursor cur = row(15)) {
      assertTrue(cur.moveToFirst());
      assertEquals(0, cur.getInt(2));
    }

    // OK before any photo was picked in a fresh process, whose buffers are still empty.
    ReflectionHelpers.setStaticField(KidFrameW.imgDBControl.class, "imgFull", null);
    // Both static buffers of imgDBControl are emptied because they otherwise carry over from the
    // placements made earlier in this test.
    ReflectionHelpers.setStaticField(KidFrameW.imgDBControl.class, "imgThumb", null);
    KidFrame unpicked = configure(41);
    unpicked.findViewById(R.id.oButton).performClick();
    // With nothing to save, the result is canceled and no row exists for 41.
    assertResult(Activity.RESULT_CANCELED, 41, unpicked);
    try (Cursor cur = row(41)) {
      assertFalse(cur.moveToFirst());
    }
  }

  @Test
  public void updateDrawsStoredWidgetsAndLeavesOthersEmpty() {
    place(16, 1);
    // The launcher comes back with no views for its widgets, as after a restart.
    host.bindAppWidgetId(16, new ComponentName(app, KidFrameW.class));
    // Id 17 is bound but never placed, so it has no row.
    host.bindAppWidgetId(17, new ComponentName(app, KidFrameW.class));
    assertNull(host.getViewFor(16));

    // A single broadcast carries both ids, as the launcher sends them.
    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {16, 17}));

    View widget = host.getViewFor(16);
    assertEquals(100, shown(widget, R.id.widImg).getWidth());
    // The redraw reapplies the stored frame 1, the wblack borders.
    assertEquals(R.drawable.wblack_left, drawableRes(widget, R.id.leftBrd));
    // No views are recorded for 17, since it has no stored row.
    assertNull(host.getViewFor(17));
  }

  @Test
  public void deleteRemovesOnlyThoseRows() {
    place(18, 0);
    place(19, 0);

    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 18));

    // Only the row of the deleted id is removed; 19 is untouched.
    try (Cursor gone = row(18); Cursor kept = row(19)) {
      assertFalse(gone.moveToFirst());
      assertTrue(kept.moveToFirst());
    }
  }

  @Test
  public void tappingTheWidgetShowsTheFullPhotoUntilTapped() {
    place(30, 0);

    // Clicking the centre border starts KidDialog from the application rather than from an
    // activity.
    host.getViewFor(30).findViewById(R.id.centerBrd).performClick();
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(new ComponentName(app, KidDialog.class), view.getComponent());
    // The widget id travels as the data Uri's path, here "30".
    assertEquals("30", view.getData().getPath());

    KidDialog dialog = Robolectric.buildActivity(KidDialog.class, view).setup().get();
    // The viewer shows the 500-wide full image, not the 100-high thumbnail.
    assertEquals(500, shown(dialog.getWindow().getDecorView(), R.id.custDiagImg).getWidth());
    dialog.findViewById(R.id.custDiagImg).performClick();
    assertTrue(dialog.isFinishing());
  }

  @Test
  public void theViewerOfAnIdWithNoRowIsEmpty() {
    // A path of "31" names an id that was never placed.
    Intent view = new Intent(app, KidDialog.class).setData(new Uri.Builder().path("31").build());
    KidDialog dialog = Robolectric.buildActivity(KidDialog.class, view).setup().get();

    assertNull(shown(dialog.getWindow().getDecorView(), R.id.custDiagImg));
  }

  @Test
  public void anOlderStoreIsDroppedAndRecreatedEmpty() {
    // A version-1 store is built by hand before the store class first opens the file.
    File path = app.getDatabasePath("kidframe.db");
    path.getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
    old.execSQL("CREATE TABLE images (appWidgetId INTEGER PRIMARY KEY, imageHex BLOB, thumbHex BLOB,"
        + " imageFrame INTEGER)");
    // Row 40 holds frame 2 before the upgrade.
    old.execSQL("INSERT INTO images (appWidgetId, imageFrame) VALUES (?, ?)", new Object[] {40, 2});
    old.setVersion(1);
    old.close();

    KidFrameW.imgDBControl store = new KidFrameW.imgDBControl(app);
    // getFrame(40) gives 0 although the old row held 2, and the version reads back as 2, so the
    // upgrade discarded the old table.
    assertEquals(0, store.getFrame(40));
    assertEquals(2, store.getReadableDatabase().getVersion());
    store.close();
  }
}
