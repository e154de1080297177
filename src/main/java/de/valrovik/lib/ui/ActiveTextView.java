package de.valrovik.lib.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Patterns;

import androidx.appcompat.widget.AppCompatTextView;

import de.valrovik.lib.info.LinkSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view whose links (the text's URL spans, and web addresses, e-mail addresses and phone
 * numbers written in it) become clickable LinkSpans reporting to the link listener.
 */
public class ActiveTextView extends AppCompatTextView {

    private static final Pattern AUDIO_URL = Pattern.compile(".*\\.(mp3|ogg|m4a|wav)([?#].*)?");

    /** A number dialled with "+" or a leading 0, of five digits at least (fewer are none, as Linkify). */
    private static final Pattern DIALLED = Pattern.compile("[+0]\\D*(\\d\\D*){4,}");

    /** Patterns.PHONE with "/" among the separators, as in "08031 / 555-12". */
    private static final Pattern PHONE =
            Pattern.compile("(\\+[0-9]+[- .]*)?(\\([0-9]+\\)[- .]*)?([0-9][0-9\\- ./]+[0-9])");

    private LinkSpan.LinkListener listener;


    public ActiveTextView(final Context context) {
        this(context, null);
    }


    public ActiveTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }


    public void setOnLinkListener(final LinkSpan.LinkListener listener) {
        this.listener = listener;
    }


    @Override
    public void setText(final CharSequence text, final BufferType type) {
        final Spannable spannable = new SpannableString(text == null ? "" : text);
        final List<LinkSpan> links = new ArrayList<>();
        for (final URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            final int start = spannable.getSpanStart(span);
            final int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            addLink(spannable, links, ofUrl(span.getURL()), start, end);
        }
        // e-mail first: the web address pattern matches an e-mail address's domain
        final Matcher email = Patterns.EMAIL_ADDRESS.matcher(spannable);
        while (email.find()) {
            addLink(spannable, links, LinkSpan.ofEmail(email.group()), email.start(), email.end());
        }
        final Matcher web = Patterns.WEB_URL.matcher(spannable);
        while (web.find()) {
            addLink(spannable, links, LinkSpan.ofWeb(web.group()), web.start(), web.end());
        }
        final Matcher phone = PHONE.matcher(spannable);
        while (phone.find()) {
            if (DIALLED.matcher(phone.group()).matches()) {
                addLink(spannable, links, LinkSpan.ofPhone(phone.group()), phone.start(), phone.end());
            }
        }
        if (listener != null) {
            listener.onLinksFound(links);
        }
        super.setText(spannable, type);
    }


    private static LinkSpan ofUrl(final String url) {
        final String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("mailto:")) {
            return LinkSpan.ofEmail(url.substring(7));
        } else if (lower.startsWith("tel:")) {
            return LinkSpan.ofPhone(url.substring(4));
        } else if (AUDIO_URL.matcher(lower).matches()) {
            return LinkSpan.ofAudio(url);
        }
        return LinkSpan.ofWeb(url);
    }


    /**
     * Spans the link over start..end unless a link already covers part of it.
     */
    private void addLink(final Spannable text, final List<LinkSpan> links, final LinkSpan link,
                         final int start, final int end) {
        if (text.getSpans(start, end, LinkSpan.class).length == 0) {
            link.setListener(listener);
            text.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            links.add(link);
        }
    }

}
