/*
 * Shows the apps not yet chosen as defaults, one row per AppItem, with its label, its icon and an
 * add button. Tapping the button passes the row's position to OnAddDefaultAppListener, which does
 * the actual move. The adapter only reads the list it was given, so whoever changes that list must
 * notify the adapter afterwards.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovex.koreatech.tools.controlcenter.R;

import java.util.List;

public class AllAppListAdapter extends RecyclerView.Adapter<AllAppListAdapter.ViewHolder> {
    Context context;
    List<AppItem> items;
    AllAppListAdapter.OnAddDefaultAppListener addDefaultAppListener;

    /**
     * Receives the adapter position of the tapped row; the implementer indexes the same list that
     * was passed to the constructor.
     */
    public interface OnAddDefaultAppListener {
        void onAddDefaultApp(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imAddRemove;
        public ImageView imAppIcon;
        public TextView tvAppName;

        public ViewHolder(View view) {
            super(view);
            this.imAddRemove = view.findViewById(R.id.imAddRemove);
            this.imAppIcon = view.findViewById(R.id.imAppIcon);
            this.tvAppName = view.findViewById(R.id.tvAppName);
        }
    }

    /**
     * The list is kept by reference, not copied, so changes the caller makes to it show up after a
     * notify call.
     */
    public AllAppListAdapter(Context context, List<AppItem> items, AllAppListAdapter.OnAddDefaultAppListener onAddDefaultAppListener) {
        this.context = context;
        this.items = items;
        this.addDefaultAppListener = onAddDefaultAppListener;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.all_app_list_item, parent, false));
    }

    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        AppItem app = this.items.get(position);
        viewHolder.tvAppName.setText(app.displayName);
        // Type 0 items carry a bundled drawable resource id; any other type is treated as an
        // installed package, and its icon is fetched by package name, falling back to this app's
        // launcher icon when the package is missing.
        if(app.type==0)viewHolder.imAppIcon.setImageResource(app.iconResId);
        else viewHolder.imAppIcon.setImageDrawable(new ApkInfoExtractor(context).getAppIconByPackageName(app.name));
        viewHolder.imAddRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AllAppListAdapter.this.addDefaultAppListener.onAddDefaultApp(position);
            }
        });
    }

    public int getItemCount() {
        return this.items.size();
    }
}
