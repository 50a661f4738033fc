/*
 * Plays frame-based animations built from modules. animTable gives each animation's start offset
 * into frameData and its frame count, each frame holds 4 bytes per module, and moduleData holds
 * the source rectangles those bytes point to. Callers choose an animation with start, call advance
 * once per tick, and call draw for each module at the current frameOffset. A module's pixels come
 * either from one sheet image cut by rectangle (setImage) or from one image per rectangle
 * (setImages). The size and offset getters swap width and height for rotated entries and mirror
 * offsets as transform asks.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{
  // per frame entry: 3 flag bits and a 13-bit module index, then x and y offsets
  private byte[] frameData = null;
  /**
   * Holds two shorts per animation, indexed by animIndex: the frameData start offset, then the
   * frame count, read unsigned. A count of 0 marks an unusable animation.
   */
  private short[] animTable = null;
  private Image[] sheetImages = null;
  private Image[][] frameImages = null;

  // true when a module is cut out of one sheet image, false when it has its own images
  private boolean[] usesSheet = null;

  /**
   * Holds one row per module: 4 bytes per rectangle (source x, source y, width, height) for sheet
   * modules, or 2 bytes (width, height) otherwise. Rows are filled from outside the class and must
   * exist before draw or the size getters run.
   */
  byte[][] moduleData = null;

  /**
   * Counts calls since the last frame change, compared against frameDuration in advance.
   */
  private int tickCount = 0;
  int frameDuration = 0;
  int anchor = 20;
  int frame = 0;
  int animBase = -1;

  int moduleCount = 0;
  /**
   * A value of 1 loops and 2 holds on the last frame; any other value plays once and then switches
   * to 2.
   */
  private int playMode = 0;
  int animIndex = 0;
  /**
   * Counts every advance call, including waiting and held ones.
   */
  int elapsedFrames = 0;

  /**
   * Byte offset of the current frame in frameData: animBase plus frame times 4 * moduleCount.
   */
  public int frameOffset = 0;

  /**
   * Applied on top of each module's own flags. Bit 0x2 mirrors x offsets and bit 0x1 mirrors y
   * offsets, and only the value 2 changes the flags passed to drawing.
   */
  public int transform = 0;

  /**
   * usesSheet starts all false and the moduleData rows start null, until setImage, setImages and
   * the caller fill them.
   */
  Sprite(int moduleCount, byte[] frameData, short[] animTable)
  {
    this.moduleCount = moduleCount;

    this.usesSheet = new boolean[this.moduleCount];
    this.moduleData = new byte[this.moduleCount][];

    this.frameData = frameData;
    this.animTable = animTable;
  }

  /**
   * Returns false and leaves the sprite unchanged when the animation has no frames. frameOffset is
   * assigned afterwards because computeDisplayOffset refreshes it only when animBase changes,
   * which would leave a stale frame when the same animation restarts.
   */
  public final boolean start(int anim, int mode) {
    if ((this.animTable[((anim << 1) + 1)] & 0xFFFF) == 0) {
      return false;
    }
    this.animIndex = (anim << 1);
    this.playMode = mode;

    this.frame = 0;
    this.elapsedFrames = 0;
    computeDisplayOffset(0);
    this.frameOffset = this.animBase;

    return true; }

  /**
   * Resetting when the counter already exceeds the new duration makes the next frame wait the full
   * duration instead of advancing on the next call.
   */
  public final void setDuration(int duration, boolean reset) { this.frameDuration = duration;
    if ((this.tickCount > this.frameDuration) || (reset)) {
      this.tickCount = 0;
    }
  }

  public final boolean isValid(int anim) { if ((this.animTable[((anim << 1) + 1)] & 0xFFFF) != 0) {
      return true;
    }
    return false;
  }

  /**
   * True only after a play-once animation has reached its last frame and then waited frameDuration
   * more calls. A looping animation never finishes.
   */
  public final boolean isFinished() { if ((this.playMode == 2) && (this.tickCount >= this.frameDuration)) {
      return true;
    }
    return false;
  }

  /**
   * The arrays are allocated lazily at moduleCount size, and a later call for the same module
   * overrides its earlier source choice.
   */
  public final void setImage(int module, Image image) { if (this.sheetImages == null) {
      this.sheetImages = new Image[this.moduleCount];
    }
    this.sheetImages[module] = image;
    this.usesSheet[module] = true;
  }

  public final void setImages(int module, Image[] images) { if (this.frameImages == null) {
      this.frameImages = new Image[this.moduleCount][];
    }
    this.frameImages[module] = images;
    this.usesSheet[module] = false;
  }

  /**
   * variant skips that many whole copies of the animation: base = start + count * variant * 4 *
   * moduleCount. For start 100, 3 frames, 2 modules and variant 1, that is 100 + 24 = 124. With no
   * animTable the base is 0.
   */
  public final void computeDisplayOffset(int variant)
  {
    int i = 0;
    if (this.animTable != null) {
      i = (this.animTable[this.animIndex] & 0xFFFF) + (this.animTable[(this.animIndex + 1)] & 0xFFFF) * variant * (this.moduleCount << 2);
    }

    if (this.animBase != i) {
      this.animBase = i;
      this.frameOffset = (this.animBase + this.frame * (4 * this.moduleCount));
    }
  }

  /**
   * A frame changes only on a call where tickCount has reached frameDuration, so each frame lasts
   * frameDuration + 1 calls. With duration 2, calls one and two count up and call three steps the
   * frame. Play-once clamps at the last frame and becomes held; with a single frame it stays on
   * frame 0.
   */
  public final void advance() {
    if ((this.frameData != null) && (this.tickCount >= this.frameDuration) && (this.playMode != 2)) {
      this.tickCount = 0;
      this.frame += 1;

      int i = (this.animTable[(this.animIndex + 1)] & 0xFFFF) - 1;
      if (this.playMode == 1) {
        if (this.frame > i)
          this.frame = 0;
      }
      else if (this.frame >= i) {
        this.frame = i;
        this.playMode = 2;
      }

      this.frameOffset = (this.animBase + this.frame * (4 * this.moduleCount));
    } else {
      this.tickCount += 1;
    }

    this.elapsedFrames += 1;
  }

  /**
   * A negative frameOffset falls back to offset 0, the first frame stored in frameData.
   */
  private final int moduleOffset(int module) {
    if (this.frameOffset < 0) {
      return module << 2;
    }

    return this.frameOffset + (module << 2);
  }

  /**
   * Computes the offset of any frame of the current animation, clamping negative results to 0.
   */
  private int frameOffsetAt(int frameIndex)
  {
    frameIndex = this.animBase + frameIndex * (4 * this.moduleCount);
    return frameIndex >= 0 ? frameIndex : 0;
  }

  /**
   * Reads the 13-bit rectangle index and scales it to a byte offset in moduleData: by 4 for sheet
   * modules and by 2 otherwise. For example, index 5 gives 20 or 10.
   */
  private final int moduleIndex(int module, int offset)
  {
    offset = (this.frameData[offset] & 0x1F) << 8 | this.frameData[(offset + 1)] & 0xFF;

    if (this.usesSheet[module]) {
      return offset << 2;
    }
    return offset << 1;
  }

  /**
   * When transform bit 0x2 is set, the offset is mirrored around x 0 using the drawn width. For
   * example, dx 3 with width 10 gives 1 - 10 - 3 = -12, so the span 3..12 becomes -12..-3. Rotated
   * entries (flag 0x4) use the stored height as the drawn width.
   */
  public final int getX(int module)
  {
    int offset = moduleOffset(module);
    byte dx = this.frameData[(offset + 2)];

    if ((this.transform & 0x2) == 0) {
      return dx;
    }
    int i = moduleIndex(module, offset);
    int width;
    if ((getFlags(offset, true) & 0x4) != 0) {
      if (this.usesSheet[module]) {
        width = this.moduleData[module][(i + 3)] & 0xFF;
      } else
        width = this.moduleData[module][(i + 1)] & 0xFF;
    }
    else if (this.usesSheet[module]) {
      width = this.moduleData[module][(i + 2)] & 0xFF;
    } else {
      width = this.moduleData[module][i] & 0xFF;
    }
    return 1 - width - dx;
  }

  /**
   * Mirrors getX on the vertical axis, driven by transform bit 0x1.
   */
  public final int getY(int module)
  {
    int offset = moduleOffset(module);
    byte dy = this.frameData[(offset + 3)];

    if ((this.transform & 0x1) == 0) {
      return dy;
    }
    int i = moduleIndex(module, offset);
    int height;
    if ((getFlags(offset, true) & 0x4) != 0) {
      if (this.usesSheet[module]) {
        height = this.moduleData[module][(i + 2)] & 0xFF;
      } else
        height = this.moduleData[module][i] & 0xFF;
    }
    else if (this.usesSheet[module]) {
      height = this.moduleData[module][(i + 3)] & 0xFF;
    } else {
      height = this.moduleData[module][(i + 1)] & 0xFF;
    }
    return 1 - height - dy;
  }

  /**
   * Flag 0x4 marks the MIDP quarter-turn transforms (values 4 to 7), which swap the stored width
   * and height, so those entries return the stored height.
   */
  public final short getWidth(int module)
  {
    int offset = moduleOffset(module);
    int i = moduleIndex(module, offset);

    if ((getFlags(offset, true) & 0x4) != 0) {
      if (this.usesSheet[module]) {
        return (short)(this.moduleData[module][(i + 3)] & 0xFF);
      }

      return (short)(this.moduleData[module][(i + 1)] & 0xFF);
    }

    if (this.usesSheet[module]) {
      return (short)(this.moduleData[module][(i + 2)] & 0xFF);
    }

    return (short)(this.moduleData[module][i] & 0xFF);
  }

  /**
   * Works like getWidth but reads the given frame of the current animation instead of the current
   * frame.
   */
  public final short getWidthAt(int module, int frameIndex)
  {
    frameIndex = frameOffsetAt(frameIndex) + (module << 2);
    int i = moduleIndex(module, frameIndex);

    if ((getFlags(frameIndex, true) & 0x4) != 0) {
      if (this.usesSheet[module]) {
        return (short)(this.moduleData[module][(i + 3)] & 0xFF);
      }

      return (short)(this.moduleData[module][(i + 1)] & 0xFF);
    }

    if (this.usesSheet[module]) {
      return (short)(this.moduleData[module][(i + 2)] & 0xFF);
    }

    return (short)(this.moduleData[module][i] & 0xFF);
  }

  /**
   * Returns the stored width for entries with flag 0x4, otherwise the stored height.
   */
  public final short getHeight(int module)
  {
    int offset = moduleOffset(module);
    int i = moduleIndex(module, offset);

    if ((getFlags(offset, true) & 0x4) != 0) {
      if (this.usesSheet[module]) {
        return (short)(this.moduleData[module][(i + 2)] & 0xFF);
      }

      return (short)(this.moduleData[module][i] & 0xFF);
    }

    if (this.usesSheet[module]) {
      return (short)(this.moduleData[module][(i + 3)] & 0xFF);
    }

    return (short)(this.moduleData[module][(i + 1)] & 0xFF);
  }

  public final short getHeightAt(int module, int frameIndex)
  {
    frameIndex = frameOffsetAt(frameIndex) + (module << 2);
    int i = moduleIndex(module, frameIndex);

    if ((getFlags(frameIndex, true) & 0x4) != 0) {
      if (this.usesSheet[module]) {
        return (short)(this.moduleData[module][(i + 2)] & 0xFF);
      }

      return (short)(this.moduleData[module][i] & 0xFF);
    }

    if (this.usesSheet[module]) {
      return (short)(this.moduleData[module][(i + 3)] & 0xFF);
    }

    return (short)(this.moduleData[module][(i + 1)] & 0xFF);
  }

  /**
   * The top 3 bits of the entry are a MIDP transform value. When this.transform is 2 and
   * applyTransform is true, a horizontal mirror is composed: rotated values flip bit 0 and others
   * flip bit 1, so 0 becomes 2 and 5 becomes 4. Any other sprite transform leaves the stored flags
   * unchanged.
   */
  private final int getFlags(int offset, boolean applyTransform)
  {
    int transform = 0;

    if ((this.transform > 0) && (applyTransform)) {
      transform = this.transform;
    }

    offset = (this.frameData[offset] & 0xE0) >> 5;

    if (transform == 2) {
      if ((offset & 0x4) != 0) {
        return offset ^ 0x1;
      }

      return offset ^ 0x2;
    }

    return offset;
  }

  /**
   * A zero width marks an empty module, which draws nothing. The module is placed at x and y plus
   * the getX and getY offsets, with a TOP|LEFT anchor (20).
   */
  public final void draw(int x, int y, int module, boolean applyTransform)
  {
    int offset = moduleOffset(module);
    int rect = (this.frameData[offset] & 0x1F) << 8 | this.frameData[(offset + 1)] & 0xFF;
    int width;

    if (this.usesSheet[module]) {
      rect <<= 2;

      if ((width = this.moduleData[module][(rect + 2)] & 0xFF) == 0) {
        return;
      }
      int srcX = this.moduleData[module][rect] & 0xFF;
      int srcY = this.moduleData[module][(rect + 1)] & 0xFF;
      int height = this.moduleData[module][(rect + 3)] & 0xFF;

      int drawX = x + getX(module);
      int drawY = y + getY(module);

      MainCanvas.screenGraphics.drawRegion(this.sheetImages[module], srcX, srcY, width, height, getFlags(offset, applyTransform), drawX, drawY, 20);

      return;
    }
    rect <<= 1;

    if ((width = this.moduleData[module][rect] & 0xFF) == 0) {
      return;
    }
    int height = this.moduleData[module][(rect + 1)] & 0xFF;

    int drawX = x + getX(module);
    int drawY = y + getY(module);
    int flags;
    // Untransformed single images go through drawImage; any transform needs drawRegion over the
    // whole image.
    if ((flags = getFlags(offset, applyTransform)) == 0) {
      MainCanvas.screenGraphics.drawImage(this.frameImages[module][rect >> 1], drawX, drawY, 20);
    } else {
      MainCanvas.screenGraphics.drawRegion(this.frameImages[module][rect >> 1], 0, 0, width, height, flags, drawX, drawY, 20);
    }
  }
}
