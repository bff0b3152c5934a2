package com.gardevik.cloudtplus.photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.photopicker.entity.Photo;
import com.gardevik.cloudtplus.photopicker.event.OnItemCheckListener;
import com.gardevik.cloudtplus.photopicker.event.OnPhotoClickListener;
import com.gardevik.cloudtplus.photopicker.event.OnTitleClickListener;
import com.gardevik.cloudtplus.photopicker.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The photo grid: each date group is a title row (spanning the row) followed by its photo cells.
 * Browse mode 1 is browsing, 2 browsing with delete, 3 selecting (checks shown).
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_PHOTO = 1;

    /** What the grid shows: the title rows and photos built from the packets. */
    public List<Photo> photos;
    /** Group id (sordid) to the adapter position of its title row. */
    public Map<Integer, Integer> titlePosition = new HashMap<>();
    /** Group id (sordid) to its number of photos. */
    public Map<Integer, Integer> sordCount = new HashMap<>();
    public OnItemCheckListener onItemCheckListener;

    private final Context context;
    private final RequestManager glide;
    private final int imageSize;
    /** The real photos still shown, in grid order. */
    private final List<Photo> photoPackets;
    private final List<Photo> selectedPhotos = new ArrayList<>();
    private final List<Photo> deletedPhotos = new ArrayList<>();
    /** Groups checked as a whole through their title. */
    private final Set<Integer> selectedTitles = new HashSet<>();
    private OnPhotoClickListener onPhotoClickListener;
    private OnTitleClickListener onTitleClickListener;
    private boolean previewEnable = true;
    private int browseMode = 1;

    /**
     * @param originalPhotos paths of photos checked from the start, or null
     * @param photos         the photos, newest first, or null for none
     */
    public PhotoGridAdapter(Context context, RequestManager requestManager, ArrayList<String> originalPhotos,
                            int column, ArrayList<Photo> photos) {
        this.context = context;
        this.glide = requestManager;
        // Cell size is the screen width divided by the columns. Example: 1080 px with 4 columns
        // gives 270.
        this.imageSize = context.getResources().getDisplayMetrics().widthPixels / column;
        // The list is copied because getCurrentPhotos clears and reorders photoPackets. null gives
        // an empty grid.
        this.photoPackets = photos == null ? new ArrayList<Photo>() : new ArrayList<>(photos);
        if (originalPhotos != null) {
            for (Photo photo : photoPackets) {
                // Photos are preselected by matching path. Paths that are not in the list are
                // ignored.
                if (originalPhotos.contains(photo.getPath())) {
                    selectedPhotos.add(photo);
                }
            }
        }
        // The grid is built after preselection; building reorders photoPackets but keeps the Photo
        // objects.
        this.photos = getCurrentPhotos();
    }

    /**
     * Groups the packets by day (the text of their date title), numbers the groups 1..n and builds
     * the grid list with a title row before each group. The packets are put in grid order, so a
     * photo's Index is its place in the packets and in getCurrentPhotoPaths.
     */
    public List<Photo> getCurrentPhotos() {
        // LinkedHashMap keeps the order in which days first appear, so newest-first input keeps
        // the newest day on top. Photos of one day are pulled together even if they were apart.
        Map<String, List<Photo>> groups = new LinkedHashMap<>();
        for (Photo photo : photoPackets) {
            String day = StringUtils.getDisplayDate(context, photo.getDate(), photo.getDateformat());
            if (!groups.containsKey(day)) {
                groups.put(day, new ArrayList<Photo>());
            }
            groups.get(day).add(photo);
        }
        List<Photo> list = new ArrayList<>();
        titlePosition.clear();
        sordCount.clear();
        // The packets are refilled in grid order below, which keeps a photo's Index equal to its
        // place in them.
        photoPackets.clear();
        int sordid = 0;
        for (List<Photo> group : groups.values()) {
            sordid++;
            Photo first = group.get(0);
            Photo title = new Photo(-1, null, first.getDate(), first.getDateformat());
            title.setSordid(sordid);
            // Example: days of 3 and 2 photos put titles at 0 and 4, photos at 1–3 and 5–6, with
            // Index 0–4.
            titlePosition.put(sordid, list.size());
            sordCount.put(sordid, group.size());
            list.add(title);
            for (Photo photo : group) {
                photo.setSordid(sordid);
                photo.Index = photoPackets.size();
                photoPackets.add(photo);
                list.add(photo);
            }
        }
        return list;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a title row when some group's title sits there; the map's values are
        // scanned on each call.
        return titlePosition.containsValue(position) ? TYPE_TITLE : TYPE_PHOTO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TITLE) {
            return new TitleViewHolder(inflater.inflate(R.layout.__picker_item_title, parent, false));
        }
        View itemView = inflater.inflate(R.layout.__picker_item_photo, parent, false);
        // Square cells, one column wide.
        itemView.getLayoutParams().height = imageSize;
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Photo photo = photos.get(position);
        if (holder instanceof TitleViewHolder) {
            final TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.tvDate.setText(StringUtils.getDisplayDate(context, photo.getDate(), photo.getDateformat()));
            // The whole-group action is shown only while selecting (mode 3 and above).
            titleHolder.tvOperation.setVisibility(browseMode >= 3 ? View.VISIBLE : View.GONE);
            titleHolder.tvOperation.setText(isTitleSelected(photo) ? R.string.m8c08c3836d1b5b28c99e895f7867bef3 : R.string.ma0ef3ba1a6eafea05df699dd0c122407);
            titleHolder.tvOperation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because it can change after binding.
                    titleClick(titleHolder.getAdapterPosition());
                }
            });
            return;
        }
        final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
        // override decodes at cell size instead of full photo size.
        glide.load(photo.getPath()).centerCrop().override(imageSize, imageSize).into(photoHolder.ivPhoto);
        photoHolder.vSelected.setVisibility(browseMode >= 3 ? View.VISIBLE : View.GONE);
        photoHolder.vSelected.setChecked(selectedPhotos.contains(photo));
        // The check box, shown while selecting, toggles the photo; a tap on the photo previews it.
        photoHolder.vSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = photoHolder.getAdapterPosition();
                // Without an item-check listener the check box changes nothing in the selection.
                if (pos != RecyclerView.NO_POSITION && onItemCheckListener != null) {
                    toggle(pos, photos.get(pos));
                }
            }
        });
        photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = photoHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && previewEnable) {
                    // pos is a grid position, counting title rows.
                    onPhotoClickListener.onClick(v, pos);
                }
            }
        });
    }

    /**
     * Asks the item-check listener with the state and count before the tap; toggles only when it
     * agrees.
     */
    private void toggle(int position, Photo photo) {
        boolean isCheck = selectedPhotos.contains(photo);
        // The listener sees the state and count from before the tap; false vetoes the change.
        if (onItemCheckListener.OnItemCheck(position, photo, isCheck, selectedPhotos.size())) {
            if (isCheck) {
                selectedPhotos.remove(photo);
            } else {
                selectedPhotos.add(photo);
            }
        }
        // The row is redrawn even on a veto, so the CheckBox, which flipped itself when tapped,
        // shows the real state again.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Checks or unchecks the whole group of the title row at the position. Each photo whose state
     * changes goes through the item-check listener when one is set.
     */
    public void titleClick(int position) {
        int sordid = photos.get(position).getSordid();
        // The group's new state comes from selectedTitles, not from its photos. A partly checked
        // group whose title is not marked becomes fully checked.
        boolean check = !selectedTitles.contains(sordid);
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            // Index >= 0 excludes title rows. Only photos whose state differs are touched.
            if (photo.Index >= 0 && photo.getSordid() == sordid && selectedPhotos.contains(photo) != check) {
                if (onItemCheckListener != null) {
                    // The listener may veto single photos, for example at a maximum count, so the
                    // group can end partly checked while its title is marked.
                    toggle(i, photo);
                } else if (check) {
                    selectedPhotos.add(photo);
                } else {
                    selectedPhotos.remove(photo);
                }
            }
        }
        if (check) {
            selectedTitles.add(sordid);
        } else {
            selectedTitles.remove(sordid);
        }
        // Redraws every row, including the title's action text.
        notifyDataSetChanged();
        if (onTitleClickListener != null) {
            onTitleClickListener.onClick(sordid, check);
        }
    }

    public boolean isTitleSelected(Photo title) {
        return selectedTitles.contains(title.getSordid());
    }

    public List<Photo> getSelectedPhotos() {
        // The live list is returned; changes to it change the adapter's selection.
        return selectedPhotos;
    }

    /** Photos deleted in this session; they stay here after leaving the grid. */
    public List<Photo> getDeletedPhotos() {
        return deletedPhotos;
    }

    /** The real photos still in the grid; getCurrentPhotos rebuilds the grid from them. */
    public List<Photo> getphotoPackets() {
        return photoPackets;
    }

    /**
     * Ids come in selection order: preselected photos in grid order, then in the order they were
     * checked.
     */
    public ArrayList<Integer> getSelectedPhotoIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Photo photo : selectedPhotos) {
            ids.add(photo.getId());
        }
        return ids;
    }

    public ArrayList<Integer> getDeletedPhotoIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Photo photo : deletedPhotos) {
            ids.add(photo.getId());
        }
        return ids;
    }

    /**
     * Paths come in selection order, not grid order.
     */
    public ArrayList<String> getSelectedPhotoPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (Photo photo : selectedPhotos) {
            paths.add(photo.getPath());
        }
        return paths;
    }

    /** Paths of the photos in the grid, in grid order (a photo's Index is its place here). */
    public ArrayList<String> getCurrentPhotoPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (Photo photo : photoPackets) {
            paths.add(photo.getPath());
        }
        return paths;
    }

    /**
     * Only photo checks are cleared; title marks stay, and nothing is redrawn.
     */
    public void clearSelection() {
        selectedPhotos.clear();
    }

    /**
     * Only title marks are cleared; photo checks stay, and nothing is redrawn.
     */
    public void clearTitleSelection() {
        selectedTitles.clear();
    }

    public void setPreviewEnable(boolean previewEnable) {
        this.previewEnable = previewEnable;
    }

    public void setBrowseMode(int browseMode) {
        this.browseMode = browseMode;
    }

    public void setOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.onItemCheckListener = onItemCheckListener;
    }

    public void setOnPhotoClickListener(OnPhotoClickListener onPhotoClickListener) {
        this.onPhotoClickListener = onPhotoClickListener;
    }

    public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
        this.onTitleClickListener = onTitleClickListener;
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivPhoto;
        final CheckBox vSelected;

        PhotoViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            vSelected = itemView.findViewById(R.id.v_selected);
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate;
        final TextView tvOperation;

        TitleViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvOperation = itemView.findViewById(R.id.tv_operation);
        }
    }
}
