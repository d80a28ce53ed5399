/*
 * Displays a list of asset records as cards in a RecyclerView. The adapter keeps the list and
 * activity it was given, and passes its current click and long-click listeners into each
 * ViewHolder when that holder is created. Listeners must therefore be set before the RecyclerView
 * creates holders; a later setter call reaches only holders created after it. Each bind fills the
 * card's text rows, hides rows whose source field is empty, paints the colour swatch from a
 * category/colour lookup and loads a server photo or a category placeholder with Glide. Clicks and
 * long clicks on the card pass the bound asset back to the listeners.
 */
package com.galvanix.accesscontrol.modules.settings.options.assets;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.ColourHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.AssetContract;
import com.galvanix.openitemsdk.utils.Crashlytics;

import java.util.List;

public class AssetAdapter extends RecyclerView.Adapter<AssetAdapter.ViewHolder> {

    /**
     * Stored as passed in, not copied, so a caller that changes this list must also call a notify
     * method for the RecyclerView to redraw.
     */
    private final List<AssetContract> assets;
    /**
     * Used only as the Glide owner for the image loads in bind.
     */
    private final FragmentActivity fragmentActivity;
    /**
     * Read once per holder in onCreateViewHolder; assigning a new listener does not update holders
     * that already exist.
     */
    private AdapterClickListener<AssetContract> mOnClickListener;
    private AdapterClickListener<AssetContract> mOnLongClickListener;

    /**
     * Single-method callback that receives the asset of the touched card; the same type serves
     * both click and long click.
     */
    public interface AdapterClickListener<T> {
        void onClick(T item);
    }

    public AssetAdapter(List<AssetContract> data, FragmentActivity activity) {
        this.assets = data;
        this.fragmentActivity = activity;
    }

    public void setOnClickListener(AdapterClickListener<AssetContract> listener) {
        this.mOnClickListener = listener;
    }

    public void setOnLongClickListener(AdapterClickListener<AssetContract> listener) { this.mOnLongClickListener = listener;}

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. Both listeners
        // are captured here, at holder creation.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_asset_item, parent, false), mOnClickListener, mOnLongClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes straight into the list, so the list and getItemCount must stay in
        // step.
        holder.bind(assets.get(position), fragmentActivity);
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }

    /**
     * Looks up the card's child views once in the constructor, so bind can reuse them for
     * whichever asset the recycled holder shows next.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvMake;
        TextView tvType;
        TextView tvColour;
        View vColour;
        TextView tvPurchaseDate;
        ImageView ivAsset;
        ConstraintLayout lAsset;
        TextView tvSerialNumber;

        public ViewHolder(@NonNull View itemView, AdapterClickListener<AssetContract> onClickListener, AdapterClickListener<AssetContract> onLongClickListener) {
            super(itemView);
            tvMake = itemView.findViewById(R.id.tv_asset_make);
            tvType = itemView.findViewById(R.id.tv_asset_type);
            tvColour = itemView.findViewById(R.id.tv_colour);
            vColour = itemView.findViewById(R.id.v_colour);
            tvPurchaseDate = itemView.findViewById(R.id.tv_purchaseDate);
            ivAsset = itemView.findViewById(R.id.iv_asset);
            lAsset = itemView.findViewById(R.id.lAsset);
            tvSerialNumber = itemView.findViewById(R.id.tv_serialNumber);
            this.onClickListener = onClickListener;
            this.onLongClickListener = onLongClickListener;
        }

        /**
         * Fixed when the holder is built; when null, clicks on the card do nothing.
         */
        AdapterClickListener<AssetContract> onClickListener;

        AdapterClickListener<AssetContract> onLongClickListener;


        /**
         * Bind an asset to the ViewHolder
         *
         * @param asset asset
         */
        public void bind(AssetContract asset, FragmentActivity activity) {
            // Runs on every bind, which happens each time a row scrolls into view, so this debug
            // log repeats for the same asset.
            Log.d("AssetAdapter", "bind: " + JSONHelper.toStringMap(asset));

            try {
                // The card background is cast to GradientDrawable and given a 2 px primary stroke
                // on a white fill; any exception here is logged and reported, and the rest of the
                // bind still runs.
                GradientDrawable gd = (GradientDrawable) lAsset.getBackground();
                int strokeColor = ContextCompat.getColor(OpenItemSDK.getContext(), R.color.colorPrimary);
                gd.setStroke(2, strokeColor);
                gd.setColor(Color.WHITE);
            } catch (Exception ex) {
                Crashlytics.getInstance().log("Failed to Set the Support Tickets Color.");
                Crashlytics.getInstance().recordException(ex);
            }

            // Bind the data to our view holder.
            if (!StringHelper.isNullOrEmpty(asset.realmGet$Barcode())) {
                // Reached only when the barcode is non-empty, which adds a label, e.g. type "Bike"
                // shows as "Type: Bike"; without a barcode the type text appears bare.
                tvType.setText(String.format("%s: %s", "Type", asset.realmGet$Type()));
            } else {
                tvType.setText(asset.realmGet$Type());
            }

            // For pets a non-empty AssetName wins over Make; a pet with no name falls back to
            // Make, and the row is hidden when neither has text.
            if ("Pet".equalsIgnoreCase(asset.realmGet$MajorCategory()) && !StringHelper.isNullOrEmpty(asset.realmGet$AssetName())) {
                tvMake.setText(asset.realmGet$AssetName());
                tvMake.setVisibility(View.VISIBLE);
            } else if (!StringHelper.isNullOrEmpty(asset.realmGet$Make())) {
                tvMake.setText(asset.realmGet$Make());
                tvMake.setVisibility(View.VISIBLE);
            } else {
                tvMake.setVisibility(View.GONE);
            }

            if (!StringHelper.isNullOrEmpty(asset.realmGet$Colour())) {
                // The stored colour name is converted to friendly text before the "Colour: "
                // prefix, and this text is shown for every category, pets included.
                String colourString = String.format("Colour: %s", StringHelper.camelCaseToFriendlyString(asset.realmGet$Colour()));
                // Pets get the colour text but no swatch.
                if (!"Pet".equalsIgnoreCase(asset.realmGet$MajorCategory())) {
                    int assetColour = getColour(asset);
                    // mutate() gives this swatch its own drawable state, so recolouring it does
                    // not recolour other rows that share the same background resource.
                    GradientDrawable gd = (GradientDrawable) vColour.getBackground().mutate();

                    // A white swatch gets a 1 px primary outline so it stands out against the
                    // white card; other colours get none.
                    if ("white".equalsIgnoreCase(asset.realmGet$Colour())) {
                        int strokeColor = ContextCompat.getColor(OpenItemSDK.getContext(), R.color.colorPrimary);
                        gd.setStroke(1, strokeColor);
                    } else {
                        // Width 0 clears an outline left by a white asset previously bound to this
                        // recycled holder.
                        gd.setStroke(0, Color.TRANSPARENT);
                    }
                    gd.setColor(assetColour);
                    vColour.setVisibility(View.VISIBLE);
                } else {
                    vColour.setVisibility(View.GONE);
                }
                tvColour.setText(colourString);
                tvColour.setVisibility(View.VISIBLE);
            } else {
                tvColour.setVisibility(View.GONE);
            }

            if (asset.realmGet$PurchaseDate() != null) {
                String purchaseDateString = String.format("Date added: %s", DateHelper.getCaseFormattedDate(asset.realmGet$PurchaseDate()));
                tvPurchaseDate.setText(purchaseDateString);
                tvPurchaseDate.setVisibility(View.VISIBLE);
            } else {
                tvPurchaseDate.setVisibility(View.GONE);
            }

            if (!StringHelper.isNullOrEmpty(asset.realmGet$SerialNumber())) {
                tvSerialNumber.setVisibility(View.VISIBLE);
                String serialNumber = String.format("Serial Number: %s", asset.realmGet$SerialNumber());
                tvSerialNumber.setText(serialNumber);
            } else {
                tvSerialNumber.setVisibility(View.GONE);
            }


            // Set again on every bind so the lambda captures the asset now shown, not the one the
            // recycled holder showed before.
            lAsset.setOnClickListener(view -> {
                if (onClickListener != null) {
                    onClickListener.onClick(asset);
                }
            });

            lAsset.setOnLongClickListener(view -> {

                if (onLongClickListener != null) {
                    onLongClickListener.onClick(asset);
                }

                // Returning true consumes the long press, so the plain click listener does not
                // also fire for it.
                return true;
            });

            // Both a null guid and the literal text "null" count as no photo. Only GolfCart and
            // Pet have a placeholder image; other categories show none.
            if (asset.realmGet$PhotoGuid() == null || asset.realmGet$PhotoGuid().equals("null")) {
                // These category checks are case-sensitive, while the "Pet" checks earlier in bind
                // ignore case.
                if ("GolfCart".equals(asset.realmGet$MajorCategory())) {
                    Glide.with(activity)
                            .load(R.drawable.golf_cart_solid)
                            .into(ivAsset);
                } else if ("Pet".equals(asset.realmGet$MajorCategory())) {
                    Glide.with(activity)
                            .load(R.drawable.paw_solid)
                            .into(ivAsset);
                } else {
                    // Clears any image still showing from this holder's previous asset and cancels
                    // its pending load.
                    Glide.with(activity).clear(ivAsset);
                }
            } else {
                // Built from the API base URL for the image handler plus two query parameters,
                // e.g. guid "abc" ends in "?DrawImageType=Photo&PhotoGuid=abc".
                String imageUrl = String.format("%s?DrawImageType=Photo&PhotoGuid=%s", APIHelper.getBaseUrlWithPathString("/Data/Image.ashx"), asset.realmGet$PhotoGuid());
                Glide.with(activity)
                        .load(imageUrl)
                        .into(ivAsset);
            }
        }

        /**
         * Static, so it needs no holder instance; the swatch colour comes from a lookup keyed by
         * both major category and colour name.
         */
        public static int getColour(AssetContract assetContract) {
            return ColourHelper.getLookupColour(assetContract.realmGet$MajorCategory(), assetContract.realmGet$Colour());
        }

    }
}
