/*
 * Shows a list of image paths as full-size pages in a ViewPager and keeps an optional check box in
 * step with a PhotoGridAdapter's selection. Setup runs in three steps: newInstance stores the
 * paths, the start page and the thumbnail geometry in the arguments. The setters then supply the
 * grid, the mode and the check listener. onCreateView builds the pager and shows the start page.
 * The pager's page number is used directly as an index into the grid's packets, both when showing
 * a page's check state and when toggling it. runExitAnimation later reads the saved thumbnail
 * geometry to shrink the pager back onto it.
 */
package com.gardevik.cloudtplus.photopicker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.photopicker.adapter.PhotoGridAdapter;
import com.gardevik.cloudtplus.photopicker.entity.Photo;
import com.gardevik.cloudtplus.photopicker.event.OnItemCheckListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the grid's photos full size, one page each, opening at the tapped one. In SELECT and in
 * selecting BROWSE_DELETE a check box toggles the shown photo in the grid's selection.
 */
public class ImagePagerFragment extends Fragment {

    private static final String ARG_PATH = "PATHS";
    private static final String ARG_CURRENT_ITEM = "ARG_CURRENT_ITEM";
    private static final String ARG_THUMBNAIL_LOCATION = "THUMBNAIL_LOCATION";
    private static final String ARG_THUMBNAIL_WIDTH = "THUMBNAIL_WIDTH";
    private static final String ARG_THUMBNAIL_HEIGHT = "THUMBNAIL_HEIGHT";
    /**
     * Length in milliseconds of the exit animation.
     */
    private static final long ANIM_DURATION = 200L;

    private ViewPager mViewPager;
    private CheckBox checkBox;
    private PhotoGridAdapter photoGridAdapter;
    private String browseMode = "BROWSE";
    private OnItemCheckListener onItemCheckListener;

    /**
     * @param currentItem    the page to open at, the photo's Index
     * @param screenLocation the tapped thumbnail's place on screen, where the exit animation ends
     */
    public static ImagePagerFragment newInstance(List<String> paths, int currentItem, int[] screenLocation,
                                                 int thumbnailWidth, int thumbnailHeight) {
        Bundle args = new Bundle();
        // The paths are copied into an ArrayList because a Bundle stores only that list type.
        args.putStringArrayList(ARG_PATH, new ArrayList<>(paths));
        args.putInt(ARG_CURRENT_ITEM, currentItem);
        args.putIntArray(ARG_THUMBNAIL_LOCATION, screenLocation);
        args.putInt(ARG_THUMBNAIL_WIDTH, thumbnailWidth);
        args.putInt(ARG_THUMBNAIL_HEIGHT, thumbnailHeight);
        ImagePagerFragment fragment = new ImagePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The grid whose selection the check changes; its packets are in the same order as the paths. */
    public void setPagerAdapter(PhotoGridAdapter photoGridAdapter) {
        // Needed before the view is created, since showPage reads the grid on the first page.
        this.photoGridAdapter = photoGridAdapter;
    }

    public void setBrowseMode(String browseMode) {
        // Read only in onCreateView, so a mode set after the view exists has no effect.
        this.browseMode = browseMode;
    }

    public void setOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.onItemCheckListener = onItemCheckListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.__picker_fragment_image_pager, container, false);
        // Kept final so the pager adapter and page listener below can read the same list.
        final List<String> paths = getArguments().getStringArrayList(ARG_PATH);
        mViewPager = rootView.findViewById(R.id.vp_photos);
        checkBox = rootView.findViewById(R.id.cb_check);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, so a view matches only itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                // Glide ties the load to this fragment's lifecycle, and fitCenter scales the whole
                // image into the page.
                Glide.with(ImagePagerFragment.this).load(paths.get(position)).fitCenter().into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed here, so only the pages it keeps stay in the
                // container.
                container.removeView((View) object);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each swipe updates the title counter and the check box for the new page.
                showPage(position, paths.size());
            }
        });
        if (browseMode.equals("SELECT") || browseMode.equals("BROWSE_DELETE")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: on page 3 with two photos selected, the listener gets packet 3,
                    // whether it is already in the selection, and the count 2, all before anything
                    // changes.
                    int position = mViewPager.getCurrentItem();
                    Photo photo = photoGridAdapter.getphotoPackets().get(position);
                    List<Photo> selected = photoGridAdapter.getSelectedPhotos();
                    boolean isCheck = selected.contains(photo);
                    // The listener can refuse the toggle, and then the selection is left as it
                    // was.
                    if (onItemCheckListener.OnItemCheck(position, photo, isCheck, selected.size())) {
                        if (isCheck) {
                            selected.remove(photo);
                        } else {
                            selected.add(photo);
                        }
                        // Redraws the grid so its check marks match the changed selection.
                        photoGridAdapter.notifyDataSetChanged();
                    }
                    // A CheckBox flips itself on a click. Setting it from the selection afterwards
                    // undoes that flip when the listener refused.
                    checkBox.setChecked(selected.contains(photo));
                }
            });
        }
        int currentItem = getArguments().getInt(ARG_CURRENT_ITEM);
        // ViewPager calls onPageSelected only when the page actually changes, which it does not
        // for page 0. So showPage is also called directly.
        mViewPager.setCurrentItem(currentItem);
        showPage(currentItem, paths.size());
        return rootView;
    }

    /** Puts "page/pages" in the activity's title and the page's state in the check box. */
    private void showPage(int position, int count) {
        // The position counts from 0. Page 2 of 10 passes 3 and 10 to the string.
        getActivity().setTitle(getString(R.string.__picker_image_index, position + 1, count));
        checkBox.setChecked(photoGridAdapter.getSelectedPhotos().contains(photoGridAdapter.getphotoPackets().get(position)));
    }

    /**
     * Shrinks the pager onto the thumbnail it was opened from and fades it out; endAction runs when
     * the animation ends.
     */
    public void runExitAnimation(final Runnable endAction) {
        int[] location = getArguments().getIntArray(ARG_THUMBNAIL_LOCATION);
        int[] pagerLocation = new int[2];
        mViewPager.getLocationOnScreen(pagerLocation);
        // With the pivot at the top-left corner, scaling keeps that corner fixed, so the
        // translation alone moves it onto the thumbnail's corner.
        mViewPager.setPivotX(0);
        mViewPager.setPivotY(0);
        // Example: a 200-pixel thumbnail at x=40 and a 1000-pixel pager at x=0 give a scale of 0.2
        // and a shift of 40. The pager must already be laid out, since the scale is divided by its
        // size.
        mViewPager.animate()
                .setDuration(ANIM_DURATION)
                .scaleX((float) getArguments().getInt(ARG_THUMBNAIL_WIDTH) / mViewPager.getWidth())
                .scaleY((float) getArguments().getInt(ARG_THUMBNAIL_HEIGHT) / mViewPager.getHeight())
                .translationX(location[0] - pagerLocation[0])
                .translationY(location[1] - pagerLocation[1])
                .alpha(0f)
                .withEndAction(endAction)
                .start();
    }
}
