/*
 * Plays one music or sound track at a time from the /audio/ resources through the MIDP media API,
 * using a shared instance obtained from getInstance. play releases the current player through stop
 * before building the new one. setVolume adjusts the live VolumeControl and stops playback at
 * zero. It also restarts a track that was requested while the volume was zero.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

    private MusicPlayer()
    {
        playing = false;
        volume = 100;
    }

    public static MusicPlayer getInstance()
    {
        if(mp == null)
            mp = new MusicPlayer();
        return mp;
    }

    public final void setVolume(int newVolume)
    {
        if(newVolume == 0)
        {
            stop();
            volume = 0;
        } else
        {
            // Resuming happens only when the volume was zero and a track name is still held, which
            // is the case after play was called while muted; setVolume(0) itself clears
            // currentTrack through stop.
            boolean resume = volume == 0;
            volume = newVolume;
            if(vc != null)
                vc.setLevel(volume);
            else
            if(resume && currentTrack != null)
                play(currentTrack, count);
        }
    }

    public final void play(String s, int count)
    {
        // The playing flag rejects a nested call while a player is being set up, and a repeat
        // request for the track that already has a player is ignored so it does not restart.
        if(playing || player != null && currentTrack.equals(s))
        {
            return;
        } else
        {
            playing = true;
            stop();
            currentTrack = s;
            this.count = count;
            // While muted, the track name and loop count are kept so setVolume can resume them,
            // but no player is created.
            if(volume <= 0)
            {
                playing = false;
                return;
            }
            try
            {
                InputStream mis = getClass().getResourceAsStream("/audio/" + s);
                // The type is chosen by whether the name contains .mid anywhere; every other name
                // is opened as WAV.
                if(s.indexOf(".mid") >= 0)
                    player = Manager.createPlayer(mis, "audio/midi");
                else
                    player = Manager.createPlayer(mis, "audio/x-wav");
                // Walks the player through realize and prefetch before starting; the VolumeControl
                // is fetched only after realizing.
                if(player.getState() == Player.UNREALIZED)
                    player.realize();
                if(player.getState() == Player.REALIZED)
                    player.prefetch();
                vc = (VolumeControl)player.getControl("VolumeControl");
                vc.setLevel(volume);
                // count follows Player.setLoopCount, so -1 repeats without end.
                player.setLoopCount(count);
                player.start();
            }
            catch(Exception e)
            {
                // A failure anywhere in setup releases what was created and clears currentTrack,
                // so a later request for the same name is not skipped.
                stop();
            }
            playing = false;
            return;
        }
    }

    public final void stop()
    {
        currentTrack = null;
        vc = null;
        try
        {
            // With no player, the getState call throws and the catch swallows the exception, so
            // stop can be called when nothing is loaded.
            if(player.getState() == Player.STARTED)
                player.stop();
            if(player.getState() == Player.PREFETCHED)
                player.deallocate();
            player.close();
        }
        catch(Exception exception) { }
        player = null;
        System.gc();
    }

    private static MusicPlayer mp;
    private Player player;
    private VolumeControl vc;
    private boolean playing;
    private int volume;
    public String currentTrack;
    private int count;
}
