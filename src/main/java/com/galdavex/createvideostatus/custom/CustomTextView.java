/*
 * Text view that, when inflated with attributes, sets its typeface from the customFont attribute,
 * loading fonts/<name> from the app's assets, or TemplateUtils' REGULAR font when the attribute is
 * absent.
 */
package com.galdavex.createvideostatus.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.TemplateUtils;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(attrs);
    }


    private void applyCustomFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = typedArray.getString(R.styleable.CustomTextView_customFont);
            // A name with no matching file under assets/fonts makes createFromAsset throw, so the
            // view fails to inflate.
            Typeface customFont = fontName != null ? Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName) : TemplateUtils.loadFont(getContext(), TemplateUtils.FontStyle.REGULAR);
            setTypeface(customFont);
            typedArray.recycle();
        }
    }
}
