/*
 * Runs a media grid screen that either lets the user pick photos or videos and hands them back to
 * the caller, or lets the user browse a given list, delete entries or copy them to the device
 * album. onCreate reads the launch extras into fields and binds the delete and save buttons. When
 * opened from the album, it first waits for the camera and read-storage permissions.
 * InitPickerFragment and the handler chain the loading: message 4 queries the MediaStore image
 * folders, message 1 adds or finds the PhotoPickerFragment, and message 2, or the crop result
 * after message 3, returns the chosen paths. The done menu item's title text acts as the mode
 * switch that onOptionsItemSelected and onBackPressed read, and changeStatueByDelete puts it back
 * to the browse state after a delete or save.
 */
package com.gardevik.cloudtplus.photopicker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.general.activity.ImageClipActivity1;
import com.gardevik.cloudtplus.photopicker.entity.Photo;
import com.gardevik.cloudtplus.photopicker.entity.PhotoDirectory;
import com.gardevik.cloudtplus.photopicker.event.OnItemCheckListener;
import com.gardevik.cloudtplus.photopicker.fragment.ImagePagerFragment;
import com.gardevik.cloudtplus.photopicker.fragment.PhotoPickerFragment;
import com.gardevik.cloudtplus.photopicker.utils.MediaStoreHelper;
import com.gardevik.cloudtplus.photopicker.utils.PermissionsUtils;
import com.gardevik.cloudtplus.photopicker.utils.StringUtils;
import com.gardevik.cloudtplus.utils.FileUtils;
import com.gardevik.cloudtplus.utils.ImageUtil;
import com.gardevik.cloudtplus.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.bither.util.NativeUtil;

public class PhotoPickerActivity extends AppCompatActivity {

    /**
     * Set by onCreateOptionsMenu and null until then; its title text is compared in
     * onOptionsItemSelected and onBackPressed to tell which mode the grid is in.
     */
    private MenuItem menuDoneItem;
    /**
     * Keeps onCreateOptionsMenu from inflating the menu a second time.
     */
    private boolean menuIsInflated = false;
    private PhotoPickerFragment pickerFragment;
    private ImagePagerFragment imagePagerFragment;
    /**
     * Folder list filled by the MediaStore callbacks; only its first entry's photos are used.
     */
    private List<PhotoDirectory> directories;
    private boolean fromAlbum = false; //是否打开相册 默认不打开相册
    /**
     * When true, the importPc item is shown in BROWSE_DELETE mode.
     */
    private boolean allowImport=false;
    /**
     * Created lazily by showLoadDialog and set back to null by dismissLoadDialog.
     */
    private ProgressDialog mLoadMsgDialog;
    /**
     * Selection limit; a value of 1 or below makes a tap finish the pick at once in SELECT mode.
     */
    private int maxCount = 6;
    private boolean previewEnabled = false;
    private int columnNumber = 4;
    private boolean allowVideo = false;
    /**
     * Folder where album picks are written as new copies before their paths are returned.
     */
    private String pictureSavePath;
    private ArrayList<String> originalPhotos = null;
    /**
     * Compared with BROWSE, BROWSE_DELETE and SELECT; onCreate replaces this default with the
     * BROWSE_MODE extra.
     */
    private String browseMode = "BROWSE_DELETE";
    /**
     * List handed to PhotoPickerFragment: taken from the intent outside the album, built from
     * MediaStore inside it, with videos first when allowVideo is set.
     */
    private ArrayList<Photo> photos;
    /**
     * 1 shows only the save button and 0 only the delete button; any other value, such as the
     * default -1, leaves the layout's own visibility.
     */
    private int showOpera;
    private RelativeLayout delete_layout;
    private ImageView btDeleteItems;
    private ImageView btSaveAlbum;
    /**
     * Longest video length in milliseconds that a SELECT tap accepts, compared with
     * MediaPlayer.getDuration; the default is 10000.
     */
    private int duration;
    /**
     * Title view captured when the image pager opens; onBackPressed copies its text and tag back
     * to the grid title after leaving the pager.
     */
    private TextView tempTitle;
    private String browseTitle;
    /**
     * Passed unchanged, with freeStyleCropEnabled, to ImageClipActivity1 by handler message 3.
     */
    private double cropRate;
    private int freeStyleCropEnabled;
    /**
     * Launch intent action; the action com.gardevik.fromCameraAcivity makes back return an empty
     * id list.
     */
    private String mAction;
    /**
     * Only looked up when allowImport is true, so it stays null otherwise.
     */
    private MenuItem menuImport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the fragment is built, because loadPickerFragment passes it to
        // PhotoPickerFragment.newInstance.
        previewEnabled = getIntent().getBooleanExtra("PREVIEW_ENABLED", true);
        setContentView(R.layout.__picker_activity_photo_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        delete_layout = (RelativeLayout) this.findViewById(R.id.delete_layout);
        setSupportActionBar(toolbar);
        browseTitle = getIntent().getStringExtra("BROWSE_TITLE");
        if (TextUtils.isEmpty(browseTitle)) {
            setTitle(R.string.__picker_title);
        } else {
            setTitle(browseTitle);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(25);
        }
        maxCount = getIntent().getIntExtra("MAX_COUNT", 6);
        mAction=getIntent().getAction();

        //列数
        columnNumber = getIntent().getIntExtra("column", 4);
        //是否允许选择视频
        allowVideo = getIntent().getBooleanExtra("ALLOW_VIDEO", false);
        //原始需要选中的图片
        originalPhotos = getIntent().getStringArrayListExtra("ORIGINAL_PHOTOS");
        //图片浏览的模式
        browseMode = getIntent().getStringExtra("BROWSE_MODE");
        //是否展示操作控件
        showOpera = getIntent().getIntExtra("OPERATE_SHOW", -1);
        //视频最大时长
        duration = getIntent().getIntExtra("DURATION", 10000);
        //打开相册选图片
        fromAlbum = getIntent().getBooleanExtra("PHOTO_ALBUM", false);
        //是否支持导入
        allowImport=getIntent().getBooleanExtra("OPERATE_IMPORT", false);
        // 选中相片的存放目录
        pictureSavePath = getIntent().getStringExtra("SAVE_PATH");
        //裁剪比例
        cropRate=getIntent().getDoubleExtra("CROPRATE",0.0);
        //是否自由裁剪
        freeStyleCropEnabled=getIntent().getIntExtra("FACECLIPPING",0);
        btDeleteItems = (ImageView) findViewById(R.id.btndeletepic);
        btDeleteItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deleting moves the selected photos into the adapter's deleted list, which back
                // and the import item later return as ids, then removes them from photoPackets and
                // reads the shown list back from getCurrentPhotos.
                pickerFragment.getPhotoGridAdapter().getDeletedPhotos().addAll(pickerFragment.getPhotoGridAdapter().getSelectedPhotos());
                pickerFragment.getPhotoGridAdapter().getphotoPackets().removeAll(pickerFragment.getPhotoGridAdapter().getSelectedPhotos());
                pickerFragment.getPhotoGridAdapter().photos = pickerFragment.getPhotoGridAdapter().getCurrentPhotos();
                // changeStatueByDelete puts the menu title, preview mode and delete bar back to
                // the browse state before the date header is refreshed.
                changeStatueByDelete();

                //更改日期
                int index = pickerFragment.gManager.findFirstVisibleItemPosition();
                // An index of -1, or one at or past the shrunken list's size, leaves the title as
                // is; otherwise it shows the first visible photo's date and carries its getSordid
                // value as tag.
                if (index > -1 && index < pickerFragment.getPhotoGridAdapter().photos.size()) {
                    Photo photo = pickerFragment.getPhotoGridAdapter().photos.get(index);
                    pickerFragment.getTxt_Title().setText(StringUtils.getDisplayDate(PhotoPickerActivity.this, photo.getDate(), photo.getDateformat()));
                    pickerFragment.getTxt_Title().setTag(photo.getSordid());
                }

            }
        });
        btSaveAlbum = (ImageView) findViewById(R.id.btnsavealbum);
        btSaveAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With nothing selected the dialog is skipped and only the reset below runs.
                if (pickerFragment.getPhotoGridAdapter().getSelectedPhotos().size() >= 1) {
                    // The copy starts only after the confirm button; the cancel button just leaves
                    // selection mode.
                    new AlertDialog.Builder(PhotoPickerActivity.this).setTitle(PhotoPickerActivity.this.getResources().getString(R.string.m0e69560e280dbfa6680bef57515f5616)).setPositiveButton(R.string.__picker_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The copy runs off the main thread in an AsyncTask, with the load
                            // dialog shown from onPreExecute until onPostExecute.
                            new AsyncTask<Integer, Integer, String>() {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    showLoadDialog();
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    super.onPostExecute(s);
                                    dismissLoadDialog();
                                    // After the copy, selection mode ends and the date header is
                                    // refreshed as after a delete, although no photo is removed.
                                    pickerFragment.getPhotoGridAdapter().photos = pickerFragment.getPhotoGridAdapter().getCurrentPhotos();
                                    changeStatueByDelete();

                                    //更改日期
                                    int index = pickerFragment.gManager.findFirstVisibleItemPosition();
                                    if (index > -1 && index < pickerFragment.getPhotoGridAdapter().photos.size()) {
                                        Photo photo = pickerFragment.getPhotoGridAdapter().photos.get(index);
                                        pickerFragment.getTxt_Title().setText(StringUtils.getDisplayDate(PhotoPickerActivity.this, photo.getDate(), photo.getDateformat()));
                                        pickerFragment.getTxt_Title().setTag(photo.getSordid());
                                    }

                                }

                                @Override
                                protected String doInBackground(Integer... params) {
                                    // A failing photo is skipped; the photos after it are
                                    // still copied.
                                    for (Photo photo : pickerFragment.getPhotoGridAdapter().getSelectedPhotos()) {
                                        try {
                                            File filesrc;
                                            // A video or audio entry is listed by its thumbnail;
                                            // cutting -thumb.png from a path such as
                                            // a.mp4-thumb.png gives a.mp4, the media file that is
                                            // copied.
                                            if (photo.getPath().endsWith("mp4-thumb.png")) {
                                                filesrc = FileUtils.copytoAlbum(new File(photo.getPath().replace("-thumb.png", "")));
                                            } else if (photo.getPath().endsWith("mp3-thumb.png")) {
                                                filesrc = FileUtils.copytoAlbum(new File(photo.getPath().replace("-thumb.png", "")));
                                            } else if (photo.getPath().startsWith("http")) {
                                                filesrc = FileUtils.copytoAlbumForhttp(photo.getPath());
                                            } else {
                                                filesrc = FileUtils.copytoAlbum(new File(photo.getPath()));
                                            }

                                            // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media
                                            // scanner to index the copy so that it shows up in the
                                            // gallery.
                                            Intent intentBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(filesrc));
                                            sendBroadcast(intentBroadcast);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return null;
                                }
                            }.execute();
                        }
                    }).setNegativeButton(R.string.__picker_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            pickerFragment.getPhotoGridAdapter().photos = pickerFragment.getPhotoGridAdapter().getCurrentPhotos();
                            changeStatueByDelete();

                            //更改日期
                            int index = pickerFragment.gManager.findFirstVisibleItemPosition();
                            if (index > -1 && index < pickerFragment.getPhotoGridAdapter().photos.size()) {
                                Photo photo = pickerFragment.getPhotoGridAdapter().photos.get(index);
                                pickerFragment.getTxt_Title().setText(StringUtils.getDisplayDate(PhotoPickerActivity.this, photo.getDate(), photo.getDateformat()));
                                pickerFragment.getTxt_Title().setTag(photo.getSordid());
                            }

                        }
                    }).show();
                } else {
                    pickerFragment.getPhotoGridAdapter().photos = pickerFragment.getPhotoGridAdapter().getCurrentPhotos();
                    changeStatueByDelete();

                    //更改日期
                    int index = pickerFragment.gManager.findFirstVisibleItemPosition();
                    if (index > -1 && index < pickerFragment.getPhotoGridAdapter().photos.size()) {
                        Photo photo = pickerFragment.getPhotoGridAdapter().photos.get(index);
                        pickerFragment.getTxt_Title().setText(StringUtils.getDisplayDate(PhotoPickerActivity.this, photo.getDate(), photo.getDateformat()));
                        pickerFragment.getTxt_Title().setTag(photo.getSordid());
                    }
                }
            }
        });

        //判断是删除还是保存至相册
        if (showOpera == 1) {
            btDeleteItems.setVisibility(View.GONE);
            btSaveAlbum.setVisibility(View.VISIBLE);
        }
        if (showOpera == 0) {
            btDeleteItems.setVisibility(View.VISIBLE);
            btSaveAlbum.setVisibility(View.GONE);
        }

        // If a permission is missing, onCreate stops here, after the delete and save buttons are
        // bound. onRequestPermissionsResult restarts loading once both permissions are granted.
        if (fromAlbum) {
            if (!PermissionsUtils.checkCameraPermission(PhotoPickerActivity.this)) {
                return;
            }
            if (!PermissionsUtils.checkReadStoragePermission(PhotoPickerActivity.this)) {
                return;
            }
            InitPickerFragment();
        } else {
            // Outside the album the photos arrive ready in the intent and no permission is
            // checked.
            photos = getIntent().getParcelableArrayListExtra("TRANSFER_PHOTO ");
            InitPickerFragment();
        }
    }


    /**
     * 界面跳转时先进行界面的清除
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super discards the fragment state that super wrote, so a
        // recreated activity restores no fragment and loadPickerFragment makes a new one.
        outState.clear();
    }

    /**
     * Starts loading through the handler: outside the album, message 1 builds the fragment at
     * once; from the album, images are queried by message 4, after the video folders when
     * allowVideo is set.
     */
    private void InitPickerFragment() {

        // Outside the album there is nothing to query, so the handler goes straight to
        // loadPickerFragment.
        if (!fromAlbum) {//省掉子线程
            handler.sendEmptyMessage(1);
            return;
        }

        directories = new ArrayList<>();
        if (!allowVideo) {
            // Message 4 appends the album images to this list, so it has to exist first.
            if (photos == null) {
                photos = new ArrayList<>();
            }
            handler.sendEmptyMessage(4);

        } else {//支持视频
            // With videos allowed, the video query runs first and its first folder's list becomes
            // photos; message 4 then appends the image folder's photos to that same list, so
            // videos come before images.
            MediaStoreHelper.getVideoDirs(PhotoPickerActivity.this, new Bundle(), new MediaStoreHelper.PhotosResultCallback() {
                @Override
                public void onResultCallback(List<PhotoDirectory> dirs) {
                    directories.clear();
                    directories.addAll(dirs);
                    photos = directories.get(0).getPhotos();
                    getActivity().getSupportLoaderManager().destroyLoader(0);
                    handler.sendEmptyMessage(4);
                }
            });
        }
    }

    /**
     * Lets the anonymous callbacks and threads reach the activity, where this would refer to the
     * inner class.
     */
    public PhotoPickerActivity getActivity() {
        return this;
    }

    /**
     * 加载相册图片
     */
    private void loadPickerFragment() {
        // The fragment is looked up by the tag it is added under, so a second call reuses it and
        // only sets the listener again.
        pickerFragment = (PhotoPickerFragment) getSupportFragmentManager().findFragmentByTag("tag");
        if (pickerFragment == null) {
            pickerFragment = PhotoPickerFragment.newInstance(previewEnabled, columnNumber, browseMode, originalPhotos, photos, showOpera);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, pickerFragment, "tag")
                    .commit();
            // Runs the commit now, so the fragment is added before the lines below reach its
            // adapter.
            getSupportFragmentManager().executePendingTransactions();
        }

        // Only SELECT mode gets this listener here; the browse modes set theirs from the done item
        // in onOptionsItemSelected.
        if (browseMode.equals("SELECT")) {
            pickerFragment.getPhotoGridAdapter().setOnItemCheckListener(new OnItemCheckListener() {
                @Override
                public boolean OnItemCheck(int position, final Photo photo, boolean isCheck, int selectedItemCount) {
                    // total is the count the tap leaves: with isCheck true and 3 selected it is 2,
                    // with isCheck false it is 4, and the done item is enabled while total is
                    // above zero.
                    final int total = isCheck ? selectedItemCount - 1 : selectedItemCount + 1;
                    menuDoneItem.setEnabled(total > 0);

                    // A video longer than duration is refused with a toast, for example a 12000 ms
                    // clip against the default 10000; if MediaPlayer cannot open the file, time
                    // stays 0 and the video passes.
                    if (photo.getPath().endsWith(".mp4")) {//is video
                        File file = new File(photo.getPath());
                        MediaPlayer mediaPlayer = getVideoMediaPlayer(file);
                        int time = 0;
                        if (mediaPlayer != null) {
                            time = mediaPlayer.getDuration();
                            // The player was only created to read the length, so it is released at
                            // once.
                            mediaPlayer.release();
                        }
                        if (time > duration) {
                            ToastUtils.showShort(PhotoPickerActivity.this, FileUtils.getFileName(photo.getPath() + getResources().getString(R.string.m8e44c41f72987c6477fb10ae56faddc1)));
                            return false;
                        }
                    }
                        // Single-pick mode answers as soon as an item is tapped, once a video has
                        // passed the duration check above: outside the album it returns at once,
                        // from the album it copies in the background.
                        if (maxCount <= 1) {
                            // Outside the album the tapped photo alone replaces the selection, and
                            // its id is returned.
                            if (!fromAlbum) {
                                List<Photo> photos = pickerFragment.getPhotoGridAdapter().getSelectedPhotos();
                                photos.clear();
                                photos.add(photo);
                                Intent intent = new Intent();
                                intent.putIntegerArrayListExtra("SELECTED_PHOTOS", pickerFragment.getPhotoGridAdapter().getSelectedPhotoIds());

                                setResult(RESULT_OK, intent);
                                finish();
                                return false;
                            }else {
                                 showLoadDialog();
                                 new Thread(new Runnable() {
                                     @Override
                                     public void run() {
                                         // The copy is named after the photo date and the current
                                         // millisecond, so picking the same item twice gives two
                                         // files.
                                         File dirFile = new File(pictureSavePath);
                                         ArrayList<String> paths = new ArrayList<>();
                                         if (photo.getPath().endsWith(".mp4")) {
                                             File file = new File(photo.getPath());
                                             File compressFile = new File(dirFile, photo.getDate() + "." + System.currentTimeMillis() + ".mp4");
                                             try {
                                                 FileUtils.copy(file, compressFile);
                                                 // The video gets a first-frame thumbnail beside it,
                                                 // at the copy's path plus .png, which NativeUtil
                                                 // then shrinks.
                                                 File thumbFile = new File(compressFile.getAbsolutePath() + ".png");
                                                 ImageUtil.createVideoFirstImage(getActivity(), compressFile.getAbsolutePath(), thumbFile);
                                                 NativeUtil.compressBitmapForthumb(thumbFile.getAbsolutePath(), 50);
                                                 paths.add(compressFile.getAbsolutePath());

                                                 // Message 2 carries the path list to the main
                                                 // thread, which closes the dialog, returns the paths
                                                 // and finishes.
                                                 Message message = handler.obtainMessage();
                                                 message.what = 2;
                                                 message.obj = paths;
                                                 handler.sendMessage(message);

                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                                 // Nothing is returned; the dialog goes so that
                                                 // another item can be picked.
                                                 runOnUiThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         dismissLoadDialog();
                                                     }
                                                 });
                                             }
                                         } else {
                                             File compressFile = new File(dirFile, photo.getDate() + "." + System.currentTimeMillis() + ".jpg");
                                             NativeUtil.compressBitmap(photo.getPath(), compressFile.getAbsolutePath(), 100);
                                             paths.add(compressFile.getAbsolutePath());
                                             Message message = handler.obtainMessage();
                                             message.what = 2;
                                             message.obj = paths;
                                             handler.sendMessage(message);
                                         }
                                     }
                                 }
                                 ).start();

                            }
                        }
                    // Above maxCount the tap is refused; otherwise the done title shows total and
                    // maxCount, for example 2 and 6.
                    if (total > maxCount) {
                        return false;
                    }
                        menuDoneItem.setTitle(getString(R.string.__picker_done_with_count, total, maxCount));
                        return true;
                    }
         });
        }
    }


    /**
     * Runs on the main thread: 1 loads the fragment, 2 returns album paths and finishes, 3 opens
     * ImageClipActivity1 with the paths for cropping, and 4 queries the image folders and then
     * sends 1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadPickerFragment();
                    break;
                case 2:
                    dismissLoadDialog();
                    Intent intent = new Intent();
                    intent.putExtra("PHOTO_ALBUM", true);
                    // Album results hold file paths and PHOTO_ALBUM true, while non-album results
                    // put photo ids under the same SELECTED_PHOTOS key.
                    intent.putStringArrayListExtra("SELECTED_PHOTOS", (ArrayList<String>) msg.obj);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case 3:
                    dismissLoadDialog();
                    Intent intentClip = new Intent(PhotoPickerActivity.this, ImageClipActivity1.class);
                    intentClip.putStringArrayListExtra("photoUrls", (ArrayList<String>) msg.obj);
                    intentClip.putExtra("cropRate",cropRate);
                    intentClip.putExtra("freeStyleCropEnabled",freeStyleCropEnabled);
                    // Request code 0x223 is matched in onActivityResult.
                    startActivityForResult(intentClip,0x223);
                    break;

                case 4:
                    Bundle mediaStoreArgs = new Bundle();
                    MediaStoreHelper.getPhotoDirs(PhotoPickerActivity.this, mediaStoreArgs, new MediaStoreHelper.PhotosResultCallback() {
                        @Override
                        public void onResultCallback(List<PhotoDirectory> dirs) {
                            directories.clear();
                            directories.addAll(dirs);
                            // Only the first folder's photos are appended, after any videos
                            // already in the list.
                            photos.addAll(directories.get(0).getPhotos());
                            handler.sendEmptyMessage(1);
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Loading restarts only when both the storage and the camera permissions now hold,
            // whichever of the two requests answered.
            if ((requestCode == PermissionsUtils.REQUEST_CAMERA || requestCode == PermissionsUtils.REQUEST_EXTERNAL_STORAGE_READ)
                    && PermissionsUtils.checkReadStoragePermission(PhotoPickerActivity.this) && PermissionsUtils.checkCameraPermission(PhotoPickerActivity.this)) {
                InitPickerFragment();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the image pager is shown, back closes it and restores the grid's menu and title
        // instead of leaving the activity.
        if (imagePagerFragment != null && imagePagerFragment.isVisible()) {
            imagePagerFragment.runExitAnimation(new Runnable() {
                public void run() {
                    // The pop runs when the exit animation calls back, and only if a back stack
                    // entry, as added by addImagePagerFragment, exists.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
            if (menuDoneItem != null&&!browseMode.equals("SELECT"))
            {
                menuDoneItem.setVisible(true);
                // If the title shows the selecting state mf0fee11bb4e3fe5b490eabbac3c683d8, the
                // delete bar is shown again.
                if (menuDoneItem.getTitle().equals(getResources().getString(R.string.mf0fee11bb4e3fe5b490eabbac3c683d8))){
                    hiddenDeleteLayout(false);
                }
            }
            if (menuImport!=null)
            {
                menuImport.setVisible(true);
            }
            // The grid title is restored from tempTitle 300 ms later on the handler; onDestroy
            // removes this runnable if the activity goes first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pickerFragment.getTxt_Title().setText(tempTitle.getText());
                    pickerFragment.getTxt_Title().setTag(tempTitle.getTag());
                }
            }, 300);

            if (TextUtils.isEmpty(browseTitle)) {
                setTitle(R.string.__picker_title);
            } else {
                setTitle(browseTitle);
            }

        } else {
            // Leaving the grid in BROWSE_DELETE mode returns the ids of the photos deleted in this
            // session.
            if (browseMode.equals("BROWSE_DELETE")) {
                Intent intent = new Intent();
                intent.putIntegerArrayListExtra("SELECTED_PHOTOS", pickerFragment.getPhotoGridAdapter().getDeletedPhotoIds());
                setResult(RESULT_OK, intent);
            }

            // For this action an empty id list is returned; it is set after the BROWSE_DELETE
            // result, so it replaces it.
            if (mAction!=null &&mAction.equals("com.gardevik.fromCameraAcivity")){
                Intent intent = new Intent();
                ArrayList<Integer> selectIds=new ArrayList<Integer>();
                intent.putIntegerArrayListExtra("SELECTED_PHOTOS",selectIds );
                setResult(RESULT_OK, intent);
            }
            super.onBackPressed();
        }
    }


    public void showLoadDialog() {
        // No dialog is shown for a finishing activity.
        if (isFinishing()) {
            return;
        }
        if (mLoadMsgDialog == null) {
            mLoadMsgDialog = new ProgressDialog(this);
        }
        mLoadMsgDialog.setCanceledOnTouchOutside(false);
        mLoadMsgDialog.setMessage(getResources().getString(R.string.m05a49870514ffaccd4ff7bffeb8dfc6d));
        mLoadMsgDialog.show();
    }

    public void dismissLoadDialog() {
        if (!isFinishing() && mLoadMsgDialog != null) {
            mLoadMsgDialog.dismiss();
            // Nulling it makes the next showLoadDialog build a new dialog; while finishing, the
            // dialog is left as is.
            mLoadMsgDialog = null;
        }
    }

    public void addImagePagerFragment(ImagePagerFragment imagePagerFragment) {
        // Kept so that onBackPressed can restore the grid title after the pager closes.
        tempTitle = pickerFragment.getTxt_Title();
        this.imagePagerFragment = imagePagerFragment;
        if (menuDoneItem != null&&!browseMode.equals("SELECT")) {
            menuDoneItem.setVisible(false);
        }
        if (menuImport!=null)
        {
            menuImport.setVisible(false);
        }
        // Added to the back stack so that onBackPressed can pop back to the grid.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, this.imagePagerFragment)
                .addToBackStack(null)
                .commit();
    }

    public void hiddenDeleteLayout(boolean isHidden) {
        if (isHidden) {
            delete_layout.setVisibility(View.GONE);
        } else {
            delete_layout.setVisibility(View.VISIBLE);
        }
    }

    public void changeStatueByDelete() {
        // Sets the title to ma0ef3ba1a6eafea05df699dd0c122407, which onOptionsItemSelected reads
        // as the cue to enter selection mode on the next tap.
        menuDoneItem.setTitle(getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407));
        pickerFragment.setBrowserPreviewEnable(2, true);
        pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
        pickerFragment.getTxt_Operation().setText("");
        delete_layout.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // BROWSE shows no menu items.
        switch (browseMode) {
            case "BROWSE":
                return true;
            case "BROWSE_DELETE": {
                // Only the first call inflates the menu and looks up the done item, whose title
                // marks the mode from then on.
                if (!menuIsInflated) {
                    getMenuInflater().inflate(R.menu.__picker_menu_picker, menu);
                    menuDoneItem = menu.findItem(R.id.done);
                    if (allowImport)
                    {
                        menuImport= menu.findItem(R.id.importPc);
                        menuImport.setVisible(true);
                    }
                    menuIsInflated = true;
                    return true;
                }
            }
            case "SELECT": {
                if (!menuIsInflated) {
                    getMenuInflater().inflate(R.menu.__picker_menu_picker, menu);
                    menuDoneItem = menu.findItem(R.id.done);
                    // SELECT starts with the done item disabled until the check listener sees a
                    // selection.
                    menuDoneItem.setTitle(getResources().getString(R.string.mfce30d3069a2e003d51d930209e86954));
                    menuDoneItem.setEnabled(false);
                    menuIsInflated = true;
                    return true;
                }
            }
            default:
                return false;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the crop screen's result code 0x69 is forwarded, returning the cropped photoUrls in
        // the same form as message 2; any other code leaves the picker open.
        if (requestCode==0x223){
            if (resultCode==0x69){
                Intent intentClip = new Intent();
                intentClip.putExtra("PHOTO_ALBUM", true);
                intentClip.putStringArrayListExtra("SELECTED_PHOTOS", data.getStringArrayListExtra("photoUrls"));
                setResult(RESULT_OK, intentClip);
                finish();
            }
        }
    }

    private MediaPlayer getVideoMediaPlayer(File file) {
        try {
            // MediaPlayer.create returns null for a file it cannot open, and an exception is also
            // turned into null, so the caller treats the length as 0.
            return MediaPlayer.create(getActivity(), Uri.fromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Import finishes with result code 104 and carries the deleted ids only when there are
        // any.
        if (item.getItemId() == R.id.importPc) {
            Intent intent = new Intent();
            ArrayList<Integer> list=pickerFragment.getPhotoGridAdapter().getDeletedPhotoIds();
            if (list.size()>0)
            {
                intent.putIntegerArrayListExtra("SELECTED_PHOTOS", list);
            }
            setResult(104,intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.done) {
            // The title may carry a bracketed count, so it is cut at the first '(' to compare with
            // the plain string; for example T(2/6) becomes T.
            int pos = menuDoneItem.getTitle().toString().indexOf("(");
            String title;
            if (pos == -1) {
                title = menuDoneItem.getTitle().toString();
            } else {
                title = menuDoneItem.getTitle().toString().substring(0, pos);
            }

            // Title mfce30d3069a2e003d51d930209e86954 confirms a SELECT pick.
            if (title.equals(getResources().getString(R.string.mfce30d3069a2e003d51d930209e86954))) {
                // From the album, each selection is written as a copy under pictureSavePath on a
                // worker thread and the paths are returned by message 2; a video that fails to
                // copy is left out of the list.
                if (fromAlbum) {
                            final  List<Photo> selectedPhotos=pickerFragment.getPhotoGridAdapter().getSelectedPhotos();
                            final File dirFile = new File(pictureSavePath);

                            showLoadDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> pathlist = new ArrayList<>(selectedPhotos.size());
                                    for (Photo photo:selectedPhotos) {
                                        if (photo.getPath().endsWith(".mp4")) {
                                            File file = new File(photo.getPath());
                                            File compressFile = new File(dirFile, photo.getDate() + "." + System.currentTimeMillis() + ".mp4");
                                            try {
                                                FileUtils.copy(file, compressFile);
                                                File thumbFile = new File(compressFile.getAbsolutePath() + ".png");
                                                ImageUtil.createVideoFirstImage(getActivity(), compressFile.getAbsolutePath(), thumbFile);
                                                NativeUtil.compressBitmapForthumb(thumbFile.getAbsolutePath(), 50);
                                                pathlist.add(compressFile.getAbsolutePath());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            File compressFile = new File(dirFile, photo.getDate() + "." + System.currentTimeMillis() + ".jpg");
                                            NativeUtil.compressBitmap(photo.getPath(), compressFile.getAbsolutePath(), 50);
                                            pathlist.add(compressFile.getAbsolutePath());
                                        }
                                    }
                                    Message message=handler.obtainMessage();
                                    message.what=2;
                                    message.obj=pathlist;
                                    handler.sendMessage(message);
                                }
                            }).start();

                } else {
                    // Otherwise the selected photo ids are returned straight away.
                    Intent intent = new Intent();
                    intent.putIntegerArrayListExtra("SELECTED_PHOTOS", pickerFragment.getPhotoGridAdapter().getSelectedPhotoIds());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (title.equals(getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407))) {
                menuDoneItem.setTitle(getResources().getString(R.string.mf0fee11bb4e3fe5b490eabbac3c683d8));
                pickerFragment.setBrowserPreviewEnable(3, true);
                // notifyDataSetChanged is posted to the handler, so it runs after this menu
                // callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                    }
                });
                pickerFragment.getTxt_Operation().setText(getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407));
                delete_layout.setVisibility(View.VISIBLE);
                btSaveAlbum.setImageResource(R.drawable.__picker_ic_file_download_p);
                btDeleteItems.setImageResource(R.drawable.__picker_ic_delete_p);
                btSaveAlbum.setEnabled(false);
                btDeleteItems.setEnabled(false);
                pickerFragment.getPhotoGridAdapter().setOnItemCheckListener(new OnItemCheckListener() {
                    @Override
                    public boolean OnItemCheck(int position, Photo photo, boolean isCheck, int selectedItemCount) {
                        // Same count as the SELECT listener: the buttons are enabled while at
                        // least one item stays checked, so unchecking the last of 1 gives 0 and
                        // disables them.
                        final int total = isCheck ? selectedItemCount - 1 : selectedItemCount + 1;
                        if (total > 0) {
                            btSaveAlbum.setImageResource(R.drawable.__picker_ic_file_download);
                            btDeleteItems.setImageResource(R.drawable.__picker_ic_delete_n);
                            btSaveAlbum.setEnabled(true);
                            btDeleteItems.setEnabled(true);
                        } else {
                            btSaveAlbum.setImageResource(R.drawable.__picker_ic_file_download_p);
                            btDeleteItems.setImageResource(R.drawable.__picker_ic_delete_p);
                            btSaveAlbum.setEnabled(false);
                            btDeleteItems.setEnabled(false);
                        }

                        return true;
                    }
                });
            } else if (title.equals(getResources().getString(R.string.mf0fee11bb4e3fe5b490eabbac3c683d8))) {
                menuDoneItem.setTitle(getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407));
                pickerFragment.setBrowserPreviewEnable(2, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                    }
                });
                pickerFragment.getTxt_Operation().setText("");
                delete_layout.setVisibility(View.GONE);
                pickerFragment.getPhotoGridAdapter().setOnItemCheckListener(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and the delayed title runnable so that none of them runs on a
        // destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
