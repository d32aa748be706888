import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PShape;
import processing.opengl.PShader;

public class CevianRaspberry extends PApplet 
{
////////////////////////////////////////////////////////////////////////
// Cevian Raspberry - Demo for Demodays 2013
//
//
// TODO:
//  - more effects
//  - improve FPS
////////////////////////////////////////////////////////////////////////

//DEBUG/DEVELOPER Changeables
final boolean FULLSCREEN = false;
final boolean SHOW_EQ = false; //show some equalizer (unusable for slow CPUs)
final boolean SHOW_PALETTE = false; //show color palette (unusable for slow CPUs)
final String SONGNAME = "Lumen - Raspberry (Short Edit).mp3"; //songname in data-folder

//Debug/Developer settings
final int WINDOWED_SIZE_X = 1280; //x-resolution when FULLSCREEN is false
final int WINDOWED_SIZE_Y = 720;  //y-resolution when FULLSCREEN is false
final int FPS = 35; //frames per second


////////////////////////////////////////////////////////////////////////
//The Good Ones ////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////

//Animation settings/constants
final float LIFETIME = 30.0f;                  //Lifetime of triangles (allowed NbrOfFrames)
final int LIFETIME_ALPHA_MUL     = 5;         //quickly increase alpha of triangles for animation
final int MAXIMAL_ENABLED_ELEMENTS    = 1100; //max number of active elements
final int MINIMAL_ENABLED_ELEMENTS    = 550;  //min number of active elements
final float COLOR_LOOP_MUL       = 20.0f;     //for fast color changes
final int COLOR_LOOP_MUL_MAX     = 55;        //max number of loops per boom
final int SIZE_SMALL             = 40;        //size for small triangles

//Bands which are used for animation and color changes
//low level bands are often too frequent to use them for scene changes
//-> as it's often boring to hear beats, we use the media band
final int RGB_SHIFT_BAND         = 0;  //used for the RGB shift by the shader
final int ANIMATION_CHANGE_BAND  = 1;  //used for selecting random animations
final int COLOR_CHANGE_BAND      = 4;  //used for selecting random color sets
final int ANIMATION_BAND         = 2;  //selecting animation items

//Animation constants
final int MAX_EFFECTIDX               = 10; //number of animation effects (0..x-1)
final int FRAME_DELAY_BETWEEN_ANIMATIONS = 8; //force frame delay between animation changes
final int FRAME_DELAY_BETWEEN_RGB_SHIFT = 105; //force frame delay between RGB shifts
final int NO_ANIMATION_ID         = 99; //show no animation

final int STROKE_ALPHA = 128;

////////////////////////////////////////////////////////////////////////
//The Other Ones ///////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////

ColorSet[] allColorsets; //all available color schemes
int[] colorBuffer;       //color value per element
int[][] selectedElement; //element field for selecting elements
int elementX, elementY;  //Element sizes
ColorSet cs;             //current color set for drawing
int csIdx;               //color set index
int effectIdx = NO_ANIMATION_ID; //animation id
float rgbShiftAmount = 0;   //magnitude of RGB shift
float rgbShiftAngle = 0;    //shift direction
int rgbShiftCounter = 0;    //number of active shifts (0=NO_ACTIVE)
float shakeAmount = 0;      //shake magnitude
int shakeCounter = 0;       //number of active shakes (0=NO_ACTIVE)
SoundAnalyzer sa;    //music analyzer
PShader shader;      // Our object that will hold the shader
PGraphics canvas;
float ff=0;
float glitchX=0;            //X offset for glitched image
float glitchY=0;            //Y offset for glitched image
TextDisplay textDisplay;    //class holding the text animations
int lastAnimationChange = 0;//frames since last animation change
int lastColorChange = 0;    //frames since last color change
int lastRGBShift = 0;       //frames since last RGB shift
int textAlphaNr = 0;        //alpha value for text display fadein/out
int activeElementCount = 999; //high value on startup
boolean soundActive = false; //sound is started on the first frame

////////////////////////////////////////////////////////////////////////
//Actual Codes /////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////

public void setup() 
{
  int sizeX, sizeY;
  if (!FULLSCREEN)
  { sizeX = WINDOWED_SIZE_X;
    sizeY = WINDOWED_SIZE_Y;
    size(sizeX, sizeY, P3D);
    canvas = createGraphics(width, height, P3D); 
  }
  else
  { // or set to any other resolution
    sizeX = displayWidth;
    sizeY = displayHeight;
    size(sizeX, sizeY, P3D);
    canvas = createGraphics(width, height, P3D); 
  }
    
  //allocate element buffer
  elementX = sizeX*4/2/SIZE_SMALL;
  // 720/2/40 = 9 rows; only the upper half of the window is covered by the small grid.
  elementY = (sizeY/2)/SIZE_SMALL;
  int elementBufferSize = elementX * elementY;
  colorBuffer = new int[elementBufferSize];   //color values
  // Six lifetime layers: 0..2 drive the triangle sizes, 3..5 the circle sizes;
  // selectRandomElements writes layers start..start+2.
  selectedElement = new int[6][elementBufferSize]; //element array for current usage
  
  //prepare for RGB shift
  shader = loadShader("colorShift.glsl");
  shader.set("glitchOfs", 0.0f, 0.0f);
  shader.set("distortion", 0.2f);
  shader.set("zoom", 0.86f);
  
  //open the file, and tell loadFile we want a buffer at the same size as out output
  sa = new SoundAnalyzer(this, SONGNAME);
  ellipseMode(CORNER);
  shapeMode(CORNER);
  
  smooth();
  frameRate(FPS);

  //predefined color sets 
  //black-boarded color-sets have better visual quality (primitiv AA with boarder)
  //otherwise, always use color-sets with nice contrast (not better than darkest color)
  allColorsets = new ColorSet[5];
  allColorsets[0] = new ColorSet("1", new int[] {
    color(0xFF000000), 
    color(0xFFAAAAAA), 
    color(0xFFAAAAAA), 
    color(0xFFF2F2F2)
  }
  );
  allColorsets[1] = new ColorSet("2", new int[] {
    color(0xFF000000), 
    color(0xFFC6E070), 
    color(0xFFC6E070), 
    color(0xFFF2F2F2)
  }
  );
  allColorsets[2] = new ColorSet("3", new int[] {
    color(0xFF000000), 
    color(0xFF91C46C), 
    color(0xFF91C46C), 
    color(0xFFF2F2F2)
  }
  );
  allColorsets[3] = new ColorSet("4", new int[] {
    color(0xFF000000), 
    color(0xFF287D7D), 
    color(0xFF287D7D), 
    color(0xFFF2F2F2)
  }
  );
  allColorsets[4] = new ColorSet("5", new int[] {
    color(0xFF000000), 
    color(0xFF1C344D), 
    color(0xFF1C344D), 
    color(0xFFF2F2F2)
  }
  );
  
  //use final color set color as default, any color for border is possible
  csIdx = 3;    //which color set?
  cs = allColorsets[csIdx];
  canvas.stroke(cs.getSmoothColor(0), STROKE_ALPHA);
  canvas.strokeCap(SQUARE);
  canvas.strokeWeight(1);
  canvas.smooth();
  initCircle();
  textDisplay = new TextDisplay();
}
//---------------------------------------------------------------
public void draw()
{
  //start the sound on the first frame
  if (!soundActive) { soundActive = true; sa.play(); return; }
  
  //retro canvas
  canvas.beginDraw();
  canvas.background(cs.getSmoothColor(0));
  canvas.stroke(cs.getSmoothColor(0), 170);
  filler(effectIdx);
  //EqualizerDebugger
  if (SHOW_EQ) { sa.drawEq(); }
    
  //Music-Syncs
  sa.soundProcess(); ///Calculate the audio boom
  //the following triggers for RGB shift, element animation and colour changes
  //are selected by changes in the pre-defined audio bands
  //low-beats alone would look boring ... so we either use:
  // - favorite low level audio-band for pure bass
  // - average-sized band sound effect for skipping first-highlight/usualBeat
  boolean rgbBoom = sa.getBandData(RGB_SHIFT_BAND).boom;
  boolean animationBoom = sa.getBandData(ANIMATION_CHANGE_BAND).boom;
  boolean colorBoom = sa.getBandData(COLOR_CHANGE_BAND).boom;

  if(animationBoom)
  {
    // Random effect changes only once the text schedule has enabled animation, at most once per 8
    // frames, and with 50% chance per boom.
    if(textDisplay.isUpdateAnimation() && lastAnimationChange>FRAME_DELAY_BETWEEN_ANIMATIONS && PApplet.parseInt(random(2))==1)
    {
      effectIdx = PApplet.parseInt(random(MAX_EFFECTIDX)); // Select random effect
      lastAnimationChange=0;
    }
    else if(!textDisplay.isUpdateAnimation())
    {
      //disable
      effectIdx = NO_ANIMATION_ID;
    }

    selectRandomElements(sa.getBandData(ANIMATION_CHANGE_BAND).loops, 0); //enable random element selection
  }
  lastAnimationChange++;
  
  if (colorBoom)
  {
    if(textDisplay.isUpdateColors() && lastColorChange>FRAME_DELAY_BETWEEN_ANIMATIONS && PApplet.parseInt(random(2))==1)
    {
      cs = allColorsets[PApplet.parseInt(random(allColorsets.length))];
      lastColorChange=0;
    }
    selectRandomElements(sa.getBandData(COLOR_CHANGE_BAND).loops, 3); //enable color-flash (use as long as colorBoom is true)
  }
  lastColorChange++;
  
        
  //Start any RGB-shift (only if ENABLED)
  if (rgbShiftCounter == 0 && rgbBoom && lastRGBShift>FRAME_DELAY_BETWEEN_RGB_SHIFT) //RGB shift: not overlap and was enabled
  { //shift-trigger occures       
    lastRGBShift=0;
    // FPS/FPS is 1, so the shift lasts exactly 'loops' frames.
    rgbShiftCounter = FPS/FPS*sa.getBandData(RGB_SHIFT_BAND).loops; //number of frames to lasts for shift animation
    rgbShiftAmount = sa.getBandData(RGB_SHIFT_BAND).loops/2000.0f; //individual shift amount for this effect
    // Energy*720 mod 360 gives a direction in degrees that varies with the band level.
    rgbShiftAngle = (sa.getBandData(RGB_SHIFT_BAND).currentBandEnergy * 720) % 360; //set random rotation for RGB shift
  }
  lastRGBShift++;
  
  //Start shake (only if ENABLE, don't cancel currWent shake)
  if (shakeCounter<15 && animationBoom)  //shake: not overlap and was enabled
  { //shake-trigger occures
    shakeCounter = sa.getBandData(ANIMATION_CHANGE_BAND).loops;
    // With loops capped at 55, the largest start magnitude is 2*55/1400, about 0.079, and it
    // decays by 0.6 each frame.
    shakeAmount = 2*sa.getBandData(ANIMATION_CHANGE_BAND).loops/(2000.0f-600);
  }
    
  ///A FANCY SHADER TO PUNCTUATE THE INCOMMING MUSIC.
  
  
  drawTriangles();
  drawCircles();
  
  canvas.endDraw();
  //check for animation-end
  activeElementCount = 0;
  // Every active lifetime counts down one frame; activeElementCount is the total of nonzero
  // entries before the decrement and throttles selectRandomElements.
  for (int i=0; i<6; i++)
  {
    for (int x=0; x<colorBuffer.length; x++)
    {
      if (selectedElement[i][x]>0) { selectedElement[i][x]--; activeElementCount++; }
    }
  }
  
  //Recalculate RGB-shift values
  if (rgbShiftCounter>0)
  { rgbShiftCounter--;
    //Apply RGB shift
    shader.set("ammount", rgbShiftAmount);
    shader.set("angle", rgbShiftAngle);
  }
  else //no shift currently active
  { shader.set("ammount", 0.0f); }
  
    
  //Recalculate shake values
  if (shakeCounter>0)
  { shakeCounter--;
   
    glitchX = sin(shakeCounter)*shakeAmount;
    glitchY = cos(shakeCounter)*shakeAmount;
    shader.set("glitchOfs", glitchX, glitchY);
    shader.set("zoom", 0.86f-glitchX/2);
    shakeAmount *= 0.6f; //dumping effect
    
  }
  else //no shake
  { shader.set("glitchOfs", 0.0f, 0.0f); 
    shader.set("zoom", 0.86f);
  }
    
  //Apply shader
  shader(shader);
  image(canvas, 0, 0, width, height);
  resetShader();
    
  if (SHOW_PALETTE)
  { noStroke();
    for (int x=0; x<width; x+=width/256)
    { int col = x * 255/256;
      fill(cs.getSmoothColor(col));
      rect(x,0,width/256,90);
    }
  }
    
  // The text overlay starts after one second of frames; textAlphaNr ramps between 0 and 50 one
  // step per frame.
  if (frameCount>FPS)
    {
    textDisplay.showText(textAlphaNr);
    sa.drawValues(textAlphaNr);
    if (textDisplay.isOsdFadeOut())
    {
      if(textAlphaNr>0) { textAlphaNr--; }
    }
    else
    {
      if(textAlphaNr<50) { textAlphaNr++; }
    }
  }
}

public void stop() { /// Will be called on shutdown
  //cleanup memory
  sa.closeMinim();
}

//------------------------------------------------
public void selectRandomElements(int count, int startColorIdx)
{
  //maximum number of active animation elements
  if (activeElementCount>MAXIMAL_ENABLED_ELEMENTS) return;
  // Below the minimum, every boom adds 27 extra seeds so the screen does not stay sparse.
  if (activeElementCount<MINIMAL_ENABLED_ELEMENTS) count += 27;
  
  int mx = colorBuffer.length;
  for (int i=0; i<count; i++)
  {
    // Lifetimes scale with the layer: about 90, 60 and 30 frames for small, medium and large, plus
    // 0..3 random frames.
    selectedElement[0+startColorIdx][PApplet.parseInt(random(mx))] = PApplet.parseInt(LIFETIME*3+random(4));
    // The larger layers get every second and every fourth seed, so fewer large shapes appear than
    // small ones.
    if (i%2 == 1) selectedElement[1+startColorIdx][PApplet.parseInt(random(mx))] = PApplet.parseInt(LIFETIME*2 + random(4)); //only add these on every other wave
    if (i%4 == 1) selectedElement[2+startColorIdx][PApplet.parseInt(random(mx))] = PApplet.parseInt(LIFETIME + random(4)); //only add these on every fourth wave
  }
}

public boolean sketchFullScreen() { return FULLSCREEN; }

////////////////////////////////////////////////////////////////////////
//ANIMATION FUNCTIONS

private static int nextColorSetId = 0;
public class ColorSet 
{
  private String name;
  private int id;
  private int[] colors = null;
  private int borderCount;
    
  public ColorSet(String colorsName, int[] colorValues)
  {
    name = colorsName;
    id = nextColorSetId++;
    colors = colorValues.clone();
    // Width of one palette segment on the 0..255 scale, rounded: 4 colors give 255/4 = 63.75 ->
    // 64.
    borderCount = (int)(255/(float)colorValues.length+0.5f); //last +0.5 rounds instead of floor !!
  }
    
  public String getName() 
  {return name;}

  public int getId() 
  {return id;}
    
  public int getRandomColor() 
  {return colors[PApplet.parseInt(random(colors.length))];}
    
  public int getSmoothColor(int position)
  {
    //Position wrapping
    position = position & 0xFF;
    // The mask keeps only the low 8 bits, so any int (negative or large) maps to 0..255; the
    // modulo then folds 255 onto 0 so the palette loops seamlessly.
    position %= 255;
    int borderIdx = 0;
    // Walks down to the segment holding position; borderIdx is the lower color, idx the next one,
    // wrapping from the last color back to the first.
    while(position>borderCount) 
    {position -= borderCount; borderIdx++;}
    int idx = (borderIdx+1) % colors.length;
    return calcSmoothColor(colors[idx], colors[borderIdx], position);
  }
  
  /**
   * Same lookup as getSmoothColor(int), but the result carries alpha as its alpha channel,
   * capped at 255.
   */
  public int getSmoothColor(int position, int alpha)
  {
    if (alpha>255) alpha=255;
    //Position wrapping
    position = position & 0xFF;
    position %= 255;
    int borderIdx = 0;
    while(position>borderCount) {position -= borderCount; borderIdx++;}
    int idx = (borderIdx+1) % colors.length;
    return calcSmoothColor(colors[idx], colors[borderIdx], position, alpha);
  }
  
  private int calcSmoothColor(int col1, int col2, int offset)
  {
    int acc1,acc2;
    int b1 = (col1&0xFF);
    int g1 = ((col1>>8)&0xFF);
    int r1 = ((col1>>16)&0xFF);        
    int b2 = (col2&0xFF);
    int g2 = ((col2>>8)&0xFF);
    int r2 = ((col2>>16)&0xFF);
    
    // Scales the remainder within a segment to 0..255: with 4 colors and a segment of 64, offset 32
    // gives acc1 = 128, a half blend. acc1 can reach 256 at offset 64, so acc2 may be -1.
    acc1 = offset*(colors.length);
    acc2 = 255-acc1;
    return color(r1*acc1/255+r2*acc2/255, g1*acc1/255+g2*acc2/255, b1*acc1/255+b2*acc2/255); 
  }

  private int calcSmoothColor(int col1, int col2, int offset, int alpha)
  {
    int acc1,acc2;
    int b1 = (col1&0xFF);
    int g1 = ((col1>>8)&0xFF);
    int r1 = ((col1>>16)&0xFF);        
    int b2 = (col2&0xFF);
    int g2 = ((col2>>8)&0xFF);
    int r2 = ((col2>>16)&0xFF);
    
    acc1 = offset*(colors.length);
    acc2 = 255-acc1;
    return color(r1*acc1/255+r2*acc2/255, g1*acc1/255+g2*acc2/255, b1*acc1/255+b2*acc2/255, alpha); 
  }
}

////////////////////////////////////////////////////////////////////////
// FILLER - Animations for element bufferFiller 
////////////////////////////////////////////////////////////////////////

int directionX = 0;
int directionPosX = 0;
int directionY = 0;
int directionPosY = 0;
/**
 * Field initializers run before setup(), so this is 0 at start; fillerSolid resets it to elementX
 * after it wraps.
 */
int fillerCnt = elementX;
int cnt = 0;
final int LINE_WIDTH = 5;
int aniX = 3;
int aniY = 4;
int aniCnt = 0;

public void filler(int effect) 
{
  switch(effect) 
  {
    case 0: fillerCircle();
    break;  
    case 1: fillerInsideOut(); 
    break;  
    case 2: fillerModulo(); 
    break;  
    case 3: fillerMovingModulo();
    break;
    case 4: fillerSolid();
    break;
    case 5: fillerHoVeLines();
    break;
    case 6: fillerVerticalMove();
    break;
    case 7: fillerHorizontalMove();
    break;
    case 8: fillerSnake();
    break;
    case 9: fillerRect();
    break;
    case NO_ANIMATION_ID: fillerNone();
    break;
  }
}
//---------------------------------------------------------------
public void fillerNone() 
{
  for (int i=0; i<elementY*elementX; i++) 
  {
    colorBuffer[i] = 0;
  }
}
//---------------------------------------------------------------
public void fillerSolid() 
{
  int buffIdx = 0;    
  fillerCnt++;
  // The solid fill grows one entry per frame until it covers the whole buffer, then restarts at
  // one row.
  if(fillerCnt>elementX*elementY) fillerCnt = elementX;
  
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      if(buffIdx<fillerCnt)
      {
        colorBuffer[buffIdx++] = cnt;
      }
      else
      {
        colorBuffer[buffIdx++] = 0;
      }
    }
  }
  cnt = cnt+ 3;
}
//---------------------------------------------------------------
public void fillerSnake() 
{
  int buffIdx = 0;
  directionPosX = directionPosX + (int)(random(3))-1;
  directionPosY = directionPosY + (int)(random(3))-1;
  
  cnt++;
  updateYPos();
  updateXPos();
    
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      // The names are crossed: oy measures columns against directionPosY and ox rows against
      // directionPosX.
      int oy = abs(directionPosY-x);
      int ox = abs(directionPosX-y);
      if(ox < 3 && oy < 9)
      {
        colorBuffer[buffIdx++] = (cnt+(ox+oy))*4;
      }
      else
      {
        colorBuffer[buffIdx++] = (cnt+(ox+oy))*4+128;
      }
    }
  }
}
//---------------------------------------------------------------
public void fillerHorizontalMove() 
{
  int buffIdx = 0;
    
  if(cnt%2==0)
  {
    updateYPos();
  }
    
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      // Four entries share a cell, so factor 4 steps the palette per cell; cnt>>1 scrolls the
      // colors at half frame speed.
      colorBuffer[buffIdx++] = 4 * (x-directionPosY) + (cnt >> 1);
    }
  }
    
  cnt++;
}
//---------------------------------------------------------------
public void fillerVerticalMove() 
{
  int buffIdx = 0;
    
  updateXPos();
  
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      colorBuffer[buffIdx++] = 4 * (y-directionPosX) + (cnt >> 2);
    }
  }
  cnt++;
}
//---------------------------------------------------------------
public void fillerCircle() 
{
  int buffIdx = 0;
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      colorBuffer[buffIdx++] = x*y+cnt;
    }
  }
  cnt++;
}
//---------------------------------------------------------------
public void fillerInsideOut() 
{
  int buffIdx = 0;
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      colorBuffer[buffIdx++] = x+y+cnt;
    }
  }
  cnt++;
}
//---------------------------------------------------------------
public void fillerModulo() 
{
  int buffIdx = 0;
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      colorBuffer[buffIdx++] = x%(y+1)+cnt;
    }
  }
  cnt++;
}
//---------------------------------------------------------------
public void fillerMovingModulo() 
{
  int buffIdx = 0;    
  cnt++;
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      colorBuffer[buffIdx++] = (x+cnt)%(y+cnt);
    }
  }
}
//---------------------------------------------------------------
public void drawRect(int ox, int oy, int width, int height, int col)
{
  int buffIdx;
  for (int y = 0; y < height; y++)
  {
    // ox and width are in cells, so they are multiplied by 4 to index buffer entries.
    buffIdx = ox*4+elementX*(oy+y);
    for (int x=0; x < width*4; x++)
    {   
      colorBuffer[buffIdx++] = col;
    }
  }
}//---------------------------------------------------------------
public void fillerRect()
{
    if(cnt%4==0)
    {
      int startY = PApplet.parseInt(random(elementY));
      // height stays below elementY-startY and width below elementX/4-startX, keeping the
      // rectangle inside the buffer.
      int height = PApplet.parseInt(random(elementY-startY));
      int startX = PApplet.parseInt(random(elementX/4));
      int width = PApplet.parseInt(random(elementX/4-startX));
      int col = PApplet.parseInt(random(255));
      drawRect(startX, startY, width, height, col);
    }  
    cnt++;
}
//---------------------------------------------------------------
public void fillerEqualizer()
{
  //DEBUG ONLY
  drawRect(0,0,elementX/4,elementY,0);
  //bands
  int bands=min(sa.getFft().avgSize(),elementX/8);
  println("bands: "+bands);
  for (int i = 0; i<bands; i++)
  { // values between 0..255
    float col = (int)sa.getBandData(i).currentBandEnergy;
    if(col>255) col = 255;
      // height between 0..elementY
      int height = (int)((col)/255 * elementY); 
      drawRect(elementX/4-(i*2),0,2,height,(int)(col/2));
  }
}
//---------------------------------------------------------------
public void fillerHoVeLines() 
{
  int buffIdx = 0;
  for (int y=0; y<elementY; y++) 
  {
    for (int x=0; x<elementX; x++) 
    {
      // Draws a vertical band 5 cells wide at aniX and a horizontal band 5 rows high at aniY; both
      // restart at -5 so they slide in from outside.
      if((x>(aniX*4) && x<((aniX+5)*4) ) || (y>aniY && y<(aniY+5)) )
      {
        colorBuffer[buffIdx++] = y+x+cnt*2;
      }
      else
      {
        colorBuffer[buffIdx++] = 0;
      }
    }
  }
  cnt++;
  aniCnt = aniCnt+4;
  // The bands move one step every 9 frames (aniCnt climbs by 4 to past 35).
  if(aniCnt>35) 
  {
    aniCnt=0;
    aniX++;
    aniY++;
    if(aniX>=((elementX)/4)) aniX = -5;
    if(aniY>=(elementY)) aniY = -5;
  }
}
//---------------------------------------------------------------
public void updateYPos() 
{
  if(directionY==0) 
  {
    directionPosY++;
  }
  else
  {
    directionPosY--;
  }
  // Bounces between 0 and elementY-1 by reversing directionY at either edge.
  if(directionPosY>(elementY-1))
  {
    directionPosY=(elementY-1);
    directionY = 1;
  }
  else if(directionPosY < 0)
  {
    directionPosY=0;
    directionY = 0;
  }
}
//---------------------------------------------------------------
public void updateXPos() 
{
  if(directionX==0) 
  {
    directionPosX++;
  }
  else
  {
    directionPosX--;
  }
  // Same bounce for X between 0 and elementX-1.
  if(directionPosX>(elementX-1))
  {
    directionPosX=(elementX-1);
    directionX = 1;
  }
  else if(directionPosX < 0)
  {
    directionPosX=0;
    directionX = 0;
  }
}


////////////////////////////////////////////////////////////////////////
// SOUND ANALYZER CLASS - some single-frequency-band based analysis
////////////////////////////////////////////////////////////////////////
   
class BandData 
{
  float currentBandEnergy;
  float maxBandEnergy;
  boolean boom;
  int boomBounceProtect;
  int loops;
}; 
  
class SoundAnalyzer 
{
  private int BANDS = 6;
  private float AVG_TRIGGER_MINIMUM = 5.5f;
  private float MINIMUM_ENERGY = 10.0f;
  private int BOUNCE_PROTECT = 2;
  
  //TODO: Trennung von Loops und Boom 
  private BandData band[];

  private Minim minim;
  private AudioPlayer player;
  private FFT fft;
  private int numZones = 0;
  
  private int FFT_BASE_FREQ = 21;
  private int FFT_BAND_PER_OCT = 1;
  private final int SAMPLE_RATE = 44100;
  private final int BUFFER_SIZE = 2048;
  
  public SoundAnalyzer(PApplet theP, String audioFileName) {
    // we pass this to Minim so that it can load files from the data directory
    minim = new Minim(theP);  
    // loadFile will look in all the same places as loadImage does.
    player = minim.loadFile(audioFileName, BUFFER_SIZE);
    fft = new FFT(BUFFER_SIZE, SAMPLE_RATE);
    fft.logAverages(FFT_BASE_FREQ, FFT_BAND_PER_OCT);
    fft.window(FFT.HAMMING);
    numZones = fft.avgSize();
    
    band = new BandData[fft.avgSize()];
  
    for (int b=0; b<fft.avgSize(); b++) { 
          band[b] = new BandData();
    }
  }
  
  public void play() { player.play(); }
  
  public void closeMinim() {
    player.pause();
    player.close();
    minim.stop();  
  }

  
  public void soundProcess() { 
    fft.forward( player.mix );

    for(int i=0; i<BANDS; i++) {
      band[i].currentBandEnergy = getBandEnergy(i);
      
      if (band[i].boomBounceProtect == 0) band[i].boom = false;
      
      // Below the minimum energy or during bounce protection no boom can fire; the running maximum
      // decays 2.9 per frame with a floor of 0.1, so a later quieter peak can trigger again.
      if (band[i].currentBandEnergy<MINIMUM_ENERGY || band[i].boomBounceProtect>0) 
      {
        if (band[i].boomBounceProtect>0) 
        {
          band[i].boomBounceProtect--;
        }
        //Maximum-Value "follow" - Fast
        band[i].maxBandEnergy -= 2.9f; //static decay of max energy without uncessary loop complexcity
        if (band[i].maxBandEnergy<0.1f) band[i].maxBandEnergy = 0.1f;
      }
      else 
      {
        if (band[i].boomBounceProtect>0) 
        {
          band[i].boomBounceProtect--;
        }
        if (band[i].currentBandEnergy>band[i].maxBandEnergy) 
        { //between 20-25 penalty
          float boundRandom = random(5.0f) + COLOR_LOOP_MUL;
          // loops grows with how far energy exceeds the decayed maximum: 20..25 times the ratio,
          // e.g. ratio 2 gives 40..50, capped at 55.
          band[i].loops = (int)(boundRandom * band[i].currentBandEnergy/band[i].maxBandEnergy);
          if (band[i].loops>COLOR_LOOP_MUL_MAX)
          {
            band[i].loops = COLOR_LOOP_MUL_MAX;
          }
          band[i].boom = true;
          // Keeps boom true for the next frames and blocks retriggering until the counter reaches
          // zero.
          band[i].boomBounceProtect = BOUNCE_PROTECT;
          band[i].maxBandEnergy = band[i].currentBandEnergy; //use current energy
        }
        else 
        {
          //Maximum-Value "follow" - Fast
          band[i].maxBandEnergy -= 2.9f; //static decay of max energy without uncessary loop complexcity
          if (band[i].maxBandEnergy<0.1f) band[i].maxBandEnergy = 0.1f;
        }
      }
    } // for all bands
  } // soundProcess()

  public void drawValues(int alpha)
  {
    int gx = textDisplay.getGx();
    int gy = 210 + textDisplay.getGy();
    fill(255, alpha);
    
    for (int i = 0; i < BANDS; i++) 
    {
      text(str(band[i].currentBandEnergy), gx, gy + i*50);            
    }
  }

  // Actual DEBUGGING for Equalizer effects
  public void drawEq() {
    for (int i = 0; i < BANDS; i++) { 
      fill( 110+i*10, 255 );
      rect(i*50, height, 50, -band[i].currentBandEnergy);
     
      if (band[i].boom==true) {
        fill(255,0,0,255);
        rect(i*50+25, height, 25, -20);
      }
      fill(0,255,0,128);
      rect(i*50, height, 10, -band[i].maxBandEnergy);

      text(str(band[i].currentBandEnergy), 100, i*50);            
    }
    
  }
  
  //------------------------------------------------
  private float getBandEnergy(int band) { // wav-dependent variant
    int lastBand = numZones-1;  
    fft.getAvg(band);
    
    int lowFreq;
    float sum = 0.0f;
    if (band == 0) { 
      lowFreq  = 0;
    }
    else {
      // Each band spans one octave below the Nyquist frequency: with 44100 Hz, band 5 of 7 zones
      // covers roughly 5512..11025 Hz.
      lowFreq  = (int)(SAMPLE_RATE/2.0f / (float)Math.pow(2, numZones - band));
    }
    
    int hiFreq = (int)(SAMPLE_RATE/2.0f / (float)Math.pow(2, lastBand-band));

    int lowBound = fft.freqToIndex(lowFreq);
    int hiBound = fft.freqToIndex(hiFreq);
        
    
    for (int i=lowBound; i<=hiBound; i++) {
      sum += fft.getBand(i);
    }
    // Average magnitude over the inclusive FFT bin range, so wide bands are not favored by their
    // bin count.
    sum = sum/(hiBound-lowBound+1);
    return sum;
  }
  
  public BandData getBandData(int band) {
    return this.band[band];
  }

  public FFT getFft() {
    return fft;
  }
  
}

////////////////////////////////////////////////////////////////////////
// TEXT CLASS - for bouncing text
// TODO - rotating scroll exit?
////////////////////////////////////////////////////////////////////////
class TextDisplay {
  ///text props
  private final long DISPLAY_TIME_IN_MS = 3000;
  private final long WAIT_TIME_IN_MS = 1000;
  private final long FADE_TIME_IN_MS = 500;
  private final boolean LOOP = false;
  
  private float displayOfsX=0;
  private int displayOfsY=0;
  private int txtAlpha=0;
  private int ofs=0;
  private String content[];
  private String geoTerms[];
  private PFont font;
  /**
   * 999 and -1 are indices no message reaches, so markers that are never set (disableColor here)
   * never fire.
   */
  private int enableColor=999, enableAnimation=999, disableColor=999, disableAnimation=999, fadeOutOsd=999, exitSketch=-1;
  private boolean updateColors=false, updateAnimation=false, osdFadeOut=false;
  private int gx;
  private int gy;
  
  private boolean timeInitialized = false;
  int state = 0;
  
  //timers
  long startTime;
  long initialTime;
  
  public TextDisplay() {
    content = new String[54];
    int c=0;
    content[c++] = "";
    content[c++] = "NORTHLIGHT AND BYTEHARBOR";
    content[c++] = "PRESENT";
    content[c++] = "A DEMO FOR";
    enableColor(c);
    content[c++] = "DEMODAYS 2013";
    
    content[c++] = "called \"Cevian Raspberry\"";
    
    enableAnimation(c);
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    content[c++] = "";
    
    disableAnimation(c);
    content[c++] = "credits";
    content[c++] = "code/design: kilo/bhb/nlt";    
    content[c++] = "byteharbor.example";
    
    content[c++] = "music: lumen";
    content[c++] = "lumen.example";
    
    fadeOutOsd(c);
    content[c++] = ""; 
    content[c++] = ""; 
    content[c++] = ""; 
    
    //after this text, we quit the demo (pre-actions for normal quit)
    exitSketch(c);
    
    content[c++] = "";
    
    //try to memorize some strange shaped, mostly geometric terms
    int k=0;
    geoTerms = new String[24];
    geoTerms[k++] = "Annulus";
    geoTerms[k++] = "Apothem";
    geoTerms[k++] = "Adjacent";
    geoTerms[k++] = "Abscissa";
    geoTerms[k++] = "Cevian";
    geoTerms[k++] = "Concentric";
    geoTerms[k++] = "Heptagon";
    geoTerms[k++] = "icosahedron";
    geoTerms[k++] = "Radicand";
    geoTerms[k++] = "Oblique";
    geoTerms[k++] = "Semicircle";
    geoTerms[k++] = "Tessellate";
    geoTerms[k++] = "Contraction";
    geoTerms[k++] = "Equidistant";
    geoTerms[k++] = "Glide";
    geoTerms[k++] = "Dodecagon";
    geoTerms[k++] = "Invariant";
    geoTerms[k++] = "Mean";
    geoTerms[k++] = "Vertex";
    geoTerms[k++] = "Segment";
    geoTerms[k++] = "sin";
    geoTerms[k++] = "cos";
    geoTerms[k++] = "arc";
    geoTerms[k++] = "tan";
    
    font = loadFont("OstrichSansRounded-Medium-72.vlw");
    textFont(font, 72); 
    textSize(72);
    textAlign(LEFT, TOP);
  }
  
  int geoTermIdx = 0;
  public void showText(int alpha)
  {
    // The first call only starts the timers and draws nothing; initialTime is the reference point
    // for all later schedule corrections.
    if(!timeInitialized)
    {
      //initialize the animation timer on the first call
      initFsm();
      timeInitialized = true;
      initialTime = startTime;
      return;
    }
      
    gx = (int)(500*glitchX);
    gy = (int)(500*glitchY);
    fill(255, alpha);
    text(activeElementCount, gx, gy + 50);
    if (frameCount%5 == 2) geoTermIdx = (int)random(geoTerms.length);
    text(geoTerms[geoTermIdx], gx, gy);
    
    
    // State 99 must return before content[ofs] is read, because ofs is past the end of content by
    // then.
    if(state == 99) return; // no more text
    fill(255, txtAlpha);
    if(!content[ofs].isEmpty())
    { text(content[ofs], displayOfsX-gx, displayOfsY-gy); }
    
    switch(state)
    {
      case 0:
        //fade in text
        if(txtAlpha<128) { txtAlpha = increaseAlpha(); }
        //after fade in complete go to state 1
        else { updateState(1); }
        break;
        
      case 1:
        // text is fully shown, wait for end
        displayOfsX -= 0.5f;        
        if(waitIsOver(DISPLAY_TIME_IN_MS))
        {
          updateState(2);
        }
        // These markers are checked every frame of state 1, so a flag switches when its marked
        // message is fully faded in, not when it starts fading in.
        if(ofs == enableColor) { updateColors = true; }
        if(ofs == enableAnimation) { updateAnimation = true; }
        if(ofs == disableColor) { updateColors = false; }
        if(ofs == disableAnimation) { updateAnimation = false; }
        // exit() fires while the entry at exitSketch is displayed; entries after it are never
        // reached.
        if(ofs == exitSketch) { exit(); }
        if(ofs == fadeOutOsd) { osdFadeOut = true; }
        
      break;
      
      case 2:
        // fade out text
        displayOfsX -= 0.5f;
        if(txtAlpha>1) { txtAlpha = decreaseAlpha();}
        else {updateState(3);}
      break;
      
      case 3:
        //wait
        if(waitIsOver(WAIT_TIME_IN_MS))
        {
          initFsm();
          //display next message if this was not the last one
          if(ofs++ >= content.length-1) { state = 99; }
        }
        
      break;
    }
  }
  
  private void updateState(int newState)
  {
    //set new state
    state = newState;
    startTime = System.currentTimeMillis();
    
    //keep the text schedule aligned to the initial time
    if(newState==1 && ofs>0)
    {
      // Expected start of message ofs: each message takes display + wait + fade-in + fade-out,
      // 3000+1000+2*500 = 5000 ms, so message 4 is due 20000 ms after initialTime.
      long estTime = ofs*(DISPLAY_TIME_IN_MS + WAIT_TIME_IN_MS + 2*FADE_TIME_IN_MS);
      long elapsedTime = startTime - initialTime;
      long delay = elapsedTime - estTime;
      // Shifting startTime back by the drift makes the display wait shorter when the schedule runs
      // late, so text stays aligned to the music instead of accumulating frame jitter.
      startTime = startTime - delay;
    }
  }
  
  private int increaseAlpha()
  {
    // Linear ramp from 0 to 128 over FADE_TIME_IN_MS, e.g. 250 ms elapsed gives 64; clamped at
    // 128.
    float alpha = 128 * ((System.currentTimeMillis()-startTime)/(float)FADE_TIME_IN_MS);
    if (alpha>128) alpha=128;
    return (int)alpha;
  }
  
  private int decreaseAlpha()
  {
    // Reuses the rising ramp, so fade-out goes from 128 down to 0 over the same 500 ms.
    return 128-increaseAlpha();
  }
  
  private boolean waitIsOver(long waitTime)
  {
    long timeElapsed = System.currentTimeMillis() - startTime;
    if(timeElapsed > waitTime) { return true; }
    else { return false; }
  }

  public boolean isUpdateColors() { return updateColors; }
  public boolean isUpdateAnimation() { return updateAnimation; }
  public boolean isOsdFadeOut() { return osdFadeOut; }
  
  private void enableColor(int idx) { enableColor = idx; }
  private void fadeOutOsd(int idx) { fadeOutOsd = idx; }
  private void enableAnimation(int idx) { enableAnimation = idx; }
  private void disableColor(int idx) { disableColor = idx; }
  private void disableAnimation(int idx) { disableAnimation = idx; }
  private void exitSketch(int idx) { exitSketch = idx; }
    
  private void initFsm()
  {
    state = 0;
    txtAlpha = 0;
    startTime = System.currentTimeMillis();

    //randomize text position
    displayOfsX = width-800 + (int)random(100);
    displayOfsY = height-200+ (int)random(100);
  }
  
  public int getGx() {
    return gx;
  }

  public int getGy() {
    return gy;
  }
  
}
  


//--------------------------------------------------------
//--------------------------------------------------------
//--------------------------------------------------------
//--------------------------------------------------------
//--------------------------------------------------------

//draw circle elements
public void drawCircles() {

  //draw elements
  int buffIdx = 0;
  int bx;
  for (int y=0; y<elementY; y++) {
    bx = -1;
    buffIdx = y*elementX;
    for (int x=0; x<elementX; x++) {
      // bx counts cells: it goes up on every fourth buffer entry, starting from -1 so the first
      // cell is 0.
      if(buffIdx%4==0) { bx++; };

      if (selectedElement[3][buffIdx]>0) //small-circle animation
      { drawCircle(bx, y, SIZE_SMALL, buffIdx, selectedElement[3][buffIdx]*LIFETIME_ALPHA_MUL, 0);
      }

      //2nd circle set for more action
      if (selectedElement[4][buffIdx]>0) //big animation
      { drawCircle(bx/2, y/2, SIZE_SMALL*2, buffIdx, selectedElement[4][buffIdx]*LIFETIME_ALPHA_MUL, 1);
      }

      //3rd set (big background effect)
      if (selectedElement[5][buffIdx]>0)
      { drawCircle(bx/4, y/4, SIZE_SMALL*4, buffIdx, selectedElement[5][buffIdx]*LIFETIME_ALPHA_MUL + 2, 2); //use afterglow
      }
      buffIdx++;
      
    }
  }
}



//quarter-circle shapes per size, created once and reused
PShape[][] circles = new PShape[3][4];



public void initCircle() 
{
  int diameter = 0;
  for (int z=0; z<3; z++) {
  	switch(z) {
  		case 0: diameter = SIZE_SMALL;
  		break;
  		case 1: diameter = SIZE_SMALL * 2;
  		break;
  		case 2: diameter = SIZE_SMALL * 4;
  		break;
  	}
	  // Four quarter arcs per size, picked by buffIdx%4 to match the four entries of a cell.
	  circles[z][0] = createShape(ARC, 0, 0, diameter, diameter, 0                  , HALF_PI);
	  circles[z][1] = createShape(ARC, 0, 0, diameter, diameter, HALF_PI                 , PI);
	  circles[z][2] = createShape(ARC, 0, 0, diameter, diameter, PI        , HALF_PI + PI);
	  circles[z][3] = createShape(ARC, 0, 0, diameter, diameter, HALF_PI + PI, PI*2);
	    circles[z][0].setStrokeWeight(1);
	    circles[z][1].setStrokeWeight(1);
	    circles[z][2].setStrokeWeight(1);
	    circles[z][3].setStrokeWeight(1);
  }
}

public void drawCircle(int x, int y, int movScale, int buffIdx, int alpha, int nbr) {
    //calculate position:
    int mx, my;
    // Arcs are centered in their cell, since the arc origin is its center point.
    mx = (x*movScale)+movScale/2;
    my = (y*movScale)+movScale/2;
    
    //gather quarter type
    int sel = buffIdx%4;
    
    circles[nbr][sel].setFill(cs.getSmoothColor(colorBuffer[buffIdx], alpha));
    // Adding 128 picks the opposite side of the palette loop for a contrasting outline.
    circles[nbr][sel].setStroke(cs.getSmoothColor(colorBuffer[buffIdx]+128, STROKE_ALPHA));
    canvas.shape(circles[nbr][sel], mx, my);
}

//################################################
//draw line elements
public void drawTriangles() {

  //draw elements
  int buffIdx = 0;
  int bx;
  for (int y=0; y<elementY; y++) {
    bx = -1;
    buffIdx = y*elementX;
    for (int x=0; x<elementX; x++) {
      if(buffIdx%4==0) { bx++; };

      if (selectedElement[0][buffIdx]>0) //small animation
      { drawQuader(bx, y, SIZE_SMALL, buffIdx, selectedElement[0][buffIdx]*LIFETIME_ALPHA_MUL);
      }

      //2nd triangle set for more action
      if (selectedElement[1][buffIdx]>0) //big animation
      { drawQuader(bx/2, y/2, SIZE_SMALL*2, buffIdx, selectedElement[1][buffIdx]*LIFETIME_ALPHA_MUL);
      }

      //3rd set (big background effect)
      if (selectedElement[2][buffIdx]>0)
      { drawQuader(bx/4, y/4, SIZE_SMALL*4, buffIdx, selectedElement[2][buffIdx]*LIFETIME_ALPHA_MUL + 2); //use afterglow
      }
      buffIdx++;
      
    }
  }
}

//---------------------------------------------------------------
public void setDrawOptions(int index, int alpha) {
// Clamps the lifetime-based alpha: 90*5 = 450 would overflow the 0..255 range.
if ( alpha>255 ) alpha = 255;
    
    canvas.fill(cs.getSmoothColor(colorBuffer[index]), alpha);
    canvas.stroke(cs.getSmoothColor(colorBuffer[index]+128), STROKE_ALPHA);
  
}
//---------------------------------------------------------------
public void drawQuader(int bx, int by, int movScale, int buffIdx, int alpha) {
    //calculate position:
    int mx, my;
    mx = (bx*movScale);
    my = (by*movScale);
    
    int sel = buffIdx%4;
    
    int msh = movScale/2;

    setDrawOptions(buffIdx, alpha);
       
    // Each of the four entries in a cell draws one triangle from a cell edge to the cell center,
    // so the four together tile the square.
    if (sel==0)
    { canvas.triangle(mx,my,mx,my+movScale,mx+msh,my+msh); } 
    else if (sel==1)
    { canvas.triangle(mx,my,mx+movScale,my,mx+msh,my+msh); }
    else if (sel==2)
    { canvas.triangle(mx+movScale,my,mx+movScale,my+movScale,mx+msh,my+msh); }
    else
    { canvas.triangle(mx,my+movScale,mx+movScale,my+movScale,mx+msh,my+msh); }
}

////////////////////////////////////////////////////////////////
/// MAIN ///////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////

static public void main(String args[]) 
{
  String params[] = new String[4];
  params[0] = "--full-screen";
  params[1] = "--bgcolor=#666666";
  params[2] = "--hide-stop" ;
  params[3] = "CevianRaspberry";
    
  if(args != null) 
  {
    // Command-line arguments follow the defaults, so they can add to them.
    params = concat(params, args);
  }
  PApplet.main(params);
}

}
