/*
 * Draws one frame of a sprite-sheet image. It clips drawing to a frame-sized window at the sprite
 * position, then offsets the whole sheet so the chosen frame fills that window. setImage works out
 * the frame grid from the image size, and nextFrame and prevFrame cycle through the frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteM1 {

  private Image framesData;

  private int frameWidth;
  private int frameHeight;
  private int frameIndex;
  private int frameCount;
  private int frameRows;
  private int framesInRow;
  private int refPixelX;
  private int refPixelY;
  private int posX;
  private int posY;

  public int MIN_CLIP_Y;

  SpriteM1(Image image, int frameWidth, int frameHeight) {
    setImage(image, frameWidth, frameHeight);
    refPixelX = 0;
    refPixelY = 0;
    posX = 0;
    posY = 0;
    frameIndex = 0;

    MIN_CLIP_Y=0;
  }

  boolean collidesWith(SpriteM1 sprite) {
    return false;
  }

  void defineReferencePixel(int x, int y) {
    refPixelX = x;
    refPixelY = y;
  }

  int getFrame() {
    return frameIndex;
  }

  int getFrameSequenceLength() {
  return 0;
  }

  int getRawFrameCount() {
  return frameCount;
  }

  int getRefPixelX() {
  return refPixelX;
  }

  int getRefPixelY() {
  return refPixelY;
  }

  int getX() {
  return posX;
  }

  int getY() {
  return posY;
  }

  int getWidth() {
  return frameWidth;
  }

  int getHeight() {
  return frameHeight;
  }

  void paint(Graphics graphics) {
    // Set new clip region
    int x=posX;
    int y=posY;
    int w=0;
    int h=0;
    // The clip starts at the left edge or at MIN_CLIP_Y and is narrowed by the overhang. For
    // example, posX=-5 with frameWidth=16 gives clip x=0 and width 11.
    if ( x<0 ) {
      w=-x;
      x=0;
    }
    if ( y<MIN_CLIP_Y ) { 
      h=MIN_CLIP_Y-y;
      y=MIN_CLIP_Y;
    }
    graphics.setClip(x,y,frameWidth-w,frameHeight-h);

    // With framesInRow=4, frameIndex 5 is column 1, row 1, so the sheet is drawn one frame left
    // and one frame up.
    graphics.drawImage(
      framesData,
      posX - (frameIndex%framesInRow)*frameWidth,
      posY - (frameIndex/framesInRow)*frameHeight,
      Graphics.TOP | Graphics.LEFT );
  }

  void prevFrame() {
    if ( frameIndex > 0 )
      frameIndex--;
    else
      frameIndex=frameCount-1;
  }

  void nextFrame() {
    if ( frameIndex < frameCount-1 )
      frameIndex++;
    else
      frameIndex=0;
  }

  void setFrame(int frameNo) {
    frameIndex = frameNo;
  }

  void setImage(Image image, int frameWidth, int frameHeight) {
    framesData = image;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    // Only whole frames count. A 64x32 image with 16x16 frames gives 8 frames, 2 rows and 4 per
    // row.
    frameCount = (framesData.getWidth() / frameWidth) * (framesData.getHeight() / frameHeight);
    frameRows = framesData.getHeight() / frameHeight;
    framesInRow = frameCount / frameRows;
  }

  void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  /**
   * With the reference pixel at (4,4), a reference position of (10,10) puts the top-left at (6,6).
   */
  void setRefPixelPosition(int x, int y) {
    posX = x - refPixelX;
    posY = y - refPixelY;
  }
}
