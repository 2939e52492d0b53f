/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates rowLayout and wires click and
 * context-menu listeners, which look up the holder's adapter position only when the event happens.
 * onBindViewHolder fills the title, highlight and subtitle from the AudioItem at that position,
 * reading the playlist's current index and playerState on every bind. Podcast rows build their
 * subtitle in podcastDetails from the publication date and, when a CacheController is set, the
 * cache state of the item's URL. setPlaylist and setCacheSource swap the source and refresh every
 * row.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per playlist item (TextViews row_title and row_subtitle). The current track is
 * highlighted and its title carries the play/pause state. A click calls
 * PlaylistItemListener.onItemClick(position); a long press opens a context menu filled by
 * PlaylistItemActionListener.onCreateItemContextMenu(menu, position), and the activity's
 * onContextItemSelected receives the chosen item. Callers call notifyDataSetChanged themselves.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface PlaylistItemListener
    {
        void onItemClick(int position);
    }

    public interface PlaylistItemActionListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB colour painted behind the current row; other rows get back the background they were
     * inflated with.
     */
    private static final int HIGHLIGHT_COLOR = 0x33808080;

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistItemActionListener actionListener;
    private final int rowLayout;
    /** Podcast rows show the publication date and the cache state instead of the description. */
    private final boolean podcastRows;
    private Playlist playlist;
    /**
     * Null unless set through the second constructor or setCacheSource; while it is null, podcast
     * rows show only the date.
     */
    private CacheController cacheSource;

    public PlaylistAdapter(final Context context, final PlaylistItemListener itemListener,
            final PlaylistItemActionListener actionListener, final Playlist playlist, final int rowLayout)
    {
        this.context = context;
        this.itemListener = itemListener;
        this.actionListener = actionListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Decided by the layout id alone, so the first constructor given podcast_list_row also
        // makes podcast rows, without cache labels until setCacheSource is called.
        this.podcastRows = rowLayout == R.layout.podcast_list_row;
    }

    public PlaylistAdapter(final Context context, final PlaylistItemListener itemListener,
            final PlaylistItemActionListener actionListener, final Playlist playlist, final CacheController cacheSource)
    {
        this(context, itemListener, actionListener, playlist, R.layout.podcast_list_row);
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(final CacheController cacheSource)
    {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // The listeners capture the holder rather than a position and call getAdapterPosition when
        // the event fires, so they report the right row after the holder is rebound or the list
        // shifts.
        final RowHolder holder = new RowHolder(view);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (itemListener != null)
                    itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                final int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the adapter changed since layout;
                // no menu items are added then.
                if (actionListener != null && position != RecyclerView.NO_POSITION)
                    actionListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override public void onBindViewHolder(final RowHolder holder, final int position)
    {
        final AudioItem item = getItem(position);
        if (item == null)
            return;

        // Only the row whose position equals the playlist's current index is treated as playing or
        // paused and is highlighted.
        final boolean current = playlist.getCurrentIndex() == position;
        String title = !TextUtils.isEmpty(item.title) ? item.title : item.url;
        // Paused uses playlist_row_paused, any other state except Stopped uses
        // playlist_row_playing, and Stopped keeps the plain title; e.g. the current row while
        // playing gets playlist_row_playing with the title as its argument.
        if (current && playlist.playerState == AudioService.PlayerState.Paused)
            title = context.getString(R.string.playlist_row_paused, title);
        else if (current && playlist.playerState != AudioService.PlayerState.Stopped)
            title = context.getString(R.string.playlist_row_playing, title);
        holder.title.setText(title);
        // Typeface and background are set on both branches because rows are recycled: a view last
        // bound as the current row would otherwise keep bold text and the highlight.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current)
            holder.itemView.setBackgroundColor(HIGHLIGHT_COLOR);
        else
            holder.itemView.setBackground(holder.background);

        final String subtitle = podcastRows ? podcastDetails(item) : item.description;
        holder.subtitle.setText(subtitle);
        // An empty or null subtitle hides the TextView (GONE), so no blank line is left under the
        // title.
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    /** Publication date (raw text when unparseable) and, with a cache source, the cache state. */
    private String podcastDetails(final AudioItem item)
    {
        String details = null;
        if (!TextUtils.isEmpty(item.pubDate))
        {
            final Date date = DateParser.parseDate(item.pubDate);
            details = date != null ? DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.pubDate;
        }
        if (cacheSource != null && item.url != null)
        {
            final CacheItem.ItemState state = cacheSource.getItemState(item.url);
            // NONE, READY and STOPPED add nothing, and neither does a null state, so only the
            // other states put a label on the row.
            if (state != null && state != CacheItem.ItemState.NONE && state != CacheItem.ItemState.READY
                    && state != CacheItem.ItemState.STOPPED)
            {
                final String label = state.getLabel(context);
                if (!TextUtils.isEmpty(label))
                    details = details != null ? context.getString(R.string.playlist_row_details, details, label) : label;
            }
        }
        return details;
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView subtitle;
        /**
         * Background the view was inflated with, saved once so onBindViewHolder can restore it
         * after the highlight colour replaced it.
         */
        final Drawable background;

        RowHolder(final View view)
        {
            super(view);
            // Views are looked up once per holder, so binding does no findViewById; the layout in
            // rowLayout must hold both ids.
            title = (TextView) view.findViewById(R.id.row_title);
            subtitle = (TextView) view.findViewById(R.id.row_subtitle);
            background = view.getBackground();
        }
    }
}
