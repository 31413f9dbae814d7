/*
 * Lists saved addresses in two modes. In normal mode, tapping a row calls clickListener, and each
 * row's delete icon removes that one address after confirmation. In selection mode, a tap toggles
 * the row's formatted address in selectedAddresses, selected rows are highlighted and delete icons
 * are hidden. Deletions update both the list and storage through Preference, then call
 * changeListener. Selection is keyed by address text, so two rows with the same text are selected
 * and deleted together.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.weather.OnAddressClickListener;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for all locations
 */
public class LocationListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Replaced by the constructor argument. This list is shared with the caller and changed in
     * place by deletions.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not row positions.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private OnAddressClickListener clickListener;
    private LocationChangeListener changeListener;
    private boolean selectionMode = false;

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, OnAddressClickListener clickListener, LocationChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.clickListener = clickListener;
        this.changeListener = changeListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LocationViewHolder) holder, position);
    }

    /**
     * Returns the live list, so changes the caller makes affect highlighting and deletion.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The list passed in becomes the working selection, and setSelectionMode and deleteSelected
     * later clear it in place.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Every mode switch empties the selection and redraws all rows.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public LocationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    public void bindItem(LocationViewHolder holder, final int position) {
        // Rows are recycled, so the background is reset to transparent first; otherwise a reused
        // row could keep an earlier highlight.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            holder.deleteButton.setVisibility(View.GONE);
            // Highlighting matches by formatted address text.
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        // The dialog reads selectionMode only on confirm, so a mode change while the dialog is
        // open changes what gets deleted.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(position);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    // In selection mode a tap toggles the selection, and clickListener is not
                    // called.
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else
                    clickListener.onAddressClick(view, position, false);
            }
        });
    }

    /**
     * Adds the address if absent and removes it if present, then redraws everything because any
     * row's highlight may depend on it.
     */
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    /**
     * In selection mode, position is ignored and all selected addresses are removed.
     */
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);

        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (selectionMode) {
                    deleteSelected();
                } else {
                    deleteAt(position);
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        builder.show();
    }

    /**
     * Removes each selected address from storage and from the list by its text, then empties the
     * selection, redraws the rows and signals changeListener.
     */
    private void deleteSelected() {
        // Storage entries are removed by address text.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        // Walks backward so that each removal does not shift indexes still to be checked. For
        // example, with [A,B,C] and A and B selected: i=2 keeps C, i=1 removes B, i=0 removes A.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (selectedAddresses.contains(addresses.get(i).getFormatted_address())) addresses.remove(i);
        }
        selectedAddresses.clear();
        notifyDataSetChanged();
        changeListener.onChanged();
    }

    /**
     * Removes by index from both the list and storage, so the stored order must match the list
     * order. After the removal, notifyItemRangeChanged rebinds the rows that follow so their
     * captured positions are refreshed. For example, removing index 1 from 5 rows leaves 4 rows
     * and calls the range (1, 3).
     */
    private void deleteAt(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size() - position);
        changeListener.onChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Static, with private fields that the enclosing adapter can still read.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    /**
     * Called after any deletion, whether of one row or of the whole selection.
     */
    public interface LocationChangeListener {
        void onChanged();
    }
}
