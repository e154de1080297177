/*
 * Checks how HtmlImageGetter resolves img sources when HTML goes through OptionsBuilder.buildHtml.
 * A base64 data URI is decoded into a drawable whose bounds match the image. The source "poiType"
 * gives the bitmap handed to the getter, or a 1 by 1 placeholder when that bitmap is null.
 */
package de.valrovik.lib.info;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;

import de.valrovik.TestSupport;
import de.valrovik.lib.OptionsBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HtmlImageGetterTest {

    /**
     * Each call builds the whole text again with a new getter. The index counts ImageSpans in
     * document order, so 1 picks the second img, the poiType one.
     */
    private static Drawable image(final Bitmap poiType, final String html, final int index) {
        final Spanned text = (Spanned) OptionsBuilder.buildHtml(html, new HtmlImageGetter(TestSupport.app(), poiType), null);
        return text.getSpans(0, text.length(), ImageSpan.class)[index].getDrawable();
    }

    @Test
    public void decodesBase64ImagesAndGivesThePoiTypeIcon() throws Exception {
        final String png = Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/sample/images/tower.png")), Base64.NO_WRAP);
        final Bitmap icon = BitmapFactory.decodeFile("stubs/sample/icons/sight.png");
        final String html = "<img src=\"data:image/png;base64," + png + "\"><img src=\"poiType\">";
        // The decoded data image keeps bounds of 32 by 48, while the poiType icon below is given
        // bounds of 16 by 16.
        assertEquals(new Rect(0, 0, 32, 48), image(icon, html, 0).getBounds());
        final Drawable type = image(icon, html, 1);
        // assertSame proves the getter wraps the very bitmap it was given rather than a decoded
        // copy.
        assertSame(icon, ((BitmapDrawable) type).getBitmap());
        assertEquals(new Rect(0, 0, 16, 16), type.getBounds());

        // With no bitmap the second img still yields a span, so the text keeps its place. The span
        // holds a non-bitmap drawable with 1 by 1 bounds.
        final Drawable none = image(null, html, 1);
        assertEquals(new Rect(0, 0, 1, 1), none.getBounds());
        assertTrue(!(none instanceof BitmapDrawable));
    }
}
