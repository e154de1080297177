package de.valrovik.lib;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds option lists and formatted texts from resources.
 */
public final class OptionsBuilder {

    private OptionsBuilder() {
    }


    /**
     * Lists the texts of an array of string resources, leaving out the disabled ones.
     *
     * @param arrayRes array whose items are string resources
     * @param enabled  string resource -> shown; a missing entry counts as enabled
     * @param ids      filled with shown index -> string resource
     * @return the texts shown
     */
    public static CharSequence[] build(final Resources resources, final int arrayRes,
                                       final SparseBooleanArray enabled, final SparseIntArray ids) {
        final TypedArray array = resources.obtainTypedArray(arrayRes);
        final List<CharSequence> texts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final int id = array.getResourceId(i, 0);
            if (enabled.get(id, true)) {
                ids.put(texts.size(), id);
                texts.add(resources.getText(id));
            }
        }
        array.recycle();
        return texts.toArray(new CharSequence[0]);
    }


    /**
     * @return the unit of the distances the native core writes into POI texts: meters
     */
    public static CharSequence getDistanceUnit(final Resources resources) {
        return "m";
    }


    public static CharSequence buildHtml(final String html, final Html.ImageGetter imageGetter,
                                         final Html.TagHandler tagHandler) {
        return Html.fromHtml(html, imageGetter, tagHandler);
    }

}
