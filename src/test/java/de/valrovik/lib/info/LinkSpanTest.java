/*
 * Checks the LinkSpan factories, each of which turns raw text into a URI of its own kind, and
 * checks that onClick hands the span to the registered LinkListener.
 */
package de.valrovik.lib.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkSpanTest {

    @Test
    public void buildsLinksOfEachKindAndReportsAClick() {
        // ofPhone keeps only the plus and the digits and drops the bracketed trunk zero and the
        // trailing note. "+49 (0) 5331 / 123-45 (Info)" becomes +49 5331 12345, that is
        // tel:+49533112345.
        final LinkSpan phone = LinkSpan.ofPhone("+49 (0) 5331 / 123-45 (Info)");
        assertEquals(LinkSpan.LinkKind.PHONE, phone.getKind());
        assertEquals("tel:+49533112345", phone.getUri().toString());

        // A bare host gets an http scheme, while an address that already has a scheme stays as
        // given.
        assertEquals("http://www.host.example", LinkSpan.ofWeb("www.host.example").getUri().toString());
        assertEquals("https://host.example/a", LinkSpan.ofWeb("https://host.example/a").getUri().toString());
        assertEquals("mailto:info@host.example", LinkSpan.ofEmail("info@host.example").getUri().toString());

        // Audio text splits at the bar into a label and an address. Without a bar, the address
        // doubles as the label.
        final LinkSpan audio = LinkSpan.ofAudio("Intro|https://host.example/a.mp3");
        assertEquals("Intro", audio.getText());
        assertEquals("https://host.example/a.mp3", audio.getUri().toString());
        assertEquals("https://host.example/b.mp3", LinkSpan.ofAudio("https://host.example/b.mp3").getText());

        final List<LinkSpan> clicked = new ArrayList<>();
        audio.setListener(new LinkSpan.LinkListener() {
            @Override
            public void onLinkClicked(final LinkSpan link) {
                clicked.add(link);
            }

            @Override
            public void onLinksFound(final List<LinkSpan> links) {
            }
        });
        // A null view is accepted, and the listener receives the clicked span itself.
        audio.onClick(null);
        assertSame(audio, clicked.get(0));
    }

}
