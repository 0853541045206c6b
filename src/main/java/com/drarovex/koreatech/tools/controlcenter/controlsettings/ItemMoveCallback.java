/*
 * Connects ItemTouchHelper to DefaultAppAdapter so that rows are reordered by a long-press drag,
 * up or down only, with swiping turned off. When a drag starts, onSelectedChanged calls
 * onRowSelected. Each onMove call passes both adapter positions to onRowMoved. When the user
 * releases the row, clearView calls onRowClear, which saves the order. ItemTouchHelperContract
 * names these three adapter hooks.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final DefaultAppAdapter mAdapter;

    public ItemMoveCallback(DefaultAppAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Vertical drag only; the swipe flags are 0, which matches isItemViewSwipeEnabled
        // returning false.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Returning true tells ItemTouchHelper the move has been applied, so later moves are
        // measured from the row's new position.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // The type check guards the cast; holders of any other type are passed to the base
            // class without a highlight.
            if (viewHolder instanceof DefaultAppAdapter.ViewHolder) {
                DefaultAppAdapter.ViewHolder myViewHolder =
                        (DefaultAppAdapter.ViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }
        // The base class still handles every state change, including the change to idle.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs after the drag ends, so onRowClear both resets the highlight and saves the new
        // order.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DefaultAppAdapter.ViewHolder) {
            DefaultAppAdapter.ViewHolder myViewHolder=
                    (DefaultAppAdapter.ViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }

    }
    public interface ItemTouchHelperContract {

        void onRowSelected(DefaultAppAdapter.ViewHolder myViewHolder);
        void onRowClear(DefaultAppAdapter.ViewHolder myViewHolder);
        void onRowMoved(int fromPosition, int toPosition);
    }
}
