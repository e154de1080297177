/*
 * Called by Html for tags it does not know. On each opening distance tag it appends the distance
 * formatted from the held PoiRowInfo, which must have a POI set at that moment.
 */
package de.valrovik.lib.info;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Writes the POI's distance from the position at each {@code <distance/>} tag.
 */
public class DetailsTagHandler implements Html.TagHandler {

    private final PoiRowInfo details;


    public DetailsTagHandler(final PoiRowInfo details) {
        this.details = details;
    }


    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output,
                          final XMLReader xmlReader) {
        if (opening && tag.equalsIgnoreCase("distance")) {
            output.append(details.getDistance());
        }
    }

}
