/*
 * Clickable text span for one link, classed as web, e-mail, phone or audio. Static factories
 * derive the display text and the link target, and the constructor parses the target into a Uri,
 * adding an http, mailto or tel scheme where it is missing. A click only forwards the span to the
 * listener set with setListener; LinkListener also declares onLinksFound for reporting a batch of
 * spans.
 */
package de.valrovik.lib.info;

import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LinkSpan extends ClickableSpan {

    public enum LinkKind {
        WEB, EMAIL, PHONE, AUDIO
    }

    public interface LinkListener {
        void onLinkClicked(final LinkSpan link);

        void onLinksFound(final List<LinkSpan> links);
    }


    private final static Pattern trailingNoisePattern = Pattern.compile("[^#0-9]+$");

    private final static Pattern phoneSuffixPattern = Pattern.compile(Pattern.quote("(0)"));

    private final static Pattern phoneStripPattern = Pattern.compile("[-()\\s/]");


    private final LinkKind kind;

    private final String text;

    private final Uri uri;

    private LinkListener listener;


    private LinkSpan(final LinkKind kind, final String text, final String link) {
        this.kind = kind;
        this.text = text;
        this.uri = Uri.parse(buildUri(kind, link));
        this.listener = null;
    }


    /**
     * "label|target" splits at the first '|'; with no '|', or with '|' first or last, the whole
     * string is both label and target. E.g. "Intro|intro.mp3" gives text "Intro" and target
     * "intro.mp3".
     */
    public static LinkSpan ofAudio(final String link) {
        final String[] labelLink = {link, link};
        final int pos = link.indexOf('|');
        if ((pos > 0) && (pos < (link.length() - 1))) {
            labelLink[0] = link.substring(0, pos);
            labelLink[1] = link.substring(pos + 1);
        }

        return new LinkSpan(LinkKind.AUDIO, labelLink[0], labelLink[1]);
    }


    public static LinkSpan ofEmail(final String link) {
        return new LinkSpan(LinkKind.EMAIL, link, link);
    }


    /**
     * The display text keeps the original formatting; only the URI uses the normalized number.
     */
    public static LinkSpan ofPhone(final String link) {
        return new LinkSpan(LinkKind.PHONE, link, normalizePhone(link));
    }


    public static LinkSpan ofWeb(final String link) {
        return new LinkSpan(LinkKind.WEB, link, link);
    }


    /**
     * E.g. "+49 (0)30 123-45 (office)" loses " (office)", then "(0)", then spaces and dashes,
     * giving "+493012345".
     */
    private static String normalizePhone(final String link) {
        // strip trailing text that is neither a digit nor '#'
        final String shortLink = trailingNoisePattern.matcher(link).replaceAll("");

        // remove the "(0)" trunk prefix
        final String phone = phoneSuffixPattern.matcher(shortLink).replaceAll("");

        // remove common format separators
        return phoneStripPattern.matcher(phone).replaceAll("");
    }


    private boolean startsWithAny(final String link, final String... prefixes) {
        final String linkLC = link.toLowerCase(Locale.US);
        for (final String prefix : prefixes) {
            if (linkLC.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }


    private String buildUri(final LinkKind kind, final String link) {
        switch (kind) {
            case WEB:
                return startsWithAny(link, "http://", "https://")
                        ? link
                        : "http://" + link;

            case EMAIL:
                return startsWithAny(link, "mailto:")
                        ? link
                        : "mailto:" + link;

            case PHONE:
                return startsWithAny(link, "tel:")
                        ? link
                        : "tel:" + link;
        }

        return link;
    }


    public String getText() {
        return text;
    }


    public LinkKind getKind() {
        return kind;
    }


    public Uri getUri() {
        return uri;
    }


    public void setListener(final LinkListener listener) {
        this.listener = listener;
    }


    /**
     * Without a listener a click does nothing.
     */
    @Override
    public void onClick(final View widget) {
        if (listener != null) {
            listener.onLinkClicked(this);
        }
    }

}
