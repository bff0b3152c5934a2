/*
 * Drives the photo picker activity under Robolectric and checks what it shows and what it answers.
 * setUp writes three small JPEGs of distinct widths and registers MediaProvider under the "media"
 * authority with four rows, which album mode then reads; the last two tests pass photos in the
 * intent instead. Helpers wait on the main looper for the picker fragment, tap grid cells and call
 * menu items. Most tests then read the result intent's SELECTED_PHOTOS list. Widths 40, 50 and 60
 * let a test tell which file a saved copy came from by decoding it.
 */
package com.gardevik.cloudtplus.photopicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.photopicker.adapter.PhotoGridAdapter;
import com.gardevik.cloudtplus.photopicker.entity.Photo;
import com.gardevik.cloudtplus.photopicker.fragment.ImagePagerFragment;
import com.gardevik.cloudtplus.photopicker.fragment.PhotoPickerFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    /**
     * Pattern for the rows' date strings; MediaProvider parses with it, and photo() hands it to
     * each Photo with its date.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Each test gets a fresh folder for its images and save directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's media store: rows of id, path, date, mime type; only mime types asked for as selection arguments are answered. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and shared by every query; each row is {id, path, date string in FORMAT, mime
         * type}.
         */
        public static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection as its columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                // A row is answered only if its mime type is among the selection arguments; the
                // selection text itself is ignored. This is how the gif row stays out of the album
                // grids.
                if (!Arrays.asList(args).contains(row[3])) {
                    continue;
                }
                MatrixCursor.RowBuilder builder = cursor.newRow();
                try {
                    // RowBuilder.add by name fills only columns present in the projection, so
                    // unrequested columns are dropped. Every row sits in bucket 1, and date_added
                    // is in seconds: the date is parsed in the default time zone and its
                    // milliseconds divided by 1000.
                    builder.add("_id", row[0]).add("_data", row[1]).add("bucket_id", "1").add("bucket_display_name", "Camera")
                            .add("date_added", new SimpleDateFormat(FORMAT).parse((String) row[2]).getTime() / 1000);
                } catch (Exception e) {
                    // A bad date string fails the whole query rather than giving a row with no
                    // date.
                    throw new RuntimeException(e);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Written in setUp: a is 40 px wide, b 50 and c 60, all 30 high.
     */
    private File a, b, c, saveDir;

    @Before
    public void setUp() throws Exception {
        a = image("a.jpg", 40);
        b = image("b.jpg", 50);
        c = image("c.jpg", 60);
        saveDir = tmp.newFolder("save");
        // Rows are static, so they are reset before each test; otherwise the video row added by
        // one test would reach the next. Album grids then come out newest first with a title row
        // per day: title, a, b on the later day, then title, c (png) on the earlier one. Rows 3
        // and 4 both point at c.
        MediaProvider.ROWS.clear();
        MediaProvider.ROWS.add(new Object[]{2, b.getPath(), "2024-05-02 09:00:00", "image/jpeg"});
        MediaProvider.ROWS.add(new Object[]{1, a.getPath(), "2024-05-02 10:00:00", "image/jpeg"});
        MediaProvider.ROWS.add(new Object[]{3, c.getPath(), "2024-05-01 10:00:00", "image/png"});
        MediaProvider.ROWS.add(new Object[]{4, c.getPath(), "2024-05-01 11:00:00", "image/gif"});
        // "media" is the MediaStore authority, so the activity's media queries land in query
        // above.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Writes a solid width-by-30 bitmap as a JPEG at quality 90, so the width identifies the file
     * after decoding.
     */
    private File image(String name, int width) throws Exception {
        File file = tmp.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Grants camera and storage read up front; tests of the request flow grant only later, by
     * hand.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Alternates 50 ms of simulated main-looper time with 10 ms of real sleep so background work
     * can post back. It runs at most 500 rounds, about 5 s of real time, then fails the test if
     * the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent album(String mode, int maxCount) {
        return new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("PHOTO_ALBUM", true).putExtra("BROWSE_MODE", mode).putExtra("MAX_COUNT", maxCount);
    }

    /**
     * The fragment tagged "tag" appears once loading is allowed; the extra 100 ms of looper time
     * lets its grid fill before a test reads it.
     */
    private static PhotoPickerFragment picker(PhotoPickerActivity activity) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tag") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (PhotoPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
    }

    private static View cell(PhotoPickerFragment fragment, int position) {
        // Idles first so the RecyclerView has laid out; findViewHolderForAdapterPosition gives
        // null for a position not yet bound, and itemView would then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView grid = fragment.getView().findViewById(R.id.rv_photos);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a photo's check box. */
    private static void check(PhotoPickerFragment fragment, int position) {
        cell(fragment, position).findViewById(R.id.v_selected).performClick();
        // Runs whatever the tap posted, such as menu title updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem menu(Activity activity, int id) {
        // findItem gives null if the toolbar's menu has no item with that id.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void select(PhotoPickerActivity activity, int id) {
        // Calls the handler directly rather than clicking a view, then idles so its effects are
        // visible.
        activity.onOptionsItemSelected(menu(activity, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String savedPath(Activity activity, int index) {
        // Index follows pick order, as the multi-pick test shows.
        return shadowOf(activity).getResultIntent().getStringArrayListExtra("SELECTED_PHOTOS").get(index);
    }

    /** A single pick from the album answers a compressed JPEG copy of the tapped (newest) photo. */
    @Test
    public void singlePickFromAlbumAnswersCompressedCopy() throws Exception {
        grant();
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class,
                album("SELECT", 1).putExtra("SAVE_PATH", saveDir.getPath())).setup().get();
        PhotoPickerFragment fragment = picker(activity);
        // Newest first, a title row per day; the gif is not asked for.
        assertEquals(5, fragment.getPhotoGridAdapter().photos.size());
        // Position 1 is a, the newest photo, right under the first title row; with MAX_COUNT 1 the
        // tap alone ends the pick.
        check(fragment, 1);
        // Copying finishes after the tap returns, so the test polls until the activity finishes.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File copy = new File(savedPath(activity, 0));
        assertEquals(saveDir, copy.getParentFile());
        assertTrue(copy.getName().endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(copy.toPath());
        // 0xFF 0xD8 opens every JPEG file, so the copy is a JPEG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // Width 40 traces the copy to a.jpg; compression keeps the size.
        assertEquals(40, BitmapFactory.decodeFile(copy.getPath()).getWidth());
    }

    /** Single pick refuses a video longer than DURATION (10 s) before copying it: no wait, no copy, no answer. */
    @Test
    public void singlePickRefusesOverlongVideoUncopied() throws Exception {
        grant();
        // An empty file is enough: the duration comes from the shadow media player, not from the
        // file.
        File video = tmp.newFile("v.mp4");
        MediaProvider.ROWS.add(new Object[]{5, video.getPath(), "2024-05-03 10:00:00", "video/mp4"});
        // Registers 20000 ms of duration and no preparation delay for this file's URI, twice the
        // 10 s limit.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, album("SELECT", 1)
                .putExtra("ALLOW_VIDEO", true).putExtra("SAVE_PATH", saveDir.getPath())).setup().get();
        PhotoPickerFragment fragment = picker(activity);
        // Dated a day after every other row, the video is newest and sits at position 1 under its
        // own title row.
        assertEquals(video.getPath(), fragment.getPhotoGridAdapter().photos.get(1).getPath());
        check(fragment, 1);
        // The refusal is a toast naming the file, and no progress dialog appears.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("v.mp4"));
        assertNull(ShadowDialog.getLatestDialog());
        // Both simulated and real time pass, so a copy that had started would have had time to
        // reach saveDir.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        assertEquals(0, saveDir.list().length);
        assertFalse(activity.isFinishing());
    }

    /** Recreating the picker (a rotation) builds it afresh and lets the old activity go. */
    @Test
    public void recreationLetsTheOldActivityGo() throws Exception {
        grant();
        ActivityController<PhotoPickerActivity> controller =
                Robolectric.buildActivity(PhotoPickerActivity.class, album("BROWSE", 6)).setup();
        // A weak reference lets the test see whether anything still holds the first activity after
        // recreation.
        WeakReference<PhotoPickerActivity> old = new WeakReference<>(controller.get());
        picker(controller.get());
        // recreate() destroys the activity and builds a new one from the same intent; the
        // permissions stay granted, so the new picker loads again.
        controller.recreate();
        // Three packets, the same count a first load from these rows gives.
        assertEquals(3, picker(controller.get()).getPhotoGridAdapter().getphotoPackets().size());
        // System.gc is only a hint, so it is retried up to 10 times before the assert.
        for (int i = 0; i < 10 && old.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(old.get());
    }

    /** Up to MAX_COUNT photos are taken, the done item counting them; done answers their copies. */
    @Test
    public void multiPickCountsUpAndRefusesMore() throws Exception {
        grant();
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class,
                album("SELECT", 2).putExtra("SAVE_PATH", saveDir.getPath())).setup().get();
        PhotoPickerFragment fragment = picker(activity);
        MenuItem done = menu(activity, R.id.done);
        // Nothing is picked yet, so done starts disabled.
        assertFalse(done.isEnabled());
        check(fragment, 1);
        assertEquals(activity.getString(R.string.__picker_done_with_count, 1, 2), done.getTitle().toString());
        // Position 4 is c under the older title row: the second and last allowed pick.
        check(fragment, 4);
        // A third tap, on b at the limit, is refused, as the counts below show.
        check(fragment, 2);
        assertEquals(activity.getString(R.string.__picker_done_with_count, 2, 2), done.getTitle().toString());
        assertEquals(2, fragment.getPhotoGridAdapter().getSelectedPhotos().size());
        assertTrue(done.isEnabled());
        select(activity, R.id.done);
        waitFor(activity::isFinishing);
        // Copies come in pick order: a (40 px), then c (60 px).
        assertEquals(40, BitmapFactory.decodeFile(savedPath(activity, 0)).getWidth());
        assertEquals(60, BitmapFactory.decodeFile(savedPath(activity, 1)).getWidth());
    }

    /** Without the permissions nothing loads; the grant's answer starts loading. */
    @Test
    public void loadsOnlyOncePermissionsAreGranted() throws Exception {
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, album("BROWSE", 6)).setup().get();
        // Half a second of looper time without a grant loads nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag"));
        // The picker asked with request code 1, which the answer delivered below reuses.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant();
        // Robolectric does not answer the request itself, so after granting, the result is
        // delivered by hand.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, picker(activity).getPhotoGridAdapter().getphotoPackets().size());
    }

    /** The album's delete button works when the permissions were granted late; back answers the deleted id. */
    @Test
    public void albumDeleteWorksAfterLateGrant() throws Exception {
        // Built before the grant, so the picker starts without its fragment.
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, album("BROWSE_DELETE", 6)).setup().get();
        grant();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        PhotoPickerFragment fragment = picker(activity);
        select(activity, R.id.done);
        // Position 1 is a, whose media id is 1.
        check(fragment, 1);
        activity.findViewById(R.id.btndeletepic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Five grid items less a leave 4; the later day's title stays since b remains.
        assertEquals(4, fragment.getPhotoGridAdapter().photos.size());
        activity.onBackPressed();
        // Back answers the media ids of the deleted photos, not their paths.
        assertEquals(Arrays.asList(1), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("SELECTED_PHOTOS"));
    }

    private static Photo photo(int id, File file, String date) {
        return new Photo(id, file.getPath(), date, FORMAT);
    }

    /**
     * Four photos passed out of date order, c twice under ids 13 and 14. OPERATE_IMPORT is set,
     * and neither PHOTO_ALBUM nor a permission grant is given.
     */
    private PhotoPickerActivity browseDelete() {
        ArrayList<Photo> photos = new ArrayList<>(Arrays.asList(photo(13, c, "2024-05-01 12:00:00"),
                photo(11, a, "2024-05-02 09:00:00"), photo(14, c, "2024-05-01 11:00:00"), photo(12, b, "2024-05-02 08:00:00")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("BROWSE_MODE", "BROWSE_DELETE").putExtra("OPERATE_IMPORT", true)
                .putParcelableArrayListExtra("TRANSFER_PHOTO ", photos);
        return Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
    }

    /**
     * Passed photos in day groups: a group's title checks the group, a tap unchecks one; deleting
     * takes the checked ones out of the grid; a photo then opens the pager at its place; back answers
     * the deleted ids.
     */
    @Test
    public void deleteTakesPhotosOutAndBackAnswersTheirIds() throws Exception {
        PhotoPickerActivity activity = browseDelete();
        PhotoPickerFragment fragment = picker(activity);
        PhotoGridAdapter adapter = fragment.getPhotoGridAdapter();
        // Newest first, the grid is title (0), 11 (1), 12 (2), title (3), 13 (4), 14 (5), so the
        // title positions are 0 and 3.
        assertEquals(Arrays.asList(0, 3), new ArrayList<>(adapter.titlePosition.values()));
        assertEquals(11, adapter.photos.get(1).getId());
        // The fragment's header shows the same date as the first title row.
        assertEquals(fragment.getTxt_Title().getText().toString(),
                ((android.widget.TextView) cell(fragment, 0).findViewById(R.id.tv_date)).getText().toString());
        select(activity, R.id.done);
        View deleteButton = activity.findViewById(R.id.btndeletepic);
        // Until a photo is checked, delete stays disabled.
        assertFalse(deleteButton.isEnabled());
        // The older day's title view checks 13 and 14; tapping 5 then unchecks 14 and tapping 2
        // checks 12, leaving 13 and 12 checked.
        cell(fragment, 3).findViewById(R.id.tv_operation).performClick();
        check(fragment, 5);
        check(fragment, 2);
        assertTrue(deleteButton.isEnabled());
        deleteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Six items less 13 and 12 leave title, 11, title, 14; both titles stay since each day
        // keeps a photo.
        assertEquals(4, adapter.photos.size());
        assertEquals(14, adapter.photos.get(3).getId());

        // Position 3 is now 14; the pager opens on item 1 of the two photos left, titled 2/2.
        cell(fragment, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImagePagerFragment pager = (ImagePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(1, ((ViewPager) pager.getView().findViewById(R.id.vp_photos)).getCurrentItem());
        assertEquals("2/2", activity.getTitle().toString());
        // The first back pops the pager to the grid without finishing; the second answers the ids
        // in the order they were checked.
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoPickerFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(Arrays.asList(13, 12), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("SELECTED_PHOTOS"));
    }

    /** Save to album copies the checked files to the public pictures folder; import answers 104. */
    @Test
    public void saveToAlbumCopiesAndImportAnswers104() throws Exception {
        PhotoPickerActivity activity = browseDelete();
        PhotoPickerFragment fragment = picker(activity);
        select(activity, R.id.done);
        // Positions 1 and 2 are a (id 11) and b (id 12).
        check(fragment, 1);
        check(fragment, 2);
        activity.findViewById(R.id.btnsavealbum).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The test takes an emptied selection as the sign that saving ended.
        waitFor(() -> fragment.getPhotoGridAdapter().getSelectedPhotos().isEmpty());
        // The copy keeps its file name and is byte for byte the source, not a recompressed image.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(album, "a.jpg").toPath()));
        assertTrue(new File(album, "b.jpg").exists());
        assertTrue(menu(activity, R.id.importPc).isVisible());
        // With OPERATE_IMPORT set the import item is shown; choosing it finishes with result code
        // 104.
        select(activity, R.id.importPc);
        assertEquals(104, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
