/*
 * Works on the caller's list itself. addItems and removeItem change it and send the matching range
 * notification, while setItems replaces it and rebinds everything. Binding reads FeedItem fields,
 * prefers the feedsById entry for a feed title, and takes text colors from the application theme
 * manager. Binding also writes the current playback state onto each item. Header and placeholder
 * rows are created here but left unbound.
 */
package app.feed.list.adapter;

import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.online.tv.app.R;

import java.util.Hashtable;
import java.util.List;

import app.core.util.LayoutUtils;
import app.core.util.Logger;

/**
 * Rows of FeedArticleListFragment. A null at position 0 is the header spacer (type -2), other nulls
 * are placeholder rows holding an ad view (type -1); items use layoutRes (type 1) or, when their
 * description holds three or more images, layoutRes2 (type 2). The row layouts all share the same
 * view ids. module, modulesById, isGrid, isList, layout and spanCount are part of the caller's signature;
 * the row layout already decides how a row looks.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * The caller's list, not a copy. Callers see the changes made by addItems and removeItem.
     */
    public List<FeedItem> items;
    public Hashtable<Long, Feed> feedsById;
    public int layoutRes;
    /**
     * -1 turns off the image-heavy row type.
     */
    public int layoutRes2;
    /**
     * Applied as a margin on all four sides of each item row.
     */
    public int spacingPx;
    public AdHelper adHelper;
    // While inactive (fragment paused) no image loads start; becoming active rebinds the rows.
    public boolean active = true;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutRes, int layoutRes2, int spacingPx, boolean isGrid,
                           boolean isList, String layout, AdHelper adHelper, int spanCount) {
        this.context = context;
        this.items = items;
        this.feedsById = feedsById;
        this.layoutRes = layoutRes;
        this.layoutRes2 = layoutRes2;
        this.spacingPx = spacingPx;
        this.adHelper = adHelper;
    }

    public FeedItem getFeedItem(int position) {
        // Returns null both out of range and for the header and placeholder entries.
        // onBindViewHolder relies on this to skip those rows.
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        // The inserted range begins at the old size. With 20 items plus 10 new ones, positions 20
        // to 29 are notified. Unlike getItemCount, this needs a non-null list.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf matches by equals, and only the first match is removed.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void updateItem(FeedItem item) {
        // The list is left unchanged. The row is only rebound from the item's current fields.
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // Deactivating sends no notification. Activating rebinds every row so the skipped image
        // loads start.
        if (active) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // No bounds check is made here. RecyclerView only asks for positions below getItemCount.
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -2 : -1;
        }
        // A description containing three <img tags gets type 2, but only when layoutRes2 is set.
        if (layoutRes2 != -1 && countImages(item.getDescription()) >= 3) {
            return 2;
        }
        return 1;
    }

    /**
     * Case-insensitive, because of the lowercase copy. Each search resumes 4 characters past the
     * last hit, so "<IMG a><img b>" counts 2. Null gives 0.
     */
    public static int countImages(String html) {
        if (html == null) {
            return 0;
        }
        String lower = html.toLowerCase();
        int count = 0;
        int index = lower.indexOf("<img");
        while (index >= 0) {
            count++;
            index = lower.indexOf("<img", index + 4);
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == -2) {
            // Header: an empty spacer as tall as the app bar that overlaps the list.
            int offset = LayoutUtils.dpToPx(context, context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 48 : 56);
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset));
        } else if (viewType == -1) {
            // Each placeholder holder gets its own ad view from adHelper.
            view = adHelper.createAdView(parent);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(viewType == 2 ? layoutRes2 : layoutRes, parent, false);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(spacingPx, spacingPx, spacingPx, spacingPx);
        }
        // Header and placeholder views have none of the row ids, so all holder fields stay null
        // for them.
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        // A failure while binding is logged and leaves the row partly bound.
        try {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            boolean dark = context.themeManager.isDarkTheme();
            int textColor = context.getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light);
            int dimColor = context.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);

            if (holder.title != null) {
                holder.title.setText(item.getTitle());
                // Read items use the dimmer footer color.
                holder.title.setTextColor(item.getIsRead() ? dimColor : textColor);
            }
            if (holder.feedTitle != null) {
                Feed feed = null;
                // The feedsById entry wins over the feed object attached to the item, which is
                // only the fallback.
                if (item.getFeed() != null && item.getFeed().getFeedId() != null && feedsById != null) {
                    feed = feedsById.get(item.getFeed().getFeedId());
                }
                if (feed == null) {
                    feed = item.getFeed();
                }
                holder.feedTitle.setText(feed != null ? feed.getTitle() : null);
                holder.feedTitle.setTextColor(dimColor);
            }
            if (holder.date != null) {
                // Shown in minutes or coarser, such as "5 minutes ago". A null date clears text
                // left over from a recycled row.
                holder.date.setText(item.getPubDate() != null ? DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : null);
                holder.date.setTextColor(dimColor);
            }
            if (holder.image != null) {
                if (TextUtils.isEmpty(item.getImageLink())) {
                    holder.image.setVisibility(View.GONE);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                    // When inactive, no load starts here, and setActive(true) later rebinds and
                    // loads the image.
                    if (active) {
                        holder.image.setImageURI(Uri.parse(item.getImageLink()));
                    }
                }
            }
            if (holder.star != null) {
                holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
            }
            if (holder.download != null) {
                // A negative state means no download, so the label is hidden.
                if (item.DownloadState < 0) {
                    holder.download.setVisibility(View.GONE);
                } else {
                    holder.download.setVisibility(View.VISIBLE);
                    holder.download.setText(getDownloadText(item));
                    holder.download.setTextColor(dimColor);
                }
            }
            // Records what this row was bound with, so the fragment's once-a-second check stops
            // notifying it until the playing item or play state changes.
            item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
            item.playState = context.playingState;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public String getDownloadText(FeedItem item) {
        // Maps ExoPlayer download states to their labels.
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return context.getString(R.string.download_state_queued);
            case Download.STATE_STOPPED:
                return context.getString(R.string.download_state_stopped);
            case Download.STATE_COMPLETED:
                return context.getString(R.string.download_state_completed);
            case Download.STATE_FAILED:
                return context.getString(R.string.download_state_failed);
            case Download.STATE_REMOVING:
                return context.getString(R.string.download_state_removing);
            default:
                // STATE_DOWNLOADING and STATE_RESTARTING; the percentage is unknown (negative) at first.
                if (item.PercentDownloaded < 0) {
                    return context.getString(R.string.downloading);
                }
                // 42.6 percent rounds to 43 and is appended to the downloading label after a
                // space.
                return context.getString(R.string.downloading) + " " + Math.round(item.PercentDownloaded) + "%";
        }
    }

    // One holder for every row layout; views a layout lacks (and all views of the header and
    // placeholder rows) stay null.
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView feedTitle;
        public TextView date;
        public TextView star;
        public TextView download;
        public SimpleDraweeView image;

        /**
         * findViewById returns null for any id the inflated layout lacks.
         */
        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feedTitle = view.findViewById(R.id.feeditem_feed_title);
            date = view.findViewById(R.id.feeditem_date);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
            image = view.findViewById(R.id.feeditem_image);
        }
    }
}
