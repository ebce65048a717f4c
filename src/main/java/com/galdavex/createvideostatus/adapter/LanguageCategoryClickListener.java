package com.galdavex.createvideostatus.adapter;

import android.content.Intent;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.LanguageSearchActivity;
import com.galdavex.createvideostatus.ads.AdManager;

/**
 * Runs once AdManager is done with a category click. It opens LanguageSearchActivity for the
 * holder's language, passing its id, title and isLang flag as extras.
 */
class LanguageCategoryClickListener implements AdManager.AdCallback {
    final LanguageAdapter.LanguageHolder holder;

    LanguageCategoryClickListener(LanguageAdapter.LanguageHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onComplete() {
        Intent in1 = new Intent(holder.adapter.activity, LanguageSearchActivity.class);
        in1.putExtra("id", holder.adapter.languages.get(holder.j()).getUniqueId());
        in1.putExtra("title", holder.adapter.languages.get(holder.j()).getName());
        in1.putExtra("isLang", holder.adapter.languages.get(holder.j()).getIsLang());
        holder.adapter.activity.startActivity(in1);
        holder.adapter.activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }
}
