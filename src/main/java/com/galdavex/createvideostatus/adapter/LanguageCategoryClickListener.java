package com.galdavex.createvideostatus.adapter;

import android.content.Intent;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.SearchVideoActivity;
import com.galdavex.createvideostatus.ads.AdManager;

/**
 * Runs once AdManager is done with a category click. It opens SearchVideoActivity for the
 * holder's category, passing its name as the search query and the title.
 */
class LanguageCategoryClickListener implements AdManager.AdCallback {
    final LanguageAdapter.LanguageHolder holder;

    LanguageCategoryClickListener(LanguageAdapter.LanguageHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onComplete() {
        Intent intent = new Intent(holder.adapter.activity, SearchVideoActivity.class);
        intent.putExtra("searchQuery", holder.adapter.languages.get(holder.getAdapterPosition()).getName());
        intent.putExtra("title", holder.adapter.languages.get(holder.getAdapterPosition()).getName());
        intent.putExtra("searchFrom", "Home");
        holder.adapter.activity.startActivity(intent);
        holder.adapter.activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }
}
