/*
 * Base row holder for the settings list; bind receives the Setting whose row it shows.
 */
package com.galvanix.accesscontrol.modules.settings.options;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SettingViewHolder extends RecyclerView.ViewHolder {

    public SettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Setting setting);
}
