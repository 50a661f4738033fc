import static org.junit.Assert.*;

import org.junit.Test;

/** Frames and modules of the animated sprites the pitch, the players and the fonts draw with. */
public class SpriteTest {

    // one animation of two frames, two modules a frame: module 0 shows entry 0, module 1 entry 1
    private static Sprite sprite() {
        byte[] frames = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
        Sprite sprite = new Sprite(2, frames, new short[]{0, 2});
        sprite.moduleData[0] = new byte[]{5, 6};
        sprite.moduleData[1] = new byte[]{9, 9, 7, 8};
        return sprite;
    }

    @Test
    public void restartingTheAnimationShowsItsFirstFrame() {
        Sprite sprite = sprite();
        sprite.start(0, 1);
        sprite.advance();
        assertEquals(8, sprite.frameOffset);
        sprite.start(0, 1);
        assertEquals(0, sprite.frame);
        assertEquals(0, sprite.frameOffset);
    }

    @Test
    public void sourceSizeIsReadFromTheGivenModule() {
        Sprite sprite = sprite();
        sprite.start(0, 1);
        assertEquals(7, sprite.getWidthAt(1, 1));
        assertEquals(8, sprite.getHeightAt(1, 1));
        assertEquals(5, sprite.getWidthAt(0, 1));
    }
}
