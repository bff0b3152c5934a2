/*
 * Shows a date-grouped photo grid whose section title rows span the whole row, with a sticky
 * header above it that names the section at the top of the list. onCreate reads the fragment
 * arguments, sorts the photos, maps the mode string to a number and builds the PhotoGridAdapter.
 * onCreateView wires the grid, the header, the photo and title click callbacks and a scroll
 * listener. The scroll listener keeps the header text and its selection label in step with the
 * first visible item, pushes the header up as the next section arrives, and pauses Glide loading
 * during fast scrolls. Opening a photo builds an ImagePagerFragment and hands it to the hosting
 * PhotoPickerActivity, so the host must be that activity.
 */
package com.gardevik.cloudtplus.photopicker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.photopicker.PhotoPickerActivity;
import com.gardevik.cloudtplus.photopicker.adapter.PhotoGridAdapter;
import com.gardevik.cloudtplus.photopicker.entity.Photo;
import com.gardevik.cloudtplus.photopicker.event.OnItemCheckListener;
import com.gardevik.cloudtplus.photopicker.event.OnPhotoClickListener;
import com.gardevik.cloudtplus.photopicker.event.OnTitleClickListener;
import com.gardevik.cloudtplus.photopicker.utils.ImageCaptureManager;
import com.gardevik.cloudtplus.photopicker.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PhotoPickerFragment extends Fragment {

    public static int COUNT_MAX = 4;

    private static final String EXTRA_MODE = "browse";
    private static final String EXTRA_COUNT = "count";
    private static final String EXTRA_COLUMN = "column";
    private static final String EXTRA_ORIGIN = "origin";
    private static final String EXTRA_SHOWOPERA = "showopera";
    private static final String EXTRA_PHOTOPACKET = "photopacket";

    /**
     * Raw EXTRA_SHOWOPERA argument, read with a default of -1 when the key is absent.
     */
    private int showOpera;
    /**
     * Pixels of vertical movement in one onScrolled callback above which Glide requests are
     * paused.
     */
    private int SCROLL_THRESHOLD = 30;
    /**
     * Starts at -1 so the first scroll that reports a valid first visible item always refreshes
     * the header.
     */
    private int lastFirstVisibleItem = -1;

    private String browseMode;
    /**
     * Numeric mode: 1 for BROWSE, 2 for BROWSE_DELETE, 3 for SELECT; code below treats any value
     * of 3 or more as selection mode.
     */
    private int column,intergerBrowser=1;

    private boolean previewEnable;

    private Context mContext;
    private ArrayList<String> originalPhotos ;
    private ImageCaptureManager captureManager;
    private PhotoGridAdapter photoGridAdapter;
    public GridLayoutManager gManager;
    private RequestManager mGlideRequestManager;

    private TextView txt_Title;
    private TextView txt_Operation;
    private RelativeLayout titleLayout;


    public TextView getTxt_Title() {
        return txt_Title;
    }

    public TextView getTxt_Operation() {
        return txt_Operation;
    }

    /**
     * Packs the values onCreate reads back into the arguments Bundle, so they survive fragment
     * recreation; photopacket is stored as a Parcelable list.
     */
    public static PhotoPickerFragment newInstance(boolean showCamera, int column,String browser, ArrayList<String> origin,ArrayList<Photo> photopacket,int showopera) {
        Bundle args = new Bundle();
        args.putBoolean("PREVIEW_ENABLED", showCamera);
        args.putInt(EXTRA_COLUMN, column);
        args.putInt(EXTRA_SHOWOPERA, showopera);
        args.putString(EXTRA_MODE, browser);
        args.putStringArrayList(EXTRA_ORIGIN, origin);
        args.putParcelableArrayList(EXTRA_PHOTOPACKET, photopacket);
        PhotoPickerFragment fragment = new PhotoPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because onCreate, which runs after onAttach, passes this context to the adapter.
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Not retained: the activity clears its saved state and makes a new fragment when it is
        // recreated, so a retained one would only keep the old activity through its adapter.
        setRetainInstance(false);
        // Ties the Glide requests to this context; the scroll listener later pauses and resumes
        // this same manager.
        mGlideRequestManager = Glide.with(getContext());

        originalPhotos = getArguments().getStringArrayList(EXTRA_ORIGIN);
        // The grid always uses four columns; column also sets the title span and drives
        // getLastIndex.
        column = 4;
        previewEnable = false;
        browseMode = getArguments().getString(EXTRA_MODE);
        showOpera =getArguments().getInt(EXTRA_SHOWOPERA,-1);
        // The list is sorted in place before it reaches the adapter, so the adapter sees the
        // photos already ordered by date.
        ArrayList<Photo> photos = getArguments().getParcelableArrayList(EXTRA_PHOTOPACKET);
        if (photos!=null)
        {
            Collections.sort(photos, new Comparator<Photo>(){
                @Override
                public int compare(Photo p1, Photo p2) {
                    return p2.getDate().compareTo(p1.getDate());//按日期从新到旧排序
                }
                @Override
                public boolean equals(Object obj) {
                    return false;
                }
            });
        }

        // Each known mode turns preview on; any other string falls to default, which leaves
        // intergerBrowser at 1 and preview off.
        switch(browseMode){
            case "BROWSE":
                intergerBrowser=1;
                previewEnable=true;
                break;
            case "BROWSE_DELETE":
                intergerBrowser=2;
                previewEnable=true;
                break;
            case "SELECT":
                intergerBrowser=3;
                previewEnable=true;
                break;
            default:
                break;
        }

        // The adapter owns photos, titlePosition and sordCount, which the rest of this class reads
        // directly.
        photoGridAdapter = new PhotoGridAdapter(mContext, mGlideRequestManager,originalPhotos, column,photos);
        photoGridAdapter.setPreviewEnable(previewEnable);
        photoGridAdapter.setBrowseMode(intergerBrowser);
        captureManager = new ImageCaptureManager(getActivity());

    }

    /**
     * Switches mode at runtime; both selection sets are cleared so no checked items carry over
     * into the new mode.
     */
    public void setBrowserPreviewEnable(int browser,boolean previewenable)
    {
        this.intergerBrowser=browser;
        this.previewEnable=previewenable;
        photoGridAdapter.setPreviewEnable(previewenable);
        photoGridAdapter.setBrowseMode(browser);
        photoGridAdapter.clearTitleSelection();
        photoGridAdapter.clearSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.__picker_fragment_photo_picker, container, false);
        RecyclerView rv_photos = rootView.findViewById(R.id.rv_photos);
        titleLayout= (RelativeLayout) rootView.findViewById(R.id.title_layout);
        txt_Title = (TextView) rootView.findViewById(R.id.txt_Title);
        txt_Operation= (TextView) rootView.findViewById(R.id.txt_Operation);
        // In selection mode the header's operation label starts with the same text used later for
        // an unchecked section.
        if (intergerBrowser>=3)
        {
            txt_Operation.setText(getContext().getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407));
        }
        gManager =new GridLayoutManager(getContext(), column);
        // Positions listed as values in titlePosition are section titles and take all columns;
        // every other position takes one cell. Each call scans every section, so the cost grows
        // with the number of sections.
        gManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                for (Map.Entry<Integer, Integer> entry : photoGridAdapter.titlePosition.entrySet()) {
                    if (position == entry.getValue() ){
                        return column;
                    }
                }
                return 1;
            }
        });

        rv_photos.setLayoutManager(gManager);
        rv_photos.setAdapter(photoGridAdapter);
        rv_photos.setItemAnimator(new DefaultItemAnimator());
        txt_Operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Acts on the section under the sticky header: the first visible item's sordid
                // leads to its title row, and that row is passed to titleClick.
                int index = gManager.findFirstVisibleItemPosition();
                if (index > -1 && index < photoGridAdapter.photos.size()) {
                    Photo photo = photoGridAdapter.photos.get(index);
                    int position = photoGridAdapter.titlePosition.get(photo.getSordid());
                    photoGridAdapter.titleClick(position);
                }

            }
        });

        photoGridAdapter.setOnPhotoClickListener(new OnPhotoClickListener() {
            @Override
            public void onClick(View v, int pos) {

                        // Guards against a click reported for a position the current photo list no
                        // longer has.
                        if (photoGridAdapter == null || photoGridAdapter.photos  == null || pos < 0 || pos >= photoGridAdapter.photos.size())
                            return;
                        // The grid position pos includes title rows, so the photo's Index field is
                        // what is passed to the pager as its start item, along with the list from
                        // getCurrentPhotoPaths.
                        int realPos = photoGridAdapter.photos.get(pos).Index;
                        List<String> paths = photoGridAdapter.getCurrentPhotoPaths();
                        int[] location = new int[2];
                        // The thumbnail's screen location and size are passed to
                        // ImagePagerFragment.newInstance together with the start index.
                        v.getLocationOnScreen(location);
                        ImagePagerFragment imagePagerFragment =
                                ImagePagerFragment.newInstance(paths, realPos, location, v.getWidth(), v.getHeight());
                        imagePagerFragment.setPagerAdapter(photoGridAdapter);

                        // Only SELECT, and BROWSE_DELETE while in selection mode, get a check
                        // listener; those are the cases where the pager can change the grid's
                        // selection.
                        switch (browseMode) {
                            case "SELECT":
                                imagePagerFragment.setBrowseMode(browseMode);
                                imagePagerCheck(imagePagerFragment);
                                break;
                            case "BROWSE":
                                imagePagerFragment.setBrowseMode(browseMode);
                                break;
                            // BROWSE_DELETE below selection mode opens the pager as plain BROWSE,
                            // so the pager is not given the delete mode.
                            case "BROWSE_DELETE":
                                if (intergerBrowser>=3) {
                                    imagePagerFragment.setBrowseMode(browseMode);
                                    imagePagerCheck(imagePagerFragment);
                                    ((PhotoPickerActivity) getActivity()).hiddenDeleteLayout(true);
                                }else{
                                    imagePagerFragment.setBrowseMode("BROWSE");
                                }
                                break;
                            default:
                                imagePagerFragment.setBrowseMode(browseMode);
                                break;
                        }

                        ((PhotoPickerActivity) getActivity()).addImagePagerFragment(imagePagerFragment);

            }
        });

        photoGridAdapter.setOnTitleClickListener(new OnTitleClickListener() {
            @Override
            public void onClick(int position, boolean isCheck) {
                // The title's tag holds the sordid of the section shown in the header; the label
                // changes only when the callback's position equals that value, so clicks on other
                // sections leave the header alone.
                if((int)txt_Title.getTag()==position) {
                    txt_Operation.setText(isCheck ? getContext().getResources().getString(R.string.m8c08c3836d1b5b28c99e895f7867bef3) : getContext().getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407));
                }

            }
        });

        rv_photos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                          @Override
                                          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                              super.onScrollStateChanged(recyclerView, newState);

                                              if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                                  // Resume loading requests when RecyclerView is at rest.
                                                  mGlideRequestManager.resumeRequests();
                                              }
                                          }
                                          @Override
                                          public void onScrolled(RecyclerView recyclerView, int  dx, int dy){
                                              super.onScrolled(recyclerView,  dx,  dy);

                                              // Position of the top visible cell; it may be a
                                              // title row or a photo.
                                              int fvItem = gManager.findFirstVisibleItemPosition();
                                              // 如果当前滑动速度较大，会暂缓图片加载以提高速度
                                              if (Math.abs(dy) > SCROLL_THRESHOLD) {
                                                  // Fast scrolls pause image loading, slow ones resume
                                                  // it, and reaching idle always resumes.
                                                  mGlideRequestManager.pauseRequests();
                                              } else {
                                                  mGlideRequestManager.resumeRequests();
                                              }

                                              // Position 0 is excluded here; the header text for
                                              // the first item is set once at the end of
                                              // onCreateView.
                                              if (photoGridAdapter != null && photoGridAdapter.photos != null && fvItem>0&& fvItem<photoGridAdapter.photos.size()) {

                                                  int sordId =photoGridAdapter. photos.get(fvItem).getSordid();
                                                  int lastIndex =getLastIndex(sordId);
                                                  // The header is rebuilt only when the top item
                                                  // changes, and its margin is reset first so a
                                                  // previous push-up does not persist into the next
                                                  // section.
                                                  if (fvItem != lastFirstVisibleItem) {
                                                      ViewGroup.MarginLayoutParams layoutParams =(ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                                                      layoutParams.topMargin = 0;
                                                      titleLayout.setLayoutParams(layoutParams);
                                                      Photo photo = photoGridAdapter.photos.get(fvItem);
                                                      txt_Title.setText(StringUtils.getDisplayDate(getContext(),photo.getDate(),photo.getDateformat()));
                                                      txt_Title.setTag(photo.getSordid());
                                                      // In selection mode the label follows the checked
                                                      // state of the current section's title row, found
                                                      // through titlePosition.
                                                      if (intergerBrowser>=3){
                                                          int position = photoGridAdapter.titlePosition.get(photo.getSordid());
                                                          Photo titlePhoto = photoGridAdapter. photos.get(position);
                                                          boolean isCheck = photoGridAdapter. isTitleSelected(titlePhoto);
                                                          txt_Operation.setText(isCheck?getContext().getResources().getString(R.string.m8c08c3836d1b5b28c99e895f7867bef3):getContext().getResources().getString(R.string.ma0ef3ba1a6eafea05df699dd0c122407));
                                                      }else {
                                                          txt_Operation.setText("");
                                                      }
                                                  }
                                                  // lastIndex is one past the first position of the
                                                  // current section's last row, so this holds when
                                                  // that last row sits at the top and the next title
                                                  // row is right below it.
                                                  if (lastIndex== fvItem+1){
                                                      View firstItem = recyclerView.getChildAt(0);
                                                      if (null != firstItem) {
                                                          // Push-up effect: when the top child's bottom edge
                                                          // is above the header's height, a negative top
                                                          // margin slides the header up. For example, a 60 px
                                                          // header and a child bottom at 20 px give a margin
                                                          // of -40.
                                                          int  itemHeight  = titleLayout.getHeight();
                                                          int  top  = firstItem.getBottom();
                                                          ViewGroup.MarginLayoutParams layoutParams =(ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                                                          if (top < itemHeight) {
                                                              layoutParams.topMargin = top - itemHeight;
                                                              titleLayout.setLayoutParams(layoutParams);
                                                          } else if (layoutParams.topMargin != 0) {
                                                              layoutParams.topMargin = 0;
                                                              titleLayout.setLayoutParams(layoutParams);
                                                          }
                                                      }
                                                  }
                                                  // Recorded after the header update so the next
                                                  // callback can tell whether the top item changed.
                                                  lastFirstVisibleItem = fvItem;
                                              }
                                          }
                                      });
        // Sets the header for the first photo because the scroll listener never handles position 0
        // and nothing calls it before the first scroll.
        if (photoGridAdapter.photos .size()>0){
            txt_Title.setText(StringUtils.getDisplayDate(getContext(),photoGridAdapter.photos .get(0).getDate(),photoGridAdapter.photos .get(0).getDateformat()));
            txt_Title.setTag(photoGridAdapter.photos .get(0).getSordid());
        }
        return rootView;
    }


    /**
     * Routes the pager's check events to the adapter's own onItemCheckListener, so checking inside
     * the pager follows the same rules and return value as checking in the grid.
     */
    private void imagePagerCheck(ImagePagerFragment imagePagerFragment)
    {
        imagePagerFragment.setOnItemCheckListener(new OnItemCheckListener() {
            @Override
            public boolean OnItemCheck(int position, Photo path, boolean isChecked, int selectedItemCount) {
                return photoGridAdapter.onItemCheckListener.OnItemCheck(position,path,isChecked,selectedItemCount);
            }
        });
    }

    /**
     * Returns one past the first position of the given section's last grid row, or -1 when there
     * is at most one section and no header push is needed.
     */
    private int getLastIndex(int sordId) {

        if (photoGridAdapter. titlePosition.size()<=1)
            return -1;
        // Number of photos in the section, as held by the adapter's sordCount.
        int count = photoGridAdapter.sordCount.get(sordId);
        if (count % column > 0) {
            // A remainder of 1 leaves one photo on the last row, so one past it is the next
            // section's title row. It is looked up at key sordId + 1, or at key equal to the map's
            // size when sordId + 1 is larger than the size.
            if (count % column == 1) {
                if (photoGridAdapter. titlePosition.size() >= sordId + 1) {
                    return photoGridAdapter.titlePosition.get(sordId + 1);
                } else {
                    return photoGridAdapter. titlePosition.get(photoGridAdapter. titlePosition.size());
                }
            } else {
                // With column 4, a title at 10 and 7 photos, the rows are 11-14 and 15-17, so the
                // result is 10 + 7 - (3 - 2) = 16.
                return photoGridAdapter.titlePosition.get(sordId) + count - (count % column - 2);
            }
        } else {
            // With a full last row, a title at 10 and 8 photos (rows 11-14 and 15-18) give 10 + 8
            // - (4 - 2) = 16.
            return photoGridAdapter.titlePosition.get(sordId) + count - (column - 2);
        }

    }

    /**
     * 获取图片适配器
     * @return 适配器
     */
    public PhotoGridAdapter getPhotoGridAdapter() {
        return photoGridAdapter;
    }


    /**
     * 保存图片拍摄路径
     *
     * @param outState 状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The capture manager writes its state into the same Bundle before the superclass saves
        // the fragment's own state.
        captureManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restores the capture manager from the Bundle passed here, which may be null on a first
        // creation.
        captureManager.onRestoreInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * 获取选择图片路径
     *
     * @return 选中路径
     */
    public ArrayList<String> getSelectedPhotoPaths() {
        // Delegates entirely to the adapter, which tracks the selection.
        return photoGridAdapter .getSelectedPhotoPaths();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
