/*
 * Shows wallpaper themes, given as path strings, in a grid with a configurable number of header
 * slots before them and footer slots after them. Adapter positions map to theme indices by
 * subtracting the header count; view types come from ViewHelper, and type 101 gets an add-theme
 * tile while every other type gets a theme tile. Both tiles report clicks and long clicks to one
 * ThemeListener with a type code (100 for a theme, 101 for add) and the adapter position, headers
 * included. Each theme tile loads its wallpaper with Glide and marks the one that matches the
 * current wallpaper.
 */
package app.browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.prisario.browser.activity.base.WebBaseActivity;

import java.util.ArrayList;
import java.util.List;

import collection.CollectionUtil;
import theme.ThemeManager;
import app.browser.util.ThemeType;
import app.browser.util.ViewHelper;
import app.browser.util.BrowserUtils;

import privacy.explorer.fast.safe.browser.R;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A copy the adapter owns; setThemes replaces its contents.
     */
    private final List<String> themes = new ArrayList<>();
    private final WebBaseActivity activity;
    private ThemeListener listener;
    /**
     * The header and footer counts only shift positions; neither their setters nor setThemes
     * notify the view.
     */
    private int headerCount = 0;
    private int footerCount = 0;

    public ThemeAdapter(WebBaseActivity activity) {
        this.activity = activity;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public String getTheme(int position) {
        return themes.get(toDataPosition(position));
    }

    /**
     * With one header, position 3 maps to theme 2 and position 0 throws; positions past the last
     * theme are not checked here.
     */
    public int toDataPosition(int position) {
        if (position < headerCount)
            throw new IllegalArgumentException("Position < HeaderCount; Position = " + position + "; HeaderCount = " + headerCount);
        return position - headerCount;
    }

    public void setFooterCount(int footerCount) {
        this.footerCount = footerCount;
    }

    @Override
    public int getItemCount() {
        // Order of positions: headers first, then themes, then footers.
        return CollectionUtil.size(this.themes) + headerCount + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        return ViewHelper.getThemeViewType(position, headerCount, footerCount);
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public void setThemes(List<String> themes) {
        this.themes.clear();
        if (CollectionUtil.size(themes) > 0) {
            this.themes.addAll(themes);
        }
    }

    public void setListener(ThemeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only theme tiles read data, so header and footer positions never reach toDataPosition
        // here.
        if (holder instanceof ThemeHolder) {
            ((ThemeHolder) holder).bindTheme(themes.get(toDataPosition(position)));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 101) {
            View iview = LayoutInflater.from(activity).inflate(R.layout.item_theme_add, parent, false);
            return new AddThemeHolder(listener, iview);
        }
        View iview = LayoutInflater.from(activity).inflate(R.layout.item_theme, parent, false);
        return new ThemeHolder(activity, listener, iview);
    }

    public static class AddThemeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final ThemeListener listener;

        public AddThemeHolder(ThemeListener listener, View iview) {
            super(iview);
            this.listener = listener;
            iview.setOnClickListener(this);
            iview.setOnLongClickListener(this);
            // The theme is applied once, at creation; the add tile is not restyled on rebind.
            ThemeManager.getInstance().applyTheme(iview);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is the adapter position, headers included.
                listener.onItemClick(101, v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(101, v, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public interface ThemeListener {
        void onItemLongClick(int type, View view, int position);

        void onItemClick(int type, View view, int position);
    }

    /**
     * Non-static so it can call the enclosing adapter's toDataPosition.
     */
    public class ThemeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final AppCompatImageView wallpaper;
        private final AppCompatImageView selectIcon;
        private final ThemeListener listener;
        private final TextView nameView;

        private final WebBaseActivity activity;
        /**
         * Set in bindTheme; updateSelection dereferences it, so updateSelection must follow a
         * bind.
         */
        private String themePath;

        public ThemeHolder(WebBaseActivity activity, ThemeListener listener, View iview) {
            super(iview);
            this.activity = activity;
            this.listener = listener;
            wallpaper = iview.findViewById(R.id.wallpaper);
            selectIcon = iview.findViewById(R.id.select);
            nameView = iview.findViewById(R.id.text);
            iview.setOnClickListener(this);
            iview.setOnLongClickListener(this);
        }

        public void bindTheme(String themePath) {
            this.themePath = themePath;
            int type = ThemeType.getCurrent();
            // Under theme types 1, 3 and 4, the first theme (data index 0) gets a visible name
            // label and a framed background; every other tile hides the label and clears the
            // background, which also resets recycled tiles.
            if ((type == 1 || type == 3 || type == 4) && ThemeAdapter.this.toDataPosition(getAdapterPosition()) == 0) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setTextColor(BrowserUtils.getDefaultColorValue(ThemeAdapter.this.toDataPosition(getAdapterPosition())));
                wallpaper.setBackgroundResource(R.drawable.item_theme_bg);
            } else {
                nameView.setVisibility(View.GONE);
                wallpaper.setBackground(null);
            }
            // Glide.with rejects a destroyed activity, so in that case the load is skipped and the
            // image view is left unchanged.
            if (!activity.isDestroyed()) {
                com.bumptech.glide.Glide.with(activity)
                        .load(themePath)
                        .placeholder(R.drawable.prisario_wallpaper)
                        .error(R.drawable.prisario_wallpaper)
                        .priority(com.bumptech.glide.Priority.HIGH)
                        .centerCrop()
                        .dontAnimate()
                        .into(wallpaper);
            }
            updateSelection();
        }

        public void updateSelection() {
            // Shown only when this path equals the current wallpaper string exactly.
            selectIcon.setVisibility(themePath.equals(ThemeManager.getInstance().getCurrentWallpaper()) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Type 100 marks a theme tile; because the position includes headers,
                // getTheme(position) gives the path.
                listener.onItemClick(100, v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(100, v, getAdapterPosition());
            }
            return true;
        }
    }


}
