/*
 * Supplies drawables for images referenced in HTML rendered through Android's Html class. Sources
 * containing "base64," are decoded inline, the name "poiType" returns a prebuilt drawable of the
 * POI type bitmap, and any other source gives null. The constructor derives a width cap and an
 * upscale factor from the display metrics, and createDrawable applies both when sizing each
 * bitmap; a missing or undecodable bitmap becomes a transparent 1x1 placeholder.
 */
package de.valrovik.lib.info;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;

import de.valrovik.lib.R;

public class HtmlImageGetter implements Html.ImageGetter {

    private final static Drawable placeholder = new PlaceholderDrawable();

    private final Resources resources;

    private final Drawable poiTypeDrawable;

    private final int maxWidth;

    private final int sampleScale;


    /**
     * maxWidth is the smaller of the screen width and text_width_max. sampleScale is
     * floor(density)+1, capped by the shorter capped screen side divided by 160 (at least 1). E.g.
     * density 2.75 on a 1080x1920 screen with a 1200 px cap gives min(3, 1080/160 = 6) = 3.
     */
    public HtmlImageGetter(final Context context, final Bitmap poiTypeBitmap) {
        final Resources rs = context.getResources();

        final DisplayMetrics displayMetrics = rs.getDisplayMetrics();
        final int maxWidth = rs.getDimensionPixelSize(R.dimen.text_width_max);

        final int screenWidth = Math.min(displayMetrics.widthPixels, maxWidth);
        final int screenHeight = Math.min(displayMetrics.heightPixels, maxWidth);

        final int sampleScale;
        if (displayMetrics.density < 1f) {
            sampleScale = 1;
        } else {
            sampleScale = (int) Math.floor(displayMetrics.density);
        }

        final int maxBitmapScale = Math.max(1, Math.min(screenWidth, screenHeight) / 160);

        this.resources = rs;
        this.maxWidth = screenWidth;
        this.sampleScale = Math.min(sampleScale + 1, maxBitmapScale);
        this.poiTypeDrawable = createDrawable(poiTypeBitmap, 1);
    }


    /**
     * Scales by an integer factor without filtering. If factor times width (counted as at least
     * 160 px) exceeds maxWidth, the factor drops to maxWidth / width, never below 1. E.g. a 400 px
     * image at scale 3 with maxWidth 1080 gets 1080/400 = 2, so bounds 800 px wide.
     */
    private final Drawable createDrawable(final Bitmap bitmap, final int scale) {
        if (bitmap == null) {
            return placeholder;
        }

        final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setFilterBitmap(false);

        int intrinsicWidth = Math.max(drawable.getIntrinsicWidth(), 160);

        int newScale = scale;
        if (newScale * intrinsicWidth > this.maxWidth) {
            newScale = Math.max(1, this.maxWidth / intrinsicWidth);
        }

        drawable.setBounds(0, 0, newScale * drawable.getIntrinsicWidth(), newScale * drawable.getIntrinsicHeight());
        return drawable;
    }


    /**
     * decodeByteArray returns null for bytes it cannot decode, which createDrawable turns into the
     * placeholder.
     */
    protected Drawable decodeDrawable(final byte[] data) {
        return createDrawable(BitmapFactory.decodeByteArray(data, 0, data.length), this.sampleScale);
    }


    @Override
    public Drawable getDrawable(final String source) {
        // Everything after the first "base64," is decoded, so a data URI works whatever media type
        // it names.
        final String base64Prefix = "base64,";

        final int idx = source.indexOf(base64Prefix);
        if (idx >= 0) {
            final int offset = idx + base64Prefix.length();
            return decodeDrawable(Base64.decode(source.substring(offset), Base64.DEFAULT));
        }

        if (source.equals("poiType")) {
            return poiTypeDrawable;
        }

        return null;
    }


    /**
     * Fully transparent with 1x1 bounds, so a missing image takes almost no space in the text.
     */
    private static class PlaceholderDrawable extends ColorDrawable {

        public PlaceholderDrawable() {
            super(0);
            setBounds(0, 0, 1, 1);
        }

    }

}
