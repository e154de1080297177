package de.valrovik.lib.ui;

import android.content.Intent;

import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.LinkSpan;

import java.util.List;

/**
 * Opens a clicked link: a web page is viewed, an e-mail address written to, a phone number dialled,
 * and audio played through the app's player, with the busy indicator shown until it starts.
 */
public class LinkListener implements LinkSpan.LinkListener {

    private BusyIndicator indicator;


    public void setIndicator(final BusyIndicator indicator) {
        this.indicator = indicator;
    }


    @Override
    public void onLinkClicked(final LinkSpan link) {
        final AppServices services = ComponentRegistry.getAppServices();
        final String action;
        switch (link.getKind()) {
            case AUDIO:
                final BusyIndicator busy = indicator;
                if (busy != null) {
                    busy.show();
                }
                services.getVolumeController().play(link.getUri().toString(), busy == null ? null : busy::hide);
                return;
            case EMAIL:
                action = Intent.ACTION_SENDTO;
                break;
            case PHONE:
                action = Intent.ACTION_DIAL;
                break;
            default:
                action = Intent.ACTION_VIEW;
        }
        services.getContext().startActivity(
                new Intent(action, link.getUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }


    @Override
    public void onLinksFound(final List<LinkSpan> links) {
    }

}
