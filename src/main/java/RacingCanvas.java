/*
 * Runs a racing game on a full-screen MIDP canvas. One thread paces the frames and calls repaint
 * and serviceRepaints, so paint both advances the game and draws it according to screenMode:
 * splash logos, loading steps, menus or the race. Key events only set flags in keys; each frame
 * copies them into heldKeys and into edge flags, which the menu screens and the car physics read.
 * Each menu screen, chosen by menuScreen, draws its own content and shares a scrolling bottom bar
 * (drawItems and updateMenu); input is accepted only once the bar's scroll has settled. A race
 * runs updateCar on fixed-point state (1/256 pixel) against the track renderer, then draws the
 * overlay and HUD, and the result feeds the best-time table and championship progress, which
 * persist with options and high scores in three record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The single instance, created eagerly in the static field instance, is both the display and the
 * game loop; the frame thread's paint calls and the key callbacks both work on its fields.
 */
public class RacingCanvas extends FullCanvas implements Runnable
{
    /**
     * Set once the front-end images are loaded; loadTitleScreen skips the reload while it is true,
     * and no code in this class sets it back to false.
     */
    public boolean titleLoaded = false;    
    public boolean gameImagesLoaded = false;    

    /**
     * Checked first by playSound, which returns at once when it is false; stored as the first int
     * of the Options record.
     */
    private boolean soundOn = true;                     
    /**
     * Its only reads and writes are in the Options record, where it is the second int.
     */
    private boolean unusedOption = true;              

    /**
     * Index 0..4 into optionLabels; it also picks the s_*.txt file read by loadLanguage and the
     * i_*.txt file read by loadHelpLines, and is stored as the third int of the Options record.
     */
    private int language = 0;                           
    /**
     * Character of playerName being edited on the name entry screen, kept within
     * 0..playerName.length()-1 by the left and right handlers.
     */
    private int nameCursor = 0;                         
    /**
     * Sum of the race times, in frames, of the stages won with the newest car; saved with
     * progress, reduced again on a retry, and entered into the high-score table after the last
     * stage is won.
     */
    private long totalTime = 0;                             

    /**
     * Number of particle slots scanned by spawnDust, updateDust, drawDust and resetRaceState; it
     * equals particleCount, so every loop stays inside particles.
     */
    private final int slotCount = 24;      

    /**
     * Set by hideNotify and by the right soft key during a race; while it is true drawGame freezes
     * physics and particles, and drawOverlay shows the pause menu.
     */
    private boolean paused = false;      
    /**
     * Built on the first race load and then reused; it supplies track drawing, checkpoints, the
     * collision probe, the track size and the start and finish rectangles.
     */
    private TrackRenderer renderer = null;                   
    
    /* Loading screen logos */
    private String[] logoPaths = new String[] {"/FE/logos/8bit.png","/FE/logos/codemasters.png","/FE/logos/synergenix.png"};
    /**
     * Released by releaseMenuImages once the splash sequence is over, after which drawSplash can
     * no longer run.
     */
    private Image[] logoImages;
    /**
     * Logo currently shown; once it passes the last index the splash hands over to loading mode
     * 20.
     */
    private int logoIndex = 0;

    /**
     * A logo stays up until frameCounter exceeds this, i.e. 26 frames, about 1.7 seconds at the
     * initial 66 ms frame delay.
     */
    private final int splashFrames = 25;            

    /**
     * Split times in frames: up to the first checkpoint, from there to the second, and from there
     * to the finish; -1 marks a split not yet reached, which hides its HUD bar.
     */
    private long[] checkpointTimes = null;                  
    /**
     * Per-split targets in frames from the track's default-times file; a split below its target
     * draws a green HUD bar and plays sound 7, otherwise red and sound 8.
     */
    private long[] targetTimes = null;                      
    /**
     * Top five names and times in frames for the current track; filled from the default-times
     * file, updated by recordTime and shown on the results screen.
     */
    private String[] bestNames = null;              
    private long[] bestTimes = null;                        
    /**
     * Row recordTime put the new time in, or -1; 0 means the race set the track's top time, which
     * the code treats as a stage win.
     */
    private int bestSlot;             

    /**
     * High-score tables indexed [rank][car]; non-null only between loadHiscores and clearHiscores.
     */
    private long[][] hiscoreTimes = null;                   
    private String[][] hiscoreNames = null;     

    private final int ITEM_0 = 0;
    private final int ITEM_1 = 1;
    private final int ITEM_2 = 2;
    private final int ITEM_3 = 3;
    private final int ITEM_4 = 4;
    private final int ITEM_5 = 5;
    private final int ITEM_6 = 6;
    private final int ITEM_7 = 7;
    private final int ITEM_8 = 8;
    private final int ITEM_9 = 9;
    private final int ITEM_10 = 10;
    private final int ITEM_11 = 11;
    private final int ITEM_12 = 12;
    private final int ITEM_13 = 13;
    private final int ITEM_14 = 14;
    
    /**
     * Menu screen that the exit confirmation returns to when the answer is No.
     */
    public int pendingScreen;             
    /**
     * Camera look-ahead in pixels; centerCamera moves it 4 pixels per frame toward an offset taken
     * from the heading.
     */
    public int camShiftX;                           
    public int camShiftY;                           
    /**
     * -1 while input goes to the bottom menu bar; otherwise the row of the screen's own list that
     * has focus, and then updateMenu ignores left and right.
     */
    public int selected = -1;                        
    /**
     * One flag per damage slot, 1 when its repair has been bought on the repair screen;
     * resetRaceState clears all six for each race.
     */
    public int[] repairs;                              
    /**
     * Repair money; resetRaceState sets it to 30 for each race, and each bought repair costs that
     * slot's damage value.
     */
    public int funds;                                       
    /**
     * Cars available, 1..3; the car at index unlockedCars - 1 is the one whose wins advance the
     * championship.
     */
    public int unlockedCars = 1;                     
    /**
     * Next stage to win, counted from 1; it reaches 6 once the fifth stage is won.
     */
    public int nextStage = 1;                          

    /**
     * Used by applyHit to choose the spin rate, which slot of each damage pair takes the hit and
     * the extra -1..1 points.
     */
    private Random random = new Random();                    
    // advance widths of the front-end font, indexed by character code minus 32 (the last entry is '\u00eb')
    private byte[] charWidths = new byte[] {3, 4, 5, 8, 8, 11, 9, 3, 5, 5, 6, 8, 4, 5, 4, 6, 8, 6, 7, 7, 8, 7, 7, 8, 8, 7, 4, 4, 8, 8, 8,
                              7, 10, 10, 8, 10, 9, 7, 6, 11, 8, 4, 6, 8, 6, 11, 9, 11, 7, 11, 7, 7, 6, 8, 9, 11, 9, 8, 7, 5, 8, 4, 8,
                              7, 5, 8, 9, 8, 8, 8, 5, 8, 8, 4, 4, 8, 4, 12, 8, 8, 9, 8, 5, 6, 5, 8, 8, 10, 7, 8, 6, 10, 8, 10, 8};

    private final int MODE_0 = 0;             
    private final int MODE_1 = 1;             
    private final int MODE_2 = 2;             
    private final int MODE_3 = 3;             
    private final int MODE_4 = 4;             
    private final int MODE_5 = 5;             
    private final int MODE_6 = 6;             
    private final int MODE_7 = 7;             
    private final int MODE_8 = 8;             
    private final int MODE_9 = 9;             

    /**
     * Compared with the requested id in playSound before the shared player is closed and rebuilt.
     */
    private int currentSound = -1;                   

    /**
     * Created while the class initialises, so the constructor, and with it init, runs at that
     * moment and reads the canvas size then.
     */
    public static RacingCanvas instance = new RacingCanvas(); // shared canvas instance

    /**
     * Non-null once startThread has run; a later call returns without starting a second loop.
     */
    private volatile Thread gameThread = null;              
    /**
     * Set to 1 by the exit confirmation; run then leaves its loop and calls Main.quit.
     */
    public int exitFlag = 0;                             

    /**
     * Upgrade points indexed [kind][car]: kind 0 adds to turnRate and takes from tiltRate, kind 1
     * adds to tiltRate, kind 2 adds to powerLimit; the setup screen allows at most 10 points in
     * total per car.
     */
    public int[][] upgrades = new int[3][3];               

    public final int particleCount = 24;      
    /**
     * Pool of effect particles; a slot whose life is 0 is free for spawnDust.
     */
    public Bounds[] particles = new Bounds[particleCount];              
    /**
     * Car state in fixed point: x and y are pixels times 256, speed is whole units times 256, and
     * heading runs 0..255 for a full turn.
     */
    public RaceState raceState;
    /**
     * 1 when the collision probe reported -1 or -2 this frame; together with the renderer's
     * particleType it decides whether particles spawn.
     */
    public int offRoad = 0;                          
    
    public int[] minSpeeds = new int[] {0, 30, 50, 65, 80, 100};            
    /**
     * Upper speed bound, in whole units, of gears 1 to 5; a speed at or above the fifth entry
     * selects gear 6.
     */
    public int[] gearSpeeds = new int[] {30, 50, 65, 80, 100, 130};           
    /**
     * Percent multiplier per gear that drawHud uses to turn speed into the rev value and needle
     * angle.
     */
    public int[] gearRatios = new int[] {100, 60, 40, 35, 30, 25};           

    /**
     * Race frames per displayed second: times kept in frames are divided by it for mm:ss, and
     * times read from files in seconds are multiplied by it.
     */
    public int timeScale = 15;                        
    /**
     * Minimum milliseconds between frames in run: 66 in races and at start-up, 33 once the menus
     * are loaded.
     */
    public int frameDelay = 66;              
    public final int playerCount = 1;      
    /**
     * Incremented by run after each painted frame; its parity drives blinking text and
     * every-other-frame steering, and the splash uses it as a timer.
     */
    public int frameCounter = 0;   
    /**
     * 0 while racing, 1 after crossing the finish, 2 after the car is wrecked by damage.
     */
    public int raceOutcome = 0;   
    /**
     * Race clock in frames; it starts negative for the countdown and stops counting on the frame
     * raceOutcome is set.
     */
    public int raceTime = 0;   
    /**
     * Frames per second of the last frame: 1000 divided by its length in milliseconds.
     */
    public long fps = 0;                          

    public int screenWidth;                      
    public int screenHeight;                     
    /**
     * Screen centre, used by the splash logo and the race result boxes.
     */
    public int centerX = 0;                       
    public int centerY;                      
    /**
     * Top-left corner of the view in track pixels; centerCamera keeps it inside the track.
     */
    public int cameraX = 0;        
    public int cameraY = 0;        
    public int menuPage = 0;  
    public int menuScroll = 0; 
    /**
     * Kept six characters long: saveProgress writes exactly the first six characters and
     * loadProgress rebuilds six.
     */
    private String playerName = "PLAYER"; 

    /**
     * Top of the header image on menu screens; the backdrop strip and several texts are placed
     * from it.
     */
    private final int HEADER_Y = 28; 

    /**
     * Indices into menuLabels and labelWidths; the item arrays below list them in bar order.
     */
    private final int MENU_CONTINUE = 0;          
    private final int MENU_1 = 1;          
    private final int MENU_NEW_GAME = 2;          
    private final int MENU_OPTIONS = 3;          
    private final int MENU_EXIT = 4;          
    private final int MENU_CAR_SETUP = 5;          
    private final int MENU_NEXT = 6;          
    private final int MENU_STAGE_1 = 7;          
    private final int MENU_STAGE_2 = 8;          
    private final int MENU_STAGE_3 = 9;          
    private final int MENU_STAGE_4 = 10;        
    private final int MENU_HIGH_SCORES = 11;        
    private final int MENU_12 = 12;        
    private final int MENU_RESTART = 13;        
    private final int MENU_RETRY = 14;        
    private final int MENU_REPAIR = 15;        
    private final int MENU_OK = 16;        
    private final int MENU_STAGE_5 = 17;        
    private final int MENU_BACK = 18;        
    private final int MENU_YES = 19;        
    private final int MENU_NO = 20;        
    private final int MENU_HELP = 21;        
    private final int MENU_QUIT = 22;        
    private final int MENU_23 = 23;        
    private final int MENU_24 = 24;        
    private final int MENU_25 = 25;        

    /**
     * Slots: 0 title/header image, 1-5 stage maps, 6 picture for the non-stage entries, 7 backdrop
     * strip, 8-10 car pictures, 11-15 weather icons, 16-19 bar blocks, 20-23 arrows, 24 bar frame.
     */
    public Image[] menuImages;                
    /**
     * Two vertical glyph strips, normal (0) and highlighted (1), drawn from by drawText.
     */
    public Image[] fontImages;              
    /**
     * Horizontal strip of 8x8 glyphs that drawFont uses for the race clock.
     */
    public Image fontImage;
    /**
     * One sheet per car with 16 frames of 24x24 stacked vertically; drawCar mirrors them for the
     * second half of the headings.
     */
    public Image[] carImages;                
    public Image carShadow;      
    public Image[] effectImages;          
    /**
     * 0 reverse, 1 neutral, 2-7 gears 1 to 6.
     */
    public Image[] hudImages;                        
    public Image damageImage;
    public Image splitImage;
    /**
     * True only while a race hands over to the menus; drawGame checks it before drawing the
     * overlay.
     */
    public boolean skipHud = false; 

    /**
     * Top-level state read by paint: 0 splash, 1 menus, 2 race, 12-15 race loading steps, 20-22
     * front-end loading, 25-27 return from a race to the menus.
     */
    public int screenMode = 0;          
    public int spareB = 1;       
    /**
     * Position on the bottom bar; updateMenu wraps it, and on stage select it ends up holding the
     * track to load.
     */
    public int menuIndex = 0;     
    /**
     * Entries in the bar being drawn; each screen sets it right before drawItems, and updateMenu
     * wraps menuIndex against it.
     */
    public int itemCount = 4;      
    /**
     * Menu screen shown in mode 1: 0 main, 1 car, 2 stage, 3 setup, 4 results, 5 repair, 6
     * championship end, 7 new-game warning, 8 options, 9 name entry, 10 language, 11 high scores,
     * 12 credits, 13 help, 14 exit confirm; -1 marks a finished race waiting one frame.
     */
    public int menuScreen = 0;          
    private final int ITEM_LIMIT = 10;    
    private final int NAME_LIMIT = 10;    
    /**
     * Compared with 450 as an extra trigger on the car and stage select screens.
     */
    public int idleTicks = 0;    
    /**
     * Eased horizontal scroll of the bar in pixels; drawItems moves it toward the width of the
     * entries before menuIndex.
     */
    public int scrollOffset = 0;      

    /**
     * Bottom-line texts, the last two lines read from the language file.
     */
    private String footerLeft;
    private String footerRight;

    private String[] upgradeLabels = null;                  
    private String[] messages = null;                       
    private String[] menuLabels = null;                     
    private String[] pairLabels = null;                     
    private String[] textLabels = null;                     
    private String[] optionLabels = null;                   
    private String[] trackLabels = null;                    
    /**
     * Pixel widths of menuLabels, rebuilt by loadLanguage so the bar layout follows the language.
     */
    private int[] labelWidths = null;                    
    /**
     * Bar entries per screen as menuLabels indices; the position within each array is the
     * menuIndex that the screen's handler tests.
     */
    public final int[] mainMenuItems = new int[] {MENU_NEW_GAME,MENU_CONTINUE,MENU_HELP,MENU_OPTIONS,MENU_EXIT,MENU_HIGH_SCORES};              
    public final int[] carSelectItems = new int[] {MENU_NEXT,MENU_BACK};                             
    public final int[] stageItems = new int[] {MENU_CAR_SETUP,MENU_STAGE_1,MENU_STAGE_2,MENU_STAGE_3,MENU_STAGE_4,MENU_STAGE_5,MENU_BACK};                 
    public final int[] setupItems = new int[] {MENU_NEXT};                                  
    public final int[] pauseItems = new int[] {MENU_CONTINUE,MENU_QUIT,MENU_RESTART};                              
    /**
     * Alternates No and Yes, so an odd menuIndex always means Yes.
     */
    public final int[] confirmItems = new int[] {MENU_NO,MENU_YES,MENU_NO,MENU_YES};                    
    public final int[] resultItems = new int[] {MENU_REPAIR,MENU_NEXT,MENU_RETRY,MENU_QUIT};                
    public final int[] resultItemsLast = new int[] {MENU_RETRY,MENU_QUIT};             
    public final int[] hiscoreItems = new int[] {MENU_OK};                                  
    /**
     * Two OK entries; the handlers on these screens do not test menuIndex, so either one confirms.
     */
    public final int[] backItems = new int[] {MENU_OK,MENU_OK};                            

    /**
     * Car in use, 0..2; the high-score screen also shows and changes it.
     */
    public int carIndex = 0;                

    /**
     * Per-car display strings indexed by carIndex.
     */
    private final String[] carNames = new String[] {"MG ZR","Citro\u00ebn Xsara","Audi Quattro"};
    private final String[] carEngines = new String[] {"1588cc","1977cc","2110cc"};
    private final String[] carDrive = new String[] {"2WD","4WD","4WD"};
    private final String[] carPower = new String[] {"212 BHP","314 BHP","550 BHP"};
    private final String[] carWeights = new String[] {"952 kg","1198 kg","1090 kg"};
    
    /**
     * Track index 0..4 of the loaded race; it picks the default-times file and the turn-rate tweak
     * in updateCar.
     */
    public int trackSlot = 0;         

    private String[] trackNames = null;                     
    private String[] trackDistances = new String[] {"15.5 km","18 km","23 km","25.5 km","24 km"};
    /**
     * Per-stage indices into trackLabels for the surface and weather lines on stage select.
     */
    private final int[] stageSurfaces = new int[] {1,1,0,0,2};                                     
    private final int[] stageWeather = new int[] {3,4,3,4,3};                                     
    /**
     * Total pixel width of the current bar; set by drawItems and used by updateMenu to shift the
     * scroll on a wrap.
     */
    public int labelTotal = 0;                          
    /**
     * -1, 0 or 1: which repeated copy of the bar carries the highlight right after a wrap; 0 once
     * the scroll settles.
     */
    public int scrollDir = 0;                    
    /**
     * Entry drawn highlighted, or -1 while focus is off the bar.
     */
    public int cursorItem = 0;                    
    /**
     * 1 once drawItems reports the bar scroll has settled; the screen handlers act on keys only
     * then.
     */
    public int activated = 0;                   
    /**
     * Raw key state written by keyPressed and keyReleased on the event thread.
     */
    public FlagSet keys = new FlagSet();                       
    /**
     * Copy of keys taken at the start of each frame; race controls and help scrolling read it, so
     * holding a key keeps acting.
     */
    public FlagSet heldKeys = new FlagSet();            
    public FlagSet prevHeld = new FlagSet();                    
    /**
     * Derived each frame by updateEdges from heldKeys and prevHeld; the menu handlers read it.
     */
    public FlagSet edgeKeys = new FlagSet();     
    /**
     * Read cursor into the string passed to readString; each parser resets it to 0 before a new
     * text.
     */
    public int textPos;  
    /**
     * Vertical scroll shared by the credits (counting down from 150) and the help screen (0 at the
     * top, negative when scrolled).
     */
    public int creditsY = 150;                         
    public String[] helpLines = null;                     
    public int helpLineCount = 0;                       
    /**
     * Handling points lost per damage point; upgradeScale below is the points gained per upgrade
     * point, both before interpolate maps the score.
     */
    public int damageScale = 2;                          
    public int upgradeScale = 5;                        

    /**
     * Input and output ranges that interpolate maps the power score onto; the result is the top
     * speed in whole units.
     */
    public int powerInLo = 30;          
    public int powerInHi = 150;          
    public int powerOutLo = 140;          
    public int powerOutHi = 220;          

    /**
     * Countdown number whose sound played last, so each number's sound plays once.
     */
    public int lastCountdown;    

    /**
     * Ranges for the turn score; a quarter of... the result's eighth (turnRate >> 3) sets how fast
     * the travel direction follows the heading and scales acceleration.
     */
    public int turnInLo = 30;          
    public int turnInHi = 150;          
    public int turnOutLo = 10;          
    public int turnOutHi = 30;          

    /**
     * Ranges for the tilt score; the mapped value is divided by 25 before it feeds acceleration.
     */
    public int tiltInLo = 20;          
    public int tiltInHi = 150;          
    public int tiltOutLo = 15;          
    public int tiltOutHi = 40;          

    /**
     * Position, in 1/256 pixels, where the collision probe last found no wall; applyHit puts the
     * car back there.
     */
    public int safeX;                            
    public int safeY;                            

    /**
     * Base power, tilt and turn scores for cars 0..2 before upgrades and damage.
     */
    public int[] powerTable = new int[] {60,70,100};                   
    public int[] tiltTable = new int[] {80,85,90};                 
    public int[] turnTable = new int[]  {75,65,60};                

    public final int OPT_0 = 0;            
    public final int OPT_1 = 1;            
    public final int OPT_2 = 2;            
    public final int OPT_3 = 0;            
    public final int OPT_4 = 1;            
    public final int OPT_5 = 4;            
    public final int OPT_6 = 3;            
    public final int OPT_7 = 2;            
    public final int OPT_8 = 5;            

    /**
     * Recomputed every racing frame by updateCar from the tables, the upgrades and the damage.
     */
    public int powerLimit;                     
    public int turnRate;                     
    public int tiltRate;               

    /**
     * Damage as it was at the start of the race; restored on retry, quit, restart and wreck.
     */
    public int[] savedDamage = null;                
    /**
     * Player for every sound except collision and split-up; playSound closes and replaces it when
     * a different sound is requested.
     */
    public Player player;

    public RacingCanvas()
    {
        // Runs while instance is created; init then loads the options, texts, fonts, logos and
        // sounds before the first frame.
        collectGarbage(1);       
        init();      
    }

    public void hideNotify()
    {
        paused = true; // pause game if focus lost
    }

    public void startThread()
    {
        if (gameThread != null) return; // resumed: the game's thread is still running
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns the second argument unchanged when the resource can't be loaded, so a caller passing
     * an empty slot keeps null and the failure is only logged.
     */
    private Image loadImage(String path, Image image) 
    {
        try
        {
            image = Image.createImage(path);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return image;
    }

    public void init()
    {
        // Sizes are read once here and cached in fields for all later layout.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        collectGarbage(1);           

        // fontImage is needed by drawFont for the race clock; the menu fonts load later, in paint
        // mode 20.
        fontImage = loadImage("/FE/font2.png", fontImage); //font image

        logoImages = new Image[logoPaths.length];
        for (int i = 0; i < logoPaths.length; i++) 
        {
            logoImages[i] = loadImage(logoPaths[i], logoImages[i]);
        }

        raceState = new RaceState();
        // Start-up values in 1/256-pixel units; resetRaceState replaces them from the track's
        // start area before any race.
        raceState.x = raceState.lastX = 30 * 1024;
        raceState.y = raceState.lastY = 514560;
        raceState.heading = 0;
        raceState.speed = 0;
        raceState.stepX = 0;
        raceState.stepY = 0;
        raceState.gear = 1;
        raceState.revs = 0;

        for (int i = 0; i < particleCount; i++) 
        {
            particles[i] = new Bounds();
            particles[i].life = 0;
        }
        collectGarbage(1);   
        // Options must load before loadLanguage, since the stored language picks which text file
        // is read.
        loadOptions();
        loadLanguage();
        nameCursor = 0;
        playerName = "PLAYER";
        // Fixed-size tables used by resetRaceState, recordTime and the HUD: five best entries,
        // three splits and six repair flags.
        bestNames = new String[5];                               
        bestTimes = new long[5];                                 
        targetTimes = new long[3];                               
        checkpointTimes = new long[3];                           
        repairs = new int[6];                                       
        // Prefetches the collision and split-up players so playSound can restart them without
        // rebuilding.
        loadSounds();
    }

    /**
     * Reads the whole language file into one string, then takes lines off it in a fixed order; the
     * file must hold the 78 lines expected here before its '^' terminator.
     */
    private void loadLanguage() 
    {
        String script = "";
        textPos = 0;

        try 
        { 
            // load text strings from resources
            DataInputStream dis = null;
            
            // A language outside 0..4 leaves dis null; the exception is caught, script stays empty
            // and every label below comes back empty.
            if (language == 0) // english
            {
                dis = new DataInputStream(getClass().getResourceAsStream("/s_en.txt"));
            }
            else if (language == 1) // italian
            {
                dis = new DataInputStream(getClass().getResourceAsStream("/s_it.txt"));
            }
            else if (language == 2) // spanish
            {
                dis = new DataInputStream(getClass().getResourceAsStream("/s_sp.txt"));
            }
            else if (language == 3) // german
            {
                dis = new DataInputStream(getClass().getResourceAsStream("/s_ge.txt"));
            }
            else if (language == 4) // french
            {
                dis = new DataInputStream(getClass().getResourceAsStream("/s_fr.txt"));
            }
            
            // Each byte becomes one char 0..255, so the file is single-byte text; the '^' ends it
            // and is not kept.
            char current = (char) dis.readUnsignedByte();
            while (current != '^')
            {
                script = script + current;
                current = (char) dis.readUnsignedByte();
            }
            dis.close();
            dis = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The counts below must match the file layout: each array takes the next lines in turn
        // through readString's shared textPos.
        menuLabels = new String[23];
        for (int i = 0; i < menuLabels.length; i++)
        {
            menuLabels[i] = readString(script);                                          
        }
        messages = new String[14];
        for (int i = 0; i < messages.length; i++)
        {
            messages[i] = readString(script);
        }
        upgradeLabels = new String[4];
        for (int i = 0; i < upgradeLabels.length; i++)
        {
            upgradeLabels[i] = readString(script);
        }
        pairLabels = new String[6];
        for (int i = 0; i < pairLabels.length; i++)
        {
            pairLabels[i] = readString(script);
        }
        textLabels = new String[14];
        for (int i = 0; i < textLabels.length; i++)
        {
            textLabels[i] = readString(script);
        }
        optionLabels = new String[5];
        for (int i = 0; i < optionLabels.length; i++) 
        {
            optionLabels[i] = readString(script);
        }
        trackLabels = new String[5];
        for (int i = 0; i < trackLabels.length; i++)
        {
            trackLabels[i] = readString(script);
        }
        trackNames = new String[5];
        for (int i = 0; i < trackNames.length; i++)
        {
            trackNames[i] = readString(script);
        }

        footerLeft = readString(script);
        footerRight = readString(script); 
        script = null;
        // Widths feed the bar layout in drawItems, so they must be rebuilt whenever the labels
        // change.
        labelWidths = new int[menuLabels.length];
        for (int i = 0; i < menuLabels.length; i++)
        {
            labelWidths[i] = textWidth(menuLabels[i]);
        }
        System.gc();
    }

    /**
     * Returns the text from textPos up to the next line feed and moves textPos past it; when the
     * text runs out first, charAt throws, the result is empty and textPos stays put.
     */
    private String readString(String data) 
    {
        String record = "";
        try 
        {
            int index = textPos;
            char character = data.charAt(index);

            while (character != '\n')
            { // check for new lines
                record = record + character;
                index++;
                character = data.charAt(index);
            }
            // Each line is expected to carry one extra character before its line feed, which the
            // substring drops; a bare line feed makes substring throw, giving an empty string with
            // textPos already moved on.
            textPos = index + 1;                                                                 
            record = record.substring(0, record.length() - 1); // drop the character before the line feed
        }
        catch (Exception ex) 
        {
            record = "";
        }
        return record;
    }

    /**
     * fresh true starts a new championship in memory only; false reloads it from the save.
     */
    public void initProgress(boolean fresh)
    {
        if (fresh == true)                                           
        {
            // raceState.damage is first allocated here, so until a game is started or loaded it is
            // null, which drawConfirm checks.
            raceState.damage = new int[6];
            for (int i = 0; i < 6; i++)
            {
                raceState.damage[i] = 0;                              
            }
            unlockedCars = 1;                                                  
            nextStage = 1;                                                      
            for (int i = 0; i < 3; i++) // upgrades
            {
                for (int j = 0; j < 3; j++) // cars
                {
                    upgrades[i][j] = 0;
                }                                   
            }
            carIndex = 0;                                                             
            nameCursor = 0;
            totalTime = 0;                                                                 
        }
        else                                        
        {
            // The array must exist before loadProgress, which writes the saved damage into it.
            raceState.damage = new int[6];
            loadProgress();                            
            // Resume with the newest unlocked car, the one whose wins move the championship on.
            carIndex = unlockedCars - 1;                                
        }
    }

    /**
     * Drops the splash logos; called once when the splash sequence ends.
     */
    public void releaseMenuImages() 
    {
        for (int i = 0; i < logoPaths.length; i++)
        {
            logoImages[i] = null;
        }
        logoImages = null;
    }

    public void loadTitleScreen()  // load images used in menu
    {
        // Menus tick every 33 ms, twice the race rate.
        frameDelay = 33;
        if (titleLoaded == false)
        {
            // Loaded once and kept across races; the slot layout is listed at the menuImages
            // field.
            menuImages = new Image[25];
            menuImages[0] = loadImage("/FE/title_screen.png",menuImages[0]);
            menuImages[7] = loadImage("/FE/blend.png",menuImages[7]);
            menuImages[9] = loadImage("/FE/xsara.png",menuImages[9]);
            menuImages[10] = loadImage("/FE/audi.png",menuImages[10]);
            menuImages[8] = loadImage("/FE/mg.png",menuImages[8]);
            menuImages[16] = loadImage("/FE/grey_block.png",menuImages[16]);
            menuImages[19] = loadImage("/FE/grey_empty_block.png",menuImages[19]);
            menuImages[17] = loadImage("/FE/black_block.png",menuImages[17]);
            menuImages[18] = loadImage("/FE/red_block.png",menuImages[18]);
            menuImages[20] = loadImage("/FE/black_arrow_down.png",menuImages[20]);
            menuImages[21] = loadImage("/FE/black_arrow_up.png",menuImages[21]);
            menuImages[22] = loadImage("/FE/grey_arrow_down.png",menuImages[22]);
            menuImages[23] = loadImage("/FE/grey_arrow_up.png",menuImages[23]);
            menuImages[24] = loadImage("/FE/allempty.png",menuImages[24]);
            for (int i = 0; i < 5; i++)
            {    
                menuImages[1 + i] = loadImage("/FE/maps/stage" + (i + 1) + "_map.png",menuImages[1 + i]);
                menuImages[11 + i] = loadImage("/FE/weather/weather" + (i + 1) + ".png",menuImages[11 + i]);
            }
            menuImages[6] = loadImage("/FE/maps/quit_pic.png",menuImages[6]);
            
            titleLoaded = true;
        }
        // Without a save the first screen is language choice, then name entry; with one it is the
        // main menu.
        if (hasProgress() == false)
        {                          
            setScreen(10);                          
        }
        else                                   
        {
            setScreen(0);                          
        }
        // Gives focus back to the bar of the screen just set.
        selected = -1;
    }

    public void onTitleEnd() 
    {
    
    }

    /**
     * Loads the track given by menuIndex, which stage select has already turned into 0..4.
     */
    public void loadRace(int track) // load images and sounds used during races
    {
        timeScale = 15;
        frameDelay = 66;
        if (gameImagesLoaded == false)
        {
            carImages = new Image[3];
            carImages[0] = loadImage("/Game/Car/mg.png",carImages[0]);
            carImages[1] = loadImage("/Game/Car/xsara.png",carImages[1]);
            carImages[2] = loadImage("/Game/Car/audi.png",carImages[2]);
            carShadow = loadImage("/Game/Car/shadow60.png",carShadow);
            effectImages = new Image[4];
            effectImages[0] = loadImage("/Game/dust.png",effectImages[0]);
            effectImages[1] = loadImage("/Game/water.png",effectImages[1]);
            effectImages[2] = loadImage("/Game/splats.png",effectImages[2]);
            effectImages[3] = loadImage("/Game/smoke.png",effectImages[3]);
            hudImages = new Image[8];
            hudImages[0] = loadImage("/HUD/r.png",hudImages[0]);
            hudImages[1] = loadImage("/HUD/n.png",hudImages[1]);
            hudImages[2] = loadImage("/HUD/1.png",hudImages[2]);
            hudImages[3] = loadImage("/HUD/2.png",hudImages[3]);
            hudImages[4] = loadImage("/HUD/3.png",hudImages[4]);
            hudImages[5] = loadImage("/HUD/4.png",hudImages[5]);
            hudImages[6] = loadImage("/HUD/5.png",hudImages[6]);
            hudImages[7] = loadImage("/HUD/6.png",hudImages[7]);
            damageImage = loadImage("/HUD/damage.png",damageImage);
            splitImage = loadImage("/HUD/split.png",splitImage);
            // Built once with the screen size and reused for every track.
            renderer = new TrackRenderer(screenWidth, screenHeight);
            gameImagesLoaded = true;
        } 
        renderer.loadTrack(menuIndex); // load track data                  
        trackSlot = menuIndex;                          
        // firstRace true also reloads the track's default best and target times.
        resetRaceState(true);                     
        collectGarbage(0);                          
        // Snapshot the damage carried into this race so retry, quit and wreck can put it back,
        // then save progress holding that damage.
        saveDamage();    
        saveProgress();                            
    }

    /**
     * Restart from the pause menu: resets the car but keeps the track's best-time table, puts back
     * the start-of-race damage and resets the renderer.
     */
    public void leaveRace()
    {                       
        resetRaceState(false);                      
        restoreDamage();
        renderer.reset();
    }

    /**
     * Shared by a first load (firstRace true) and a restart; both reset position, camera,
     * particles, repairs and splits and set funds to 30.
     */
    public void resetRaceState(boolean firstRace)
    {
        frameCounter = 0;                         
        raceOutcome = 0;                       
        // With timeScale 15 this is -60 frames: updateCar counts up to 0 while drawOverlay shows
        // 3, 2, 1 and then a green box.
        raceTime = -3 * timeScale - timeScale; // countdown before the start

        // reset position values:
        raceState.lastX = raceState.x = ((renderer.startRight + renderer.startLeft) / 2) << 8;
        // Start at the centre of the renderer's start rectangle, shifted into 1/256-pixel units.
        raceState.lastY = raceState.y = ((renderer.startBottom + renderer.startTop) / 2) << 8;
        raceState.heading = 0;
        raceState.speed = 0;
        raceState.stepX = 0;
        raceState.stepY = 0;
        raceState.gear = 1;
        raceState.revs = 0;
        raceState.spinFrames = 0;
        raceState.spinRate = 0;
        paused = false;                              
        // The camera is set directly first, so the look-ahead easing in centerCamera starts from
        // the car rather than from the last race's view.
        cameraX = raceState.x >> 8;                        
        cameraY = raceState.y >> 8;                            
        camShiftX = 0;                                
        camShiftY = 0;                               
        centerCamera(raceState.x >> 8, raceState.y >> 8);           
        // No result row yet; recordTime sets it at the finish.
        this.bestSlot = -1;                    
        funds = 30;                                
        for (int i = 0; i < 6; i++)
        {
            repairs[i] = 0;                                         
        }
        for (int i = 0; i < slotCount; i++)
        {
            particles[i].life = 0; // deactivate all particles
        }
        if (firstRace == true) // initialise best times at start of track
        {                                                         
            String times = "";
            textPos = 0;

            try 
            {
                // File layout: five name/time line pairs, then three split targets, all times in
                // whole seconds, ended by '^'.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/Game/Tracks/defaulttimes" + (trackSlot + 1) + ".txt"));
                char current = (char) dis.readUnsignedByte();
                while (current != '^')
                {
                    times = times + current;
                    current = (char) dis.readUnsignedByte();
                }

                dis.close();
                dis = null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            for (int i = 0; i < 5; i++)
            {
                bestNames[i] = readString(times);                                        
                // Example: a file time of 120 with carIndex 2 gives 120*15 - 30 = 1770 frames, two
                // seconds faster.
                bestTimes[i] = Long.parseLong(readString(times)) * timeScale - 1 * timeScale * carIndex; // shorter default times for later cars
            }
            for (int i = 0; i < 3; i++)
            {
                checkpointTimes[i] = -1;
                // Integer division: 15*carIndex/3 frames, so carIndex 2 trims 10 frames from each
                // target.
                targetTimes[i] = Long.parseLong(readString(times)) * timeScale - 1 * timeScale * carIndex / 3; // shorter default times for later cars
            }
        }
        // Runs on every reset, so a restart also clears the splits shown on the HUD.
        for (int i = 0; i < 3; i++)
        {
            checkpointTimes[i] = -1;
        }
    }

    public void releaseRaceResources()
    {                 
        renderer.releaseResources();               
    }

    private void drawTrack(Graphics g, int x, int y) 
    {
        renderer.draw(g, x, y);
    }

    /**
     * Frame loop: once more than frameDelay ms have passed it snapshots input and paints
     * synchronously, otherwise it yields; the game logic runs inside paint, so its rate is this
     * loop's rate.
     */
    public void run()
    {
        long lastFrame = 0;
        boolean ok = true;
        while (exitFlag == 0)
        {
            long timeNow = System.currentTimeMillis();

            if (timeNow - lastFrame > frameDelay)
            {
                if (ok == true)
                {
                    if (timeNow - lastFrame != 0)
                    {
                        // Example: a 70 ms frame gives 1000/70 = 14.
                        fps = 1000 / (timeNow - lastFrame);
                    }
                }

                // The previous snapshot is saved before heldKeys is overwritten, so edgeKeys
                // compares this frame with the last one.
                heldKeys.copyTo(prevHeld);
                keys.copyTo(heldKeys);
                edgeKeys.updateEdges(heldKeys, prevHeld);
                lastFrame = timeNow;  
                ok = true;
                repaint();
                // serviceRepaints waits for paint to finish, so each tick runs one logic step and
                // frameCounter counts painted frames.
                serviceRepaints();                
                frameCounter++;
            }
            else
            {
                Thread.yield();        
            }
        }
        // Reached only after the exit confirmation has set exitFlag.
        Main.quit();
    }

    /**
     * Dispatches on screenMode; modes 12-15, 20-22 and 25-27 are loading sequences that advance
     * one step per frame, so the loading text is painted on an earlier frame than the slow loads.
     */
    public void paint(Graphics g)
    {
        if (screenMode == 0)       // logos
        {
            drawSplash(g);
        }
        else if (screenMode == 1)       //menu
        {
            drawCurrent(g);
        }
        else if (screenMode == 2)      //racing
        {        
            drawGame(g);
        }
        else if (screenMode == 12) 
        {      
            // Race loading: 12 → 13 draws the loading text → 14 passes a frame → 15 loads the
            // images and track and starts the race.
            screenMode = 13;
            onTitleEnd();
        }
        else if (screenMode == 13)          
        {
            drawLoading(g);

            screenMode = 14;
        }
        else if (screenMode == 14) 
        {

            screenMode = 15;
        }
        else if (screenMode == 15) 
        {
            // loadRace reads menuIndex, which stage select left holding the track index.
            loadRace(1);
       
            
            screenMode = 2; //game
        }
        else if (screenMode == 20) 
        {
            // The menu fonts must load here, before drawLoading, because drawText draws from
            // fontImages.
            fontImages = new Image[2];
            fontImages[0] = loadImage("/FE/fefont.png", fontImages[0]);
            fontImages[1] = loadImage("/FE/fefonthi.png", fontImages[1]);
            drawLoading(g);
            screenMode = 21;
        }
        else if (screenMode == 21) 
        {
            screenMode = 22;
        }
        else if (screenMode == 22)
        {
            // The logos are dropped just before the title images load.
            releaseMenuImages();     
            loadTitleScreen();
            screenMode = 1;
        }
        else if (screenMode == 25)
        {
            drawLoading(g);
            screenMode = 26;
        }
        else if (screenMode == 26) 
        {
            screenMode = 27;
        }
        else if (screenMode == 27)
        {
            // Return from a race to the menus after the pause menu's quit entry.
            skipHud = true;
            releaseRaceResources();
            loadTitleScreen();
            skipHud = false;             
            screenMode = 1;
        }
    }

    /**
     * The argument is ignored; this only requests a collection.
     */
    public void collectGarbage(int i)
    {
        System.gc();
    }

    /**
     * Runs on the event thread and only records the key in keys; the frame loop samples it. Keypad
     * 2, 4, 6, 8 and 5 set flags that the menus treat like up, left, right, down and confirm, and
     * 4 and 6 also steer.
     */
    public void keyPressed(int keyCode) 
    {
        switch (keyCode)
        {                                                                         
            case -10:       // send key
                keys.gameH = true;
                break;           
            case -7:        // right soft key
                keys.gameJ = true;
                break;          
            case -6:        // left soft key
                keys.gameI = true;    
                break;        
            case -5:        // select key
                keys.gameG = true;
                break; 
            case -4:        // keypad right
                keys.right = true;                                          
                break;
            case -3:        // keypad left
                keys.left = true;                                           
                break;
            case -2:        // keypad down
                keys.down = true;                                           
                break;
            case -1:        // keypad up
                keys.up = true;                                             
                break;
            case 35:        // #
                keys.gameF = true;                                                    
                break;
            case 42:        // *
                keys.gameE = true;                                                    
                break;
            case 48:        // 0
                keys.gameD = true;                                                    
                break;
            case 49:        // 1
                keys.fire = true;                                              
                break;
            case 50:        // 2
                keys.pause = true;                                             
                break;
            case 51:        // 3
                keys.start = true;                                            
                break;
            case 52:        // 4
                keys.select = true;                                           
                break;
            case 53:        // 5
                keys.soft1 = true;                                            
                break;
            case 54:        // 6
                keys.soft2 = true;                                            
                break;
            case 55:        // 7
                keys.gameA = true;                                                    
                break;
            case 56:        // 8 
                keys.gameB = true;                                                    
                break;
            case 57:        // 9
                keys.gameC = true;                                                    
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of keyPressed; clearing the same flag on release is what lets heldKeys see a key as
     * held between the two events.
     */
    public void keyReleased(int keyCode) 
    {
        switch (keyCode) 
        {                                                                          
            case -10:       // send key
                keys.gameH = false; 
                break;           
            case -7:        // right soft key
                keys.gameJ = false;
                break;          
            case -6:        // left soft key
                keys.gameI = false;    
                break;        
            case -5:        // select key
                keys.gameG = false;
                break; 
            case -4:        // keypad right
                keys.right = false;
                break;
            case -3:        // keypad left
                keys.left = false;
                break;
            case -2:        // keypad down
                keys.down = false;
                break;
            case -1:        // keypad up    
                keys.up = false;     
                break;
            case 35:        // #
                keys.gameF = false;
                break;
            case 42:        // *
                keys.gameE = false;
                break;
            case 48:        // 0
                keys.gameD = false;
                break;
            case 49:        // 1
                keys.fire = false;
                break;
            case 50:        // 2
                keys.pause = false;
                break;
            case 51:        // 3
                keys.start = false;
                break;
            case 52:        // 4
                keys.select = false;
                break;
            case 53:        // 5
                keys.soft1 = false;
                break;
            case 54:        // 6
                keys.soft2 = false;
                break;
            case 55:        // 7
                keys.gameA = false;
                break;
            case 56:        // 8
                keys.gameB = false;    
                break;
            case 57:        // 9
                keys.gameC = false;
                break;
            default:
                break;
        }
    }

    /**
     * Fixed 8-pixel cells from fontImage: A-Z map to cells 10-35, digits to 0-9 and the listed
     * punctuation to 36-45, while spaces advance without drawing. Example: 'C' (67) becomes cell
     * 12, read from x offset 96.
     */
    public void drawFont(Graphics g, String text, int x, int y)
    {
        for (int i = 0; i < text.length(); i++) 
        {
            int index = text.charAt(i);                        
            int originalChar = index;
                  
            if (index > 64 && index <= 90) 
            {                           
                index = index - 65 + 10;                                               
            }
            else if (index == 32) 
            {                               

            }
            else if (index >= 48 && index < 58) 
            {                         
                index -= 48;                                                
            }
            else if (index == ',') 
            {                            
                index = 36;                                             
            }
            else if (index == '.') 
            {                            
                index = 37;                                             
            }
            else if (index == '/') 
            {                            
                index = 38;                                             
            }
            else if (index == ':') 
            {                            
                index = 39;                                             
            }            
            else if (index == ';') 
            {                            
                index = 40;                                             
            }      
            else if (index == '(')
            {
                index = 41;                                            
            }
            else if (index == ')') 
            {                            
                index = 42;                                             
            }
            else if (index == '-') 
            {
                index = 43;                                            
            }
            else if (index == '+') 
            {
                index = 44;                                             
            }
            else if (index == '@') 
            {    
                index = 45;                                        
            }
            if (originalChar != 32) 
            { 
                drawSprite(g, fontImage, x, y, 8, 8, index << 3, 0, 0);
            }
            x += 8;
        }
    }

    public void drawSprite(Graphics g, Image img, int x, int y, int w, int h, int offsetX, int offsetY, int fxFlag) 
    {  
        // draws the w x h region at (offsetX, offsetY) of img at (x, y);
        // bit 0 of fxFlag mirrors horizontally, bit 1 vertically
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g); 
        int transform = 0;  
         
        int tx = offsetX;
        int ty = offsetY;
        
        if ((fxFlag & 1) == 1) {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
            // DirectGraphics flips the whole image, so the wanted cell's position is mirrored as
            // well. Example: a 24-wide cell at offsetX 0 in a 72-wide image ends up at tx 48.
            tx = img.getWidth() - offsetX - w;
        }
        
        if ((fxFlag & 2) == 2) {
            transform |= DirectGraphics.FLIP_VERTICAL;
            ty = img.getHeight() - offsetY - h;
        }
        
        // The clip limits drawing to the w x h target so only the chosen cell of the sheet shows;
        // the clip is left set, and drawers that need the whole screen reset it themselves.
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
        
        if (transform != 0){
            // The image is placed so that its point (tx, ty) lands on (x, y).
            dg.drawImage(img, x - tx, y - ty, Graphics.TOP | Graphics.LEFT, transform);
        }
        else {
            g.drawImage(img, x - tx, y - ty, Graphics.TOP | Graphics.LEFT);
        }
        
        dg = null;
    }

    /**
     * White screen with the current logo centred; it moves on after splashFrames or on the select
     * key, and after the last logo it switches to loading mode 20.
     */
    public void drawSplash(Graphics g) 
    {
        g.setColor(0xFFFFFF); // logo

        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImages[logoIndex], centerX - logoImages[logoIndex].getWidth()/2, centerY - logoImages[logoIndex].getHeight()/2, Graphics.TOP | Graphics.LEFT);

        if (frameCounter > splashFrames || edgeKeys.gameG)
        {  // show the next logo after a while or on the select key                     
            frameCounter = 0;
            logoIndex++;
            if (logoIndex > logoPaths.length - 1) 
            {
                screenMode = 20; // if end of logo array reached, draw title screen
            }
        }
    }

    /**
     * Draws the bottom bar as four copies of the item strip side by side, scrolled by
     * scrollOffset, plus the footers and the backdrop; returns 1 once the scroll has reached the
     * selected entry, which is when the screen handlers take input.
     */
    public int drawItems(Graphics g, int[] itemList) // menu item rendering
    {
        int finished = 0;              
        int pos = 0;              
        int progress = 0;   

        labelTotal = 0;
        for (int i = 0; i < itemCount; i++)
        {
            // itemList entries must be valid menuLabels indices, and itemCount must not exceed
            // itemList.length.
            labelTotal += labelWidths[itemList[i]];
        }
        for (int i = 0; i < menuIndex; i++)
        {
            // progress is the x offset of the selected entry within one copy of the strip.
            progress += labelWidths[itemList[i]];
        }
        int startPos = scrollOffset;                                        
        // Eases a quarter of the way each frame. Example: from 0 toward 70 it goes 17, 30, 40, 47
        // and so on; when the quarter step rounds to nothing, the fallback moves one pixel.
        scrollOffset = ((scrollOffset * 3) + progress) >> 2;
        if (startPos == scrollOffset) 
        {                                   
            if (scrollOffset > progress)
            {                              
                scrollOffset--;
            }
            if (scrollOffset < progress) 
            {                              
                scrollOffset++;
            }
        }
        if (scrollOffset == progress) 
        {                        
            // With focus on a list row (selected != -1) no bar entry is highlighted.
            if (selected == -1) 
            {                            
                cursorItem = menuIndex;              
            }
            else 
            {
                cursorItem = -1;                 
            }
            finished = 1;                                           
            scrollDir = 0;                                                         
        }

        // Starting one strip to the left and drawing four copies keeps the bar filled while
        // scrollOffset is off by a whole labelTotal after a wrap.
        int currentPos = -labelTotal;
        for (int i = 0; i < 4; i++) 
        {
            pos = 4;              
            for (int j = 0; j < itemCount; j++) 
            {
                // The highlight goes only to copy 1 + scrollDir; after a wrap, scrollOffset jumps
                // by labelTotal and scrollDir picks the copy now on screen where the highlighted
                // one was, so the bar keeps sliding smoothly.
                if (j == cursorItem && i == 1 + scrollDir) 
                {                 
                    // Entries share one baseline, 35 pixels above the bottom edge.
                    drawText(g, menuLabels[itemList[j]], currentPos + pos - (scrollOffset) - 2, screenHeight - 30 - 5, true);      
                }
                else
                { 
                    drawText(g, menuLabels[itemList[j]], currentPos + pos - (scrollOffset) - 2, screenHeight - 30 - 5, false);     
                }
                pos += labelWidths[itemList[j]];
            }
            currentPos += labelTotal;
        } 
        drawText(g, footerLeft, 5, screenHeight - 14 /* height of menu text */, false);                                     
        // The right footer is left out during a race and on the exit confirmation.
        if (screenMode != 2 && menuScreen != 14) 
        {     
            drawText(g, footerRight, screenWidth - textWidth(footerRight) - 5, screenHeight - 14 /* height of menu text */, false);
        }  
        drawBackdrop(g, screenHeight - 19);      
        return finished;
    }

    /**
     * Entries 1-5 preview stage menuIndex-1 with its map, distance, weather and surface; entry 0
     * (setup) and entry 6 (back) show the other picture instead.
     */
    public void drawStageSelect(Graphics g)
    {
        if (menuIndex > 0 && menuIndex < 6) 
        {
            drawText(g, trackNames[menuIndex - 1], 10, 10, true);
            g.drawImage(menuImages[1 + menuIndex - 1], 0, HEADER_Y + 2, Graphics.TOP | Graphics.LEFT);                    
            drawText(g, trackDistances[menuIndex - 1], screenWidth - textWidth(trackDistances[menuIndex - 1]) - 3, 10, true);                                     
            drawText(g, trackLabels[stageWeather[menuIndex - 1]], screenWidth - 90, 40 + menuImages[1].getHeight(), true);                                    
            drawText(g, trackLabels[stageSurfaces[menuIndex - 1]], screenWidth - 90, 55 + menuImages[1].getHeight(), true);                                     
            g.drawImage(menuImages[11 + menuIndex - 1], 10, 40 + menuImages[1].getHeight() + 5, Graphics.TOP | Graphics.LEFT);                                    

            if ((frameCounter & 1) == 0) 
            {                        
                // Blinks on even frames: one message for stages already won (before nextStage),
                // another for stages beyond it while driving the newest car.
                if ((menuIndex - 1) < (nextStage - 1)) 
                {           
                    drawText(g, messages[6], screenWidth - 90, HEADER_Y + menuImages[0].getHeight() - 15, false);                                
                }
                else if (((menuIndex - 1) > (nextStage - 1)) && (carIndex >= unlockedCars - 1)) 
                {
                    drawText(g, messages[5], screenWidth - 90, HEADER_Y + menuImages[0].getHeight() - 15, false);                                    
                }
            }
        }
        else 
        {
            g.drawImage(menuImages[6], 0, HEADER_Y + 2, Graphics.TOP | Graphics.LEFT);                               
        }
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */); 
        // Bar order: setup, stages 1-5, back.
        itemCount = 7; // number of items in menu
        activated = drawItems(g, stageItems);
        if (activated == 1) 
        {                        
            // Entry 6 saves and returns to car select, entry 0 opens setup, and a stage starts
            // only when it is the next one, the car is older, or all three cars are unlocked.
            // Example: nextStage 3 with the newest car refuses entry 4.
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI || idleTicks > 450) 
            {  
                if (menuIndex == 6) 
                {         
                    saveProgress();
                    setScreen(1);      
                }
                else if (menuIndex == 0) 
                {                             
                    setScreen(3);       
                }
                else if ((menuIndex - 1) == (nextStage - 1) || carIndex < unlockedCars - 1 || unlockedCars == 3)
                {              
                    menuIndex--; // the stage entry becomes the track number to load                  
                    playSound(1);
                    screenMode = 12;   
                }               
            }
            if (edgeKeys.gameJ) 
            {                                       
                // Right soft key asks to exit and comes back here on No.
                pendingScreen = 2; 
                setScreen(14);  
            }
        }
    }

    /**
     * Shows the car's picture and stats and a three-row list; up and down browse every car, but
     * Next only proceeds for an unlocked one.
     */
    public void drawCarSelect(Graphics g) 
    {
        int startHeight = HEADER_Y + menuImages[0].getHeight() /* height of header image */;

        g.drawImage(menuImages[8 + carIndex], screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);         
        drawBackdrop(g, startHeight);                                                                      
        drawText(g, carNames[carIndex], 10, 10, true);                                             
        // Blinks the locked message on even frames for cars beyond unlockedCars.
        if ((carIndex + 1) > unlockedCars && (frameCounter & 1) == 0) 
        {    
            drawText(g, messages[5], 10, 50, false);                                          
        }
        drawText(g, carEngines[carIndex], screenWidth - 60, startHeight - 65, false);                 
        drawText(g, carDrive[carIndex], screenWidth - 60, startHeight - 50, false);              
        drawText(g, carPower[carIndex], screenWidth - 60, startHeight - 35, false);            
        drawText(g, carWeights[carIndex], screenWidth - 60, startHeight - 20, false);          

        if (carIndex > 0) 
        { // arrows to navigate between cars
            g.drawImage(menuImages[21], 50, 95, Graphics.TOP | Graphics.LEFT);                         
        }
        else { g.drawImage(menuImages[23], 50, 95, Graphics.TOP | Graphics.LEFT); }

        drawText(g, carNames[0], 10, 107, (carIndex == 0));                                            
        drawText(g, carNames[1], 10, 122, (carIndex == 1));                                            
        drawText(g, carNames[2], 10, 137, (carIndex == 2));                                            

        if (carIndex < 2)
        {                                                                        
            g.drawImage(menuImages[20], 50, startHeight - 5, Graphics.BOTTOM | Graphics.LEFT);         
        }
        else { g.drawImage(menuImages[22], 50, startHeight - 5, Graphics.BOTTOM | Graphics.LEFT); }

        itemCount = 2;                                                        
        activated = drawItems(g, carSelectItems);
        if (activated == 1) 
        {                       
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI || idleTicks > 450) 
            {
                // Locked cars can be viewed but not taken on.
                if (menuIndex == 0 && carIndex < unlockedCars) 
                {      
                    setScreen(2);                           
                }
                else if (menuIndex == 1) 
                {   
                    saveProgress();
                    setScreen(0);                            
                }
            }
            if (edgeKeys.up || edgeKeys.pause) 
            {
                if (carIndex > 0) 
                {
                    carIndex--;
                }              
            }
            if (edgeKeys.down || edgeKeys.gameB)
            {
                if (carIndex < 2)
                {
                    carIndex++;
                }             
            }
            if (edgeKeys.gameJ) 
            {                                      
                pendingScreen = 1;
                setScreen(14);           
            }
        }
    }

    /**
     * Bar order: New Game, Continue, Help, Options, Exit, High Scores; the handlers below test
     * those positions.
     */
    public void drawMainMenu(Graphics g) 
    {
        g.drawImage(menuImages[0], 0, HEADER_Y, Graphics.TOP | Graphics.LEFT);                               
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight());                             
        itemCount = 6;                                                           
        activated = drawItems(g, mainMenuItems);

        if (activated == 1) 
        {                       
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            { 
                if (menuIndex == 1) 
                { 
                    // Continue does nothing without a save.
                    if (hasProgress() == true) 
                    {         
                        initProgress(false);
                        setScreen(1);       
                    }
                }
                else if (menuIndex == 0) 
                {               
                    // An existing save has to be confirmed before it is wiped.
                    if (hasProgress() == true)
                    {      
                        setScreen(7);                            
                    }
                    else
                    {                                                         
                        // Without a save, a new game goes straight to car select.
                        initProgress(true);
                        setScreen(1);         
                    }
                }
                else if (menuIndex == 4)              
                {                     
                    pendingScreen = 0; 
                    setScreen(14);  
                }
                else if (menuIndex == 3) 
                {                            
                    setScreen(8);                         
                }
                else if (menuIndex == 5) 
                {                              
                    // The high-score tables exist only while needed; drawHiscoreTable frees them
                    // on leaving.
                    loadHiscores();
                    setScreen(11);                       
                }
                else if (menuIndex == 2)
                { 
                    setScreen(13);                            
                }
            }
            if (edgeKeys.gameJ) 
            {                                       
                pendingScreen = 0; 
                setScreen(14);              			 
            }
        }
    }

    /**
     * Results screen: shows the five best times and picks the bar from the outcome —
     * repair/next/retry/quit, a single OK after winning the last stage with the newest car, or
     * retry/quit after failing to win with it.
     */
    public void drawBestTimes(Graphics g)
    {
        drawText(g, messages[3], 10, 10, true);                                      
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);                                                                             

        for (int i = 0; i < 5; i++) // draw best times table    
        {  
            // The row that took the new time uses the other font, so it stands out from the rest.
            drawText(g, bestNames[i], 15, 60 + i * 15, !(i == bestSlot));                                      
            // Frames to mm:ss digit by digit. Example: 2000 frames / 15 = 133 s, shown as 02:13.
            drawText(g, "" + bestTimes[i] / timeScale / 60 / 10 % 10 + "" + bestTimes[i] / timeScale / 60
                             % 10 + ":" + bestTimes[i] / timeScale % 60 / 10
                             % 10 + "" + bestTimes[i] / timeScale % 60 % 10, 90, 60 + i * 15, !(i == bestSlot));          
        }

        // bestSlot 0 means this race set the top time, i.e. the stage was won.
        if (bestSlot == 0)
        {                                                                
            if (trackSlot == 4 && carIndex == unlockedCars - 1) 
            {                                              
                itemCount = 1;                                                    
                activated = drawItems(g, hiscoreItems);
            }
            else
            {
                itemCount = 4;                                                   
                activated = drawItems(g, resultItems);
            }
        }
        else
        {                                                                
            if (carIndex < unlockedCars - 1) 
            {                                          
                itemCount = 4;                                                   
                activated = drawItems(g, resultItems);
            }
            else
            {  
                itemCount = 2;                                              
                activated = drawItems(g, resultItemsLast);
            }
        }  

        if (activated == 1)
        {                
            if (edgeKeys.gameJ) 
            {                                     
                saveProgress();
                pendingScreen = 4; 
                setScreen(14);             
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI)
            {
                // Winning, or driving an older car, gives the full result bar.
                if (bestSlot == 0 || carIndex < unlockedCars - 1) 
                { 
                    if (trackSlot != 4 || carIndex < unlockedCars - 1) 
                    {
                        if (menuIndex == 3) 
                        {                             
                            saveProgress();
                            setScreen(0);                     
                        }
                        else if (menuIndex == 2) 
                        {                              
                            // Retrying a won stage with the newest car undoes what drawGame added
                            // for it: the stage advance and the race time.
                            if (carIndex == unlockedCars - 1) 
                            {             
                                totalTime -= raceTime;                 
                                nextStage--;                     
                            }
                            // Back to the damage from before the race, then straight to stage
                            // select.
                            restoreDamage();   
                            saveProgress();
                            setScreen(2);                        
                        }
                        else if (menuIndex == 0)
                        {                             
                            // Opens the repair screen.
                            setScreen(5);                      
                        }
                        else if (menuIndex == 1) 
                        { 
                            // Bought repairs clear their damage slots only here, after the save
                            // just above, before stage select.
                            saveProgress();
                            for (int i = 0; i < 6; i++)
                            {
                                if (repairs[i] == 1) 
                                {
                                    raceState.damage[i] = 0; // clear the damage of every bought repair                                                       
                                }
                            }
                            setScreen(2);                       
                            return;
                        }                             
                    }
                    else 
                    {
                        // Last stage won with the newest car: the single OK records the
                        // championship time and opens the championship end.
                        if (menuIndex == 0)
                        {    
                            if (carIndex == unlockedCars - 1) 
                            {       
                                recordHiscore();              
                            }
                            setScreen(6);                     
                        }
                    }
                }
                else 
                {
                    // Lost with the newest car: retry restores the start-of-race damage, quit
                    // returns to the main menu.
                    saveProgress();
                    if (menuIndex == 0) 
                    {                             
                        restoreDamage();
                        setScreen(2);                          
                    }
                    else if (menuIndex == 1) 
                    { 
                        setScreen(0);                           
                    }
                }         
            }
        }
    }

    /**
     * Setup screen: row 0 shows the points left as red blocks, rows 1-3 the car's three upgrade
     * levels as black blocks; up and down move between rows and the bar, right and left add or
     * remove a point.
     */
    public void drawSetup(Graphics g)
    { 
        int startHeight = HEADER_Y + menuImages[0].getHeight();
        g.drawImage(menuImages[8 + carIndex], screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);       
        drawText(g, messages[0], 10, 10, true);   
        drawBackdrop(g, startHeight /* height of header image */);                                    
        int remaining = remainingPoints();
        if (selected > 1) 
        {
            g.drawImage(menuImages[21], 40, 85, Graphics.TOP | Graphics.LEFT);                            
        }
        else
        { 
            g.drawImage(menuImages[23], 40, 85, Graphics.TOP | Graphics.LEFT);                             
        }
        if (selected != -1) 
        {
            g.drawImage(menuImages[20], 40, startHeight - 5, Graphics.BOTTOM | Graphics.LEFT);            
        }
        else 
        {
            g.drawImage(menuImages[22], 40, startHeight - 5, Graphics.BOTTOM | Graphics.LEFT);             
        }

        int rowY = 0;                        
        int spaceCount = 0;                      

        for (int i = 0; i < 4; i++) // set up rows for upgrade categories    
        {
            if (i == 0) // on first row draw available points
            {            
                // Blocks are 6 pixels apart and right-aligned; with 4 points left, four red blocks
                // end at x 115, 121, 127 and 133.
                drawText(g, upgradeLabels[i], 10, 93 + rowY, (selected == i));                                          
                g.drawImage(menuImages[24], 109, 93 + rowY + 2, Graphics.TOP | Graphics.LEFT);                        
                int itemOffset = 0;                                       
                for (int j = 0; j < 10; j++) 
                {  
                    if (j < remaining) 
                    {
                        g.drawImage(menuImages[18], 115 + itemOffset, 93 + rowY + 2, Graphics.TOP | Graphics.RIGHT);   
                    }
                    itemOffset += 6;
                }
            }
            else 
            {
                g.drawImage(menuImages[24], 109, 93 + rowY + 2, Graphics.TOP | Graphics.LEFT);                       
                int itemOffset = 0;               
                drawText(g, upgradeLabels[i], 10, 93 + rowY, (selected == i));                                          
                for (int j = 0; j < 10; j++) 
                {
                    // Row i shows upgrade kind i - 1.
                    if (j < upgrades[i - 1][carIndex])
                    {              
                        g.drawImage(menuImages[17], 115 + itemOffset, 93 + rowY + 2, Graphics.TOP | Graphics.RIGHT); 
                    }
                    itemOffset += 6;
                }
            }
            rowY += 15;
        }
        itemCount = 1; 
        activated = drawItems(g, setupItems);
        if (activated == 1) 
        {                
            if (edgeKeys.gameJ) 
            {                                        
                saveProgress();
                pendingScreen = 3; 
                setScreen(14);              
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            { 
                if (selected == -1) 
                {                                                 
                    if (menuIndex == 0)
                    {            
                        saveProgress();
                        setScreen(2);                             
                    }
                }
            }
            if (edgeKeys.up || edgeKeys.pause) 
            {                                              
                // Up from the bar jumps to row 3; up stops at row 1, so row 0 never takes focus.
                if (selected == -1)
                {                                                                  
                    selected = 3;                                                                            
                }
                else if (selected > 1) 
                {        
                    selected--;                                               
                }
            }
            if (edgeKeys.down || edgeKeys.gameB) 
            {                                            

                if (selected != -1) 
                {                                             
                    selected++;                                               
                }
            }
            // Moving down past row 3 returns focus to the bar.
            if (selected > 3) 
            {                                                          
                selected = -1;                                               
            }
            if (edgeKeys.right || edgeKeys.soft2) 
            {                                      
                if (selected != -1) 
                {                                            
                    if (remaining > 0) 
                    {                                        
                        // Needs a free point and a level under 10. Example: levels 3, 4 and 2
                        // leave 1 point, so one more press on any row uses it up.
                        if (upgrades[selected - 1][carIndex] < 10) 
                        {           
                            upgrades[selected - 1][carIndex]++;          
                        }
                    }
                }
            }
            if (edgeKeys.left || edgeKeys.select) 
            {                                       
                if (selected != -1)
                {                                            
                    if (upgrades[selected - 1][carIndex] > 0)
                    {                                  
                        upgrades[selected - 1][carIndex]--;                 
                    }
                }
            }
        }
    }

    /**
     * Points left for the current car out of 10, summed over all three kinds.
     */
    public int remainingPoints() 
    {
        return 10 - (upgrades[0][carIndex] + upgrades[1][carIndex] + upgrades[2][carIndex]);
    }

    /**
     * Repair screen: six damage slots in three pairs; each bar shows intact blocks in black,
     * damage with a bought repair in grey and other damage as empty blocks, and right buys while
     * left refunds the focused repair.
     */
    public void drawRepair(Graphics g)
    { 
        int headerY = HEADER_Y + menuImages[0].getHeight(); 

        drawText(g, messages[1], 10, 10, true);   
        drawBackdrop(g, headerY);  
        
        drawText(g, funds + " " + messages[4], 100, 10, true);      

        for (int i = 0; i < 3; i++) 
        {
            drawText(g, upgradeLabels[i + 1], 10, 27 + i * 45, ((selected == 2 * i) || (selected == 2 * i + 1)));   

            for (int j = 0; j < 2; j++) 
            {
                drawText(g, pairLabels[j + 2 * i], 30, 27 + i * 45 + 15 * j + 15, (selected == j + 2 * i));  
                drawText(g, " " + raceState.damage[j + 2 * i], 90, 27 + i * 45 + 15 * j + 15, (selected == j + 2 * i));       

                for (int k = 0; k < 10; k++) 
                {
                    // Example: damage 3 draws 7 black blocks and 3 grey or empty ones.
                    if (k < 10 - raceState.damage[j + 2 * i]) 
                    {
                        g.drawImage(menuImages[17], 115 + k * 6, 27 + i * 45 + 15 * j + 15 + 2, Graphics.TOP | Graphics.RIGHT);  
                    }
                    else if (repairs[j + 2 * i] == 1) 
                    {       
                        g.drawImage(menuImages[16], 115 + k * 6, 27 + i * 45 + 15 * j + 15 + 2, Graphics.TOP | Graphics.RIGHT);  
                    }
                    else 
                    {
                        g.drawImage(menuImages[19], 115 + k * 6, 27 + i * 45 + 15 * j + 15 + 2, Graphics.TOP | Graphics.RIGHT);  
                    }
                }
            }
        }
        itemCount = 2; 
        activated = drawItems(g, backItems);
        if (activated == 1) 
        {                
            if (edgeKeys.gameJ) 
            {                                        
                saveProgress();
                pendingScreen = 5;
                setScreen(14);               
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            { 
                if (selected == -1) 
                {                         
                    saveProgress();
                    setScreen(4); 
                    // Set after setScreen, which resets menuIndex to 0, so the results bar comes
                    // back on Next.
                    menuIndex = 1;   
                }
            }
            if (edgeKeys.up || edgeKeys.pause) 
            {                                              
                if (selected == -1) 
                {                                                                  
                    // Up from the bar focuses the last slot, 5; slots run 0..5.
                    selected = 5;                                                                            
                }
                else if (selected > 0) 
                {                       
                    selected--;                       
                }
            }
            if (edgeKeys.down || edgeKeys.gameB)
            {                                            
                if (selected != -1)
                {                                             
                    selected++;                                               
                }
            }
            if (selected > 5) 
            {                                                          
                selected = -1;                                               
            }
            if (edgeKeys.right || edgeKeys.soft2) 
            {                                      
                if (selected != -1) 
                {                                            
                    // A repair costs the slot's current damage and can't be bought twice or beyond
                    // the funds. Example: funds 30 and damage 7 leave 23.
                    if (repairs[selected] == 0 && funds >= raceState.damage[selected]) 
                    {   
                        repairs[selected] = 1;                      
                        funds -= raceState.damage[selected];           
                    }
                }
            }
            if (edgeKeys.left || edgeKeys.select) 
            {                                       
                if (selected != -1) 
                {                                            
                    if (repairs[selected] == 1)
                    {                                  
                        repairs[selected] = 0;                          
                        // Refunds the same amount.
                        funds += raceState.damage[selected];               
                    }
                }
            }
        }
    }

    /**
     * Shown after the last stage is won with the newest car; the text set depends on whether a car
     * is still left to unlock. OK unlocks the next car up to 3, restarts at stage 1 and saves.
     */
    public void drawChampionshipEnd(Graphics g)
    {                                             
        if (unlockedCars <= 2)
        { 
            for (int i = 0; i < 3; i++)
            {
                drawCentered(g, textLabels[8 + i], 50 + i * 20, true);                                  
            }
        }
        else
        { 
            drawCentered(g, textLabels[8], 50, true);                                                         
            drawCentered(g, textLabels[11], 70, true);                                                
            drawCentered(g, textLabels[12], 90, true);                                               
        }
        itemCount = 2;                        
        activated = drawItems(g, backItems);

        if (activated == 1)
        {         
            if (edgeKeys.gameJ) 
            {                                            
                saveProgress();
                pendingScreen = 6; 
                setScreen(14);
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            {  
                if (unlockedCars < 3)
                {
                    unlockedCars++;  // unlock the next car
                    nextStage = 1;                       
                }
                saveProgress();
                setScreen(0);                           
            }
        }
    }

    /**
     * Confirms wiping the save: Yes deletes it, resets progress and goes to name entry, No returns
     * to the main menu.
     */
    public void drawNewGameWarning(Graphics g)
    {
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */); 
        for (int i = 0; i < 3; i++) 
        {
            drawCentered(g, textLabels[i], 60 + 20 * i, true);          
        }
        itemCount = 4;                     
        activated = drawItems(g, confirmItems);

        if (activated == 1) 
        {       
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            { 
                if (menuIndex % 2 != 0) 
                { 
                    deleteProgress();
                    initProgress(true);
                    setScreen(9);         
                }
                else 
                {
                    setScreen(0);             
                }
            }
            if (edgeKeys.gameJ) 
            {                                       
                pendingScreen = 7; 
                setScreen(14);                           
            }
        }
    }

    /**
     * Exit confirmation: Yes saves progress when a game is loaded and ends the frame loop, No
     * returns to pendingScreen.
     */
    public void drawConfirm(Graphics g)
    {                                 
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);
        drawCentered(g, messages[13], 90, true);            
        itemCount = 4;                                       
        activated = drawItems(g, confirmItems);
        if (activated == 1)
        {              
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI)
            { 
                if (menuIndex % 2 != 0) 
                {                             
                    if (raceState.damage != null) saveProgress(); // no game started or loaded: keep the save as it is
                    exitFlag = 1;                                                                         
                }
                else
                {  
                    setScreen(pendingScreen);    
                }
            }                                  
        }
    } 

    /**
     * Options: rows language, sound and credits; select or right steps the language forward and
     * left backward, both toggle sound, and select on the last row opens the credits. Texts reload
     * at once on a language change.
     */
    public void drawOptions(Graphics g)
    {
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);
        drawText(g, messages[8], 10, 10, true);                                                                          

        if (selected > 0) 
        {
            g.drawImage(menuImages[21], 40, 50, Graphics.TOP | Graphics.LEFT);                            
        }
        else 
        { 
            g.drawImage(menuImages[23], 40, 50, Graphics.TOP | Graphics.LEFT);                             
        }
        if (selected != -1) 
        {
            g.drawImage(menuImages[20], 40, 120, Graphics.TOP | Graphics.LEFT);                            
        }
        else
        { 
            g.drawImage(menuImages[22], 40, 120, Graphics.TOP | Graphics.LEFT);                             
        }

        drawText(g, textLabels[3] + "  " + optionLabels[language], 10, 60, (selected == 0));                                       
        if (soundOn == true) 
        {
            drawText(g, textLabels[4] + "  " + textLabels[6], 10, 80, (selected == 1));                                  
        }
        else
        {  
            drawText(g, textLabels[4] + "  " + textLabels[7], 10, 80, (selected == 1));                                      
        }

        drawText(g, textLabels[13], 10, 100, (selected == 2));                                                 
        itemCount = 2;                                       
        activated = drawItems(g, backItems);

        if (activated == 1) 
        {                
            if (edgeKeys.gameJ) 
            {                                       
                saveOptions();
                pendingScreen = 8;
                setScreen(14);  
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI)
            {
                if (selected == -1) 
                {                                                        
                    // Options are stored only when leaving through the bar or through the exit
                    // key.
                    saveOptions();
                    setScreen(0); // either OK of the bar
                }
                else if (selected == 2) 
                {                                                      
                    // Credits start 150 pixels down and scroll up.
                    selected = -1;                                                          
                    creditsY = 150;  
                    setScreen(12);
                }
                else if (selected == 0) 
                {                                            
                    language++;  
                    // Wraps around the five languages.
                    if (language > optionLabels.length - 1) 
                    {
                        language = 0;  
                    }
                    loadLanguage();            
                }    
                else if (selected == 1) 
                {                                                
                    soundOn = !soundOn;          
                }            
            }
            if (edgeKeys.up || edgeKeys.pause) 
            {                                             
                if (selected == -1) 
                {                                        
                    selected = 2;                                                                               
                }
                else if (selected > 0) 
                {                        
                    selected--;                                               
                }   
            }
            if (edgeKeys.down || edgeKeys.gameB) 
            {                                           

                if (selected != -1) 
                {                                             
                    selected++;                                   
                } 
            }
		    if (selected > 2) 
            {                                                          
                selected = -1;                      
            }
            if (edgeKeys.right || edgeKeys.soft2) 
            {                                     
                if (selected != -1) 
                {                                             
                    if (selected == 0) 
                    {                                        
                        language++;   
                        if (language > optionLabels.length - 1)
                        {
                            language = 0; 
                        }                
                        loadLanguage();             
                    }
                    else if (selected == 1) 
                    {                                     
                        soundOn = !soundOn;           
                    }       
                }   
            }
            if (edgeKeys.left || edgeKeys.select)
            {                                       
                if (selected != -1)
                {                                             
                    if (selected == 0) 
                    {                                        
                        language--;     
                        if (language < 0) 
                        {
                            language = optionLabels.length - 1;   
                        }               
                        loadLanguage();          
                    }
                    else if (selected == 1) 
                    {                                     
                        soundOn = !soundOn;                   
                    }               
                }                               
            }
        }    
    }

    /**
     * First-run language picker: up and down step through the languages without wrapping and
     * reload the texts as they change; OK stores the choice and moves on to name entry.
     */
    public void drawLanguage(Graphics g)
    { 
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);  
        for (int i = 0; i < optionLabels.length; i++)
        {
            drawCentered(g, optionLabels[i], 60 + 20 * i, (language == i));                            
        }
        itemCount = 2;                     
        activated = drawItems(g, backItems);

        if (activated == 1) 
        {                                                                                                                             
            if (edgeKeys.gameJ) 
            {                                    
                pendingScreen = 10;  
                setScreen(14);                           
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            {                                           
                saveOptions();
                setScreen(9);                             
            }            
            if (edgeKeys.down || edgeKeys.gameB)
            {                                                                   
                if (language < optionLabels.length - 1) 
                {                             
                    language++;                                               
                    loadLanguage();                                                     
                }
            }

            if (edgeKeys.up || edgeKeys.pause)
            {                                                                      
                if (language > 0) 
                {                
                    language--;                                               
                    loadLanguage();                                             
                }
            }
        }
    }

    /**
     * Edits the six-character name in place: up and down change the character under the cursor,
     * left and right move the cursor, select switches between editing and the bar.
     */
    public void drawNameEntry(Graphics g) 
    {                                                  
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);   
        drawText(g, messages[9], 10, 10, true);                                          

        // Cursor arrows sit over character nameCursor, 25 pixels per character.
        int xPos = (nameCursor * 25) + 20;                                          

        for (int i = 0; i < playerName.length(); i++) 
        { 
            drawText(g, (playerName.charAt(i)) + "", 20 + 25 * i, 80, (i == nameCursor)); 
        }

        if (selected == 0) //cursor                                           
        {                                                                    
            g.drawImage(menuImages[21],xPos,65, Graphics.TOP | Graphics.LEFT);                                                   
            g.drawImage(menuImages[20],xPos,100, Graphics.TOP | Graphics.LEFT);                                                   
        }
        else 
        {
            g.drawImage(menuImages[23],xPos,65, Graphics.TOP | Graphics.LEFT);                                                  
            g.drawImage(menuImages[22],xPos,100, Graphics.TOP | Graphics.LEFT);                                                                                             
        }
        itemCount = 2;                     
        activated = drawItems(g, backItems);

        if (activated == 1) 
        {                
            if (edgeKeys.gameJ) 
            {                                   
                pendingScreen = 9; 
                setScreen(14);                      
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            {                                
                if (selected == -1) 
                {                                                         
                    playerName = playerName.replace('_', ' '); // remove editor characters from name                                           
                    playerName = playerName.replace('^', ' ');
                    setScreen(0);                        
                }
                else 
                {
                    selected = -1;                            
                }
            }
            if (edgeKeys.down || edgeKeys.gameB) 
            {                                          
                // Down raises the code up to 124 and steps over '^', which ends names in the
                // high-score record.
                if (selected != -1 && playerName.charAt(nameCursor) < 124)
                {              
                    String left = playerName.substring(0, nameCursor);
                    String right = playerName.substring(nameCursor + 1, playerName.length());
                    playerName = left + ((char) (playerName.charAt(nameCursor) + 1)) + right;
                    if (playerName.charAt(nameCursor) == '^') 
                    {          
                        playerName = left + ((char) (playerName.charAt(nameCursor) + 1)) + right;        
                    }               
                }
            }
            if (edgeKeys.up || edgeKeys.pause) 
            {                                      
                if (selected == -1)
                {        
                    if (playerName.equals("PLAYER")) 
                    {
                        // The default name becomes six underscores on first edit; underscores turn
                        // into spaces when the name is confirmed.
                        playerName = "______";
                    }                   
                    selected = 0; // init                                               
                }
            
                else if (playerName.charAt(nameCursor) > 32)
                { 
                    // Up lowers the code down to a space (32). Example: '_' (95) becomes '^' (94),
                    // which is stepped over, giving ']' (93).
                    String left = playerName.substring(0, nameCursor);
                    String right = playerName.substring(nameCursor + 1, playerName.length());              
                    playerName = left + ((char) (playerName.charAt(nameCursor) - 1)) + right;
                    if (playerName.charAt(nameCursor) == '^')
                    {         
                        playerName = left + ((char) (playerName.charAt(nameCursor) - 1)) + right;          
                    }
                }  
            }
            if (edgeKeys.right || edgeKeys.soft2) 
            {                                      
                if (selected != -1)
                { 
                    if (nameCursor < playerName.length() - 1) 
                    {                 
                        nameCursor++;                                 
                    }
                }
            }
            if (edgeKeys.left || edgeKeys.select) 
            {                                      
                if (selected != -1) 
                {
                    if (nameCursor > 0) 
                    {                                                 				
                        nameCursor--;                                 
                    }
                }  
            }  
        }
    }

    /**
     * Shows the five championship times for carIndex, which up and down change; leaving frees the
     * tables the main menu loaded.
     */
    public void drawHiscoreTable(Graphics g)
    {                                               
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);

        drawText(g, carNames[carIndex], 10, 10, true);                                                      

        if (carIndex == 0) 
        {
            g.drawImage(menuImages[23], screenWidth - 70, 5, Graphics.TOP | Graphics.LEFT);                
        }
        else 
        {    
            g.drawImage(menuImages[21], screenWidth - 70, 5, Graphics.TOP | Graphics.LEFT);                
        }
        if (carIndex < 2) 
        {
            g.drawImage(menuImages[20], screenWidth - 70, 20, Graphics.TOP | Graphics.LEFT);              
        }
        else
        { 
            g.drawImage(menuImages[22], screenWidth - 70, 20, Graphics.TOP | Graphics.LEFT);               
        }
        for (int i = 0; i < 5; i++)
        {                                    
            drawText(g, hiscoreNames[i][carIndex], 15, 60 + i * 15, false);                          
            // Same mm:ss conversion as the race clock; stored times are in frames.
            drawText(g, "" + hiscoreTimes[i][carIndex] / timeScale / 60 / 10 % 10 + "" + hiscoreTimes[i][carIndex] / timeScale / 60
                             % 10 + ":" + hiscoreTimes[i][carIndex] / timeScale % 60 / 10
                             % 10 + "" + hiscoreTimes[i][carIndex] / timeScale % 60 % 10, 90, 60 + i * 15, false);  
            
        }
        itemCount = 2;                     
        activated = drawItems(g, backItems);

        if (activated == 1) 
        {                
            if (edgeKeys.gameJ) 
            {                                   
                pendingScreen = 11; 
                setScreen(14);
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            {    
                clearHiscores();
                setScreen(0);                           
            } 
            if (edgeKeys.down || edgeKeys.gameB) 
            {                                           
                if (carIndex < 2) 
                {                             
                    carIndex++;                                               
                }
            } 
            if (edgeKeys.up || edgeKeys.pause) 
            {                                             
                if (carIndex > 0)
                {  
                    carIndex--;                               
                }
            }
        } 
    }

    /**
     * Draws a centred line and returns the y of the next one, 15 pixels lower.
     */
    public int drawRow(Graphics g, String label, int y)
    {  
        drawCentered(g, label, y, false);                       
        return y + 15;
    }

    /**
     * Scrolls the credits up one pixel per frame; drawCentered draws only rows between y 30 and
     * 150, so they show in that band.
     */
    public void drawCredits(Graphics g)
    {                                                  
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);    
        drawText(g, messages[11], 10, 10, true);                                                        

        // end walks down the rows; after the last one it is the y just past the credits.
        int end = 40 + creditsY;    

        end = drawRow(g, "Dan Example", end);
        end = drawRow(g, "Sam Sample", end);
        end = drawRow(g, "Alex Demo", end);
        end = drawRow(g, "Lee Test", end);
        end = drawRow(g, "Dale Mock", end);
        end = drawRow(g, "Pat Dummy", end) + 10;
        end = drawRow(g, "Thanks to:", end);
        end = drawRow(g, "Examplesoft", end);
        end = drawRow(g, "Samplemobile", end);
        end = drawRow(g, "Max Placeholder", end);
        end = drawRow(g, "Mark Specimen", end);
        end = drawRow(g, "Hugo Fake", end);
        end = drawRow(g, "Nora Sampleton", end);
        end = drawRow(g, "Dino Trial", end);
        end = drawRow(g, "Rita Mockup", end) + 10;
        end = drawRow(g, "Mobile Edition design,", end);
        end = drawRow(g, "code and graphics", end);
        end = drawRow(g, "(c)2004 Sample Studio Inc.", end);
        end = drawRow(g, "Original game concept", end);
        end = drawRow(g, "(c)2004 Examplesoft Group", end);
        end = drawRow(g, "Holdings Inc.", end);
        end = drawRow(g, "(\"Examplesoft\").", end);
        end = drawRow(g, "All rights reserved.", end);
        end = drawRow(g, "Examplesoft(r)", end);
        end = drawRow(g, "is a registered", end);
        end = drawRow(g, "trademark and", end);
        end = drawRow(g, "\"Example Racer\"tm", end);
        end = drawRow(g, "is a trademark of", end);
        end = drawRow(g, "Examplesoft. All other", end);
        end = drawRow(g, "copyrights or trademarks", end);
        end = drawRow(g, "are the property of", end);
        end = drawRow(g, "their respective owners", end);
        end = drawRow(g, "and are being used under", end);
        end = drawRow(g, "license. This game is NOT", end);
        end = drawRow(g, "licensed by or associated", end);
        end = drawRow(g, "with the FIA or any related", end);
        end = drawRow(g, "company.", end);
                                                                         
        creditsY--; 
        // Restarts the roll well after the last row has gone. Example: the rows span 575 pixels,
        // so end = 615 + creditsY; with a screen 208 pixels high the reset comes when 2*creditsY <
        // -1239, i.e. at creditsY -620.
        if (creditsY < -end - 3 * screenHeight)
        {   
            creditsY = 150; // reset credits
        }    

        itemCount = 2;                     
        activated = drawItems(g, backItems);
        if (activated == 1) 
        {                   
            if (edgeKeys.gameJ)
            {                                  
                pendingScreen = 12; 
                setScreen(14);            
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            {                                
                setScreen(8);                            
            }
        }
    }

    public void drawHelp(Graphics g) 
    {                                                 
        drawBackdrop(g, HEADER_Y + menuImages[0].getHeight() /* height of header image */);
        drawText(g, messages[12], 10, 10, true);             
        if (helpLines == null) 
        {     
            helpLineCount = loadHelpLines();
            // creditsY is reused here as the help scroll offset, 0 at the top and negative as the
            // text moves up.
            creditsY = 0;
        }
        textPos = 0;                             
        int yPos = 30 + creditsY;  
        
        for (int i = 0; i < helpLineCount; i++) 
        {        
            if (yPos > 30 && yPos < 150) 
            {
                if (helpLines[i].length() > 0 && helpLines[i].charAt(0) == '<') 
                {                
                    drawText(g, helpLines[i].substring(1, helpLines[i].length()), 2, yPos, true);            
                }
                else 
                { 
                    drawText(g, helpLines[i], 2, yPos, false);                      
                }
            }
            yPos += 16;
        }

        if (creditsY >= 0) 
        {
            g.drawImage(menuImages[23], screenWidth - 15, 25, Graphics.TOP | Graphics.LEFT);               
        }
        else 
        {
            g.drawImage(menuImages[21], screenWidth - 15, 25, Graphics.TOP | Graphics.LEFT);               
        }
    
        // yPos is now just below the last line, so this tells whether text remains below the
        // window.
        if (yPos > 150) 
        {
            g.drawImage(menuImages[20], screenWidth - 15, 145, Graphics.TOP | Graphics.LEFT);              
        }
        else 
        {
            g.drawImage(menuImages[22], screenWidth - 15, 145, Graphics.TOP | Graphics.LEFT);              
        }

        itemCount = 2;                  
        activated = drawItems(g, backItems);
        if (activated == 1) 
        {              
            if (edgeKeys.gameJ) 
            {                                   
                pendingScreen = 13; 
                setScreen(14);  
            }
            if (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI) 
            {            
                for (int i = 0; i < helpLineCount; i++) 
                {
                    helpLines[i] = null;
                }
                helpLines = null;
                System.gc();
                setScreen(0);                            
            }  
            // Held keys scroll 5 pixels per frame; up stops at the top and down stops once the
            // last line is above y 150.
            if (heldKeys.up || heldKeys.pause) 
            {                                            
                if (creditsY < 0)
                {
                    creditsY+=5;   
                }
            }

            if (heldKeys.down || heldKeys.gameB)
            {                                                                   
                if (yPos > 150) 
                {
                    creditsY-=5;  
                }
            }
        }   
    }

    /**
     * Tiles the backdrop strip 18 times from the left edge at the given height; does nothing while
     * menuImages is null.
     */
    public void drawBackdrop(Graphics g, int startHeight)
    {  
        if (menuImages != null)
        {
            for (int i = 0; i < 18; i++) // tile the blend strip across the screen
            {
                g.drawImage(menuImages[7],  i * menuImages[7].getWidth(), startHeight, Graphics.TOP | Graphics.LEFT);  
            }  
        }
    }

    /**
     * Clears to white, draws the current screen (which also handles its own input), then lets
     * updateMenu move along the bar.
     */
    public void drawCurrent(Graphics g) 
    {                                                     
        g.setClip(0, 0, screenWidth, screenHeight);              
        g.setColor(0xFFFFFF);                                   
        g.fillRect(0, 0, screenWidth, screenHeight);             
        if (menuScreen == 0)
        {                                           
            drawMainMenu(g);                                                 
        }
        else if (menuScreen == 1)
        {                                            
            drawCarSelect(g);                                                       
        }
        else if (menuScreen == 2)
        {                                      
            drawStageSelect(g);                                                              
        }
        else if (menuScreen == 3)
        {                                                
            drawSetup(g);                          
        }
        else if (menuScreen == 4) 
        {                                         
            drawBestTimes(g);                                                       
        }
        else if (menuScreen == 5)
        {                                           
            drawRepair(g);                
        }
        else if (menuScreen == 6) 
        {                                          
            drawChampionshipEnd(g);                             
        }
        else if (menuScreen == 7) 
        {                                    
            drawNewGameWarning(g);                               
        }
        else if (menuScreen == 8) 
        {                                         
            drawOptions(g);                        
        }
        else if (menuScreen == 10) 
        {                                       
            drawLanguage(g);                               
        }
        else if (menuScreen == 9)
        {                                      
            drawNameEntry(g);                          
        }
        else if (menuScreen == 11)
        {                                    
            drawHiscoreTable(g);                       
        }
        else if (menuScreen == 12) 
        {
            drawCredits(g);                        
        }
        else if (menuScreen == 13) 
        {                                       
            drawHelp(g);                                                     
        }
        else if (menuScreen == 14) 
        {                                       
            drawConfirm(g);  
        }
        // Runs after the screen, so itemCount is the count just set and left/right show on the
        // next frame.
        updateMenu();                                                                  
    }

    /**
     * Moves menuIndex on left or right only when the bar has focus and has settled; the wrap
     * checks run on every call. Example: three entries, index 2, right: index 0, scrollOffset
     * minus labelTotal and scrollDir -1, so the bar keeps sliding the same way.
     */
    public void updateMenu()
    {                                                                    
        if (selected != -1) 
        {                                             
            return;                                                            
        }
        if (activated == 1) 
        {                                                   
            if (edgeKeys.left || edgeKeys.select) 
            {
                playSound(0); // menu item selection
                menuIndex--;                                   
            }
            if (edgeKeys.right || edgeKeys.soft2) 
            {                                   
                playSound(0);
                menuIndex++;                                 
            }       
        }    
        if (menuIndex >= itemCount) 
        { 
            menuIndex = 0;                                                                       
            scrollOffset -= labelTotal;  
            scrollDir = -1;                                                        
        }
        if (menuIndex < 0)
        {
            menuIndex = itemCount - 1;                                                             
            scrollOffset += labelTotal; 
            scrollDir = 1;                                               
        }   
    }

    /**
     * Switches the menu screen with a sound and puts the bar on its first entry; itemCount 10 is
     * replaced by the screen's own count on its first draw.
     */
    public void setScreen(int screen)                                  
    { 
        itemCount = 10;                                                 
        playSound(1);
        this.menuScreen = screen;                                  
        menuIndex = 0;                                                           

        if (screen == 0)
        {                                           
            if (hasProgress() == true) // if save data exists
            {                                                         
                // With a save, Continue (entry 1) starts highlighted.
                menuIndex = 1;                                          
            }
        }
        else if (screen == 2) 
        {                                      
            itemCount = 6;                     
            // Highlights the next stage to win; stage entries sit at their stage number.
            menuIndex = nextStage;                                                   
        }

        if (screen == 14) 
        {                                       
            // The exit confirmation always starts with focus on its bar.
            selected = -1;                                               
        }    
    }

    /**
     * One race frame: physics and particles unless paused or finished, then the overlay, then
     * result and checkpoint handling.
     */
    public void drawGame(Graphics g)
    {    
        if (paused == false && raceOutcome == 0) // if game focus and not race over
        { 
            // The camera holds still during the countdown.
            if (raceTime > 0)
            {                                               
                centerCamera(raceState.x >> 8, raceState.y >> 8);        
            }
            updateCar();        
            updateDust(); 
        }    

        if (skipHud == false)
        {
            drawOverlay(g);     
        }   
        // A finished race takes two frames: the first sets menuScreen to -1, so the result box is
        // drawn once, and the second reloads the menus and opens the results screen.
        if (raceOutcome != 0)  
        {                                               
            if (menuScreen == -1) 
            {                                              
                skipHud = true;
                releaseRaceResources();         
                loadTitleScreen();  
                skipHud = false;
                screenMode = 1;         
                // Set after loadTitleScreen, whose own setScreen would otherwise leave the main
                // menu or the language screen.
                menuScreen = 4;                                           
                menuIndex = 0;                                           
                // A win with the newest car moves the championship on and adds the race time;
                // after the fifth stage nextStage is 6 and all damage is cleared.
                if (bestSlot == 0 && carIndex == unlockedCars - 1) 
                { 
                    totalTime += raceTime; 
                    nextStage++;                                                                                            
                    if (nextStage == 6)
                    {          
                        for (int i = 0; i < 6; i++) // all stages done: clear the damage                  
                        {    
                            raceState.damage[i] = 0;                                  
                        }
                    }
                }
                // A wreck puts back the damage from before the race.
                if (raceOutcome == 2)
                {        
                    restoreDamage();     
                }
            }
            else 
            {      
                menuScreen = -1;                                           
            }
        }
    
        else if (edgeKeys.gameJ)
        {               
            // Right soft key pauses; the pause bar starts on Continue.
            paused = true;                                                 
            menuIndex = 0;                                            
        }      

        // A checkpoint records split 0 as the race time so far and split 1 as the time since split
        // 0; the sound tells whether the split beat its target.
        if (renderer.checkCheckpoint(raceState.x >> 8, raceState.y >> 8)) // check for checkpoints
        {                                         
            boolean color = false;                                              
            if ((renderer.checkpointIndex - 1) == 0) 
            {                                         
                checkpointTimes[0] = raceTime;                                                            
                if (checkpointTimes[0] < targetTimes[0]) color = true;     
            }
            else if ((renderer.checkpointIndex - 1) == 1)
            { 
                checkpointTimes[1] = raceTime - checkpointTimes[0];                                            
                if (checkpointTimes[1] < targetTimes[1]) color = true;     
            }                                     

            if (color) 
            {
                playSound(7);   
            }
            else 
            {
                playSound(8); 
            }
        }
    }

    /**
     * Linear map of value from [inStart, inEnd] to [outStart, outEnd] with integer division and no
     * clamping. Example: 60 on 30..150 to 140..220 gives 30*80/120 + 140 = 160.
     */
    public int interpolate(int value, int inStart, int inEnd, int outStart, int outEnd)
    {
        return (((value - inStart) * (outEnd - outStart)) / (inEnd - inStart) + outStart);
    }

    /**
     * One physics step: countdown, handling values from car, upgrades and damage, steering and
     * throttle, gear choice, velocity blend, collision response, bounds, particles, and the finish
     * and wreck checks.
     */
    public void updateCar() 
    {                                        
        int steer = 0;                                               
        if (raceTime < 0) 
        {                                      
            raceTime++; // still counting down                        
            return;
        }

        int deltaTime = 0;                          
        // Tracks 3 and 4 lower the turn rate by 3.
        if (trackSlot == 3 || trackSlot == 4) deltaTime = -3; // some tracks lower the turn rate            
        if (trackSlot == 5) deltaTime = -5;                                        

        // Power loses the average of damage slots 2, 4 and 5; with no upgrades or damage car 0
        // gets 160 and car 2 gets 186 as top speed in whole units.
        powerLimit = powerTable[carIndex] + upgrades[2][carIndex] * upgradeScale - ((raceState.damage[4] + raceState.damage[5] + raceState.damage[2]) / 3) * damageScale;   
        powerLimit = interpolate(powerLimit, powerInLo, powerInHi, powerOutLo, powerOutHi);      
        // Turn loses damage slot 1; car 0 without upgrades or damage maps 75 to 45*20/120 + 10 =
        // 17.
        turnRate = turnTable[carIndex] + (upgrades[0][carIndex]) * upgradeScale - raceState.damage[1] * damageScale;                      
        turnRate = interpolate(turnRate, turnInLo, turnInHi, turnOutLo, turnOutHi) + deltaTime;        
        // Tilt loses half of slots 2 and 3 and falls with turn upgrades; car 0 without upgrades or
        // damage maps 80 to 60*25/130 + 15 = 26, and /25 leaves 1.
        tiltRate = tiltTable[carIndex] + (upgrades[1][carIndex] - (upgrades[0][carIndex])) * upgradeScale - ((raceState.damage[2] + raceState.damage[3]) >> 1) * damageScale;  
        tiltRate = interpolate(tiltRate, tiltInLo, tiltInHi, tiltOutLo, tiltOutHi) / 25;         

        // Steering acts only on even frames; steer stays 0 on odd ones.
        if ((frameCounter & 1) == 0 /* every other frame */) 
        { 
            steer = Math.abs(raceState.speed >> 8);                                         
            // Below 20 units (5 << 10 raw) the turn step is 6; at 20 or more it is the speed,
            // which the cap below cuts to 10.
            if (raceState.speed < 5 << 10) 
            {
                steer = 6;
            }
        }

        if (steer > 10) steer = 10;                                        
        // Controls work except while the car spins at standstill.
        if ((raceState.spinFrames == 0) || ((raceState.spinFrames != 0) && (raceState.speed != 0))) 
        {
            boolean drift = false;                                       
            if (heldKeys.gameF) drift = true;                                  
            if ((heldKeys.left || heldKeys.select))
            {                                  
                raceState.heading -= steer;                              
                // Turning bleeds 16 raw units times the gear each frame.
                raceState.speed -= 16 * raceState.gear;                                   
            }
            if ((heldKeys.right || heldKeys.soft2))
            {                                  
                raceState.heading += steer;                                   
                raceState.speed -= 16 * raceState.gear;                                      
            }
            // # held: slows by 4 units a frame and can go into reverse down to -20 units.
            if (drift == true)
            {                                                          
                raceState.speed -= 4 << 8;                                  
                if (raceState.speed < -20 * 256) 
                {
                    raceState.speed = -20 * 256;                           
                }
            }
            else 
            {
                if (heldKeys.gameE)
                {                                            
                    // Acceleration on *: (tiltRate + (150 - revs)/40 + 1) shifted up 8 bits, times
                    // turnRate/8, over gear + 2. Example: tiltRate 1, revs 20, turnRate 17, gear
                    // 1: 1280*17 >> 3 = 2720, /3 = 906, so speed grows by 906*15/3 = 4530 raw,
                    // about 17.7 units.
                    int turning = ((tiltRate + (150 - raceState.revs) / 40 + 1 << 8) * turnRate >> 3) / (raceState.gear + 2);                                          
                    raceState.speed += (turning * timeScale) / 3;                            
                }
                else
                { 
                    // Coasting keeps 26/32 of the speed each frame; under 100 raw, including any
                    // reverse speed, the car stops.
                    raceState.speed = (raceState.speed * 26) >> 5;         
                    if (raceState.speed < 100)
                    {
                        raceState.stepX = raceState.stepY = raceState.speed = 0;     
                    }
                }
            }
        }

        // A spin turns the heading by spinRate for the 15 frames set in applyHit.
        if (raceState.spinFrames != 0)
        {                                      
            raceState.spinFrames--;                                                     
            raceState.heading += raceState.spinRate;                        
            if (raceState.spinFrames < 1) 
            {                                             
                raceState.spinFrames = 0;                  
                raceState.spinRate = 0;                       
            }      
        }

        // Heading wraps into 0..255, one full turn.
        raceState.heading = raceState.heading & 255;                                            

        // Capped at the top speed from powerLimit.
        if (raceState.speed > powerLimit << 8)                        
        {                                                        
            raceState.speed = powerLimit << 8;             
        }
        // Example: 45 units (11520 raw) is under 50 << 8, so gear 2.
        if 	  (raceState.speed < gearSpeeds[0] << 8) raceState.gear = 1;                      
        else if (raceState.speed < gearSpeeds[1] << 8) raceState.gear = 2;              
        else if (raceState.speed < gearSpeeds[2] << 8) raceState.gear = 3;              
        else if (raceState.speed < gearSpeeds[3] << 8) raceState.gear = 4;                          
        else if (raceState.speed < gearSpeeds[4] << 8) raceState.gear = 5;                                 
        else {raceState.gear = 6;}                                          
        raceState.lastX = raceState.x;         
        raceState.lastY = raceState.y;

        // The travel step eases toward the heading at turnRate/8 out of 16: with turnRate 17, 2/16
        // of the target each frame, so the car slides before it follows the nose. x follows
        // SineTable at the heading and y the negated entry a quarter turn on.
        raceState.stepX = ((raceState.stepX * (16 - (this.turnRate >> 3))) - (((-(raceState.speed >> 8) * SineTable.values[raceState.heading & 0xff]) >> 10) * (this.turnRate >> 3))) >> 4;               
        raceState.stepY = ((raceState.stepY * (16 - (this.turnRate >> 3))) - ((( (raceState.speed >> 8) * SineTable.values[(raceState.heading + 64) & 0xff]) >> 10) * (this.turnRate >> 3))) >> 4;       

        // Half of the step is added each frame; positions and steps are in 1/256 pixel.
        raceState.x += raceState.stepX >> 1;                                       
        raceState.y += raceState.stepY >> 1;

        offRoad = 0;
        if (raceState.stepX != 0 || raceState.stepY != 0)         
        {      
            // The probe runs only while the step is non-zero; -2 and -1 slow the car and mark it
            // off-road, and 0..7 give a wall direction.
            int hit = renderer.probeCollision(raceState.x >> 8, raceState.y >> 8, 24, raceState.stepX, raceState.stepY, raceState.speed, raceState.heading);

            if (hit == -2)                                                          
            {                                        
                // Keeps 122/128 of the speed on -2 and 58/64 on -1.
                raceState.speed = (raceState.speed * 122) >> 7;          
                offRoad = 1;                                          
            }
            else if (hit == -1) 
            {               
                raceState.speed = (raceState.speed * 58) >> 6;          
                offRoad = 1;                                                   
            }
            else if (hit > -1)
            { 
                switch (hit) // wall direction, in eighths of a turn                                                                         
                {
                    case 0: 
                        // Each pair is a wall normal of length about 256, 179 being roughly 256
                        // divided by the square root of two.
                        applyHit(179, 179);      
                        break;                       
                    case 1:                              
                        applyHit(0, 256);                     
                        break;                                 
                    case 2:                              
                        applyHit(-179, 179);      
                        break;                       
                    case 3:                              
                        applyHit(-256, 0);                           
                        break;                                    
                    case 4: 
                        applyHit(-179, -179);     
                        break;                     
                    case 5: 
                        applyHit(0, -256);                           
                        break;                                    
                    case 6: 
                        applyHit(179, -179);      
                        break;                       
                    case 7: 
                        applyHit(256, 0);                            
                        break;                                   
                    default:
                        break;
                }
            }

            // A frame with a negative probe result moves the stored point that applyHit returns
            // to.
            if (hit < 0)       
            { 
                safeX = raceState.x;                      
                safeY = raceState.y;                         
            }
        }
    
        // Keeps the car 24 pixels inside every edge of the track (6 << 10 is 24 << 8).
        if (raceState.x < 6 << 10)                                
        {                                                           
            raceState.x = 6 << 10;                         
        }
    
        if (raceState.x > (renderer.pixelWidth - 24) << 8)           
        {                                                               
            raceState.x = (renderer.pixelWidth - 24) << 8;          
        }

        if (raceState.y < 6 << 10)                                
        {                                                       
            raceState.y = 6 << 10;                           
        }

        if (raceState.y > (renderer.pixelHeight - 24) << 8)    
        {                                              
            raceState.y = (renderer.pixelHeight - 24) << 8;             
        }

        // Particles need a surface type, speed over 20 units and the matching ground: type 4 only
        // off-road, the other types only on the road.
        if (renderer.particleType != 0 && ((offRoad == 0 && renderer.particleType != 4) || (offRoad == 1 && renderer.particleType == 4)) && raceState.speed >> 8 > 20) 
        {

            int particleX = raceState.stepX >> 1;
            int particleY = raceState.stepY >> 1;                                                

            // Types 1 and 2 drift with 3/4 of the car's step, the others with half.
            if (renderer.particleType == 1 || renderer.particleType == 2)
            {
                 particleX = (raceState.stepX * 3) >> 2;                                
                 particleY = (raceState.stepY * 3) >> 2;
            }

            // Two puffs per 8 frames, on frames 4 and 0 of each cycle, from two points offset from
            // the car's centre and rotated by the heading.
            if ((frameCounter & 7) == 4) 
            {                                           
                int tempX = ((-4 * SineTable.values[(raceState.heading + 64) & 255]) >> 15) - ((12 * SineTable.values[raceState.heading & 255]) >> 15);
                int tempY = ((12 * SineTable.values[(raceState.heading + 64) & 255]) >> 15) + ((-4 * SineTable.values[raceState.heading & 255]) >> 15);      
                spawnDust(raceState.x + (tempX << 8), raceState.y + (tempY << 8), particleX, particleY, renderer.particleType - 1);              
            }
            if ((frameCounter & 7) == 0) 
            {

                int tempX = ((6 * SineTable.values[(raceState.heading + 64) & 255]) >> 15) - ((12 * SineTable.values[raceState.heading & 255]) >> 15);

                int tempY = ((12 * SineTable.values[(raceState.heading + 64) & 255]) >> 15) + ((6 * SineTable.values[raceState.heading & 255]) >> 15);

                spawnDust(raceState.x + (tempX << 8), raceState.y + (tempY << 8), particleX, particleY, renderer.particleType - 1);              
            }
        }
        
        // Finish box widened by 16 pixels left and right; y must be strictly inside.
        if ((raceState.x >> 8) > (renderer.finishLeft - 16) && (raceState.x >> 8) < (renderer.finishRight + 16) && (raceState.y >> 8) > renderer.finishTop && (raceState.y >> 8) < renderer.finishBottom) 
        {                                                      
            // The last split is the time since the second checkpoint.
            checkpointTimes[2] = raceTime - checkpointTimes[0] - checkpointTimes[1];                                      
            recordTime();                       
            raceOutcome = 1; 
            boolean color = false; 
            if (checkpointTimes[2] < targetTimes[2]) color = true;     
            if (color) 
            {
                playSound(7); 
            }
            else 
            {
                playSound(8); 
            }
        }

        // Over 54 of the 60 possible damage points ends the race as wrecked, and no best-time row
        // counts.
        if (totalDamage() > 54) 
        {
            raceOutcome = 2;                                            
            bestSlot = -1;                                                
        }
        // The clock stops on the frame the race ends.
        if (raceOutcome == 0)
        {                                                               
            raceTime++;                                                    
        }   
    }

    /**
     * Reflects the travel step about the wall normal and damps it, drops to first gear, may start
     * a spin, adds damage at high speed, halves and reverses the speed and moves the car back to
     * safeX/safeY.
     */
    public void applyHit(int normalX, int normalY) 
    { 
        int impulse;  
        // impulse is about -2 times the step's component along the normal. Example: normal (0,
        // 256), step (0, 1000): dot 1000, impulse -2000, new stepY = (1000 - 2000)*16/22 = -727.
        impulse = -(512 * ((normalX * raceState.stepX + normalY * raceState.stepY) >> (8)));
        impulse >>= 8;
    
        raceState.stepX = ((raceState.stepX + ((impulse * normalX) >> 8)) << 4) / 22;
        raceState.stepY = ((raceState.stepY + ((impulse * normalY) >> 8)) << 4) / 22;
        raceState.gear = 1;                                
    
        // A spin starts only when none is set, and a hit during a spin cancels it; above 60 units
        // the rate is -5..5 and above 80 units -14..14, since the remainder of a negative random
        // number is negative.
        if (raceState.spinRate == 0) 
        {             
            if (raceState.speed > 60 * 256)
            {                  
                raceState.spinRate = random.nextInt() % 6;                                    //spin
            }
            if (raceState.speed > 80 * 256) 
            {
                raceState.spinRate = random.nextInt() % 15;                                  //spin
            }
        }
        else
        { 
            raceState.spinRate = 0;      
        }
  
        // Either way the spin timer restarts at 15 frames.
        raceState.spinFrames = 15;                               
    
        if (raceState.speed > 40 * 256) 
        {           
               playSound(2);             //collision
        }
    
        // Above 90 units each of the three damage pairs takes 3 points (5 above 110, 6 above 140)
        // plus -1..1, on a random slot of the pair, each slot capped at 10.
        if (raceState.speed > 90 * 256)
        {           
            int points = 3;                                  
            if (raceState.speed > 110 * 256) points = 5;              
            if (raceState.speed > 140 * 256) points = 6;               
            raceState.damage[0 + Math.abs(random.nextInt() % 2)] += points + random.nextInt() %2;         
            raceState.damage[2 + Math.abs(random.nextInt() % 2)] += points + random.nextInt() %2;          
            raceState.damage[4 + Math.abs(random.nextInt() % 2)] += points + random.nextInt() %2;    

            for (int i = 0; i < 6; i++) 
            { 
                if (raceState.damage[i] > 10)
                {
                    raceState.damage[i] = 10;             // max 10
                }
            }
        }

        // Example: 100 units in becomes -50 units out.
        raceState.speed = -(raceState.speed >> 1);                
    
        raceState.x = safeX;                            
        raceState.y = safeY;  
    }

    /**
     * Takes the first free slot with a 28-frame life; when all slots are busy the puff is dropped.
     */
    public void spawnDust(int x, int y, int stepX, int stepY, int type)  
    {                          
        for (int i = 0; i < slotCount; i++)                  
        {
            if (particles[i].life == 0)                      
            {
                particles[i].type = type;                            
                particles[i].life = 28;                                
                particles[i].x = x;                              
                particles[i].y = y;                         
                particles[i].stepX = stepX;                          
                particles[i].stepY = stepY;                     
                return;
            }
        }
    }
  
    /**
     * Moves each live particle by half its step plus 64 raw units (a quarter pixel) up per frame
     * and counts its life down.
     */
    public void updateDust() 
    {
        for (int i = 0; i < slotCount; i++) 
        {
            if (particles[i].life != 0) 
            {
                particles[i].x += particles[i].stepX >> 1;
                particles[i].y += particles[i].stepY >> 1;
                particles[i].y -= 64; 
                particles[i].life--;
            }
        }
    }

    /**
     * Draws the gear box, rev needle, damage warning, split bars and race clock; it also stores
     * revs, which the next frame's acceleration reads.
     */
    public void drawHud(Graphics g)
    {                                                                            
        g.setClip(0, 0, screenWidth, screenHeight);                   
        int rpm = 0;                                                                  
        if (raceState.speed > 0) 
        {
            rpm = raceState.speed;                                 
        }
        // Example: 25 units in gear 1: 20 + 4*25*100/100 = 120.
        int needle = raceState.revs = 20 + (((4 * (rpm >> 8) * gearRatios[raceState.gear - 1]) / 100));   

        // Only the needle is capped at 160; raceState.revs keeps the full value.
        if (needle > 160) 
        {        
            needle = 160;                       
        }
        // Needle end 20 pixels from the dial centre, at the angle needle takes on the 256-step
        // circle.
        int needleX = -(20 * SineTable.values[needle & 255] >> 15);                     
        int needleY = (20 * SineTable.values[(needle + 64) & 255] >> 15);                    

        // Image 0 for negative speed, 1 at standstill, gear + 1 otherwise.
        if      (raceState.speed < 0) {g.drawImage(hudImages[0], screenWidth - 53,  screenHeight - 53, Graphics.TOP | Graphics.LEFT);}
        else if (raceState.speed == 0) {g.drawImage(hudImages[1], screenWidth - 53,  screenHeight - 53, Graphics.TOP | Graphics.LEFT);}
        else                  {g.drawImage(hudImages[raceState.gear + 1], screenWidth - 53,  screenHeight - 53, Graphics.TOP | Graphics.LEFT);}                       
        g.setColor(0xFF0000);                                                          
        g.drawLine(screenWidth - 26, screenHeight - 26, screenWidth - 26 + needleX, screenHeight - 26 + needleY);                                 

        int hudX = 10;                                                                
        int hudY = screenHeight - 16;                                                    

        // The warning appears above 42 damage points, 12 before the wreck limit.
        if (totalDamage() > 42) 
        {                                                  
            g.drawImage(damageImage, hudX, hudY - 17, Graphics.TOP | Graphics.LEFT);                                
        }  
        g.drawImage(splitImage, hudX, hudY, Graphics.TOP | Graphics.LEFT);                                

        for (int i = 0; i < 3; i++)
        {                                                
            if (checkpointTimes[i] != -1) 
            {                                             
                if (checkpointTimes[i] < targetTimes[i]) 
                {                       
                    g.setColor(0x11FF11);                     
                }
                else
                {                                                                   
                    g.setColor(0xFF0000);                      
                }
                // Bar i is 12x3 pixels, 13 pixels apart, green when under target.
                g.fillRect(hudX + 2 + 13 * i, hudY + 8, 12, 3);                  
            }
        }
        if (raceTime > 0) 
        {                                          
            drawFont(g, "" + raceTime / timeScale / 60 / 10 % 10 + "" + raceTime / timeScale / 60 % 10 + ":" + raceTime / timeScale % 60 / 10 % 10 + "" + raceTime / timeScale % 60 % 10, 12, screenHeight - 20 + 4);    
        }
    }
 
    /**
     * Picks one of 16 frames from (heading % 128) >> 3; headings 128..255 use frame 15 minus that
     * index, mirrored. Example: heading 136 gives index 1, drawn as frame 14 flipped.
     */
    public void drawCar(Graphics g)
    {       
        if (raceState.heading >= 128 && raceState.heading <= 255) { // headings in the second half use the mirrored frames                                           
            // The shadow sits 2 pixels left of and 4 below the car sprite.
            drawSprite(g, carShadow, (raceState.x >> 8) - cameraX - 14,
                       (raceState.y >> 8) - cameraY - 8,                                
                       24, 24, 0, (15 - ((raceState.heading % 128) >> 3)) * 24, 1);

            drawSprite(g, carImages[carIndex], (raceState.x >> 8) - cameraX - 12,
                       (raceState.y >> 8) - cameraY - 12,                                        
                       24, 24, 0, (15 - ((raceState.heading % 128) >> 3)) * 24, 1);  
        }
        else                {   // car shadow and car sprite
            drawSprite(g, carShadow, (raceState.x >> 8) - cameraX - 14,
                       (raceState.y >> 8) - cameraY - 8,                                
                       24, 24, 0, ((raceState.heading % 128) >> 3) * 24, 0);

            drawSprite(g, carImages[carIndex], (raceState.x >> 8) - cameraX - 12,
                       (raceState.y >> 8) - cameraY - 12,                                        
                       24, 24, 0, ((raceState.heading % 128) >> 3) * 24, 0);     
        }   
    }

    /**
     * Life 28..16 draws 16x32 cells at x 0, 16, 32 and 48; life 15..1 draws 32x32 cells at x 48,
     * 80, 112 and 144, each stage lasting about four frames.
     */
    public void drawDust(Graphics g)
    {                                                     
        for (int i = 0; i < slotCount; i++)               
        {         
            if (particles[i].life != 0)                    
            {                                
                if (particles[i].life >= 16) 
                {                    
                    drawSprite(g, effectImages[particles[i].type], (particles[i].x >> 8) - cameraX - (16 / 2), (particles[i].y >> 8) - cameraY - (16 / 2), 16, 32, (((28 - (particles[i].life)) >> 2) << 4), 0, 0);                         
                }
                else 
                {
                    drawSprite(g, effectImages[particles[i].type], (particles[i].x >> 8) - cameraX - 16, (particles[i].y >> 8) - cameraY - 16,  32, 32, 48 + (((16 - (particles[i].life)) >> 2) << 5), 0, 0);      
                }                               
            }
        }
    } 

    /**
     * Layers the track, car, particles and HUD, then one of: the pause menu, the finish box, the
     * wreck box or the countdown.
     */
    public void drawOverlay(Graphics g)
    {                                                              
        drawTrack(g, cameraX, cameraY); 
        drawCar(g);     
        drawDust(g);
        drawHud(g);   
    
        if (paused) 
        {                                           
            g.setColor(0xFFFFFF);                                 
            g.setClip(0, 0, screenWidth, screenHeight);                       
            g.fillRect(0, screenHeight - 60, screenWidth, 60);    
            drawText(g, messages[2], 5, screenHeight - 55, true);                         
            // Pause bar: Continue, Quit, Restart.
            itemCount = 3;                                                   
            activated = drawItems(g, pauseItems);
          
            if (activated == 1 && (edgeKeys.soft1 || edgeKeys.gameG || edgeKeys.gameH || edgeKeys.gameI)) 
            {         
                if (menuIndex == 1)                                                  
                {                     
                    // Quit restores the start-of-race damage and starts the return-to-menu
                    // sequence.
                    restoreDamage();
                    screenMode = 25;    
                }
                else if (menuIndex == 0) 
                {                                          
                    paused = false;                                               
                }
                else if (menuIndex == 2) 
                {                                      
                    paused = false;                                               
                    // Restart keeps the track's best times and loads nothing.
                    leaveRace();                                           
                }
            }
            // The pause bar drives its own updateMenu, as drawCurrent is not called during a race.
            updateMenu();                      
        }

        else if (raceOutcome == 1) 
        {                                                                            
            g.setColor(0xFFFFFF);                                 
            g.setClip(0, 0, screenWidth, screenHeight);                         
            // Box sized to the messages[7] text plus 20 pixels.
            int boxWidth = textWidth(messages[7]) + 20;          
            int boxX = centerX - (boxWidth >> 1);                                
            g.fillRect(boxX, 40, boxWidth, 70);     
                     
            drawCentered(g, "" + raceTime / timeScale / 60 / 10 % 10 + "" + raceTime / timeScale / 60 % 10 + ":" + raceTime / timeScale % 60 / 10 % 10 + "" + raceTime / timeScale % 60 % 10, 60, true);                
            drawCentered(g, messages[7], 90, false);                
            g.setColor(0x555555);                                               
            g.drawRect(boxX + 1, 41, boxWidth - 3, 67);              
        }
        else if (raceOutcome == 2)
        {                                            
            g.setColor(0xFFFFFF);                                       
            g.setClip(0, 0, screenWidth, screenHeight);                    
            int boxWidth = textWidth(messages[7]) + 20;           
            int boxX = centerX - (boxWidth >> 1);                              
            g.fillRect(boxX, 40, boxWidth, 70);                         
            drawCentered(g, messages[10], 60, true);             
            drawCentered(g, messages[7], 90, false);             
            g.setColor(0x555555);                                             
            g.drawRect(boxX + 1, 41, boxWidth - 3, 67);             
        }
        else if (raceTime < 0)
        {                                           
            g.setColor(0xFFFFFF);                                      
            g.setClip(0, 0, screenWidth, screenHeight);                      
            int boxX = centerX - 10; 
                                           
            g.fillRect(boxX, 55, 20, 20);                             
            // Example: raceTime -59 gives -59/15 = -3, so 3; from -14 to -1 it is 0, shown as a
            // green box with the go sound. Each number's sound plays once, tracked through
            // lastCountdown.
            int count = -(raceTime / timeScale % 60 % 10);            
            if (count == 0)
            {                                                
                if (lastCountdown != count) 
                {                            
                    lastCountdown = count;                                              
                    playSound(6);
                }
                g.setColor(0x22FF22);                               
                g.fillRect(boxX + 1, 56, 17, 17);  
                          
            }
            else
            {                                        
                drawCentered(g, count + "", 60, true);                              

                if (lastCountdown != count)
                {                            

                    lastCountdown = count;                                    
                    playSound(3 + count - 1);
                }
            }
            g.setColor(0x555555);                                      
            g.drawRect(boxX + 1, 56, 17, 17);                    
        }    
    }

    /**
     * Sum of the six slots, 0..60.
     */
    public int totalDamage()
    {                          
        int total = 0;                               
        for (int i = 0; i < 6; i++) 
        {
            total += raceState.damage[i];          
        }
        return total;
    }

    /**
     * Places the car at screen centre minus the look-ahead, moves camShift 4 pixels per call
     * toward the table value at the heading shifted down 9 bits, and keeps the view on the track.
     */
    public void centerCamera(int playerX, int playerY) 
    {                       
        int dx = -SineTable.values[raceState.heading & 255] >> 9;  
        int dy = SineTable.values[(raceState.heading + 64) & 255] >> 9;                    

        if (camShiftX < dx) 
        {                                              
            camShiftX += 4;                                                    
        }
        if (camShiftX > dx) 
        {                  
            camShiftX -= 4;                                                
        }
        cameraX = (playerX - (screenWidth >> 1)) - camShiftX;             
        // Clamped so the view never shows past the right or bottom edge nor before 0; the lower
        // clamp runs last, so it wins on a track smaller than the screen.
        if (cameraX > (renderer.pixelWidth - screenWidth)) 
        {                        
            cameraX = (renderer.pixelWidth - screenWidth);     
        }
        if (cameraX < 0)
        {   
            cameraX = 0;                 
        }
        if (camShiftY < dy) 
        {                               
            camShiftY += 4;                                                    
        }
        if (camShiftY > dy) 
        {                   
            camShiftY -= 4;                                                
        }
        cameraY = (playerY - (screenHeight >> 1)) - camShiftY;              
        if (cameraY > renderer.pixelHeight - screenHeight) 
        {      
            cameraY = renderer.pixelHeight - screenHeight;
        }
        if (cameraY < 0) 
        {     
            cameraY = 0;              
        }
    }

    /**
     * Proportional text from fontImages: each glyph is a 13x14 clip into a vertical strip of
     * 14-pixel cells, cell ch - 32, with 'ë' at cell 94; anything else just advances 3 pixels. The
     * clip is reset to the full screen at the end.
     */
    public void drawText(Graphics g, String text, int x, int y, boolean selected) 
    {                                        
        int startPos = x;                               
        for (int i = 0; i < text.length(); i++) 
        {                        
            char ch = text.charAt(i);                            
            if ((ch > 32 && ch < 126) || ch == '\u00eb') 
            {
                // Example: 'A' (65) uses cell 33, drawn with the strip 462 pixels above y.
                int pos = (ch - 33) + 1;                            
                if (ch == '\u00eb') pos = 94;                                  
                // Glyphs whose pen position is 0 or less, or text whose y is off screen, are
                // skipped, but the pen still advances.
                if (startPos > 0 && x < screenWidth && y > 0 && y < screenHeight) 
                {
                    g.setClip(startPos, y, 26 >> 1, 28 >> 1);                                           
                    if (selected == true) 
                    {                 
                        g.drawImage(fontImages[1], startPos, y - 14 * (pos), Graphics.TOP | Graphics.LEFT);     
                    }
                    else 
                    {  
                        g.drawImage(fontImages[0], startPos, y - 14 * (pos), Graphics.TOP | Graphics.LEFT);     
                    }
                }
                startPos += charWidths[pos];                                               
            }
            else
            {                                                
                startPos += 3;                                             
            }
        }  
        g.setClip(0, 0, screenWidth, screenHeight);                       
    }

    /**
     * Same advance rules as drawText, so it measures exactly what drawText moves. Example: two
     * spaces measure 6 pixels.
     */
    public int textWidth(String text) 
    { 
        int chars = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);                           
            if ((ch > 32 && ch < 126) || ch == '\u00eb')
            {                    
                chars += charWidths[ch == '\u00eb' ? 94 : (ch - 33) + 1];           
            }
            else
            {
                chars+=3;                                             
            }
        }    
        return chars;
    }

    /**
     * Centres on the screen width; lines outside 30 < y < 150 are not drawn at all, which keeps
     * every centred text in that band.
     */
    public void drawCentered(Graphics g, String text, int y, boolean selected)
    {            
        int len = textWidth(text);
        if (y > 30 && y < 150)
        {                
            drawText(g, text, (screenWidth >> 1) - (len >> 1), y, selected);                      
        } 
    }

    /**
     * Inserts the race time into the five-row table, shifting later rows down and dropping the
     * last; an equal time goes below the existing one. Example: 100, 200, 300, 400, 500 and a race
     * of 250: the new time takes row 2, bestSlot is 2 and 500 drops out.
     */
    public void recordTime()
    {                       
        long[] oldTimes = new long[5];                                         
        String[] oldNames = new String[5];                                          

        for (int i = 0; i < 5; i++)
        {
            oldTimes[i] = bestTimes[i];                   
            oldNames[i] = bestNames[i];                     
        }
        long time = raceTime;               
        bestSlot = -1;                                    
        for (int i = 0; i < 5; i++) 
        {                             
            if (oldTimes[i] > time) 
            {

                bestTimes[i] = time;                                                
                bestNames[i] = playerName;                                          
                for (int j = i + 1; j < 5; j++) 
                {           
                    bestTimes[j] = oldTimes[j - 1];                                 
                    bestNames[j] = oldNames[j - 1];
                }

                bestSlot = i;                                                            
                break;                                                              
            }
        }    
        oldTimes = null;                                                                   
        oldNames = null;
    }

    /**
     * White screen with messages[7] in the bottom right; needs fontImages loaded.
     */
    public void drawLoading(Graphics g) 
    {                                                   
        g.setClip(0, 0, screenWidth, screenHeight);                              
        g.setColor(0xFFFFFF);                                                       
        g.fillRect(0, 0, screenWidth, screenHeight);  
             
        drawText(g, messages[7], screenWidth - textWidth(messages[7]) - 10, screenHeight - 20, false);                
    }

    /**
     * Copies the six damage values into the snapshot.
     */
    public void saveDamage() 
    {                                              
        if (savedDamage == null)
        {                                                             
            savedDamage = new int[6];
        }
        for (int i = 0; i < 6; i++)
        {
            savedDamage[i] = raceState.damage[i];                                         
        }   
    }

    /**
     * Copies the snapshot back; savedDamage is null until saveDamage has run in a race load.
     */
    public void restoreDamage() 
    {                                                                               
        for (int i = 0; i < 6; i++)
        {                                                               
            raceState.damage[i] = savedDamage[i];                               
        }                                                                     
    }

    /**
     * Reads the newest SaveGame record in the order saveProgress writes it; any failure is
     * swallowed and keeps the fields read so far.
     */
    public void loadProgress()
    {                                        
        try 
        {       
            RecordStore cars = RecordStore.openRecordStore("SaveGame", false);

            // The store keeps one record, the last one added, so its id is one below the next.
            int recordId = cars.getNextRecordID() - 1;                                  

            ByteArrayInputStream byteArray = new ByteArrayInputStream(cars.getRecord(recordId));
            DataInputStream data = new DataInputStream(byteArray);

            try 
            {
                unlockedCars = data.readInt();           
                nextStage = data.readInt();        
                for (int i = 0; i < 6; i++) 
                {        
                    raceState.damage[i] = data.readInt();                                                            
                }    
                for (int i = 0; i < 3; i++) 
                {          
                    for (int j = 0; j < 3; j++) 
                    {  
                        upgrades[i][j] = data.readInt();           
                    }
                }    
                // The name is rebuilt from six ints, one per character.
                playerName = "";                
                for (int i = 0; i < 6; i++)
                {
                    playerName = playerName + (char) data.readInt();                
                }

                totalTime = data.readLong();
            }
            catch (IOException exception) 
            {
        
            } 
            cars.closeRecordStore();
            data.close();
            byteArray.close();
            byteArray = null;
            data = null;
        }
        catch (RecordStoreException exception) 
        {
        
        }
        catch (Exception exception) 
        {
        }
    }

    /**
     * Replaces the single SaveGame record: unlockedCars, nextStage, six damage ints, nine upgrade
     * ints (kind by kind), six name characters as ints, then totalTime as a long.
     */
    public void saveProgress() 
    {                                    
        try 
        {                             
            RecordStore cars = RecordStore.openRecordStore("SaveGame", true);

            if (cars.getNumRecords() > 0) 
            {                                    
                int recordId = cars.getNextRecordID() - 1;                                
                cars.deleteRecord(recordId);                                      
            }    
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

            DataOutputStream data = new DataOutputStream(byteArray);

            try 
            {         
                data.writeInt(unlockedCars);                                                  
                data.writeInt(nextStage);
                for (int i = 0; i < 6; i++) 
                { 
                    data.writeInt(raceState.damage[i]);                                                   
                }
                for (int i = 0; i < 3; i++)
                { 
                    for (int j = 0; j < 3; j++) 
                    {     
                        data.writeInt(upgrades[i][j]);                             
                    }
                }

                // Writes exactly six characters, so playerName must have at least six.
                for (int i = 0; i < 6; i++)
                { 
                    data.writeInt(playerName.charAt(i));
                }
                data.writeLong(totalTime);
            }
            catch (IOException exception) 
            {
            
            }  

            byte[] byteData = byteArray.toByteArray();                   
            cars.addRecord(byteData, 0, byteData.length);                 
            cars.closeRecordStore();                                                       
            data.close();
            byteArray.close();
            byteArray = null;
            data = null;
        } 
        catch (Exception exception)
        {
         
        }
    }

    /**
     * Removes the whole store, after which hasProgress returns false.
     */
    public void deleteProgress() 
    {
        try
        {
            RecordStore.deleteRecordStore("SaveGame");                   
        }    
        catch (RecordStoreException exception)
        {
                     
        }
    }

    /**
     * Replaces the single Options record with three ints: sound, the second flag, language.
     */
    public void saveOptions() 
    {
        try 
        {                         
            RecordStore info = RecordStore.openRecordStore("Options", true);

            if (info.getNumRecords() > 0) 
            {                               // delete current save record

                int recordId = info.getNextRecordID() - 1;                                   

                info.deleteRecord(recordId);                      
            }
        
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

            DataOutputStream data = new DataOutputStream(byteArray);

            try 
            {      
                if (soundOn == true) 
                {                        
                    data.writeInt(1);                                    
                }
                else
                { 
                    data.writeInt(0);                                    
                }
                if (unusedOption == true) 
                {           
                    data.writeInt(1);                                    
                }
                else 
                {  
                    data.writeInt(0);                                    
                }

                data.writeInt(language);   

            }
            catch (IOException exception) 
            {
            
            } 
            byte[] byteData = byteArray.toByteArray();             
            info.addRecord(byteData, 0, byteData.length);                 
            info.closeRecordStore();                                                     
            data.close();
            byteArray.close();
            byteArray = null;
            data = null;
        } 
        catch (RecordStoreException exception)
        { 
             
        }
        catch (Exception exception)
        {
             
        }
    }

    /**
     * With no store or a read error the current values stay, so a first run keeps sound on and
     * language 0.
     */
    public void loadOptions()
    {          
        try 
        {      
            RecordStore opt = RecordStore.openRecordStore("Options", false);

            int recordId = opt.getNextRecordID() - 1;                                   

            ByteArrayInputStream byteArray = new ByteArrayInputStream(opt.getRecord(recordId)); 
            DataInputStream data = new DataInputStream(byteArray);
 
            try 
            {      
                if (data.readInt() == 1) 
                {           
                    soundOn = true;                                                   
                }
                else
                { 
                    soundOn = false;    
                }

                if (data.readInt() == 1)
                {           
                    unusedOption = true;                                                
                }
                else
                { 
                    unusedOption = false; 
                }

                language = data.readInt();                                                 
            }
            catch (IOException exception)
            {
        
            } 

            opt.closeRecordStore();
            data.close();
            byteArray.close();
            byteArray = null;
            data = null;
        }
        catch (Exception exception) 
        {
        }
    }

    /**
     * True when SaveGame exists; any record-store failure counts as no save.
     */
    public boolean hasProgress()
    {              
        boolean success = false;            
        try 
        {                             
            RecordStore prog = RecordStore.openRecordStore("SaveGame", false);
            prog.closeRecordStore();
            success = true;                    
        }
        catch (RecordStoreNotFoundException exception) 
        {  
            success = false;               
        }
        catch (RecordStoreException exception) 
        {

        }
        return success;
    }

    /**
     * Fills the 5x3 tables from the Hiscore store; if that fails, from /Game/hiscore.txt, whose
     * times are whole seconds.
     */
    public void loadHiscores() 
    { 
        hiscoreTimes = new long[5][3];    
        hiscoreNames = new String[5][3];
   
        try 
        {
            RecordStore scores = RecordStore.openRecordStore("Hiscore", false);

            int recordId = scores.getNextRecordID() - 1;                                 

            ByteArrayInputStream byteArray = new ByteArrayInputStream(scores.getRecord(recordId));

            DataInputStream data = new DataInputStream(byteArray);

            try 
            {
        
                for (int i = 0; i < 5; i++)
                {          

                    for (int j = 0; j < 3; j++) 
                    {

                        hiscoreNames[i][j] = "";                                       
                        while (true) 
                        {
                            // Names are stored as chars up to a '^', which name entry never leaves
                            // in a name, followed by the time in frames.
                            char c = data.readChar();                           
                            if (c == '^')
                            {                                 

                                hiscoreTimes[i][j] = data.readLong();                 
                                break;                                              
                            }
                            hiscoreNames[i][j] += c;                                
                        }
                    }
                }
            }
            catch (IOException exception) 
            {
        
            }         

            scores.closeRecordStore();
            data.close();
            byteArray.close();
            byteArray = null; 
            data = null; 
        }
        catch (Exception exception) 
        {         
            // no stored table yet: use the default one
            String times = "";
            textPos = 0;
            try 
            {
                DataInputStream dis = null;

                dis = new DataInputStream(getClass().getResourceAsStream("/Game/hiscore.txt"));

                char current = (char) dis.readUnsignedByte();
                while (current != '^')
                {
                    times = times + current;
                    current = (char) dis.readUnsignedByte();
                }
                dis.close();
                dis = null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // The file lists each car's five rows in turn, while the store goes rank by rank.
            for (int k = 0; k < 3; k++) 
            {
                for (int i = 0; i < 5; i++) 
                {          
                    hiscoreNames[i][k] = readString(times);                                      
                    // Seconds to frames: 120 becomes 1800.
                    hiscoreTimes[i][k] = Long.parseLong(readString(times)) * timeScale;    
                }
            }
        }
    }

    /**
     * Writes the tables as one record, rank by rank: each name char by char, then '^', then the
     * time as a long.
     */
    public void saveHiscores() 
    {                           
        try 
        {          
            RecordStore cars = RecordStore.openRecordStore("Hiscore", true);

            if (cars.getNumRecords() > 0)
            {         
                int recordId = cars.getNextRecordID() - 1;                              
                cars.deleteRecord(recordId);                                      
            }    
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

            DataOutputStream data = new DataOutputStream(byteArray);

            try 
            {
                for (int i = 0; i < 5; i++) 
                { 
                    for (int j = 0; j < 3; j++) 
                    {       
                        for (int k = 0; k < hiscoreNames[i][j].length(); k++)
                        {                          

                            data.writeChar(hiscoreNames[i][j].charAt(k));                          
                        }        
                        data.writeChar('^');                      
                        data.writeLong(hiscoreTimes[i][j]);                             
                    }
                }
            }
            catch (IOException exception) 
            {
        
            } 

            byte[] byteData = byteArray.toByteArray();             
            cars.addRecord(byteData, 0, byteData.length);                 
            cars.closeRecordStore();                                                    
            data.close();
            byteArray.close();
            byteArray = null; 
            data = null; 
        }
        catch (Exception exception) 
        {
        } 
    }

    /**
     * Drops both tables; loadHiscores must run before they are read again.
     */
    public void clearHiscores() 
    { 
        for (int k = 0; k < 3; k++) 
        { 
            for (int i = 0; i < 5; i++) 
            {        

                hiscoreNames[i][k] = null;                                              
            }
        }
        hiscoreNames = null;
        hiscoreTimes = null;
        System.gc();
    }

    /**
     * Inserts totalTime into the current car's column the same way recordTime does, then saves and
     * frees the tables.
     */
    public void recordHiscore() 
    {                    
        loadHiscores();                             
        long[] oldTimes = new long[5];
        String[] oldNames = new String[5];
    
        for (int i = 0; i < 5; i++) 
        {
            oldTimes[i] = hiscoreTimes[i][carIndex];    
            oldNames[i] = hiscoreNames[i][carIndex];
        }
        long time = totalTime;            
        for (int i = 0; i < 5; i++)
        {          
            if (oldTimes[i] > time) 
            {
                hiscoreTimes[i][carIndex] = time;           
                hiscoreNames[i][carIndex] = playerName;   
                for (int j = i + 1; j < 5; j++) 
                {
                    hiscoreTimes[j][carIndex] = oldTimes[j - 1];          
                    hiscoreNames[j][carIndex] = oldNames[j - 1];        
                }
                break;         
            }
        }  
     
        saveHiscores();                                 
        clearHiscores();
        oldTimes = null;                                                            
        oldNames = null;   
    }

    /**
     * Collision (2) and split-up (7) restart their prefetched players; other ids go through the
     * shared player, rebuilt from the matching AMR resource when the id differs from currentSound.
     * Ids: 0 tick, 1 check, 3-5 countdown, 6 go, 8 split-down.
     */
    public void playSound(int sound) 
    {
        if (!soundOn) return;
        
        try 
        {
            if (sound == 2) // collision
            {
                sfxPlayers[0].setMediaTime(0); 
                sfxPlayers[0].start();
                return;
            }
            
            if (sound == 7) // green split time
            {
                sfxPlayers[1].setMediaTime(0); 
                sfxPlayers[1].start();
                return;
            }
        
            InputStream nextSound = null; 

            if (sound != currentSound) 
            {                                     
                if (player != null) 
                {                               
                    try 
                    {                         
                        // A playing sound is stopped and its player closed before the next one is
                        // built.
                        if (player.getState() == Player.STARTED) 
                        {    
                            player.stop();                               
                        }
            
                        player.close();                                             
                        player = null;                                              
                    }
                    catch (Exception exception)
                    {
						exception.printStackTrace();  
                    }
                }
            
                if (sound == 1) 
                {        

                    nextSound = getClass().getResourceAsStream("/sound/check.amr");
                }

                else if (sound == 0) 
                {        

                    nextSound = getClass().getResourceAsStream("/sound/tick.amr");
                }

                else if (sound == 3) 
                {       

                    nextSound = getClass().getResourceAsStream("/sound/1.amr");
                }
                            
                else if (sound == 4) 
                {     

                    nextSound = getClass().getResourceAsStream("/sound/2.amr");
                }
                            
                else if (sound == 5) 
                {       

                    nextSound = getClass().getResourceAsStream("/sound/3.amr");
                }
                            
                else if (sound == 6) 
                {          

                    nextSound = getClass().getResourceAsStream("/sound/go.amr");
                }
                            
                else if (sound == 2) 
                {   

                    nextSound = getClass().getResourceAsStream("/sound/coll.amr");
                }
                            
                else if (sound == 7) { 

                    nextSound = getClass().getResourceAsStream("/sound/up.amr");
                }
                            
                else if (sound == 8) 
                {  

                    nextSound = getClass().getResourceAsStream("/sound/down.amr");
                } 
                                                                                                            
                // The player is prefetched before start, and the stream is closed only after
                // start.
                player = Manager.createPlayer(nextSound, "audio/amr");    
                player.prefetch();
            }
            player.start();
            if (nextSound != null)
            { 
                nextSound.close();
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        } 
    }                                                                                                                                                                                                                                             
    
    /**
     * Prefetched players for the collision and split-up sounds, built by loadSounds.
     */
    private Player[] sfxPlayers = null;

    /**
     * Loads the two sounds that playSound restarts directly; a failure is logged and leaves later
     * slots null.
     */
    public void loadSounds() 
    {
        sfxPlayers = new Player[2];
        try 
        {
            InputStream collStream = getClass().getResourceAsStream("/sound/coll.amr");
            sfxPlayers[0] = Manager.createPlayer(collStream, "audio/amr");
            sfxPlayers[0].prefetch();
            collStream.close();
            
            InputStream upStream = getClass().getResourceAsStream("/sound/up.amr");
            sfxPlayers[1] = Manager.createPlayer(upStream, "audio/amr");
            sfxPlayers[1].prefetch();
            upStream.close();
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * The help file holds the line count in decimal and a '^', then the text lines and a '^'; each
     * line is split off through readString. Returns the count, 0 when the file can't be read.
     */
    public int loadHelpLines() // load the info text lines
    {                 
        String script = "";                  
        int lines = 0;                       

        try 
        {     
            DataInputStream dis = null;
             
            if (language == 0) // english
            {                                                   
                dis = new DataInputStream(getClass().getResourceAsStream("/i_en.txt"));
            }
            else if (language == 1) // italian
            {                                 
                dis = new DataInputStream(getClass().getResourceAsStream("/i_it.txt"));
            }
            else if (language == 2) // spanish
            {                                 
                dis = new DataInputStream(getClass().getResourceAsStream("/i_sp.txt"));
            }
            else if (language == 3) // german
            {                                 
                dis = new DataInputStream(getClass().getResourceAsStream("/i_ge.txt"));
            }
            else if (language == 4) // french
            {                                 
                dis = new DataInputStream(getClass().getResourceAsStream("/i_fr.txt"));
            }       

            char current = (char) dis.readUnsignedByte();
            while (current != '^')
            {
                script = script + current;
                current = (char) dis.readUnsignedByte();
            }
            lines = Integer.parseInt(script);
            script = "";

            current = (char) dis.readUnsignedByte();
            while (current != '^')
            {
                script = script + current;
                current = (char) dis.readUnsignedByte();
            } 
            dis.close();
            dis = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();   // catches the error if the file isn't found or cannot be read
        }
        
        textPos = 0;       
        helpLines = new String[lines];

        for (int i = 0; i < lines; i++)
        {
            helpLines[i] = readString(script);
        }

        script = null; 
        System.gc();
        return lines;
    }
}
