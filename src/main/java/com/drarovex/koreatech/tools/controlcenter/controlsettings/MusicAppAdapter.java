/*
 * Lists music apps by icon and name, and shows a check box only on the row whose item name matches
 * the package saved in shared preferences. Tapping a row saves that row's name as the chosen
 * package, then asks the listener to refresh. Because each bind reads the preference again,
 * rebinding moves the check box to the newly chosen row.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovex.koreatech.tools.controlcenter.R;

import java.util.List;

public class MusicAppAdapter extends RecyclerView.Adapter<MusicAppAdapter.ViewHolder> {
    /**
     * Overwritten at the start of every onBindViewHolder, so it only holds the value read by the
     * latest bind.
     */
    private String defaultMusicAppPkg;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CheckBox cbChosen;
        public ImageView imAppIcon;
        public TextView tvAppName;
        public View itemLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            cbChosen = itemView.findViewById(R.id.cbChosen);
            imAppIcon = itemView.findViewById(R.id.imAppIcon);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            itemLayout = itemView.findViewById(R.id.itemLayout);
        }
    }

    public interface OnRefreshLayoutListener {
        public void onRefreshLayout();
    }

    private OnRefreshLayoutListener onRefreshLayoutListener;
    Context context;
    List<AppItem> appList;

    public MusicAppAdapter(Context context, List<AppItem> appList, OnRefreshLayoutListener onRefreshLayoutListener) {
        this.onRefreshLayoutListener = onRefreshLayoutListener;
        this.context = context;
        this.appList = appList;
    }

    @Override
    public MusicAppAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.music_app_item, parent, false);
        return new MusicAppAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Read again on every bind so the check box follows the latest tap without any other
        // notification; the default is used when nothing has been saved yet.
        this.defaultMusicAppPkg = context.getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", Context.MODE_PRIVATE).getString("com.drarovex.androidtools.controlcenter.control.music.app.pkg", "");
        final AppItem item = appList.get(position);
        holder.tvAppName.setText(item.displayName);

        // type 0: built-in item with a resource icon; otherwise an installed app
        if (item.type == 0) {
            // Type 0 items take their icon from a resource; any other type loads it from the
            // installed package named by item.name.
            holder.imAppIcon.setImageResource(item.iconResId);
        } else {
            ApkInfoExtractor appInfoExtractor = new ApkInfoExtractor(context);
            Drawable appIcon = appInfoExtractor.getAppIconByPackageName(item.name);
            holder.imAppIcon.setImageDrawable(appIcon);
        }

        // The comparison ignores case, so a stored package name that differs only in letter case
        // still marks this row.
        if (item.name.equalsIgnoreCase(this.defaultMusicAppPkg)) {
            holder.cbChosen.setVisibility(View.VISIBLE);
        } else {
            holder.cbChosen.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the rebind started by the refresh below already reads the new package.
                context.getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", Context.MODE_PRIVATE).edit().
                        putString("com.drarovex.androidtools.controlcenter.control.music.app.pkg", item.name).apply();
                // The adapter does not notify itself; the listener has to trigger the rebind.
                onRefreshLayoutListener.onRefreshLayout();
            }
        });
    }
}
