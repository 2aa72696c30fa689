/*
 * Shows a folder listing as a RecyclerView grid of FileInfo items. setFiles replaces the contents
 * with an optional parent-folder entry at index 0 followed by a first page, and appendFiles adds
 * later pages after it. Each bound cell shows a name, size and time text and a resource icon, then
 * may load the medium thumbnail through Universal Image Loader, with the URL tagged on the icon
 * view so stale results are dropped. Clicks send folders (the parent entry included) to
 * ItemActionListener.onFolderOpened and start PlayVideoActivity for videos; other files get a
 * toast. The Context is used to inflate cells, format sizes and start activities.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;
import com.pelririo.tv.baiduyundownload.player.PlayVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class FileGridAdapter extends RecyclerView.Adapter {

    private List<FileInfo> files = new ArrayList<>();
    private ItemActionListener listener;
    private Context context;
    private DisplayImageOptions imageOptions;

    public FileGridAdapter(Context context, ItemActionListener listener) {
        this.context = context;
        this.listener = listener;
        // Built once and reused for every thumbnail request in bindItem; memory and disk caching
        // are both on, so rebinding a cell for a URL already fetched can be served from cache.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
    }

    // Creates the view holder for a grid cell.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateItem(viewGroup, viewType);
    }

    /**
     * The parent entry is removed too, so the next addRootEntry call on the empty list can insert
     * a fresh one.
     */
    public void clearFiles() {
        files.clear();
        notifyDataSetChanged();
    }

    public void setFiles(long time, String currentPath, List<FileInfo> items) {
        if (items != null) {
            // Clearing first is required because addRootEntry only inserts into an empty list;
            // this keeps the parent entry at index 0. A null list leaves the current contents
            // untouched. An empty page still shows the parent entry.
            files.clear();
            addRootEntry(currentPath);
            notifyDataSetChanged();
            appendFiles(items);
        }
    }

    // Binds the file at the given position to its view holder.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemHolder) viewHolder, position);
    }

    public void bindItem(final ItemHolder holder, int pos) {
        final FileInfo file = files.get(pos);
        holder.nameView.setText(file.getDisplayName());
        String sizeText = file.formatSize(context);
        // formatSize gives "" for folders and zero-size files, so those cells show only the time
        // text; other files show the size, a space, then the time text. For the parent entry the
        // time text is its path, because its mtime is 0.
        holder.timeView.setText(sizeText.equals("") ? file.getTimeText() : sizeText + " " + file.getTimeText());
        // The resource icon goes in first as a placeholder. The tag records which thumbnail URL
        // this cell now expects, so the load callback below can check it.
        holder.iconView.setImageResource(file.getIconRes());
        holder.iconView.setTag(file.getThumb(false));
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A folder click with no listener does nothing; it never falls through to the
                // video or toast branches.
                if (file.isDirectory()) {
                    if (listener != null) {
                        listener.onFolderOpened(file.getPath());
                        return;
                    }
                    return;
                }
                Intent intent;
                if (file.isVideo()) {
                    intent = PlayVideoActivity.createIntent(context, file);
                    context.startActivity(intent);
                    return;
                }
                Toast.makeText(context, "暂不支持打开该类型", Toast.LENGTH_SHORT).show();
            }
        });
        // The parent entry and files without thumbnails have "" here, so they keep the resource
        // icon and no request is made.
        if (!file.getThumb(false).equals("")) {
            // loadImage is not bound to a view, so the bitmap is applied by hand in
            // onLoadingComplete. A failed or cancelled load leaves the resource icon in place.
            ImageLoader.getInstance().loadImage(file.getThumb(false), imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The holder may have been recycled for another file meanwhile.
                    if (s.equals(holder.iconView.getTag())) {
                        holder.iconView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }

    // Puts an entry leading back to the parent folder at the top of an empty list.
    public void addRootEntry(String currentPath) {
        // The empty-list check means a second call cannot add a second parent entry; setFiles
        // clears the list first so this check passes.
        if (files.size() == 0) {
            String parentPath = StringUtils.getParentPath(currentPath);
            // When StringUtils.getParentPath returns null no entry is added, and real files start
            // at index 0.
            if (parentPath != null) {
                files.add(new FileInfo(parentPath));
            }
        }
    }

    public void appendFiles(List<FileInfo> items) {
        // A null or empty page changes nothing and sends no notification.
        if (items != null && items.size() != 0) {
            for (FileInfo item : items) {
                files.add(item);
            }
            int count = items.size();
            // files.size() - count is the index of the first new item. At 0 or 1 (an empty list or
            // only the parent entry) notifyDataSetChanged() is called. Otherwise
            // notifyItemRangeInserted() gets the range: 21 existing plus 10 new gives (21, 10).
            if (files.size() - count <= 1) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(files.size() - count, count);
            }
        }
    }

    public ItemHolder inflateItem(ViewGroup viewGroup, int viewType) {
        // The cell is inflated with a null parent, and the RecyclerView's layout manager supplies
        // its layout params. viewType is ignored because every cell uses the same layout.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_item_grid, null));
    }

    /**
     * Opens the folder held in the first item when that item is a local entry (mtime 0, as the
     * parent entry is). Returns false when the list is empty, the first item is a real file, or
     * there is no listener.
     */
    public boolean openParentIfLocal() {
        if (files.size() == 0) {
            return false;
        }
        if (!files.get(0).isLocalEntry() || listener == null) {
            return false;
        }
        listener.onFolderOpened(files.get(0).getPath());
        return true;
    }

    // Number of items in the grid.
    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Looks up the four child views once per inflated cell, so bindItem does no repeated
     * findViewById calls.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView timeView;
        LinearLayout container;

        public ItemHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.home_item_name);
            iconView = view.findViewById(R.id.home_item_icon);
            timeView = view.findViewById(R.id.home_item_time);
            container = view.findViewById(R.id.home_item_container);
        }
    }

    public interface ItemActionListener
    {
        void onRefresh();

        /**
         * Receives the path to list: a folder's path, or the parent path held in the parent entry.
         */
        void onFolderOpened(String filePath);
    }
}
