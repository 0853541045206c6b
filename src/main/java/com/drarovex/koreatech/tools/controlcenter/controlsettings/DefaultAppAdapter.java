/*
 * Shows a reorderable list of app items, each row with a name and an icon, and saves the list
 * order as JSON in shared preferences when a drag ends. ItemMoveCallback drives a drag in three
 * steps: onRowSelected highlights the row, onRowMoved runs once for each row crossed, and
 * onRowClear restores the background and saves. Each move reorders the caller's list in place. A
 * tap on a row's add/remove icon only reports the row's position to the listener.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.drarovex.koreatech.tools.controlcenter.R;

import java.util.Collections;
import java.util.List;

public class DefaultAppAdapter extends RecyclerView.Adapter<DefaultAppAdapter.ViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View layoutRow;
        public ImageView imAddRemove, imAppIcon, imMoveHandler;
        public TextView tvAppName;
        public ViewHolder(View itemView) {
            super(itemView);

            imAddRemove = itemView.findViewById(R.id.imAddRemove);
            imAppIcon = itemView.findViewById(R.id.imAppIcon);
            imMoveHandler = itemView.findViewById(R.id.imMoveHandler);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            layoutRow = itemView.findViewById(R.id.layoutRow);
        }
    }

    Context context;
    /**
     * Same list object the constructor received, not a copy, so swaps made while dragging are also
     * seen by the caller.
     */
    List<AppItem> appList;
    /**
     * Gets the adapter position of the tapped row; this adapter never removes items from appList
     * itself.
     */
    OnRemoveDefaultAppListener removeListener;

    public DefaultAppAdapter(Context context, List<AppItem> appList, OnRemoveDefaultAppListener removeListener) {
        this.context = context;
        this.appList = appList;
        this.removeListener = removeListener;
    }

    /**
     * Serializes the whole list with Gson and writes it under one key. Each step opens its own
     * editor and uses commit(), so both writes finish before the method returns.
     */
    private void saveDefaultApps2Gson(List<AppItem> appItems) {
        String appListDb = new Gson().toJson(appItems);

        // delete previous preference, then write the new one
        context.getSharedPreferences("com.drarovex.koreatech.tools.controlcenter.applist.pref", Context.MODE_PRIVATE).edit().remove("com.drarovex.koreatech.tools.controlcenter.applist.db").commit();

        context.getSharedPreferences("com.drarovex.koreatech.tools.controlcenter.applist.pref", Context.MODE_PRIVATE).edit().
                putString("com.drarovex.koreatech.tools.controlcenter.applist.db", appListDb).commit();
    }
    @Override
    public DefaultAppAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.default_app_item, parent, false);
        return new DefaultAppAdapter.ViewHolder(view);
    }

    public interface OnRemoveDefaultAppListener {
        public void onRemoveDefaultApp(int position);
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Moves the item one step at a time with adjacent swaps, so the items in between keep
        // their relative order. Example moving down from 0 to 2 on [A,B,C,D]: swap(0,1) gives
        // [B,A,C,D], then swap(1,2) gives [B,C,A,D].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(appList, i, i + 1);
            }
        } else {
            // Example moving up from 3 to 1 on [A,B,C,D]: swap(3,2) gives [A,B,D,C], then
            // swap(2,1) gives [A,D,B,C].
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(appList, i, i - 1);
            }
        }
        // Animates the move without rebinding rows, which is why the click handler reads the
        // position at tap time.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(ViewHolder myViewHolder) {
        // Highlights the row while it is being dragged.
        myViewHolder.layoutRow.setBackgroundColor(context.getResources().getColor(R.color.black_translucent));

    }

    @Override
    public void onRowClear(ViewHolder myViewHolder) {
        myViewHolder.layoutRow.setBackgroundColor(Color.WHITE);
        // Saves once per finished drag rather than on every step in onRowMoved.
        saveDefaultApps2Gson(appList);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final AppItem item = appList.get(position);
        holder.tvAppName.setText(item.displayName);

        // type 0: built-in item with a resource icon; otherwise an installed app
        if (item.type == 0) {
            holder.imAppIcon.setImageResource(item.iconResId);
        } else {
            // A new extractor is built on every bind; item.name is used as the package name for
            // the icon lookup.
            ApkInfoExtractor appInfoExtractor = new ApkInfoExtractor(context);
            Drawable appIcon = appInfoExtractor.getAppIconByPackageName(item.name);
            holder.imAppIcon.setImageDrawable(appIcon);
        }

        // Reads the row's position at tap time, since a drag moves rows without binding them again.
        holder.imAddRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeListener.onRemoveDefaultApp(holder.getAdapterPosition());
            }
        });
    }
}
