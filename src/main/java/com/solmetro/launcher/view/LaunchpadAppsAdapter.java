package com.solmetro.launcher.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.R;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.apps.Repository;
import com.solmetro.launcher.ordering.OrderingManager;
import com.solmetro.launcher.util.CollectionUtils;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.view.touch.DragHandler;
import com.solmetro.launcher.view.touch.DragTouchHelper;
import com.solmetro.launcher.view.touch.ItemMoveListener;
import com.solmetro.launcher.view.touch.SelectionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for {@link RecyclerView} which displays launcher items.
 * Also acts as passive view for user interaction with items - selecting item by user triggers launcher action
 * (this action should be handled in {@link AppClickListener#onAppClick(LauncherItem)} method).
 * Also allows user to trigger dragging and reorder items.
 */
public class LaunchpadAppsAdapter extends RecyclerView.Adapter<LaunchpadAppsAdapter.ViewHolder> implements Repository.Listener<LauncherItem>, ItemMoveListener {

    private Context context;
    private DragTouchHelper dragController;
    private Repository<LauncherItem> repository;
    private OrderingManager persister;
    /**
     * Null until the adapter is attached. It is replaced on every repository change and reordered
     * in place while dragging.
     */
    private List<LauncherItem> apps;

    /**
     * Constructor for LaunchpadAppsAdapter
     *
     * @param context          - activity context
     * @param repository       - {@link Repository} containing launcher items
     * @param persister        - {@link OrderingManager} for saving changed state of launcher items
     * @param appClickListener - listener for item click which will trigger launcher action
     * @param handler          - implementation of {@link DragHandler}
     */
    public LaunchpadAppsAdapter(Context context, Repository<LauncherItem> repository, OrderingManager persister, AppClickListener appClickListener, DragHandler handler) {
        this.repository = repository;
        this.context = context;
        this.persister = persister;
        this.dragController = new DragTouchHelper(appClickListener, handler);
    }

    /**
     * Method called when the RecyclerView is attached to the view.
     * Adapter becomes {@link Repository} listener when this call is made.
     * After being attached - repository changes will cause update of the apps adapter (recyclerView), that's why
     * repository listener needs to be removed when the RecyclerView is detached from the view.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Logger.debug(LaunchpadAppsAdapter.class, "Personalization Service", "Add repository listener.");
        repository.addListener(this);
        // Loads the current items once on attach; later changes arrive through onChanged.
        replaceApps(repository.fetch());
    }

    /**
     * Method called when the RecyclerView is detached from the view. Adapter is not interested in repository
     * changes anymore, that's why it removes itself from Repository listeners.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Logger.debug(LaunchpadAppsAdapter.class, "Personalization Service", "Remove repository listener.");
        repository.removeListener(this);
    }

    @Override
    public void onChanged(Collection<LauncherItem> newData) {
        Logger.debug(LaunchpadAppsAdapter.class, "Personalization Service", "Launch action repository has changed. Update Adapter data.");
        replaceApps(newData);
    }

    private void replaceApps(Collection<LauncherItem> data) {
        // A copy, so reordering during a drag doesn't touch the collection the repository passed
        // in.
        apps = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.launchpad_apps_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LauncherItem item = apps.get(position);
        Drawable itemIcon = item.getIcon();
        if (itemIcon == null) {
            itemIcon = ContextCompat.getDrawable(context, R.drawable.launcher_webapp_placeholder);
        }
        // A new mutated instance per row, so this row's alpha changes don't reach the item's icon
        // or other rows. Pressed uses the disable alpha and rest uses the enabled alpha. In edit
        // mode rest alpha is forced.
        holder.icon.setImageDrawable(new IconStateDrawable(itemIcon.getConstantState().newDrawable().mutate(), context.getResources().getInteger(R.integer.nav_bar_icon_disable_alpha), context.getResources().getInteger(R.integer.nav_bar_icon_enabled_alpha), isInEditMode()));
        holder.label.setText(item.getLabel());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A holder without a position is not moved, and false is returned.
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
            return false;
        }
        // The list is reordered before notifying so bound positions match the data.
        CollectionUtils.move(apps, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public boolean isInEditMode() {
        return dragController.isDragEnabled();
    }

    public void setReorderMode(boolean isActive) {
        // Order is persisted only when going from active to inactive, and before drag is turned
        // off.
        if (isInEditMode() && !isActive) {
            persister.exitEditMode(apps);
        }
        dragController.setDragEnabled(isActive);
    }

    public void setReorderModeAndNotify(boolean isActive, boolean notify) {
        setReorderMode(isActive);
        if (notify) {
            // Rebinding lets every icon pick up the edit-mode flag read in onBindViewHolder.
            notifyDataSetChanged();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements SelectionListener {
        final float pressedScale = 1.2f;
        final int animationDuration = 100;

        GDTextView label;
        ImageView icon;
        View itemContent;

        ViewHolder(final View itemView) {
            super(itemView);
            itemContent = itemView.findViewById(R.id.appItemContent);
            label = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.image);

            itemContent.setOnTouchListener(dragController.createTouchListener(this));
            itemContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because the holder may have moved since
                    // it was bound.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        dragController.notifyDrop(apps.get(position));
                    } else {
                        Logger.warn(LaunchpadAppsAdapter.class, "Personalization Service", "position == RecyclerView.NO_POSITION. Ignore click event.");
                    }
                }
            });
        }

        @Override
        public void onSelected() {
            // Alpha is fixed before the drag starts, so a press can't switch the icon into pressed
            // alpha mid-drag.
            resetIcon();
            dragController.notifyDragStart();
            enlargeIcon();
            label.setVisibility(View.GONE);
        }

        @Override
        public void onCleared() {
            dragController.reset();
            shrinkIcon();
            label.setVisibility(View.VISIBLE);
            // The order is saved at the end of every drag.
            persister.saveUserOrdering(apps);
        }

        private void enlargeIcon() {
            // Starting from scale 1 keeps an interrupted animation from skewing the enlarge.
            setScale(1);
            animateScale(pressedScale);
        }

        private void animateScale(float scale) {
            icon.animate().scaleX(scale).scaleY(scale).setDuration(animationDuration).start();
        }

        private void shrinkIcon() {
            setScale(pressedScale);
            animateScale(1);
        }

        private void setScale(float scale) {
            icon.setScaleX(scale);
            icon.setScaleY(scale);
        }

        private void resetIcon() {
            // while dragging the icon stays at rest alpha
            ((IconStateDrawable) icon.getDrawable()).applyRestAlpha();
            // ensure we don't change mode to the pressed accidentally
            ((IconStateDrawable) icon.getDrawable()).setForceRestAlpha(true);
        }
    }

    /**
     * This listener is called when user selects a launcher item.
     */
    public interface AppClickListener {
        void onAppClick(LauncherItem launcherItem);
    }

}
