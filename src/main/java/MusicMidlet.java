/*
 * Runs the MIDlet and owns its single music Player. Construction makes the canvas and seeds the
 * random generator; the first startApp shows the canvas and starts its thread, and destroyApp
 * clears the thread reference. Tracks 0 to 9 are copied once into trackData by loadTrackData,
 * while tracks 10 and up are read from the "/0" resource each time playTrack starts them.
 * playTrack, resumeTrack and stopTrack share currentTrack and player, and the first two do nothing
 * unless MainCanvas.STATE_FLAGS[6] is 1.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MusicMidlet extends MIDlet {

    public static Display display;
    public static MainCanvas canvas;
    private static Thread thread;

    // Offset/length pairs of each track inside the resource data
    private static final int[] trackTable = {
        5293,     455,
        5748,     429,
        6177,     476,
        6653,     280,
        6933,     175,
        7108,     193,
        7301,     416,
        7717,     128,
        7845,     102,
        7947,     104,
        8051,    4437,
        12488,   3148,
        15636,   1427,
        17063,    916,
        17979,   3023
    };

    /**
     * Holds tracks 0 to 9 back to back; their ten lengths sum to exactly 2758, so a track starts
     * at its table offset minus the first, e.g. track 2 at 6177 - 5293 = 884.
     */
    private static final byte[] trackData = new byte[2758];
    /**
     * -1 means no track; stopTrack resets it only for tracks 10 and up that are not playing, so
     * resumeTrack can restart a paused one.
     */
    private static int currentTrack = -1;
    private static Player player;
    /**
     * Blocks re-entry into playTrack while a player is being replaced.
     */
    private static boolean switching;

    public MusicMidlet() {
        display = Display.getDisplay( this );
        canvas = new MainCanvas( this );
        MathUtil.seedRandom( 2 );
    }

    public final void startApp() {
        // Only the first start creates the thread, so a later startApp leaves the running one
        // alone.
        if (thread == null) {
            display.setCurrent( canvas );
            (thread = new Thread( canvas )).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp( boolean unconditional ) {
        thread = null;
    }

    public static final int getCurrentTrack() {
        return currentTrack;
    }

    private static final Player createPlayer( int index, byte[] data, boolean isEmbedded ) {
        int offset;
        if (isEmbedded) {
            offset = 0;
        } else {
            offset = trackTable[index << 1] - trackTable[0];
        }

        // The first byte of a track tells its format
        String type;
        // The stream below skips this format byte; 0 selects MIDI and anything else AMR. A
        // creation failure returns null, so playTrack's realize call throws into its catch.
        if (data[offset] == 0) {
            type = "audio/midi";
        } else {
            type = "audio/amr";
        }

        try {
            return Manager.createPlayer( new ByteArrayInputStream( data, offset + 1, trackTable[( index << 1 ) + 1]), type );
        } catch (Throwable e) {
            return null;
        }
    }

    public static final void loadTrackData() {
        try {
            int pos = 0;
            // Copies the first ten table entries in order, matching the layout createPlayer
            // computes; a failing read is swallowed and leaves later tracks unwritten.
            for (int i = 0; i != 10; i++) {
                int idx = i << 1;
                int size = trackTable[idx + 1];
                System.arraycopy( MainCanvas.readBytes( trackTable[idx], size ), 0, trackData, pos, size );
                pos += size;
            }
        } catch (Throwable e) {
        }
    }

    public static final void playTrack( int index, boolean loop ) {
        if((MainCanvas.STATE_FLAGS[6] != 1) || ((MatchScreen.pendingScreen != -1 && MatchScreen.busy)))
            return;

        // While track 10, 9 or 11 is actually playing, requests are ignored, except that 10 may
        // give way to 11 and 9 may restart itself.
        if (((currentTrack == 10 && index != 11) ||
                (currentTrack == 9 && index != 9) ||
            (currentTrack == 11)) && 
            player != null && 
            player.getState() == Player.STARTED) {
            return;
        }

        if(switching) {
            return;
        }

        switching = true;
        try {
            if (player != null) {
                player.close();
                player = null;
            }
            // Tracks 10 and up are placed in MainCanvas.dataBuffer on demand, so they are read
            // from offset 0 there.
            if (index >= 10) {
                MainCanvas.openResource( "/0" );
                MainCanvas.loadDataBuffer( trackTable[index << 1], trackTable[( index << 1 ) + 1] );
                player = createPlayer( index, MainCanvas.dataBuffer, true );                
                MainCanvas.closeResource();
            } else {
                player = createPlayer( index, trackData, false );
            }

            player.realize();
            player.prefetch();
            // A loop count of -1 repeats without end; currentTrack changes only after realize and
            // prefetch succeed.
            if (!loop)
               player.setLoopCount( 1 );
            else
                player.setLoopCount( -1 );
            currentTrack = index;
            player.start();
        } catch (Throwable t) {
            System.out.println( "EXCEPTION " + index );
        }
        // Also reached after the catch, so a failed start does not block later calls.
        switching = false;
    }

    public static final void playTrack( int index ) {
        playTrack( index, false );
    }

    public static final void resumeTrack() {
        if(MainCanvas.STATE_FLAGS[6] != 1) 
            return;
        // Only tracks 10 and up resume; a missing player is rebuilt through playTrack, an existing
        // one just restarted.
        if (currentTrack >= 10) {
            if( null == player )
            {
                playTrack( currentTrack, false );
            } else try {
                if (Player.STARTED != player.getState())
                    player.start();
            } catch(Throwable t) {}
        }
    }

    public static final void stopTrack() {
        if (currentTrack < 0)
            return;
        if (currentTrack >= 10 && (player == null || Player.STARTED != player.getState()))
            currentTrack = -1;
        if( player != null )
        {
            if (player.getState() != Player.CLOSED)
            {
                player.close();
                player = null;
            }
        }
    }
}
