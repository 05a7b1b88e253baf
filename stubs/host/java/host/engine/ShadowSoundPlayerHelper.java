/*
 * Speech engine stand-in: the native side of the project's SoundPlayerHelper, which reports the
 * player's progress to the engine's Player.
 */
package host.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.yandex.speechkit.internal.SoundPlayerHelper", isInAndroidSdk = false)
public class ShadowSoundPlayerHelper {

    private static Player player(long handle) {
        Object player = Engine.get(handle);
        return player instanceof Player ? (Player) player : null;
    }

    @Implementation
    protected void call_onPlayingDone(long cAudioPlayer) {
        Player player = player(cAudioPlayer);
        if (player != null) {
            player.playingDone();
        }
    }

    @Implementation
    protected void call_onMarkerReached(long cAudioPlayer) {
        Player player = player(cAudioPlayer);
        if (player != null) {
            player.markerReached();
        }
    }

    @Implementation
    protected void call_onPlayerError(long cAudioPlayer, int errorCode) {
        Player player = player(cAudioPlayer);
        if (player != null) {
            player.playerError(errorCode);
        }
    }
}
