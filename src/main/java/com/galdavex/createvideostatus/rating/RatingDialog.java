/*
 * Builds and shows the rating prompt: a custom layout with an animated rate image and an
 * underlined Maybe Later link. Tapping the image opens the store chosen by the holder and turns
 * the prompt off. Tapping the link records a reminder time. Both paths dismiss the dialog.
 */
package com.galdavex.createvideostatus.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.custom.CustomTextView;

/** A class containing the setup for the {@link AlertDialog} that allows users to rate the app. */
final class RatingDialog {

  public static void showRatingDialog(final Activity activity, final RatingListenerHolder holder) {
    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

    final LayoutInflater inflater = activity.getLayoutInflater();
    View alertDialogView = inflater.inflate(R.layout.custom_dialog, null);
    alertDialogBuilder.setView(alertDialogView);

    final AlertDialog alertDialog = alertDialogBuilder.create();
    // Clears the window's default background so only the inflated layout is drawn; getWindow() is
    // read after create(), once the window exists.
    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    ImageView ratingAppButton = alertDialogView.findViewById(R.id.iv_rating);
    CustomTextView tv_later = alertDialogView.findViewById(R.id.tv_later);
    tv_later.setText(Html.fromHtml("<u>Maybe Later</u>"));
    Glide.with(activity).asGif().load(R.raw.ic_rating).into(ratingAppButton);

    ratingAppButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent;
        // Any store other than GOOGLEPLAY, which today means only AMAZON, takes the else branch.
        if (holder.getStore() == StoreType.GOOGLEPLAY) {
          intent = StoreIntents.createGooglePlayIntent(activity);
        } else {
          intent = StoreIntents.createAmazonIntent(activity);
        }
        activity.startActivity(intent);
        // shouldShowRating requires AppUtils.isPromptEnabled, so this call stops later prompts
        // unless forced is set.
        AppUtils.setPromptEnabled(activity, false);
        alertDialog.dismiss();
      }
    });

    tv_later.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // isReminderDue measures reminderDays from this stored time, so the next prompt is
        // postponed.
        AppUtils.setRemindTime(activity);
        alertDialog.dismiss();
      }
    });
    alertDialog.show();
  }
}
