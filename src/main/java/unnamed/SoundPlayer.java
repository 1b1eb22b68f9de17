/*
 * Plays the pages of Scheduler as MMAPI players. decode turns audio bytes into a Player, showPage
 * realizes and prefetches it, onPageChanged rewinds it, starts it and records activePage, and
 * releasePage stops and closes it. activePage is -1 when nothing plays, and setScale, releasePage
 * and isPlaying check it first. onChange vibrates the display instead of playing sound.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Scheduler {

    SoundPlayer() {
        // Scans all supported content types; wavSupported is set only if audio/x-wav is listed.
        String[] contentTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < contentTypes.length; ++i) {
            if (contentTypes[i].equals("audio/x-wav")) {
                wavSupported = true;
                return;
            }
        }
    }

    public final void setScale(int volume) {
        super.setScale(volume);

        Player player = null;
        // activePage is -1 when no player is active, so only a running player's volume is changed.
        if (activePage == -1) {
            return;
        }

        player = (Player) getCurrentPage();
        if (player == null) {
            return;
        }

        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        volumeControl.setLevel(getVolume());
    }

    protected final Object decode(byte[] audioData) {
        String mimeType = null;

        // The first byte picks the MIME type; any other first byte gives no player.
        switch (audioData[0]) {
            case 35: // '#'
                mimeType = "audio/amr";
                break;

            case 77: // 'M'
                mimeType = "audio/midi";
                break;

            case 82: // 'R'
                if (wavSupported) {
                    mimeType = "audio/x-wav";
                } else {
                    mimeType = "audio/wav";
                }
                break;

            default:
                break;
        }
        if (mimeType == null) {
            return null;
        }
        ByteArrayInputStream input = null;
        Player player = null;
        try {
            input = new ByteArrayInputStream(audioData);
            // A failed createPlayer is ignored and null is returned.
            player = Manager.createPlayer(input, mimeType);
            input.close();
        } catch (Exception ex) {
        }
        return player;
    }

    public final void showPage(int pageIndex) {
        super.showPage(pageIndex);

        try {
            Player player = (Player) getCurrentPage();
            // Realizing and prefetching here prepares the player so onPageChanged only has to
            // start it; a prefetch failure still keeps the realized player.
            player.realize();
            try {
                player.prefetch();
            } catch (Exception e) {
            }
        } catch (Exception ex) {
        }
    }

    protected final void onPageChanged(int newPage) {
        Player player = null;
        if ((player = (Player) getCurrentPage()) == null) {
            return;
        }

        try {
            // Loop count and media time are set before each start, so a page change always replays
            // from the beginning.
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
        } catch (Exception e) {
        }

        try {
            player.start();
            // activePage is updated only after start succeeds, so a failed start leaves the previous
            // state.
            activePage = newPage;
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(getVolume());
        } catch (Exception e) {
        }
    }

    protected final void releasePage(int pageIndex) {
        Player player = null;
        if (activePage == -1) {
            return;
        }

        player = (Player) getCurrentPage();
        if (player == null) {
            return;
        }

        try {
            // The player is stopped, then deallocated, then closed, which frees its resources in
            // order.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            player.close();
            currentPage = null;
        } catch (Exception e) {
            // If releasing throws, activePage is not reset, so the player still counts as active.
            return;
        }
        activePage = -1;
    }

    public final void onChange(int millis) {
        // Vibrates for millis milliseconds on the display of CharCodec.midlet.
        Display.getDisplay(CharCodec.midlet).vibrate(millis);
    }

    protected final boolean isPlaying() {
        Player player = null;
        if (activePage == -1) {
            return false;
        }
        player = (Player) getCurrentPage();

        // Only a STARTED player counts; a prefetched or stopped one gives false.
        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
}
