/*
 * Runs a tile puzzle game on a 240×320 full-screen canvas. run() loops while looping is true,
 * reads one key per frame and dispatches on the static gameState to sub-loops: language pick,
 * loading, title menu, story, journey map, puzzle, summary, finale, puzzle grid and text pages.
 * Each sub-loop runs its own throttled frames and returns after changing gameState. paint draws
 * whatever screenState selects and reads the same fields the loops update, so logic and drawing
 * share state instead of passing it. keyPressed stores the newest key and consumeKey takes it
 * once. Progress lives in the LANGUAGE, DC and HIGHSCORE record stores, and loadImages and
 * loadTexts must run before any screen that draws images or text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The main game canvas — handles all screen states, input, and rendering.
 *
 * @see Main
 */
final class PuzzleCanvas extends GameCanvas
        implements Runnable
{
    private boolean running = false;
    /**
     * Read only by updateScore, as a second condition for keeping a new high score. Nothing in
     * this class assigns it after its initialiser, so it stays true.
     */
    private boolean soundOn = true;
    /**
     * Raw bytes of every packed image, copied by loadImages from the first image's start offset up
     * to the end offset. sliceImage decodes each image from its own range of this array.
     */
    private byte[] imageData;
    /**
     * Parent MIDlet, used to exit the application and to look up its Display.
     */
    private Main mainApp;
    /**
     * Soft-key captions that paint draws in the white bar below the play area: index 0 at the left
     * edge, index 1 at the right edge. A null entry draws nothing on that side.
     */
    private String[] softKeyLabels = new String[]
            {
                    " ", " "
            };
    /**
     * Newest key code delivered by keyPressed. It and consumeKey are both synchronized on this
     * canvas. A second press before the next consumeKey overwrites the first, so each frame sees
     * at most one key.
     */
    private int lastKey = 0;
    /**
     * Selected language index, used to pick the matching block of strings in the text file.
     */
    private int menuIndex = 0;
    /**
     * The five language names from loadLanguageNames, which paint lists on the language screen. It
     * keeps that array even after loadTexts replaces texts with a new one.
     */
    private String[] menuItems = null;
    /**
     * Key of the current frame, shared by run, the sub-loops and showPage. Each loop overwrites it
     * with consumeKey at the start of its own frame, so a key is acted on by whichever loop reads
     * it first.
     */
    private static int keyCode;
    /**
     * Loading-bar counter. It is 0 before reading, 1 after the packed file is read, then one
     * higher per decoded image, so it reaches 82 once all 81 images exist. paint scales the bar by
     * this value over 82.
     */
    private int loadProgress;
    /**
     * Vertical text origin. paint sets it to 137 for the title menu's score and caption, and
     * runStory and runFinalSequence reset it to 0.
     */
    private int textY;
    /**
     * Selects what paint draws; gameState drives the logic.
     */
    private int screenState;
    /**
     * Frame counter of the overlay animation on the puzzle screen. paint draws images[animId]
     * while it lies between 1 and animLength, and sets it back to 0 once it has passed animLength.
     */
    private int animTicks;
    /**
     * Image index of the puzzle overlay: 70 while a puzzle starts, 71 after a walker collision, 72
     * or 73 when the puzzle is finished, as set in runPuzzleTurn.
     */
    private int animId;
    /**
     * Tick count after which the overlay ends: 15, 80, 40 or 70, set together with animId.
     */
    private int animLength;
    /**
     * How many levels past the first the player can reach, from 0 to 6. runJourneyMap refuses to
     * move levelIndex above it, drawMap draws nodes 0 up to this value, and runStory uses it to
     * pick the story page. runStory recounts it from levelUnlocked until the summary or the finale
     * has run.
     */
    private int unlockedLevels;
    /**
     * Indexed by level, but runStory counts only the first six.
     */
    private boolean[] levelUnlocked = new boolean[7];
    /**
     * True while the story page for the current unlockedLevels is unread. runStory shows the page
     * and then sets it false; finishing a level's last stage for the first time sets it true
     * again.
     */
    private boolean storyUnread = true;
    /**
     * Background image index for the story screen, chosen by runStory from unlockedLevels. The
     * value 0 makes paint use images[6] instead.
     */
    private int tileKind = 0;
    /**
     * Wrapped lines of the text page on screen. paint fills it on each story, confirmation, ending
     * and finale draw, and runStory and runFinalSequence read its length to decide whether another
     * page follows. For that reason both loops repaint before they check the key.
     */
    private String[] currentPageLines;
    /**
     * Chooses the map marker during the path walk: true draws it on the current path dot, false on
     * the level node.
     */
    private boolean onPath = true;
    /**
     * True once the ending screen has been displayed at least once.
     */
    private boolean endingShown = false;
    /**
     * Set once the stage-clear summary has been shown.
     */
    private boolean summaryShown = false;
    /**
     * Set once the final story sequence has been read to the end.
     */
    private boolean completed = false;
    /**
     * Set when a stage is chosen on the strip. While it is true, paint leaves the unplayed-stage
     * hint text as it is; paint's puzzle screen clears it again.
     */
    private boolean hintShown = false;
    /**
     * Grid cursor column and row kept between visits to runPuzzleGrid. The title menu resets both
     * to 0 before it opens the grid.
     */
    private int savedX;
    private int savedY;
    /**
     * Bonus stars won for the first time. When it reaches 8 after a puzzle, the final sequence
     * starts straight away. It is stored in the HIGHSCORE record.
     */
    private int starsEarned;
    /**
     * Y position per frame of the image lowered in the finale's first sub-state. Frame t uses
     * entry t-1: it starts 56 px above the screen, reaches 24 after eleven frames, then moves
     * between 10 and 24 and ends at 24.
     */
    private int[] finaleDropOffsets = new int[]{-56, -48, -40, -32, -24, -16, -8, 0, 8, 16, 24,
                                                      16, 12, 10, 10, 12, 16, 24, 20, 19, 20, 24, 22, 24};
    /**
     * The run loop continues while this is true. State -10 sets it false, and run then exits the
     * application.
     */
    private boolean looping = true;
    /**
     * Currently active MIDI player — null when no song is loaded.
     */
    private Player musicPlayer;
    /**
     * Lookup table mapping song slot index to resource MIDI path.
     */
    private String[] songPaths = new String[]{"/bgm_map.mid", "/bgm_1.mid", "/bgm_2.mid",
                                                    "/nice.mid", "/start.mid", "/fantastic.mid",
                                                    "/hit.mid",
                                                    "/dead.mid"};
    /**
     * Timestamp (ms) of the last frame throttled by {@link #throttleFrame()}.
     */
    private static long lastTickMs;
    /**
     * Loading-screen logo, created from /logo.png each time the loading screen is painted.
     */
    private static Image logoImage;
    /**
     * Large plain system font used for all text. paint sets it on the graphics on every call.
     */
    private static Font font;
    /**
     * Cached pixel height of the default font.
     */
    private static final int fontHeight;
    /**
     * Best total from updateScore, kept in the HIGHSCORE record and drawn on the title and summary
     * screens.
     */
    private static int highScore;
    /**
     * UI text strings loaded from the text resource file for the current language.
     */
    private static String[] texts;
    /**
     * Graphics of this GameCanvas's off-screen buffer, fetched in the constructor and again when
     * run starts.
     */
    private static Graphics screenGraphics;
    /**
     * Timestamp (ms) used by {@link #throttle} to measure elapsed frame time.
     */
    private static long frameStartMs;
    /**
     * All loaded images used across all screens.
     */
    public static Image[] images;
    /**
     * The player-controlled walker on the puzzle board.
     */
    public static Walker player;
    /**
     * Enemy sprites — up to 49 per board.
     */
    public static Walker[] enemies;
    /**
     * The tile board of the currently loaded puzzle.
     */
    public static TileMap board;
    /**
     * Current journey level index on the map.
     */
    private static int levelIndex;
    /**
     * Current stage within the journey level.
     */
    private static int stageIndex;
    /**
     * Index 0..49 of the puzzle being played. It is row*10+col when picked on the grid, and
     * levelStarts[levelIndex]+stageIndex when picked on the journey strip.
     */
    private static int boardCursorIndex;
    /**
     * Per-puzzle flags: low byte = best move count, 0x100 = solved within par, 0x200 = solved,
     * 0x400 = bonus star, 0x800 = attempted, 0x1000 = unlocked.
     */
    private static int[] tileFlags;
    /**
     * Total play time in milliseconds.
     */
    private static int playTimeMs;
    /**
     * Number of walker collisions in journey puzzles. It is capped at 255 for its save byte 102
     * and reset by a new game.
     */
    private static int catchCount;
    /**
     * Six extra progress bytes stored in the save record.
     */
    private static int[] progressBytes;
    /**
     * Stored in save byte 103 and reset to 0 by a new game; no other code here changes it.
     */
    private static int bonusCount;
    /**
     * Timestamp of the last play-time update.
     */
    private static int lastPlayTimeMs;
    /**
     * Moves made in the current puzzle.
     */
    private static int moveCount;
    /**
     * Current game state driving the main loop.
     */
    private static int gameState;
    /**
     * 82 absolute file offsets: entry i is where image i starts, and entry 81 is the end of the
     * last image.
     */
    private int[] imageOffsets;
    /**
     * Selected row of the new-game confirmation: 0 confirms the reset, 1 returns to the menu.
     */
    private int menuRow = 0;
    /**
     * Title-menu entry on screen, 0 to 4. paint draws its caption and runTitleMenu acts on it.
     */
    private int subMenuIndex = 0;
    /**
     * Last valid song slot requested. playSong(musicIndex) resumes that song when music is
     * switched back on.
     */
    private int musicIndex = -1;
    /**
     * Total from the last updateScore, drawn under the finish overlay.
     */
    private int score = 0;
    /**
     * Index of the first wrapped line on the current story or finale page. Pages advance by 3.
     */
    private int scrollOffset = 0;
    /**
     * Music switch. playSong loads and starts songs only while it is true. It is saved in byte 110
     * and cleared by showNotify.
     */
    private boolean musicOn;
    /**
     * Reused field: the grid cursor column in runPuzzleGrid, and on the journey strip the marker's
     * x in 2-px units, which paint doubles.
     */
    private int cursorCol;
    /**
     * Reused field: the grid cursor row, or the marker's y on the strip in the same 2-px units.
     * The value 65 is the upper branch row, where paint draws a wider frame.
     */
    private int cursorRow;
    /**
     * Horizontal scroll of the level strip in 2-px units. Phase 4 changes it in steps of 8, and it
     * is reset to 0 when the strip opens.
     */
    private int cameraX;
    /**
     * Offset added to 20 to pick the player image: 0, 2, 4 and 6 for up, down, left and right,
     * plus 1 on alternate steps. It is 8 after a collision and 10 at the finish.
     */
    private int playerSprite;
    /**
     * Stars won in the last journey puzzle. A nonzero value sends the strip through phases 10 and
     * 11 once before input resumes, and is then cleared.
     */
    private int newStarCount;
    /**
     * First puzzle of each of the seven levels, plus a closing 50. Level L covers levelStarts[L]
     * up to levelStarts[L+1]-1, so level 1 holds puzzles 3 to 7 and level 6 holds puzzles 45 to
     * 49.
     */
    private int[] levelStarts = new int[]
            {
                    0,
                    3,
                    8,
                    14,
                    21,
                    31,
                    45,
                    50
            };
    /**
     * Map node x,y of each of the seven levels in 2-px units, at entries 2L and 2L+1 for level L.
     * drawMap and paint double them to get pixels.
     */
    private int[] nodePoints = new int[]
            {
                    33,
                    73,
                    48,
                    49,
                    78,
                    50,
                    65,
                    40,
                    60,
                    22,
                    93,
                    26,
                    112,
                    23
            };
    /**
     * Position in pathNodes of each level's node. Walking between levels L and L+1 steps through
     * path dots levelEnds[L] to levelEnds[L+1], and drawMap draws the first
     * levelEnds[unlockedLevels] dots.
     */
    private int[] levelEnds = new int[]
            {
                    0,
                    9,
                    17,
                    20,
                    22,
                    29,
                    32
            };
    /**
     * Thirty-two x,y pairs of path dots between map nodes, in the same 2-px units as nodePoints.
     */
    private int[] pathNodes = new int[]
            {
                    28,
                    71,
                    22,
                    69,
                    18,
                    64,
                    19,
                    58,
                    22,
                    54,
                    28,
                    51,
                    33,
                    50,
                    39,
                    50,
                    44,
                    51,
                    57,
                    53,
                    61,
                    57,
                    63,
                    61,
                    68,
                    65,
                    73,
                    67,
                    78,
                    67,
                    81,
                    63,
                    82,
                    58,
                    81,
                    46,
                    79,
                    42,
                    74,
                    42,
                    66,
                    36,
                    63,
                    31,
                    70,
                    26,
                    74,
                    28,
                    78,
                    32,
                    81,
                    36,
                    87,
                    38,
                    93,
                    37,
                    96,
                    34,
                    102,
                    29,
                    106,
                    31,
                    112,
                    32
            };
    /**
     * The eight puzzles whose first finish within par awards a star, flag 0x400. runSummary counts
     * these stars.
     */
    private int[] bonusPuzzles = new int[]
            {
                    11,
                    16,
                    19,
                    24,
                    28,
                    34,
                    39,
                    43
            };
    /**
     * Target move count per puzzle. updateScore scores the best count against it, and paint shows
     * it after the best. paint lowers an entry when a best beats it, so values change during a
     * session.
     */
    private int[] parMoves = new int[]
            {
                    4,
                    5,
                    9,
                    7,
                    9,
                    8,
                    11,
                    13,
                    9,
                    19,
                    15,
                    24,
                    17,
                    16,
                    17,
                    21,
                    21,
                    22,
                    18,
                    12,
                    28,
                    13,
                    29,
                    21,
                    30,
                    16,
                    30,
                    18,
                    38,
                    31,
                    22,
                    34,
                    21,
                    28,
                    26,
                    32,
                    38,
                    17,
                    20,
                    28,
                    30,
                    40,
                    45,
                    30,
                    37,
                    22,
                    21,
                    35,
                    20,
                    44
            };
    /**
     * Number of text lines that fit on a help or credits page, computed by showPage.
     */
    private int linesVisible;
    /**
     * Line count of the wrapped help text.
     */
    private int pageLineCount;
    /**
     * Line count of the wrapped credits text; drawCredits checks pageScroll against it.
     */
    private int creditLineCount;
    /**
     * First visible line of the help or credits page. showPage moves it a whole page at a time.
     */
    private int pageScroll;
    private String[] helpLines;
    private String[] creditLines;
    /**
     * Scratch counter shared by the logic loops and paint. In map phase 0 it holds the level
     * before a move, and in phase 6 the path dot that paint marks. paint also uses it as a loop
     * counter on other screens.
     */
    private int loopIndex;
    /**
     * Scratch value: in map phases 2 and 6 the stage slot and the target path dot, and in paint a
     * stage's scrolled x.
     */
    private int tmpX;
    /**
     * Frames since the current phase or sub-state of a sub-loop began. paint uses it to time
     * animations.
     */
    private int subTicks;
    /**
     * Bonus stars owned, counted by runSummary. Seven or more lead to the final sequence.
     */
    private int solvedBonusCount = 0;
    /**
     * Puzzles 0 to 44 finished within par, counted by runSummary and reset by a new game.
     */
    private int solvedCount = 0;
    /**
     * Grid cell index from before this frame's cursor move. paint frames it in dark grey under the
     * red frame of the current cell.
     */
    private int cursorIndex = 0;
    /**
     * Journey-map phase: 0 map, 1 strip opening, 2 stage layout, 3 stage choice, 4 marker move, 5
     * strip closing, 6 path walk, and 10 and 11 after a new star.
     */
    private int phase = 0;
    /**
     * Sub-state of the running sub-loop (summary, finale or puzzle). paint reads it to choose what
     * to draw.
     */
    private int subState = 0;
    /**
     * Direction chosen on the map (0=up, 1=down, 2=left, 3=right), or the previous stage while moving along a level.
     */
    private int moveDirection = 0;
    /**
     * A positive value asks the map loop to start the puzzle at the current stage on its next
     * frame. Otherwise the loop sets it to -1.
     */
    private int pendingAction = 0;
    /**
     * Text shown in the info bar below the map or strip, set by paint on each draw.
     */
    private String hintText = "";
    /**
     * Strip role of each puzzle by index. Every level begins with a 0 and ends with a 5. Each 2 is
     * followed by a 3 on the upper row and then a 4 or 5 on the lower row, and a 4 leads back to
     * the main row. runJourneyMap uses these values for layout and moves, and paint uses them for
     * connectors.
     */
    private int[] tileTypes = new int[]
            {
                    0,
                    1,
                    5,
                    0,
                    1,
                    1,
                    1,
                    5,
                    0,
                    1,
                    2,
                    3,
                    4,
                    5,
                    0,
                    2,
                    3,
                    4,
                    2,
                    3,
                    5,
                    0,
                    1,
                    2,
                    3,
                    4,
                    1,
                    2,
                    3,
                    4,
                    5,
                    0,
                    1,
                    2,
                    3,
                    4,
                    1,
                    1,
                    2,
                    3,
                    4,
                    1,
                    2,
                    3,
                    5,
                    0,
                    1,
                    1,
                    1,
                    5
            };
    /**
     * Four entries per level (up, down, left, right), each giving the level index step on the map.
     */
    private int[] moveDelta = new int[]
            {
                    1,
                    0,
                    1,
                    0,
                    0,
                    -1,
                    -1,
                    1,
                    1,
                    -1,
                    -1,
                    0,
                    1,
                    -1,
                    0,
                    -1,
                    0,
                    -1,
                    0,
                    1,
                    0,
                    -1,
                    -1,
                    1,
                    0,
                    -1,
                    -1,
                    0
            };
    /**
     * Layout of the stages on the level strip: state, x and y for each stage.
     */
    private int[] spriteTable = new int[42];
    /**
     * Set to 1 by title-menu entry 5 before the credits are shown, and cleared when a text page is
     * left.
     */
    private int secretUnlocked = 0;
    /**
     * While 0, paint draws the credits screen and then sets it to 1. run's state 900 clears it on
     * each frame.
     */
    private int creditsShown = 0;

    /**
     * Static setup shared by every instance: the font and its height, the frame-time reference,
     * the player walker, and the arrays for walkers, puzzle flags and progress bytes.
     */
    static
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // All text layout derives from this height. For example, a 20 px font lets showPage fit
        // (300-55)/20 = 12 lines.
        fontHeight = font.getHeight();
        frameStartMs = System.currentTimeMillis();
        player = new Walker();
        // 49 slots, all null when created. This class reads only the first board.enemyCount of
        // them.
        enemies = new Walker[49];
        // One packed flag word per puzzle 0..49, read and written as two bytes each in the DC
        // record.
        tileFlags = new int[50];
        // Six values saved at bytes 104–109. loadSave and runSummary force entry 0 to 1.
        progressBytes = new int[6];
    }

    /**
     * Creates the game canvas and clears the screen.
     *
     * @param mainApp the parent MIDlet
     */
    PuzzleCanvas(Main mainApp)
    {
        // false keeps key events flowing to keyPressed instead of suppressing them in favour of
        // getKeyStates.
        super(false);
        this.mainApp = mainApp;
        // Full screen gives the 240×300 play area plus the 20 px soft-key bar that paint draws
        // itself.
        this.setFullScreenMode(true);
        screenGraphics = this.getGraphics();
        screenGraphics.setFont(font);
        screenGraphics.setColor(255, 255, 255);
        // Clears the play area to white until the first paint.
        screenGraphics.fillRect(0, 0, 240, 300);
    }

    /**
     * Sets the loop count and starts playback if the player is ready.
     *
     * @param loopCount -1 = infinite loop, otherwise the number of repetitions
     */
    private void playLooped(int loopCount)
    {
        // Nothing happens until playSong has created a player.
        if (this.musicPlayer == null)
        {
            return;
        }

        try
        {
            // The loop count must be set before start; -1 loops forever.
            this.musicPlayer.setLoopCount(loopCount);
            // A player already running (STARTED) only gets its new loop count.
            if (this.musicPlayer.getState() == Player.PREFETCHED)
            {
                // A player that never reached PREFETCHED, for example because setup in playSong
                // failed part-way, is not started.
                this.musicPlayer.start();
            }
        }
        catch (Exception ex)
        {
            ;
        }
    }

    private void stopSound()
    {
        if (this.musicPlayer == null)
        {
            return;
        }

        // Stop is only called on a running player.
        if (this.musicPlayer.getState() == Player.STARTED)
        {
            try
            {
                this.musicPlayer.stop();
            }
            catch (Exception ex)
            {
                ;
            }
        }
    }

    /**
     * Remembers the song slot and, when music is enabled, replaces the current player with that song.
     *
     * @param slot song slot 0..7 (songPaths table), or -1 to only stop playback.
     */
    private void playSong(int slot)
    {
        // An out-of-range slot such as -1 leaves musicIndex as it was, so the last song can be
        // resumed later.
        if (slot > -1 && slot < 8)
        {
            this.musicIndex = slot;
        }

        // Nothing is stopped or loaded while musicOn is false.
        if (this.musicOn)
        {
            try
            {
                // Each call stops the player only if it is in STARTED state.
                for (int retry = 0; retry < 8; ++retry)
                {
                    this.stopSound();
                }

                // With slot of -1 only the stop calls above run.
                if (slot > -1)
                {
                    // The path is looked up before the old player is closed.
                    String songPath = this.songPaths[slot];
                    if (this.musicPlayer != null)
                    {
                        try
                        {
                            if (this.musicPlayer != null)
                            {
                                this.stopSound();

                                // wait until playback has actually stopped
                                while (this.musicPlayer.getState() == Player.STARTED)
                                {
                                    ;
                                }

                                // The old player is closed and dropped before a new one is created
                                // for the new song.
                                this.musicPlayer.close();
                                this.musicPlayer = null;
                            }
                        }
                        catch (Exception ex4)
                        {
                            ;
                        }
                    }

                    try
                    {
                        // Setup runs in this order: create, realize, set volume 100 through
                        // VolumeControl, prefetch. If any step throws, the catch leaves
                        // musicPlayer at the stage it reached, and playLooped starts it only if it
                        // got to PREFETCHED.
                        this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(songPath), "audio/midi");
                        this.musicPlayer.realize();
                        VolumeControl volume = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
                        volume.setLevel(100);
                        this.musicPlayer.prefetch();
                        this.musicPlayer.getControl("MIDIControl");
                    }
                    catch (Exception ex)
                    {
                        ;
                    }

                    // Slots 0 to 2 loop forever; every other slot plays once.
                    if (slot == 0 || slot == 1 || slot == 2)
                    {
                        this.playLooped(-1);
                        return;
                    }

                    this.playLooped(1);
                }
            }
            catch (Exception ex)
            {
                ;
            }
        }
    }

    /**
     * Reads the packed image file and slices it into images, advancing the progress bar after each one.
     */
    private void loadImages()
    {
        // Shows an empty bar before the long blocking read, so the screen is not blank meanwhile.
        this.loadProgress = 0;
        this.repaint();
        this.serviceRepaints();
        this.imageOffsets = new int[82];
        int[] offsets = this.imageOffsets;
        DataInputStream stream = null;
        try
        {
            // The resource starts with 81 big-endian ints, one start offset per image, followed by
            // the image bytes.
            stream = new DataInputStream(this.getClass().getResourceAsStream("img"));

            for (int i = 0; i < 81; ++i)
            {
                offsets[i] = stream.readInt();
            }

            // end offset of the last image in the packed file
            offsets[81] = 125077;
            // dataLength counts the bytes from the first image's start to the fixed end offset, so
            // imageData holds every image and nothing of the header.
            int dataLength = 125077 - offsets[0];
            this.imageData = new byte[dataLength];

            // Bytes are read one at a time. A read failure jumps to the catch and leaves the rest
            // of imageData zero.
            for (int i = 0; i < dataLength; ++i)
            {
                this.imageData[i] = stream.readByte();
            }
        }
        catch (Exception ex1)
        {
            ;
        }

        try
        {
            // Also reached when the resource was missing; the NullPointerException from close is
            // caught.
            stream.close();
        }
        catch (Exception ex)
        {
            ;
        }
        // First step of the bar, after the raw data is read.
        ++this.loadProgress;
        this.repaint();
        this.serviceRepaints();
        images = new Image[81];

        // Each image is decoded and the progress drawn before the next one, so the bar advances 81
        // more times.
        for (int i = 0; i < 81; ++i)
        {
            images[i] = this.sliceImage(i);
            ++this.loadProgress;
            this.repaint();
            this.serviceRepaints();
        }
    }

    private Image sliceImage(int idx)
    {
        try
        {
            // Offsets are absolute in the file, while imageData starts at offsets[0], so each
            // start is shifted back by offsets[0]. Image 5 spans offsets[6]-offsets[5] bytes from
            // position offsets[5]-offsets[0]. A decode failure returns null for that slot.
            return Image.createImage(this.imageData, this.imageOffsets[idx] - this.imageOffsets[0],
                    this.imageOffsets[idx + 1] - this.imageOffsets[idx]);
        }
        catch (Exception ex1)
        {
            return null;
        }
        finally
        {
            // Runs after each image, whether or not decoding succeeded.
            System.gc();
        }
    }

    /**
     * Returns the last key pressed (0 if none) and clears it.
     */
    private synchronized int consumeKey()
    {
        // The try/finally returns the stored key and clears it afterwards within one synchronized
        // call, so a press from keyPressed cannot slip in between the read and the clear.
        try
        {
            return this.lastKey;
        }
        finally
        {
            this.lastKey = 0;
        }
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // Runs on the event thread; only the newest code is kept.
        this.lastKey = keyCode;
    }

    /**
     * Restores player progress from the "DC" record store, then loads the high score record.
     */
    private void loadSave()
    {
        // Fresh board sized to the 240×300 play area. Journey and grid positions restart at zero.
        board = new TileMap(240, 300);
        levelIndex = 0;
        stageIndex = 0;
        boardCursorIndex = 0;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.cameraX = 0;
        // Zero-filled, so any part not read from the record decodes as zero.
        byte[] saveData = new byte[200];
        RecordStore store = null;

        try
        {
            try
            {
                // true creates the store if it is absent. A new store has no record 1, so
                // getRecord throws and the zeroed buffer stands.
                store = RecordStore.openRecordStore("DC", true);
                byte[] record = store.getRecord(1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                // Reads at most 200 bytes; a shorter record leaves the tail zero.
                stream.read(saveData, 0, 200);
                stream.close();
            }
            catch (Exception ex4)
            {
                System.out.println("load Exception: " + ex4);
            }
            finally
            {
                // The store is closed even when reading failed.
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
        }
        catch (Exception x)
        {
            System.out.println(x);
        }

        // If the record can't be read, saveData stays zeroed. Every puzzle flag is then 0,
        // musicOn ends up true and storyUnread true.
        int slot;
        for (slot = 0; slot < 50; ++slot)
        {
            // Two big-endian bytes per puzzle at offsets 2*slot and 2*slot+1. For example, 0x12
            // then 0x05 give 0x1205: bits 0x1000 and 0x200 set and a best count of 5.
            tileFlags[slot] = (saveData[slot << 1] & 255) << 8 | saveData[(slot << 1) + 1] & 255;
        }

        // slot is 50 after the loop, so this reads bytes 100 and 101 as whole seconds and turns
        // them into milliseconds.
        playTimeMs = ((saveData[slot << 1] & 255) << 8 | saveData[(slot << 1) + 1] & 255) * 1000;
        // Bytes 102 and 103 hold catchCount and bonusCount, each 0 to 255 after the mask.
        catchCount = saveData[(slot << 1) + 2] & 255;
        bonusCount = saveData[(slot << 1) + 3] & 255;

        int offset;
        for (offset = 4; offset < 10; ++offset)
        {
            // Bytes 104 to 109. offset ends at 10, so the reads below use byte 110 onwards.
            progressBytes[offset - 4] = saveData[(slot << 1) + offset] & 255;
        }

        // Byte 110 is 1 when musicOn is false, as saveProgress writes it; 0 restores musicOn
        // as true.
        if (saveData[(slot << 1) + offset] != 0)
        {
            this.musicOn = false;
        }
        else
        {
            this.musicOn = true;
        }

        // Read without the 255 mask; unlockedLevels only takes values 0 to 6.
        this.unlockedLevels = saveData[(slot << 1) + offset + 1];
        // Byte 112 is stored inverted: 0 means storyUnread is true.
        if (saveData[(slot << 1) + offset + 2] != 0)
        {
            this.storyUnread = false;
        }
        else
        {
            this.storyUnread = true;
        }

        // Play-time measuring restarts with the next journey puzzle.
        lastPlayTimeMs = 0;
        this.newStarCount = 0;
        // Entry 0 is forced to 1, whatever was saved.
        progressBytes[0] = 1;
        // Loaded last, so the score, level unlocks, summary and completion flags and stars come
        // from the HIGHSCORE record after the DC fields are set.
        this.loadHighScore();
    }

    private static void throttleFrame()
    {
        // remaining is the elapsed time minus 83 ms. A negative value is the rest of the 83 ms
        // window: 50 ms since the last tick sleeps 33 ms, while 100 ms does not sleep.
        long remaining = System.currentTimeMillis() - lastTickMs - 83L;
        if (remaining < 0L)
        {
            try
            {
                Thread.sleep(-remaining);
            }
            catch (Exception ex)
            {
                ;
            }
        }

        // The next window is timed from now, after any sleep.
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Main loop — restores the chosen language, then dispatches to the current game state until the game quits.
     */
    public final void run()
    {
        // Off-screen graphics fetched again, now from the loop thread.
        screenGraphics = this.getGraphics();
        RecordStore store = null;

        try
        {
            try
            {
                // Restores the language chosen in an earlier session. On the first run the store
                // is created empty, getRecord fails and menuIndex stays 0. Creating the store here
                // also lets the save below delete it without error.
                store = RecordStore.openRecordStore("LANGUAGE", true);
                byte[] record = store.getRecord(1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                this.menuIndex = stream.readInt();
                stream.close();
            }
            catch (Exception ex5)
            {
                ;
            }
            finally
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
        }
        catch (Exception x)
        {
            ;
        }

        // Every start goes through the language screen, with the saved language preselected.
        gameState = -2;
        // Frame-time reference for throttleFrame.
        lastTickMs = System.currentTimeMillis();

        while (this.looping)
        {
            try
            {
                // One key is read per frame. The sub-loops (menu, map, puzzle) run their own
                // frames and return here after changing gameState.
                keyCode = this.consumeKey();
                // Draws the state left by the previous frame before the dispatch below changes it.
                this.repaint();
                this.serviceRepaints();
                // Each outer frame waits twice: throttleFrame here and throttle(true) after the
                // dispatch.
                throttleFrame();

                switch (gameState)
                {
                    // Set by runTitleMenu on exit; the loop ends after this frame.
                    case -10:
                        this.looping = false;
                        break;

                    // language selection
                    case -2:
                        // loadLanguageNames fills the static texts array, and menuItems keeps a
                        // reference to that array. loadTexts then assigns a new array to texts, so
                        // menuItems still holds the five names. Swapping the two calls would leave
                        // texts with only five entries. Both run on every frame of this state.
                        this.menuItems = this.loadLanguageNames();
                        this.loadTexts(this.menuIndex);
                        this.screenState = -2;

                        // Selection wraps: up from 0 goes to 4, down from 4 goes to 0. The negative
                        // codes are handled as the same up, down and select as the number keys.
                        if (keyCode == KEY_NUM2 || keyCode == -1)
                        {
                            if (this.menuIndex == 0)
                            {
                                this.menuIndex = 4;
                            }
                            else
                            {
                                --this.menuIndex;
                            }
                        }

                        if (keyCode == KEY_NUM8 || keyCode == -2)
                        {
                            if (this.menuIndex == 4)
                            {
                                this.menuIndex = 0;
                            }
                            else
                            {
                                ++this.menuIndex;
                            }
                        }

                        // Confirming loads the chosen texts for good, sets the title soft keys and
                        // stores the choice.
                        if (keyCode == KEY_NUM5 || keyCode == -5)
                        {
                            this.loadTexts(this.menuIndex);
                            this.softKeyLabels[0] = "";
                            this.softKeyLabels[1] = texts[0];
                            RecordStore languageStore = null;

                            try
                            {
                                try
                                {
                                    // Deleting and adding again keeps a single record. A new store
                                    // numbers it 1, the id the reader at the top of run asks for.
                                    RecordStore.deleteRecordStore("LANGUAGE");
                                    languageStore = RecordStore.openRecordStore("LANGUAGE", true);
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    DataOutputStream out = new DataOutputStream(bytes);
                                    out.writeInt(this.menuIndex);
                                    byte[] record = bytes.toByteArray();
                                    languageStore.addRecord(record, 0, record.length);
                                }
                                finally
                                {
                                    if (languageStore != null)
                                    {
                                        languageStore.closeRecordStore();
                                    }
                                }
                            }
                            catch (Exception ex6)
                            {
                                System.out.println("save language exception: " + ex6);
                            }

                            // The next frame shows the loading screen.
                            gameState = -1;
                        }
                        break;

                    // loading screen
                    case -1:
                        this.screenState = -1;

                        try
                        {
                            // Images are loaded first, then saved progress. An exception from
                            // either ends the application.
                            this.loadImages();
                            this.loadSave();
                            gameState = 2;
                        }
                        catch (Exception ex3)
                        {
                            this.mainApp.exitApp();
                        }
                        break;

                    case 2:
                    case 13:
                        // The menu returns the next state. State 13 opens it with the grid entry
                        // preselected.
                        gameState = this.runTitleMenu();
                        break;

                    case 5:
                    case 12:
                        // State 5 is a puzzle picked on the grid and state 12 one picked on the
                        // journey strip; runPuzzleTurn uses gameState to tell them apart.
                        this.runPuzzleTurn();
                        break;

                    // Falls through into case 11 unless runStory has already moved to the
                    // summary state 14. A story page is therefore followed by the journey map in
                    // the same pass.
                    case 10:
                        this.runStory();
                        if (gameState == 14)
                        {
                            break;
                        }

                    case 11:
                        this.runJourneyMap();
                        break;

                    case 14:
                        this.runSummary();
                        break;

                    case 15:
                        this.runFinalSequence();
                        break;

                    case 16:
                        this.runPuzzleGrid();
                        break;

                    case 80:
                        // Help page, handled for one outer frame per call.
                        this.showPage(80);
                        break;

                    case 900:
                        // Lets paint draw the credits again on this frame.
                        this.creditsShown = 0;
                        this.showPage(900);
                        break;

                    default:
                        break;
                }

                this.repaint();
                throttle(true);
            }
            catch (Throwable ex2)
            {
                // Any error in a frame is printed, and the loop carries on with the next frame.
                System.out.println(ex2);
            }
        }

        Display.getDisplay(this.mainApp).callSerially(this);
        this.mainApp.exitApp();
    }

    /**
     * Handles a scrollable full-screen text page (help or credits).
     */
    private void showPage(int state)
    {
        // Both texts are wrapped again on every call, and the method runs once per outer frame.
        this.creditLines = wrapText("Plus de jeux sur ton mobile? Envoie PLUS au 5 55 55.", 235);
        this.creditLineCount = this.creditLines.length;
        this.screenState = state;
        // The help body comes from texts entry 25, wrapped 4 px narrower than the screen.
        this.helpLines = wrapText(texts[25], 236);
        this.pageLineCount = this.helpLines.length;
        // Rows between the title frame and the bottom margin. For example, fontHeight 20 gives
        // (300-55)/20 = 12 lines per page.
        this.linesVisible = (300 - (fontHeight + 35)) / fontHeight;
        // The main loop has already read this frame's key, pressed while it waited for the frame;
        // a press since then is read here.
        if (keyCode == 0)
        {
            keyCode = this.consumeKey();
        }
        this.softKeyLabels[0] = null;
        this.softKeyLabels[1] = texts[1];
        // Pages down only while lines remain past the visible page. With 30 lines and 12 per page,
        // pageScroll goes 0, 12, 24 and then stops.
        if (this.pageScroll + this.linesVisible < this.pageLineCount && (keyCode == KEY_NUM8 || keyCode == -2))
        {
            this.pageScroll += this.linesVisible;
        }

        // Pages up only when a whole page lies above.
        if (this.pageScroll - this.linesVisible >= 0 && (keyCode == KEY_NUM2 || keyCode == -1))
        {
            this.pageScroll -= this.linesVisible;
            if (this.pageScroll < 0)
            {
                this.pageScroll = 0;
            }
        }

        // The right soft key returns to the title screen.
        if (keyCode == -7)
        {
            if (this.secretUnlocked == 1)
            {
                this.secretUnlocked = 0;
            }

            gameState = 2;
            this.screenState = 2;
        }
    }

    /**
     * Draws the help page: the title, the visible slice of helpLines, and arrow marks when
     * more lines lie below or above.
     */
    private void drawTextPage(Graphics g)
    {
        // The first body line starts below the title frame.
        int lineY = fontHeight + 26;
        drawPanel(g);
        g.setColor(255, 255, 255);
        // Title from texts entry 22, centred on the screen.
        drawShadowText(g, texts[22], (240 - font.stringWidth(texts[22])) / 2, 3);
        g.setColor(255, 255, 255);
        if (this.helpLines != null && this.pageScroll < this.pageLineCount)
        {
            for (int line = this.pageScroll; line < this.pageScroll + this.linesVisible; ++line)
            {
                if (line < this.helpLines.length)
                {
                    g.drawString(this.helpLines[line], 4, lineY, 20);
                    lineY += fontHeight;
                }
            }
        }

        // Down arrow at the bottom centre while more lines follow.
        if (this.pageScroll + this.linesVisible < this.pageLineCount)
        {
            g.drawLine(120, 292, 120, 297);
            g.drawLine(120, 297, 118, 295);
            g.drawLine(120, 297, 122, 295);
        }

        // Up arrow just below the title frame while earlier lines exist.
        if (this.pageScroll - this.linesVisible >= 0)
        {
            g.drawLine(120, fontHeight + 16, 120, fontHeight + 11);
            g.drawLine(120, fontHeight + 11, 118, fontHeight + 13);
            g.drawLine(120, fontHeight + 11, 122, fontHeight + 13);
        }
    }

    /**
     * Fills the screen black and draws the white title frame.
     */
    private static void drawPanel(Graphics g)
    {
        // Clears only the 240×300 play area; paint draws the soft-key bar below it.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 300);
        g.setColor(255, 255, 255);
        // The frame height tracks the font, so one title line fits inside it.
        g.drawRect(2, 2, 236, fontHeight + 4);
    }

    /**
     * Draws a red string over a 1-px white shadow.
     */
    private static void drawShadowText(Graphics g,
                                       String text,
                                       int x,
                                       int y)
    {
        g.setColor(255, 255, 255);
        // Anchor 20 is TOP|LEFT, the anchor used for text and images throughout this class.
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(255, 0, 0);
        g.drawString(text, x, y, 20);
    }

    /**
     * Title screen loop — handles the main menu navigation and returns the next game state.
     */
    private int runTitleMenu()
    {
        this.screenState = 2;
        this.subMenuIndex = 0;
        // Entering in state 13 preselects entry 2, the puzzle grid.
        if (gameState == 13)
        {
            this.subMenuIndex = 2;
        }

        // On a fresh profile, entry 0 is not offered, so the menu starts on entry 1.
        if (this.unlockedLevels == 0 && this.storyUnread && this.subMenuIndex == 0)
        {
            this.subMenuIndex = 1;
        }

        // Stops playback without forgetting the remembered song.
        this.playSong(-1);
        byte[] selection = new byte[1];
        selection[0] = 1;

        while (true)
        {
            // Paces the menu at 90 ms per frame.
            throttle(true);
            keyCode = this.consumeKey();
            this.repaint();
            this.serviceRepaints();
            if (keyCode == -3 || keyCode == KEY_NUM4)
            {
                // Five entries cycle, and adding 4 mod 5 steps back without going negative. When
                // unlockedLevels is 0 and storyUnread is true, entry 0 is skipped in both directions.
                this.subMenuIndex = (this.subMenuIndex + 4) % 5;
                if (this.unlockedLevels == 0 && this.storyUnread && this.subMenuIndex == 0)
                {
                    this.subMenuIndex = 4;
                }
            }
            else if (keyCode == -4 || keyCode == KEY_NUM6)
            {
                // Right moves forward with the same wrap, and also skips entry 0 on a fresh
                // profile.
                this.subMenuIndex = (this.subMenuIndex + 1) % 5;
                if (this.unlockedLevels == 0 && this.storyUnread && this.subMenuIndex == 0)
                {
                    this.subMenuIndex = 1;
                }
            }
            else if (keyCode == -5 || keyCode == KEY_NUM5)
            {
                // Entries: 0 returns to the journey as saved, 1 starts a new game, 2 opens the
                // puzzle grid, 3 switches music and 4 opens help. Entries 0 and 1 leave the switch
                // and reach the shared exit below.
                switch (this.subMenuIndex)
                {
                    case 0:
                        break;

                    case 1:
                        // Only a profile with at least one unlocked level asks for confirmation
                        // before the reset.
                        if (this.unlockedLevels != 0)
                        {
                            // ask for confirmation before wiping the progress
                            this.screenState = 20;
                            this.menuRow = 0;
                            this.softKeyLabels[0] = null;
                            this.softKeyLabels[1] = null;

                            do
                            {
                                this.repaint();
                                this.serviceRepaints();
                                // Up and down both toggle between the two rows, because menuRow
                                // wraps within 0 and 1.
                                if ((keyCode = this.consumeKey()) == -1 || keyCode == KEY_NUM2)
                                {
                                    ++this.menuRow;
                                }

                                if (keyCode == -2 || keyCode == KEY_NUM8)
                                {
                                    --this.menuRow;
                                }

                                if (this.menuRow > 1)
                                {
                                    this.menuRow = 0;
                                }

                                if (this.menuRow < 0)
                                {
                                    this.menuRow = 1;
                                }
                            }
                            while (keyCode != KEY_NUM5 && keyCode != -5);

                            // Row 1 cancels: the menu is shown again and the loop carries on.
                            if (this.menuRow != 0)
                            {
                                this.screenState = 2;
                                continue;
                            }
                        }

                        // The reset clears level unlocks, story flags, stars and counters.
                        for (int level = 0; level < 7; ++level)
                        {
                            this.levelUnlocked[level] = false;
                        }

                        this.endingShown = false;
                        this.summaryShown = false;
                        this.completed = false;
                        this.starsEarned = 0;
                        this.solvedCount = 0;
                        this.unlockedLevels = 0;
                        this.scrollOffset = 0;
                        this.storyUnread = true;

                        for (int slot = 0; slot < 50; ++slot)
                        {
                            // Keeps only bits 0x1000 and 0x200 of each puzzle, so grid unlocks and
                            // solved marks survive while best counts, par and star bits are
                            // cleared. For example, 0x1F05 becomes 0x1200.
                            tileFlags[slot] &= 4608;
                        }

                        catchCount = 0;
                        playTimeMs = 0;
                        bonusCount = 0;
                        // The reset is saved; then the switch ends and the shared exit starts the
                        // story.
                        this.saveProgress();
                        break;

                    case 2:
                        // From state 13 the grid is not opened again, and selecting entry 2 keeps
                        // the menu on screen.
                        if (gameState != 13)
                        {
                            this.savedX = 0;
                            this.savedY = 0;
                            this.runPuzzleGrid();
                        }

                        // runPuzzleGrid sets gameState to 5 when a puzzle was picked; otherwise
                        // the menu stays.
                        if (gameState == 5)
                        {
                            return 5;
                        }
                        continue;

                    case 3:
                        // Only the flag is flipped and saved. Music was already stopped when the
                        // menu was entered.
                        if (this.musicOn)
                        {
                            this.musicOn = false;
                        }
                        else
                        {
                            this.musicOn = true;
                        }

                        this.saveProgress();
                        continue;

                    // Help opens at its first line.
                    case 4:
                        this.pageScroll = 0;
                        return 80;

                    case 5:
                        System.out.println("***************");
                        this.secretUnlocked = 1;
                        this.screenState = 900;
                        return 900;

                    default:
                        continue;
                }

                // Shared exit of entries 0 and 1: the journey starts at level 0, stage 0, by way
                // of the story state.
                levelIndex = 0;
                stageIndex = 0;
                gameState = 10;
                return 10;
            }
            else if (keyCode == -7)
            {
                // The right soft key saves and exits; returning -10 also tells run to stop its
                // loop.
                this.saveProgress();
                this.mainApp.exitApp();
                return -10;
            }
        }
    }

    /**
     * Story screen — shows the text for the current number of unlocked levels, page by page.
     */
    private void runStory()
    {
        // Each story starts at its first page.
        this.scrollOffset = 0;

        while (true)
        {
            // This loop has no frame wait of its own; each pass waits only for paint through
            // serviceRepaints.
            keyCode = this.consumeKey();
            // Once the summary or the final sequence has run, unlockedLevels is no longer
            // recounted, so the 5 or 6 set there is kept.
            if (!this.summaryShown && !this.completed)
            {
                this.unlockedLevels = 0;

                for (int level = 0; level < 6; ++level)
                {
                    if (this.levelUnlocked[level])
                    {
                        ++this.unlockedLevels;
                    }
                }
            }

            // Picks the background image for each unlock count.
            switch (this.unlockedLevels)
            {
                case 0:
                    this.tileKind = 1;
                    break;

                case 1:
                    this.tileKind = 0;
                    break;

                case 2:
                    this.tileKind = 2;
                    break;

                case 3:
                    this.tileKind = 0;
                    break;

                case 4:
                    this.tileKind = 3;
                    break;

                case 5:
                    this.tileKind = 0;
                    break;

                // The six-level story changes background after its first two pages: scrollOffset 0
                // and 3 use images[4], and 6 or later uses images[5].
                case 6:
                    if (this.scrollOffset <= 5)
                    {
                        this.tileKind = 4;
                    }
                    else
                    {
                        this.tileKind = 5;
                    }
                    break;

                default:
                    break;
            }

            // storyUnread false means this count's story was already read, and the caller goes
            // straight on to the map.
            if (!this.storyUnread)
            {
                return;
            }

            // Painting before the key check makes paint wrap this page into currentPageLines,
            // which the end test below reads.
            this.screenState = 40;
            this.repaint();
            this.serviceRepaints();
            // Music stays stopped while the story is read.
            this.stopSound();
            this.softKeyLabels[0] = null;
            this.softKeyLabels[1] = null;
            if (keyCode != -5 && keyCode != KEY_NUM5)
            {
                continue;
            }

            // Ends when fewer than four lines remain from scrollOffset. With 7 lines the pages
            // start at 0, 3 and 6, and the third select ends the story; with 6 lines the pages
            // start at 0 and 3.
            if (this.scrollOffset + 4 > this.currentPageLines.length)
            {
                break;
            }

            this.scrollOffset += 3;
            this.textY = 0;
        }

        // Progress is saved as the story closes.
        this.saveProgress();
        this.storyUnread = false;
        // The sixth unlock stays counted as five until the summary (state 14) has run.
        // runSummary sets summaryShown, which stops the recount above.
        if (!this.completed && this.unlockedLevels == 6)
        {
            this.unlockedLevels = 5;
            gameState = 14;
        }
    }

    /**
     * Summary screen — shows the high score and the collected bonus stars.
     */
    private void runSummary()
    {
        // Counters restart for the summary's own animation.
        this.subTicks = 0;
        this.subState = 0;
        this.solvedBonusCount = 0;
        this.solvedCount = 0;
        int[] thresholds = new int[]
                {
                        7,
                        15,
                        20,
                        25,
                        30
                };
        this.softKeyLabels[0] = null;
        this.softKeyLabels[1] = null;
        // Silences music for the summary.
        this.playSong(-1);

        // solvedCount covers only the first 45 puzzles; stars come from the eight bonusPuzzles
        // entries.
        for (int slot = 0; slot < 45; ++slot)
        {
            if ((tileFlags[slot] & 256) != 0)
            {
                ++this.solvedCount;
            }
        }

        for (int bonus = 0; bonus < 8; ++bonus)
        {
            if ((tileFlags[this.bonusPuzzles[bonus]] & 1024) != 0)
            {
                ++this.solvedBonusCount;
            }
        }

        // paint draws the summary while this loop runs.
        this.screenState = 60;
        // Set before the loop, so runStory stops recounting from here on.
        this.summaryShown = true;

        while (true)
        {
            // Two waits per frame: throttleFrame here and throttle(true) at the end of the loop.
            throttleFrame();

            this.repaint();
            this.serviceRepaints();
            keyCode = this.consumeKey();
            ++this.subTicks;
            switch (this.subState)
            {
                // The first frame only moves on to the timed sub-state.
                case 0:
                    ++this.subState;
                    break;

                case 1:
                    // Keys count only after 20 ticks, by which time paint has drawn every owned
                    // star. Until a select arrives, progress is saved on each frame.
                    if (this.subTicks > 20)
                    {
                        progressBytes[0] = 1;
                        this.saveProgress();
                        if (keyCode != -5 && keyCode != KEY_NUM5)
                        {
                            break;
                        }

                        // Seven of the eight bonus stars open the final sequence; fewer return to
                        // the title.
                        if (this.solvedBonusCount >= 7)
                        {
                            gameState = 15;
                        }
                        else
                        {
                            gameState = 2;
                        }

                        this.subTicks = 0;
                        return;
                    }
                    break;

                default:
                    break;
            }

            throttle(true);
        }
    }

    /**
     * Final story sequence — animates the scene and pages through the closing text.
     */
    private void runFinalSequence()
    {
        // Timers, text origin and page restart for the finale.
        this.subTicks = 0;
        this.subState = 0;
        this.textY = 0;
        this.scrollOffset = 0;

        // Runs until the last page sets completed. If completed is already true, it returns at
        // once.
        while (!this.completed)
        {
            keyCode = this.consumeKey();
            ++this.subTicks;
            // paint draws the finale from subState and subTicks.
            this.screenState = 70;
            this.repaint();
            this.serviceRepaints();
            switch (this.subState)
            {
                case 0:
                    // subTicks 1 to 24 index finaleDropOffsets, which holds exactly 24 entries.
                    if (this.subTicks == 24)
                    {
                        this.subTicks = 0;
                        ++this.subState;
                    }
                    break;

                case 1:
                    // A 5-tick pause. paint draws nothing for this screen in sub-state 1.
                    if (this.subTicks != 5)
                    {
                        break;
                    }

                    ++this.subState;
                    // falls through to the text page

                case 2:
                    if (keyCode == -5 || keyCode == KEY_NUM5)
                    {
                        // Same paging rule as the story screen. The last page sets completed and
                        // unlockedLevels to 6 and hands over to the strip (state 11).
                        if (this.scrollOffset + 4 > this.currentPageLines.length)
                        {
                            this.completed = true;
                            this.unlockedLevels = 6;
                            gameState = 11;
                            return;
                        }

                        // Next page of three lines.
                        this.scrollOffset += 3;
                    }
                    break;

                default:
                    break;
            }
            throttle(true);
        }
    }

    /**
     * Board cursor mode — lets the player navigate the puzzle grid and pick an unlocked puzzle.
     */
    private void runPuzzleGrid()
    {
        // Grid screen; music stops while the player chooses.
        this.screenState = 30;
        this.stopSound();
        // Starts from the cursor kept by the previous visit.
        this.cursorCol = this.savedX;
        this.cursorRow = this.savedY;
        this.repaint();
        this.serviceRepaints();
        this.subTicks = 0;
        // The left soft key is the way back.
        this.softKeyLabels[0] = texts[2];
        this.softKeyLabels[1] = null;
        if (gameState == 13)
        {
            gameState = 2;
            // The cursor is placed on the last puzzle played: index 23 gives column 3, row 2.
            this.cursorCol = boardCursorIndex % 10;
            this.cursorRow = boardCursorIndex / 10;
        }
        else
        {
            // The level of the restored cursor: the last one whose first puzzle is at or before it.
            levelIndex = 0;
            while (this.cursorRow * 10 + this.cursorCol >= this.levelStarts[levelIndex + 1])
            {
                // For cell 10, levelStarts gives 3 ≤ 10 and 8 ≤ 10 but 14 > 10, so levelIndex
                // becomes 2. The closing 50 stops the scan for any index up to 49.
                ++levelIndex;
            }
        }

        while (true)
        {
            keyCode = this.consumeKey();
            this.repaint();
            this.serviceRepaints();
            // An unlocked cell under the cursor is passed to board.loadLevel on every frame.
            if ((tileFlags[this.cursorRow * 10 + this.cursorCol] & 4096) != 0)
            {
                board.loadLevel(this.cursorRow * 10 + this.cursorCol);
            }

            throttle(true);
            // Remembers the cell before this frame's move, so a change can be detected below and
            // paint can frame the old cell.
            this.cursorIndex = this.cursorRow * 10 + this.cursorCol;
            if (keyCode == -3 || keyCode == KEY_NUM4)
            {
                // Columns wrap within 0..9: adding 9 mod 10 steps left, so 0 goes to 9.
                this.cursorCol = (this.cursorCol + 9) % 10;
            }
            else if (keyCode == -4 || keyCode == KEY_NUM6)
            {
                this.cursorCol = (this.cursorCol + 1) % 10;
            }
            else if (keyCode == -1 || keyCode == KEY_NUM2)
            {
                // Rows wrap within 0..4 in the same way.
                this.cursorRow = (this.cursorRow + 4) % 5;
            }
            else if (keyCode == -2 || keyCode == KEY_NUM8)
            {
                this.cursorRow = (this.cursorRow + 1) % 5;
            }
            else if (keyCode == -5 || keyCode == KEY_NUM5)
            {
                // Only unlocked cells (0x1000) start a puzzle. The cell is kept for the next
                // visit, and state 5 runs it outside the journey.
                if ((tileFlags[this.cursorRow * 10 + this.cursorCol] & 4096) != 0)
                {
                    boardCursorIndex = this.cursorRow * 10 + this.cursorCol;
                    this.savedX = this.cursorCol;
                    this.savedY = this.cursorRow;
                    gameState = 5;
                    return;
                }
            }
            else if (keyCode == -6)
            {
                // The left soft key returns to the title menu.
                gameState = 2;
                this.screenState = 2;
                return;
            }

            if (this.cursorIndex != this.cursorRow * 10 + this.cursorCol)
            {
                // Picks the last level whose first puzzle is at or before the cell, scanning
                // levels 0 to 6; cell 21 gives level 4.
                for (this.loopIndex = 0; this.loopIndex < 7; ++this.loopIndex)
                {
                    if (this.cursorRow * 10 + this.cursorCol >= this.levelStarts[this.loopIndex])
                    {
                        levelIndex = this.loopIndex;
                    }
                }
            }
        }
    }

    /**
     * Journey map loop — moves between levels on the map and between stages on a level strip.
     */
    private void runJourneyMap()
    {
        // Draws the screen left from before, then resets the map state.
        this.repaint();
        this.serviceRepaints();
        this.subTicks = 0;
        this.phase = 0;
        this.moveDirection = 0;
        this.pendingAction = 0;
        this.hintText = "";
        // State 11 returns from a puzzle to the same level's strip. Starting phase 1 at tick 7
        // means only the last two of the nine opening frames are drawn before the layout runs.
        if (gameState == 11)
        {
            this.phase = 1;
            this.subTicks = 7;
            this.softKeyLabels[0] = texts[2];
        }
        else if (this.unlockedLevels < 6)
        {
            // Coming from the story, the marker starts on the newest unlocked level. With all six
            // unlocked it stays on the current level.
            levelIndex = this.unlockedLevels;
        }

        // Map music, looped.
        this.playSong(0);
        // A fresh reference, so the first throttleFrame waits a full window.
        lastTickMs = System.currentTimeMillis();

        while (true)
        {
            throttleFrame();

            keyCode = this.consumeKey();
            ++this.subTicks;
            this.screenState = 101;
            this.repaint();
            this.serviceRepaints();

            // The strip opening lasts until tick 9, then the layout phase runs.
            if (this.phase == 1 && this.subTicks == 9)
            {
                ++this.phase;
            }

            // The strip closing also lasts until tick 9, then the map takes input again.
            if (this.phase == 5 && this.subTicks == 9)
            {
                this.phase = 0;
            }

            if (this.phase == 1)
            {
                this.loopIndex = 0;
                this.tmpX = (32 - this.nodePoints[(levelIndex << 1) + 1]) * (this.subTicks - 1) / 7;
            }
            else if (this.phase == 2)
            {
                // lay out the stages of the current level on the strip
                int stageX = 14;
                // Stage 0 of a level is always shown. Every other slot starts hidden and is
                // revealed below by a finished predecessor. Each slot is three ints: state, x and
                // y.
                this.spriteTable[0] = 3;

                for (this.loopIndex = 1; this.loopIndex < 42; ++this.loopIndex)
                {
                    this.spriteTable[this.loopIndex] = 0;
                }

                this.tmpX = 0;

                // tmpX counts slots from 0 while loopIndex walks the level's puzzles.
                for (this.loopIndex = this.levelStarts[levelIndex];
                     this.loopIndex < this.levelStarts[levelIndex + 1];
                     ++this.loopIndex)
                {
                    this.spriteTable[this.tmpX * 3 + 1] = stageX;
                    // The row depends on the previous puzzle's role: after a 2 the upper row 65,
                    // after a 3 the lower row 82, otherwise 73. For level 2 (types 0,1,2,3,4,5)
                    // this gives x 14, 34, 54, 74, 74, 102 and y 73, 73, 73, 65, 82, 73.
                    if (this.loopIndex > 0 && this.tileTypes[this.loopIndex - 1] == 2)
                    {
                        this.spriteTable[this.tmpX * 3 + 2] = 65;
                    }
                    else if (this.loopIndex > 0 && this.tileTypes[this.loopIndex - 1] == 3)
                    {
                        this.spriteTable[this.tmpX * 3 + 2] = 82;
                    }
                    else
                    {
                        this.spriteTable[this.tmpX * 3 + 2] = 73;
                    }

                    // A 3 keeps x, so the next stage sits under it on the lower row. A 4 adds 8
                    // more to make room for its rising connector.
                    if (this.tileTypes[this.loopIndex] != 3)
                    {
                        stageX += 20;
                    }

                    if (this.tileTypes[this.loopIndex] == 4)
                    {
                        stageX += 8;
                    }

                    // Only a stage with a recorded best count reveals what follows it.
                    if ((tileFlags[this.loopIndex] & 255) != 0)
                    {
                        // A stage finished within par gets state 4, or 6 when the slot was already
                        // 5.
                        if ((tileFlags[this.loopIndex] & 256) != 0)
                        {
                            if (this.spriteTable[this.tmpX * 3] == 5)
                            {
                                ++this.spriteTable[this.tmpX * 3];
                            }
                            else
                            {
                                this.spriteTable[this.tmpX * 3] = 4;
                            }
                        }

                        // A 5 ends the level, so nothing follows it.
                        if (this.tileTypes[this.loopIndex] != 5)
                        {
                            // Sets the next slot by its type: a 0, 1 or 4 gets 3, a fork gets 2,
                            // and a level end gets 1.
                            switch (this.tileTypes[this.loopIndex + 1])
                            {
                                case 0:
                                case 1:
                                case 4:
                                    this.spriteTable[(this.tmpX + 1) * 3] = 3;
                                    break;

                                case 2:
                                    this.spriteTable[(this.tmpX + 1) * 3] = 2;
                                    break;

                                case 3:
                                    // The upper-branch stage becomes 5 only if this fork was
                                    // finished within par. The lower-row stage after it is opened
                                    // at once, as 3, or as 1 when it ends the level.
                                    if ((tileFlags[this.loopIndex] & 256) != 0)
                                    {
                                        this.spriteTable[(this.tmpX + 1) * 3] = 5;
                                    }

                                    if (this.tileTypes[this.loopIndex + 2] != 5)
                                    {
                                        this.spriteTable[(this.tmpX + 2) * 3] = 3;
                                    }
                                    else
                                    {
                                        this.spriteTable[(this.tmpX + 2) * 3] = 1;
                                    }
                                    break;

                                case 5:
                                    this.spriteTable[(this.tmpX + 1) * 3] = 1;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }

                    ++this.tmpX;
                }

                // The layout runs for one frame, then stage choice begins.
                ++this.phase;
            }

            if (this.phase == 4)
            {
                if (this.tileTypes[this.levelStarts[levelIndex] + this.moveDirection] == 2 &&
                    this.tileTypes[this.levelStarts[levelIndex] + stageIndex] >= 3)
                {
                    // Fork to a branch stage: the row is set on tick 1, and x slides over ticks 2
                    // and 3 with divisors 2 and 1. From x 54 to 74 that gives 64, then 74.
                    if (this.subTicks == 1)
                    {
                        this.cursorRow = this.spriteTable[stageIndex * 3 + 2];
                    }
                    else
                    {
                        this.cursorCol += (this.spriteTable[stageIndex * 3 + 1] - this.cursorCol) / (4 - this.subTicks);
                    }
                }
                else if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 2 &&
                         this.tileTypes[this.levelStarts[levelIndex] + this.moveDirection] >= 3)
                {
                    // Branch stage back to the fork: x slides on ticks 1 and 2 with divisors 2 and
                    // 1, and the row is set on tick 3.
                    if (this.subTicks != 3)
                    {
                        this.cursorCol += (this.spriteTable[stageIndex * 3 + 1] - this.cursorCol) / (3 - this.subTicks);
                    }
                    else
                    {
                        this.cursorRow = this.spriteTable[stageIndex * 3 + 2];
                    }
                }
                else
                {
                    // A straight move glides both axes with divisors 3, 2 and 1. x from 14 to 34
                    // goes 20, 27, 34.
                    this.cursorCol += (this.spriteTable[stageIndex * 3 + 1] - this.cursorCol) / (4 - this.subTicks);
                    this.cursorRow += (this.spriteTable[stageIndex * 3 + 2] - this.cursorRow) / (4 - this.subTicks);
                }

                // Three ticks per move, then back to stage choice.
                if (this.subTicks == 3)
                {
                    --this.phase;
                }

                // Keeps the target's x between 40 and 80 units right of cameraX, scrolling 8 units
                // per tick and never below 0.
                if (this.spriteTable[stageIndex * 3 + 1] - this.cameraX > 80)
                {
                    this.cameraX += 8;
                }

                if (this.spriteTable[stageIndex * 3 + 1] - this.cameraX < 40 && this.cameraX > 0)
                {
                    this.cameraX -= 8;
                }
            }
            else if (this.phase == 5)
            {
                this.loopIndex = 0;
                this.tmpX = (32 - this.nodePoints[(levelIndex << 1) + 1]) * (8 - this.subTicks) / 7;
            }
            else if (this.phase == 6)
            {
                // walk along the map path towards the neighbouring level
                this.loopIndex = this.levelEnds[levelIndex] +
                                 (this.subTicks - 1) * this.moveDelta[(levelIndex << 2) + this.moveDirection];
                // Going from level 0 to 1 (levelEnds 0 and 9), loopIndex is subTicks-1 and tmpX is
                // 9. Because the gap exceeds 4 dots, the extra tick makes it step 0, 2, 4, 6, 8,
                // and then 9 once it is one dot away.
                this.tmpX = this.levelEnds[levelIndex + this.moveDelta[(levelIndex << 2) + this.moveDirection]];
                // Walking back, both indices drop by one. From level 1 to 0 the dots go 8, 6, 4,
                // 2, 0, and arrival is at -1.
                if (this.moveDelta[(levelIndex << 2) + this.moveDirection] < 0)
                {
                    --this.loopIndex;
                    --this.tmpX;
                    if (this.levelEnds[levelIndex - 1] - this.levelEnds[levelIndex] < -4 &&
                        this.loopIndex - 1 != this.tmpX)
                    {
                        ++this.subTicks;
                    }
                }
                else if (this.levelEnds[levelIndex + 1] - this.levelEnds[levelIndex] > 4 &&
                         this.loopIndex + 1 != this.tmpX)
                {
                    // Forward walks longer than four dots skip every other dot except the last.
                    ++this.subTicks;
                }

                // Arriving commits the level change. onPath false makes paint switch from the
                // path marker to the level marker.
                if (this.loopIndex == this.tmpX)
                {
                    this.onPath = false;
                    levelIndex += this.moveDelta[(levelIndex << 2) + this.moveDirection];
                    this.phase = 0;
                }
                else
                {
                    this.onPath = true;
                }
            }
            else if (this.phase == 10)
            {
                this.phase = 11;
            }

            // Tracks the puzzle under the strip marker on every frame.
            boardCursorIndex = this.levelStarts[levelIndex] + stageIndex;
            // Runs at most twice: a positive request opens that puzzle in state 12, and anything
            // else becomes -1.
            while (this.pendingAction != -1)
            {
                if (this.pendingAction > 0)
                {
                    boardCursorIndex = this.levelStarts[levelIndex] + stageIndex;
                    gameState = 12;
                    return;
                }

                this.pendingAction = -1;
            }

            // After a puzzle that won a star, the next return to stage choice first passes through
            // phases 10 and 11.
            if (this.newStarCount != 0 && this.phase == 3)
            {
                this.subTicks = 0;
                this.phase = 10;
                this.newStarCount = 0;
            }

            if (this.phase == 0)
            {
                // Remembers the level, so a blocked or animated move can restore it.
                this.loopIndex = levelIndex;
                this.moveDirection = -1;

                // up
                if (keyCode == -1 || keyCode == KEY_NUM2)
                {
                    this.moveDirection = 0;
                }
                // down
                else if (keyCode == -2 || keyCode == KEY_NUM8)
                {
                    this.moveDirection = 1;
                }
                // left
                else if (keyCode == -3 || keyCode == KEY_NUM4)
                {
                    this.moveDirection = 2;
                }
                // right
                else if (keyCode == -4 || keyCode == KEY_NUM6)
                {
                    this.moveDirection = 3;
                }

                // moveDelta gives the level step for this level and direction, and 0 means no
                // route. On level 2, up uses moveDelta[8] = 1 and aims at level 3.
                if (this.moveDirection >= 0 && this.moveDelta[(levelIndex << 2) + this.moveDirection] != 0)
                {
                    levelIndex += this.moveDelta[(levelIndex << 2) + this.moveDirection];
                    // A level above unlockedLevels cannot be reached, and the move is dropped.
                    // Otherwise levelIndex is restored, and the walk in phase 6 changes it on
                    // arrival.
                    if (levelIndex > this.unlockedLevels)
                    {
                        levelIndex = this.loopIndex;
                    }
                    else
                    {
                        this.phase = 6;
                        this.subTicks = 0;
                        levelIndex = this.loopIndex;
                    }
                }

                // Select opens this level's strip at stage 0, with the marker on the first stage
                // at (14, 73) and no scroll.
                if (keyCode == -5 || keyCode == KEY_NUM5)
                {
                    stageIndex = 0;
                    this.cursorCol = 14;
                    this.cursorRow = 73;
                    this.cameraX = 0;
                    this.subTicks = 0;
                    ++this.phase;
                    this.softKeyLabels[0] = texts[2];
                }
                else if (keyCode == -6)
                {
                    this.repaint();
                    this.serviceRepaints();
                    this.softKeyLabels[0] = null;
                    gameState = 2;
                    // Leaving the map refreshes the score and the stored high score.
                    this.updateScore();
                    return;
                }
                else if (keyCode == -7)
                {
                    // playSong loads and plays only while musicOn is true. Setting it false
                    // stops playback, and playSong then only records the slot.
                    if (this.musicOn)
                    {
                        this.musicOn = false;
                        this.playSong(-1);
                        this.stopSound();
                    }
                    else
                    {
                        this.musicOn = true;
                        this.playSong(this.musicIndex);
                    }

                    this.saveProgress();
                    this.softKeyLabels[1] = this.musicOn ? texts[20] : texts[19];
                    this.pendingAction = 0;
                }
            }
            else if (this.phase == 3)
            {
                // loopIndex becomes the stage step for the key, or stays 0 when the key has no
                // move from this stage's type.
                this.loopIndex = 0;

                // up
                if (keyCode == -1 || keyCode == KEY_NUM2)
                {
                    // Up and down act only on a fork: up goes one slot to the upper branch, down
                    // goes two slots to the lower one.
                    if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 2)
                    {
                        this.loopIndex = 1;
                    }
                }
                // down
                else if (keyCode == -2 || keyCode == KEY_NUM8)
                {
                    if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 2)
                    {
                        this.loopIndex = 2;
                    }
                }
                // left
                else if (keyCode == -3 || keyCode == KEY_NUM4)
                {
                    // Left from a 4, or from a lower-row 5, jumps back two slots to the fork. From
                    // any other type except 0 it steps back one slot.
                    if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 4)
                    {
                        this.loopIndex = -2;
                    }
                    else if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 5 &&
                             this.tileTypes[this.levelStarts[levelIndex] + stageIndex - 2] == 2)
                    {
                        this.loopIndex = -2;
                    }
                    else if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] !=
                             0)
                    {
                        this.loopIndex = -1;
                    }
                }
                // right
                else if (keyCode == -4 || keyCode == KEY_NUM6)
                {
                    // Right from 0, 1 or 4 steps one slot; from a fork it takes the lower branch
                    // two slots on. Types 3 and 5 have no move right.
                    if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 0)
                    {
                        this.loopIndex = 1;
                    }
                    else if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 1)
                    {
                        this.loopIndex = 1;
                    }
                    else if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 2)
                    {
                        this.loopIndex = 2;
                    }
                    else if (this.tileTypes[this.levelStarts[levelIndex] + stageIndex] == 4)
                    {
                        this.loopIndex = 1;
                    }
                }

                // Moves only onto a revealed slot. moveDirection keeps the stage being left, so
                // phase 4 can tell branch moves from straight ones.
                if (this.loopIndex != 0 && this.spriteTable[(stageIndex + this.loopIndex) * 3] != 0)
                {
                    this.moveDirection = stageIndex;
                    stageIndex += this.loopIndex;
                    ++this.phase;
                    this.subTicks = 0;
                }
                else if (keyCode == -5 || keyCode == KEY_NUM5)
                {
                    // The puzzle starts on the next frame, when the pendingAction check runs.
                    this.hintShown = true;
                    this.pendingAction = 1;
                }
                else if (keyCode == -6)
                {
                    // Back closes the strip through phase 5 and returns to the map.
                    this.phase = 5;
                    stageIndex = 0;
                    this.subTicks = 0;
                }
                else if (keyCode == -7)
                {
                    if (this.musicOn)
                    {
                        this.musicOn = false;
                        this.playSong(-1);
                        this.stopSound();
                    }
                    else
                    {
                        this.musicOn = true;
                        this.playSong(this.musicIndex);
                    }

                    this.saveProgress();
                    this.softKeyLabels[1] = this.musicOn ? texts[20] : texts[19];
                    this.subState = 11;
                }
            }

            // Phase 11 ends the star handling and returns to stage choice.
            if (this.phase == 11)
            {
                if (this.pendingAction == 3)
                {
                    this.pendingAction = 0;
                }

                this.phase = 3;
            }

            throttle(true);
        }
    }

    /**
     * Recalculates the total score from the move counts of all puzzles and stores a new high score.
     */
    private void updateScore()
    {
        // overPar carries each puzzle's moves over par into the points below.
        int overPar = 0;
        this.score = 0;

        for (int slot = 0; slot < 50; ++slot)
        {
            // Per puzzle: 100 points at par, minus 10 for each move over par, nothing beyond 10
            // over. For example, par 9 and a best of 12 give 70, and a best of 20 gives 0.
            // Unsolved puzzles have a count of 0 and score nothing; a count below par scores 100.
            if ((tileFlags[slot] & 255) != 0 &&
                (overPar = Math.max((tileFlags[slot] & 255) - this.parMoves[slot], 0)) <= 10)
            {
                int points;
                if ((points = 100 - overPar * 10) >= 0)
                {
                    this.score += points;
                }
            }
        }

        // A new best goes to storage through saveProgress, which ends with saveHighScore.
        if (this.score > highScore && this.soundOn)
        {
            highScore = this.score;
            this.saveProgress();
        }
    }

    /**
     * Sleeps until 90 ms have passed since the last throttled frame; {@code false} resets the reference time first.
     */
    private static void throttle(boolean gate)
    {
        if (!gate)
        {
            // With the reference at 0 the window has long passed, so no sleep happens. The
            // animations call it this way to run without the wait.
            frameStartMs = 0L;
        }

        long now;
        // Sleeps only for the rest of a 90 ms window from frameStartMs. The next window starts
        // when this call returns, whether it slept or found the window already over.
        if ((now = System.currentTimeMillis()) < frameStartMs + 90L)
        {
            try
            {
                Thread.sleep(frameStartMs + 90L - now);
            }
            catch (Exception ex)
            {
                ;
            }
        }

        frameStartMs = System.currentTimeMillis();
    }

    /**
     * Puzzle loop — moves the player on the tile board, collects items and handles success or failure.
     */
    private void runPuzzleTurn()
    {
        // These locals live for one call: the frame counter, whether progress still needs saving,
        // the walk-frame toggle and the pickups taken.
        this.subState = 0;
        int frameCount = 0;
        int pendingSave = 0;
        int stepToggle = 0;
        int coinsCollected = 0;
        this.softKeyLabels[0] = texts[2];
        this.softKeyLabels[1] = this.musicOn ? texts[20] : texts[19];
        // On the journey (state 12), the puzzle gets bits 0x800 and 0x1000 at once and is saved.
        if (gameState != 5)
        {
            tileFlags[boardCursorIndex] |= 6144;
            this.saveProgress();
        }

        // Play time is measured from here, using the millisecond clock cast to int.
        lastPlayTimeMs = (int) System.currentTimeMillis();
        lastTickMs = System.currentTimeMillis();

        while (true)
        {
            keyCode = this.consumeKey();
            this.repaint();
            this.serviceRepaints();
            throttleFrame();

            ++frameCount;
            // The right soft key toggles music, except during the two end animations.
            if (this.subState != 5 && this.subState != 6 && keyCode == -7)
            {
                if (this.musicOn)
                {
                    this.musicOn = false;
                    this.playSong(-1);
                    this.stopSound();
                }
                else
                {
                    this.musicOn = true;
                    this.playSong(this.musicIndex);
                }

                this.saveProgress();
                this.softKeyLabels[1] = this.musicOn ? texts[20] : texts[19];
            }

            // Play time counts only on the journey.
            if (gameState != 5)
            {
                int now = (int) System.currentTimeMillis();
                // Only gaps above 0 and below one second count, so long stalls, clock jumps or a
                // wrapped int add nothing.
                if (lastPlayTimeMs < now && lastPlayTimeMs > now - 1000)
                {
                    playTimeMs += now - lastPlayTimeMs;
                }

                lastPlayTimeMs = now;
                if (playTimeMs > 60000000)
                {
                    playTimeMs = 59999999;
                }
            }

            switch (this.subState)
            {
                // Passes the puzzle index to board.loadLevel and restarts the counts. A collision
                // also returns here, so a caught player restarts the same puzzle.
                case 0:
                    board.loadLevel(boardCursorIndex);
                    moveCount = 0;
                    coinsCollected = 0;
                    frameCount = 0;
                    // Goes through the short wait (9) and the intro (7, 8) before input.
                    this.subState = 9;
                    this.playerSprite = 2;
                    this.softKeyLabels[0] = texts[2];
                    this.softKeyLabels[1] = this.musicOn ? texts[20] : texts[19];
                    this.screenState = 12;
                    // Journey puzzles have progress to record at the finish or the catch.
                    if (gameState != 5)
                    {
                        pendingSave = 1;
                    }
                    break;

                case 1:
                    // Falls into 2, so input is read on the same frame.
                    ++this.subState;
                case 2:
                {
                    int stepX = 0;
                    int stepY = 0;

                    if (keyCode == -1 || keyCode == KEY_NUM2)
                    {
                        // Moves only if not on the top row. Direction codes 1 to 4 are up, down,
                        // left and right.
                        if (player.y > 0)
                        {
                            player.direction = 1;
                            this.playerSprite = 0;
                            stepY = -1;
                        }
                    }
                    else if (keyCode == -2 || keyCode == KEY_NUM8)
                    {
                        // Shifts bind looser than minus, so the limit is (rows-1)*32; with 5 rows
                        // the player moves down only while y < 128.
                        if (player.y < board.rows - 1 << 5)
                        {
                            player.direction = 2;
                            this.playerSprite = 2;
                            stepY = 1;
                        }
                    }
                    else if (keyCode == -3 || keyCode == KEY_NUM4)
                    {
                        if (player.x > 0)
                        {
                            player.direction = 3;
                            this.playerSprite = 4;
                            stepX = -1;
                        }
                    }
                    else if (keyCode == -4 || keyCode == KEY_NUM6)
                    {
                        if (player.x < board.cols - 1 << 5)
                        {
                            player.direction = 4;
                            this.playerSprite = 6;
                            stepX = 1;
                        }
                    }

                    int tile;
                    // A neighbour tile from 11 to 16 blocks the step. With no key, stepX and stepY
                    // are 0 and the current cell is tested.
                    if ((tile = board.tileAt(player, stepX, stepY)) >= 11 && tile <= 16)
                    {
                        player.direction = 0;
                    }

                    if (player.direction == 0)
                    {
                        break;
                    }

                    // Each accepted step counts, capped at 99.
                    if (++moveCount > 99)
                    {
                        moveCount = 99;
                    }

                    // Alternates the walking frame: moving down shows images 22 and 23 on
                    // successive steps.
                    ++this.subState;
                    stepToggle = (stepToggle + 1) % 2;
                    this.playerSprite += stepToggle;
                }
                // falls through to move the walkers

                case 3:
                    // Walkers advance on every frame of the step, before the player.
                    for (int i = 0; i < board.enemyCount; ++i)
                    {
                        enemies[i].advance();
                    }

                    // The step is over when player.advance() returns true; the cell is checked
                    // next.
                    if (player.advance())
                    {
                        player.direction = 0;
                        ++this.subState;
                    }

                    // Sharing exact x and y with any walker is a catch, which wins over the cell
                    // check.
                    for (int i = 0; i < board.enemyCount; ++i)
                    {
                        if (player.x == enemies[i].x && player.y == enemies[i].y)
                        {
                            this.subState = 5;
                            frameCount = 0;
                            this.playerSprite = 8;
                            stepToggle = 0;
                        }
                    }
                    break;

                case 4:
                {
                    // Back to input after the cell is handled.
                    this.subState = 1;
                    int cell;
                    // Cells are stored 7 per row whatever cols is. Bit 32 is a pickup, cleared by
                    // XOR and counted. Bit 64 finishes the puzzle only once all board.pickupCount
                    // pickups are taken.
                    if (((cell = board.tileAt(player, 0, 0)) & 32) != 0)
                    {
                        board.tiles[player.x / 32 + player.y / 32 * 7] ^= 32;
                        ++coinsCollected;
                    }

                    if ((cell & 64) != 0 && coinsCollected == board.pickupCount)
                    {
                        this.subState = 6;
                        frameCount = 0;
                    }
                    // continue skips the back-key check and the frame wait, so input resumes at
                    // once.
                    continue;
                }

                case 5:
                    // pendingSave is set only in journey mode and only once per load, so
                    // catchCount rises once per catch. It is capped at 255 to fit its save byte.
                    if (pendingSave != 0)
                    {
                        if (++catchCount > 255)
                        {
                            catchCount = 255;
                        }

                        this.saveProgress();
                        pendingSave = 0;
                    }

                    // 80-tick catch animation: song 6 on the first tick, song 7 on tick 15.
                    ++this.animTicks;
                    this.animLength = 80;
                    this.animId = 71;
                    this.softKeyLabels[0] = null;
                    this.softKeyLabels[1] = null;
                    if (this.animTicks == 1)
                    {
                        this.playSong(6);
                    }

                    if (this.animTicks == 15)
                    {
                        this.playSong(7);
                    }

                    // No frame wait during the animation.
                    throttle(false);
                    if (this.animTicks > this.animLength)
                    {
                        // Restarts the puzzle. animTicks keeps its value until paint resets it on
                        // the next drawn frame of state 7.
                        this.subState = 0;
                    }
                    break;

                // Finish: the first pass records progress, then an animation runs and picks the
                // next state.
                case 6:
                    this.playerSprite = 10;
                    stepToggle = 0;
                    if (pendingSave != 0)
                    {
                        // The best count is replaced only by a lower one, or set when none is
                        // stored.
                        if (moveCount < (tileFlags[boardCursorIndex] & 255) || (tileFlags[boardCursorIndex] & 255) == 0)
                        {
                            // The high byte of the flags is kept and the low byte replaced: 0x1A07
                            // with 5 moves becomes 0x1A05.
                            tileFlags[boardCursorIndex] = tileFlags[boardCursorIndex] & 0xff00 | moveCount;
                        }

                        // Finishing within par (at most board.par moves) sets 0x100. A bonus
                        // puzzle earns its 0x400 star only the first time, which counts toward
                        // newStarCount and starsEarned.
                        if (moveCount <= board.par)
                        {
                            tileFlags[boardCursorIndex] |= 256;

                            for (int bonus = 0; bonus < 8; ++bonus)
                            {
                                if (this.bonusPuzzles[bonus] == boardCursorIndex &&
                                    (tileFlags[boardCursorIndex] & 1024) == 0)
                                {
                                    tileFlags[boardCursorIndex] |= 1024;
                                    ++this.newStarCount;
                                    ++this.starsEarned;
                                }
                            }
                        }

                        // 0x200 marks the puzzle finished, whatever the count.
                        tileFlags[boardCursorIndex] |= 512;
                        this.saveProgress();
                        pendingSave = 0;
                    }

                    // Journey puzzles refresh the score shown under the overlay.
                    if (gameState != 5)
                    {
                        this.updateScore();
                    }

                    // Within par and no worse than the stored best picks overlay 73 with song 5
                    // for 70 ticks; otherwise overlay 72 with song 3 for 40 ticks. Grid play
                    // records nothing, so it compares with the stored best.
                    if (moveCount <= board.par &&
                        (moveCount <= (tileFlags[boardCursorIndex] & 255) ||
                         (tileFlags[boardCursorIndex] & 255) == 0))
                    {
                        ++this.animTicks;
                        this.animId = 73;
                        this.animLength = 70;
                        if (this.animTicks == 1)
                        {
                            this.playSong(5);
                        }

                        this.softKeyLabels[0] = null;
                        this.softKeyLabels[1] = null;
                    }
                    else
                    {
                        ++this.animTicks;
                        this.animId = 72;
                        this.animLength = 40;
                        if (this.animTicks == 1)
                        {
                            this.playSong(3);
                        }

                        this.softKeyLabels[0] = null;
                        this.softKeyLabels[1] = null;
                    }

                    throttle(false);
                    if (this.animTicks > this.animLength)
                    {
                        this.animTicks = 0;
                        // Grid puzzles go back to the grid.
                        if (gameState == 5)
                        {
                            gameState = 16;
                        }
                        else if (this.levelStarts[levelIndex + 1] == this.levelStarts[levelIndex] + stageIndex + 1)
                        {
                            // On the level's last stage the story state follows. Level 0 stage 2
                            // qualifies, since levelStarts[1] = 3 = 0 + 2 + 1.
                            gameState = 10;
                            // These pairs are the last stages of levels 0 to 4, whose sizes are 3,
                            // 5, 6, 7 and 10. The first finish unlocks that level and flags a new
                            // story.
                            if ((levelIndex == 0 && stageIndex == 2 ||
                                 levelIndex == 1 && stageIndex == 4 ||
                                 levelIndex == 2 && stageIndex == 5 ||
                                 levelIndex == 3 && stageIndex == 6 ||
                                 levelIndex == 4 && stageIndex == 9) && !this.levelUnlocked[levelIndex])
                            {
                                this.levelUnlocked[levelIndex] = true;
                                this.storyUnread = true;
                            }

                            this.saveProgress();
                            // Level 5's last stage (index 13 of 14) is marked after the save
                            // above, so the mark is stored by the next save.
                            if (levelIndex == 5 && stageIndex == 13 && !this.levelUnlocked[5])
                            {
                                this.levelUnlocked[5] = true;
                                this.storyUnread = true;
                            }

                            // Level 6's last stage shows the ending screen once, until select or
                            // the left soft key, and then returns to the title.
                            if (levelIndex == 6 && stageIndex == 4)
                            {
                                if (!this.endingShown)
                                {
                                    this.softKeyLabels[0] = texts[1];
                                    this.softKeyLabels[1] = null;
                                    this.screenState = 50;

                                    // This inner loop paints and waits until one of the three keys
                                    // arrives.
                                    do
                                    {
                                        this.repaint();
                                        this.serviceRepaints();
                                        keyCode = this.consumeKey();
                                        throttle(true);
                                    }
                                    while (keyCode != -5 && keyCode != KEY_NUM5 && keyCode != -6);

                                    this.endingShown = true;
                                }

                                gameState = 2;
                                return;
                            }
                        }
                        else
                        {
                            // Any other stage returns to the strip.
                            gameState = 11;
                        }

                        // All eight stars run the finale directly from here; it ends by setting
                        // state 11.
                        if (!this.completed && this.starsEarned == 8)
                        {
                            this.unlockedLevels = 6;
                            this.runFinalSequence();
                            return;
                        }

                    }
                    break;

                case 7:
                    // Resets the counter; the intro starts on the next frame.
                    frameCount = 0;
                    ++this.subState;
                    break;

                case 8:
                    // 15-tick intro, with song 4 on its first tick.
                    ++this.animTicks;
                    this.animId = 70;
                    this.animLength = 15;
                    if (this.animTicks == 1)
                    {
                        this.playSong(4);
                    }

                    if (this.animTicks > this.animLength)
                    {
                        this.subState = 1;
                        // Level music after the intro: slot 2 for levels 5 and 6, slot 1
                        // otherwise, both looped.
                        if (levelIndex > 4)
                        {
                            this.playSong(2);
                            break;
                        }

                        this.playSong(1);
                    }
                    break;

                case 9:
                    // Four frames after loading, state 7 starts and the board is painted at once.
                    if (frameCount == 4)
                    {
                        this.subState = 7;
                        frameCount = 0;
                        this.repaint();
                        this.serviceRepaints();
                    }
                    break;

                default:
                    break;
            }

            // The left soft key leaves during play or a step, but not during the end animations.
            if (this.subState < 5 && keyCode == -6)
            {
                if (gameState == 5)
                {
                    gameState = 16;
                }
                else
                {
                    gameState = 11;
                }

                // Saves again on the journey when the puzzle was left before its finish or a
                // catch.
                if (pendingSave != 0)
                {
                    this.saveProgress();
                }
            }

            throttle(true);
            // The loop ends as soon as gameState is neither 5 nor 12.
            if (gameState != 5 && gameState != 12)
            {
                return;
            }
        }
    }

    /**
     * Draws the puzzle: tiles, overlay marks, walkers with their wrap copies, a level-themed
     * border and the player, all offset by board.offsetX and board.offsetY.
     */
    private void drawBoard(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 300);

        for (int row = 0; row < board.rows; ++row)
        {
            for (int col = 0; col < board.cols; ++col)
            {
                // The low 5 bits pick the tile image from images[37] on; bits 32 and 64 add images
                // 54 and 55 on top.
                int tile = board.tiles[row * 7 + col] & 31;
                int x = (col << 5) + board.offsetX;
                int y = (row << 5) + board.offsetY;
                g.drawImage(images[tile + 37], x, y, 20);
                if ((board.tiles[row * 7 + col] & 32) != 0)
                {
                    g.drawImage(images[54], x, y, 20);
                }

                if ((board.tiles[row * 7 + col] & 64) != 0)
                {
                    g.drawImage(images[55], x, y, 20);
                }

                // A cell of plain value 11 under another 11 is covered in black, so a vertical run
                // shows only its top tile image; value 16 does the same in dark blue. Any flag bit
                // makes the value differ and skips this.
                if (row > 0 && board.tiles[row * 7 + col] == 11 && board.tiles[(row - 1) * 7 + col] == 11)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(x, y, 32, 32);
                }

                if (row > 0 && board.tiles[row * 7 + col] == 16 && board.tiles[(row - 1) * 7 + col] == 16)
                {
                    g.setColor(0, 42, 88);
                    g.fillRect(x, y, 32, 32);
                }
            }
        }

        for (int i = 0; i < board.enemyCount; ++i)
        {
            Walker enemy = enemies[i];
            // Full board width and height in pixels, 32 per cell.
            int wrapWidth = board.cols << 5;
            int wrapHeight = board.rows << 5;
            // nextDirection selects the walker image from images[32] on.
            int layer = enemy.nextDirection;
            g.drawImage(images[32 + layer], enemy.x + board.offsetX, enemy.y + board.offsetY, 20);
            // also draw the copy that wraps around the board edge
            if (enemy.x - wrapWidth > -16)
            {
                g.drawImage(images[32 + layer], enemy.x - wrapWidth + board.offsetX, enemy.y + board.offsetY, 20);
            }

            if (enemy.y - wrapHeight > -16)
            {
                g.drawImage(images[32 + layer], enemy.x + board.offsetX, enemy.y - wrapHeight + board.offsetY, 20);
            }
        }

        g.setColor(255, 0, 0);
        // Five border images per level, seven levels in all. By where they are drawn, they are the
        // edge piece and then the top-left, top-right, bottom-left and bottom-right corners.
        int[] borderTiles = new int[]
                {
                        56,
                        61,
                        61,
                        56,
                        56,
                        56,
                        61,
                        61,
                        56,
                        56,
                        57,
                        62,
                        62,
                        57,
                        57,
                        57,
                        62,
                        62,
                        57,
                        57,
                        58,
                        63,
                        64,
                        65,
                        66,
                        59,
                        67,
                        67,
                        59,
                        59,
                        60,
                        60,
                        60,
                        60,
                        60
                };

        // Top and bottom edges, two 16-px pieces per 32-px column. The top edge sits 22 px above
        // the board.
        for (int i = 0; i < board.cols << 1; ++i)
        {
            g.drawImage(images[borderTiles[levelIndex * 5]], board.offsetX + (i << 4), board.offsetY - 22, 20);
            g.drawImage(images[borderTiles[levelIndex * 5]],
                    board.offsetX + (i << 4),
                    board.offsetY + (board.rows << 5),
                    20);
        }

        // Top corners, just outside the left and right edges.
        g.drawImage(images[borderTiles[levelIndex * 5 + 1]], board.offsetX - 16, board.offsetY - 22, 20);
        g.drawImage(images[borderTiles[levelIndex * 5 + 2]],
                board.offsetX + (board.cols << 5),
                board.offsetY - 22,
                20);

        int row;
        // Left and right edges, two pieces per row.
        for (row = 0; row < board.rows << 1; ++row)
        {
            g.drawImage(images[borderTiles[levelIndex * 5]], board.offsetX - 16, board.offsetY + (row << 4), 20);
            g.drawImage(images[borderTiles[levelIndex * 5]],
                    board.offsetX + (board.cols << 5),
                    board.offsetY + (row << 4),
                    20);
        }

        // row equals rows*2 here, so the bottom corners land at offsetY + rows*32.
        g.drawImage(images[borderTiles[levelIndex * 5 + 3]], board.offsetX - 16, board.offsetY + (row << 4), 20);
        g.drawImage(images[borderTiles[levelIndex * 5 + 4]],
                board.offsetX + (board.cols << 5),
                board.offsetY + (row << 4),
                20);
        // The player is drawn last, 4 px above its cell, so it covers tiles and walkers.
        g.drawImage(images[20 + this.playerSprite],
                player.x + board.offsetX,
                player.y + board.offsetY - 4,
                20);
    }

    /**
     * Draws the map background. flag 0 adds every reached node and path dot; any other value adds
     * only the current level's node. It also sets both soft-key captions on each call.
     */
    private void drawMap(int flag, Graphics g)
    {
        this.softKeyLabels[0] = texts[2];
        this.softKeyLabels[1] = this.musicOn ? texts[20] : texts[19];
        if (flag == 0)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 300);
        }

        g.drawImage(images[6], 0, 0, 20);
        if (flag == 0)
        {
            for (int node = 0; node < this.unlockedLevels + 1; ++node)
            {
                // Nodes 0 to unlockedLevels, with coordinates doubled from 2-px units.
                g.drawImage(images[75],
                        this.nodePoints[node << 1] << 1,
                        this.nodePoints[(node << 1) + 1] << 1,
                        20);
            }

            // Path dots up to the newest node: unlockedLevels 2 draws dots 0 to 16.
            for (int step = 0; step < this.levelEnds[this.unlockedLevels]; ++step)
            {
                g.drawImage(images[78],
                        this.pathNodes[step << 1] << 1,
                        this.pathNodes[(step << 1) + 1] << 1,
                        20);
            }
        }
        else
        {
            g.drawImage(images[75],
                    this.nodePoints[levelIndex << 1] << 1,
                    this.nodePoints[(levelIndex << 1) + 1] << 1,
                    20);
        }

        g.drawImage(images[76], 18, 2, 20);
        // images[77] shifts one pixel left every 5 minutes of play and cycles through 16
        // positions; 7 minutes puts it at x 25.
        g.drawImage(images[77], 26 - playTimeMs / 300000 % 16, 2, 20);
    }

    /**
     * Serializes the player progress into a 200-byte record in the "DC" store, then saves the high score.
     */
    private void saveProgress()
    {
        byte[] saveData = new byte[200];

        int slot;
        for (slot = 0; slot < 50; ++slot)
        {
            // Big-endian pair per puzzle: 0x1205 is written as 0x12, 0x05.
            saveData[slot << 1] = (byte) (tileFlags[slot] / 256);
            saveData[(slot << 1) + 1] = (byte) (tileFlags[slot] % 256);
        }

        // After the 100 flag bytes the record holds: bytes 100–101 play time in whole seconds, 102
        // catchCount, 103 bonusCount, 104–109 progressBytes, 110 the music byte, 111
        // unlockedLevels and 112 the story byte. The rest of the 200 bytes stay zero. loadSave
        // reads the same offsets, so both must change together. Play time is capped at 59,999,999
        // ms, which is 59999 s and stored as 0xEA 0x5F, so it fits the 16 bits.
        int seconds = playTimeMs / 1000;
        saveData[slot << 1] = (byte) (seconds / 256);
        saveData[(slot << 1) + 1] = (byte) (seconds % 256);
        saveData[(slot << 1) + 2] = (byte) catchCount;
        saveData[(slot << 1) + 3] = (byte) bonusCount;

        int offset;
        for (offset = 4; offset < 10; ++offset)
        {
            saveData[(slot << 1) + offset] = (byte) progressBytes[offset - 4];
        }

        if (this.musicOn)
        {
            saveData[(slot << 1) + offset] = 0;
        }
        else
        {
            saveData[(slot << 1) + offset] = 1;
        }

        saveData[(slot << 1) + offset + 1] = (byte) this.unlockedLevels;
        if (this.storyUnread)
        {
            saveData[(slot << 1) + offset + 2] = 0;
        }
        else
        {
            saveData[(slot << 1) + offset + 2] = 1;
        }

        RecordStore store = null;

        try
        {
            try
            {
                // Deleting, recreating and adding one record keeps the data at record 1, which
                // loadSave reads. The store already exists from loadSave; if the delete fails, the
                // write is skipped.
                RecordStore.deleteRecordStore("DC");
                store = RecordStore.openRecordStore("DC", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // All 200 bytes are written, including the zero tail.
                out.write(saveData, 0, 200);
                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
                out.close();
            }
            finally
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
        }
        catch (Exception x)
        {
            ;
        }

        // Runs even if the DC write failed.
        this.saveHighScore();
    }

    /**
     * Main rendering entry point — draws the screen for the current {@code screenState}.
     */
    public final void paint(Graphics g)
    {
        // Runs on the event thread after repaint; serviceRepaints in the loops waits for it to
        // finish.
        g.setFont(font);
        switch (this.screenState)
        {
            // Language list: five names 60 px apart, the selected one in yellow.
            case -2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);

                for (int item = 0; item < 5; ++item)
                {
                    g.setColor(255, 255, 255);
                    if (this.menuIndex == item)
                    {
                        g.setColor(255, 255, 0);
                    }

                    g.drawString(this.menuItems[item],
                            (240 - font.stringWidth(this.menuItems[item])) / 2,
                            60 * item + 20,
                            20);
                }
                break;

            case -1:
                try
                {
                    // Decoded again on each paint of the loading screen; a failure skips the whole
                    // screen.
                    logoImage = Image.createImage("/logo.png");
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 320);
                    // Removes any translation left by earlier drawing.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 300);
                    g.drawImage(logoImage,
                            (240 - logoImage.getWidth()) / 2,
                            (320 - logoImage.getHeight()) / 2,
                            20);
                    int barY = 160 + logoImage.getHeight();
                    g.setColor(255, 255, 255);
                    g.drawRect(10, barY, 220, 4);
                    // Bar width is 218 × loadProgress / 82: 41 gives 109 px, and 82 gives the full
                    // 218.
                    g.fillRect(12, barY + 2, 218 * this.loadProgress / 82, 1);
                }
                catch (Exception ex2)
                {
                    ;
                }
                break;

            // Title menu: logo, high score, the current entry's caption and arrows on either side.
            case 2:
                this.softKeyLabels[0] = null;
                this.softKeyLabels[1] = texts[0];
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.drawImage(images[0], 2, 0, 20);
                g.drawImage(images[10], 20, 270, 20);
                this.textY = 137;

                // high score
                g.setColor(255, 255, 255);
                if (highScore != -1)
                {
                    g.drawString(Integer.toString(highScore),
                            (240 - font.stringWidth(Integer.toString(highScore))) / 2,
                            this.textY + 2,
                            20);
                }

                // Captions wider than 200 px are cut to 10 characters plus two dots, while x is
                // still centred on the full width.
                switch (this.subMenuIndex)
                {
                    case 0:
                        g.drawString(ellipsize(texts[8], 200, 12),
                                (240 - font.stringWidth(texts[8])) / 2,
                                this.textY + fontHeight + 9,
                                20);
                        break;

                    case 1:
                        g.drawString(ellipsize(texts[9], 200, 12),
                                (240 - font.stringWidth(texts[9])) / 2,
                                this.textY + fontHeight + 9,
                                20);
                        break;

                    case 2:
                        g.drawString(ellipsize(texts[10], 200, 12),
                                (240 - font.stringWidth(texts[10])) / 2,
                                this.textY + fontHeight + 9,
                                20);
                        break;

                    // Entry 3 shows the caption for the current music state.
                    case 3:
                        if (this.musicOn)
                        {
                            g.drawString(ellipsize(texts[12], 200, 12),
                                    (240 - font.stringWidth(texts[12])) / 2,
                                    this.textY + fontHeight + 9,
                                    20);
                        }
                        else
                        {
                            g.drawString(ellipsize(texts[13], 200, 12),
                                    (240 - font.stringWidth(texts[13])) / 2,
                                    this.textY + fontHeight + 9,
                                    20);
                        }
                        break;

                    case 4:
                        g.drawString(ellipsize(texts[22], 200, 12),
                                (240 - font.stringWidth(texts[22])) / 2,
                                this.textY + fontHeight + 9,
                                20);
                        break;

                    case 5:
                        g.drawString(ellipsize(texts[23], 200, 12),
                                (240 - font.stringWidth(texts[23])) / 2,
                                this.textY + fontHeight + 9,
                                20);
                        break;

                    default:
                        break;
                }

                // Left and right arrows at the caption row.
                g.drawImage(images[7],
                        4,
                        this.textY + ((fontHeight << 1) + 3) - 16,
                        20);
                g.drawImage(images[8],
                        220,
                        this.textY + ((fontHeight << 1) + 3) - 16,
                        20);
                break;

            // Puzzle screen: the board is drawn only in sub-states 1, 3 and 5 to 8.
            case 12:
                // Clears the strip's hint flag while a puzzle is on screen.
                this.hintShown = false;
                switch (this.subState)
                {
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        this.drawBoard(g);
                        // The overlay is drawn during its ticks; after that, animTicks is reset to
                        // 0 below.
                        if (this.animTicks > 0 && this.animTicks <= this.animLength)
                        {
                            if (this.animId == 71)
                            {
                                // The catch overlay adds images[32] at the player's cell.
                                g.drawImage(images[32], player.x + board.offsetX, player.y + board.offsetY, 20);
                            }

                            g.drawImage(images[this.animId],
                                    (240 - images[this.animId].getWidth()) / 2,
                                    (300 - images[this.animId].getHeight()) / 2,
                                    20);
                            // Journey score under the overlay, except during the intro: three
                            // black copies offset by a pixel, then white on top.
                            if (gameState != 5 && this.animId != 70)
                            {
                                g.setColor(0, 0, 0);
                                g.drawString(texts[43] + " " + this.score,
                                        (240 - font.stringWidth(texts[43] + " " + this.score)) / 2,
                                        (300 - images[this.animId].getHeight()) / 2 +
                                        images[this.animId].getHeight() +
                                        10 +
                                        1,
                                        20);
                                g.drawString(texts[43] + " " + this.score,
                                        (240 - font.stringWidth(texts[43] + " " + this.score)) / 2,
                                        (300 - images[this.animId].getHeight()) / 2 +
                                        images[this.animId].getHeight() +
                                        10 -
                                        1,
                                        20);
                                g.drawString(texts[43] + " " + this.score,
                                        (240 - font.stringWidth(texts[43] + " " + this.score)) / 2 - 1,
                                        (300 - images[this.animId].getHeight()) / 2 +
                                        images[this.animId].getHeight() +
                                        10 -
                                        1,
                                        20);
                                g.setColor(255, 255, 255);
                                g.drawString(texts[43] + " " + this.score,
                                        (240 - font.stringWidth(texts[43] + " " + this.score)) / 2,
                                        (300 - images[this.animId].getHeight()) / 2 +
                                        images[this.animId].getHeight() +
                                        10,
                                        20);
                            }
                            break;
                        }

                        // Resets the overlay counter once it has run past its length, so the next
                        // animation starts from tick 1.
                        this.animTicks = 0;
                        break;

                    default:
                        break;
                }
                break;

            // New-game confirmation: the wrapped question, two choices, and images[8] beside the
            // selected one.
            case 20:
            {
                int lineY = 10;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                g.setColor(255, 255, 255);
                // The confirmation loop in runTitleMenu has no wait of its own; this call paces
                // it.
                throttle(true);
                this.currentPageLines = wrapText(texts[6], 230);

                for (int line = 0; line < this.currentPageLines.length; ++line)
                {
                    g.drawString(this.currentPageLines[line],
                            (240 - font.stringWidth(this.currentPageLines[line])) / 2,
                            lineY + 5,
                            20);
                    lineY += fontHeight;
                }

                g.drawString(texts[17], (240 - font.stringWidth(texts[17])) / 2, 225, 20);
                g.drawString(texts[18],
                        (240 - font.stringWidth(texts[18])) / 2,
                        225 + fontHeight + 4,
                        20);
                // menuRow 0 marks the first choice, otherwise the second.
                if (this.menuRow == 0)
                {
                    g.drawImage(images[8], 10, 233, 20);
                    break;
                }

                g.drawImage(images[8], 10, 225 + fontHeight + 4 + 8, 20);
                break;
            }

            // Puzzle grid: banner, frames, a 10×5 field of cells and a preview of the cell under
            // the cursor.
            case 30:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                // title banner and frame
                g.setColor(91, 4, 20);
                g.fillRect(0, 7, 240, fontHeight + 2);
                g.setColor(173, 123, 21);
                g.drawRect(0, 7, 239, fontHeight + 2 - 1);
                g.setColor(255, 255, 255);
                g.drawString(texts[10], 10, 8, 20);
                g.setColor(0, 0, 0);
                g.drawRect(0, 0, 239, 299);
                g.setColor(199, 159, 108);
                g.drawRect(2, 2, 235, 295);
                g.setColor(249, 244, 215);
                g.drawRect(1, 1, 237, 297);
                g.setColor(249, 244, 215);
                g.drawRect(3, 110, 233, 186);

                // Cell i sits at column i mod 10 and row i / 10, 22 px and 33 px apart. Unlocked
                // cells are white, the others grey.
                for (int slot = 0; slot < 50; ++slot)
                {
                    if ((tileFlags[slot] & 4096) != 0)
                    {
                        g.setColor(255, 255, 255);
                    }
                    else
                    {
                        g.setColor(128, 128, 128);
                    }

                    g.fillRect(10 + 22 * (slot % 10), 116 + 33 * (slot / 10), 18, 18);
                }

                g.setColor(32, 32, 32);
                // A dark frame on the cell from before the move and a red frame on the current
                // one.
                g.drawRect(8 + 22 * (this.cursorIndex % 10), 114 + 33 * (this.cursorIndex / 10), 21, 21);
                g.setColor(255, 0, 0);
                g.drawRect(8 + 22 * this.cursorCol, 114 + 33 * this.cursorRow, 21, 21);
                g.setColor(0, 0, 0);
                g.fillRect(4, fontHeight + 14, 85, 30);
                // Unlocked: the level name, and a preview drawn through board.render after that
                // puzzle is passed to loadLevel.
                if ((tileFlags[this.cursorRow * 10 + this.cursorCol] & 4096) != 0)
                {
                    g.setColor(255, 255, 255);
                    // levelIndex here comes from runPuzzleGrid's lookup in levelStarts.
                    g.drawString(texts[27 + levelIndex], 6, fontHeight + 16, 20);
                    g.setColor(0, 0, 0);
                    g.fillRect(170, 43, 59, 59);
                    board.loadLevel(this.cursorRow * 10 + this.cursorCol);
                    board.render(g);
                }
                else
                {
                    // Locked: a grey preview box and the caption from texts[47].
                    g.setColor(128, 128, 128);
                    g.fillRect(170, 43, 60, 60);
                    g.drawString(texts[47], 6, fontHeight + 16, 20);
                }

                g.setColor(255, 255, 255);
                g.drawRect(169, 42, 61, 61);
                break;

            // Story page; nothing is drawn once the story has been read.
            case 40:
                if (this.storyUnread)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 300);
                    // Background image chosen by tileKind.
                    if (this.tileKind != 0)
                    {
                        g.drawImage(images[this.tileKind], 0, 0, 20);
                    }
                    else
                    {
                        g.drawImage(images[6], 0, 0, 20);
                    }

                    g.setColor(0, 3, 93);
                    // The text box runs from 160 + 2·fontHeight - 5 to the bottom of the play
                    // area.
                    g.fillRect(0,
                            160 + (fontHeight << 1) - 5,
                            240,
                            300 - (160 + (fontHeight << 1) - 5));
                    g.setColor(255, 255, 255);
                    g.drawRect(2,
                            160 + (fontHeight << 1) - 5 + 2,
                            236,
                            300 - (160 + (fontHeight << 1) - 5) - 4);
                    int lineOffset = 0;
                    // Six unlocked levels join texts 41 and 42; otherwise the page is texts[35 +
                    // unlockedLevels].
                    if (this.unlockedLevels == 6)
                    {
                        this.currentPageLines = wrapText(texts[41] + texts[42], 234);
                    }
                    else
                    {
                        this.currentPageLines = wrapText(texts[35 + this.unlockedLevels], 234);
                    }

                    if (this.currentPageLines != null)
                    {
                        // Three lines per page from scrollOffset, matching the 3-line step in
                        // runStory.
                        for (int line = this.scrollOffset; line < this.scrollOffset + 3; ++line)
                        {
                            if (line < this.currentPageLines.length)
                            {
                                g.drawString(this.currentPageLines[line],
                                        4,
                                        160 + (fontHeight << 1) + lineOffset - 2,
                                        20);
                                lineOffset += fontHeight + 2;
                            }
                        }
                    }
                }
                break;

            // Ending screen: eleven colour bands above and below the middle, the caption, images,
            // and wrapped text from y 240.
            case 50:
            {
                int lineY = 240;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                this.loopIndex = 0;

                while (this.loopIndex < 11)
                {
                    // Band k uses colour (1+9k, k/2, 2k), so band 10 is (91, 5, 20). The bands
                    // stack up from y 110 and down from y 150.
                    g.setColor(1 + 9 * this.loopIndex,
                            this.loopIndex / 2,
                            2 * this.loopIndex);
                    g.fillRect(0, 110 - 5 * this.loopIndex, 240, 5);
                    g.fillRect(0, 150 + 5 * this.loopIndex, 240, 5);
                    ++this.loopIndex;
                }

                g.setColor(255, 255, 255);
                // The caption is centred by its full width and cut to 13 characters when wider
                // than 238 px.
                g.drawString(ellipsize(texts[45], 238, 15),
                        (240 - font.stringWidth(texts[45])) / 2,
                        5,
                        20);
                g.setColor(253, 108, 2);
                g.drawLine(0, 89, 240, 89);
                g.drawImage(images[73], 68, 73, 20);
                g.drawImage(images[30], 105, 132, 20);
                g.drawImage(images[9], 105, 114, 20);
                g.setColor(255, 255, 255);
                // Wrapped closing text, centred, one fontHeight per line.
                this.currentPageLines = wrapText(texts[44], 238);
                if (this.currentPageLines != null)
                {
                    for (int line = 0; line < this.currentPageLines.length; ++line)
                    {
                        g.drawString(this.currentPageLines[line],
                                (240 - font.stringWidth(this.currentPageLines[line])) / 2,
                                lineY + 5,
                                20);
                        lineY += fontHeight;
                    }
                }
                break;
            }

            // Summary: score line, a 4×2 grid of star slots, and after tick 10 the owned stars one
            // per tick.
            case 60:
                g.setColor(74, 108, 41);
                g.fillRect(0, 0, 240, 5);
                g.fillRect(0, 295, 240, 5);
                g.setColor(200, 200, 150);
                g.fillRect(0, 5, 240, 290);
                g.drawImage(images[74], 66, 8, 20);
                g.setColor(0, 0, 0);
                g.drawString(texts[43],
                        120 - font.stringWidth(texts[43]),
                        41,
                        20);
                g.drawString(" " + highScore, 120, 41, 20);
                g.drawString(ellipsize(texts[46], 120, 15),
                        120 - font.stringWidth(texts[46]),
                        41 + fontHeight,
                        20);
                this.loopIndex = 0;

                // Empty slot i sits at x 125 + 8·(i mod 4), in two rows 8 px apart.
                while (this.loopIndex < 8)
                {
                    g.drawImage(images[80],
                            120 + (this.loopIndex % 4 << 3) + 5,
                            41 + fontHeight + (this.loopIndex / 4 << 3),
                            20);
                    ++this.loopIndex;
                }

                switch (this.subState)
                {
                    case 1:
                        // From tick 11 on, one more owned star appears per tick, up to
                        // solvedBonusCount.
                        if (this.subTicks > 10)
                        {
                            for (this.loopIndex = 0;
                                 this.loopIndex < this.subTicks - 10 &&
                                 this.loopIndex < this.solvedBonusCount;
                                 ++this.loopIndex)
                            {
                                g.drawImage(images[79],
                                        120 + (this.loopIndex % 4 << 3) + 5,
                                        41 + fontHeight + (this.loopIndex / 4 << 3),
                                        20);
                            }
                        }

                        // After tick 20: all owned stars, the result image (68 for seven or more
                        // stars, 69 otherwise) and the closing text.
                        if (this.subTicks > 20)
                        {
                            for (this.loopIndex = 0;
                                 this.loopIndex < this.solvedBonusCount;
                                 ++this.loopIndex)
                            {
                                g.drawImage(images[79],
                                        120 + (this.loopIndex % 4 << 3) + 5,
                                        41 + fontHeight + (this.loopIndex / 4 << 3),
                                        20);
                            }

                            if (this.solvedBonusCount >= 7)
                            {
                                g.drawImage(images[68], 72, 41 + fontHeight * 3, 20);
                            }
                            else
                            {
                                g.drawImage(images[69], 72, 41 + fontHeight * 3, 20);
                            }

                            String[] summaryLines = wrapText(texts[26], 238);
                            int lineY = 41 + fontHeight * 3 + 32 + fontHeight;

                            for (int line = 0; line < summaryLines.length; ++line)
                            {
                                g.drawString(summaryLines[line],
                                        (240 - font.stringWidth(summaryLines[line])) / 2,
                                        lineY + 1,
                                        20);
                                lineY += fontHeight;
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Finale: sub-state 0 lowers images[29] on a line from the top, 2 shows the text page,
            // and 3 draws it moving up with subTicks.
            case 70:
                switch (this.subState)
                {
                    case 0:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 240, 300);
                        g.setColor(128, 128, 128);
                        // Frame t draws at finaleDropOffsets[t-1], so subTicks must stay between 1
                        // and 24 here.
                        g.drawLine(120, 0, 120, this.finaleDropOffsets[this.subTicks - 1]);
                        g.drawImage(images[29], 93, this.finaleDropOffsets[this.subTicks - 1], 20);
                        break;

                    case 2:
                    {
                        g.setColor(0, 3, 93);
                        g.fillRect(0,
                                160 + (fontHeight << 1) - 5,
                                240,
                                300 - (160 + (fontHeight << 1) - 5));
                        g.setColor(255, 255, 255);
                        g.drawRect(2,
                                160 + (fontHeight << 1) - 5 + 2,
                                236,
                                300 - (160 + (fontHeight << 1) - 5) - 4);
                        int lineOffset = 0;
                        // Finale text from texts[34], three lines per page from scrollOffset.
                        this.currentPageLines = wrapText(texts[34], 236);

                        for (int line = this.scrollOffset; line < this.scrollOffset + 3; ++line)
                        {
                            if (line < this.currentPageLines.length)
                            {
                                g.drawString(this.currentPageLines[line],
                                        4,
                                        160 + (fontHeight << 1) + lineOffset - 2,
                                        20);
                                lineOffset += fontHeight + 2;
                            }
                        }
                        break;
                    }

                    case 3:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 240, 300);
                        g.setColor(128, 128, 128);
                        g.drawLine(120, 0, 120, 24 - (this.subTicks << 3));
                        g.drawImage(images[29], 93, 96 - (this.subTicks << 3), 20);
                        break;

                    default:
                        break;
                }
                break;

            case 80:
                this.drawTextPage(g);
                break;

            // Journey map and strip: the drawing depends on phase, and the info bar below follows
            // for every phase.
            case 101:
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 300);
                if (this.phase == 0)
                {
                    this.drawMap(0, g);
                    g.setColor(128, 128, 128);
                    g.drawRect(0, 300 - (fontHeight << 1) - 1, 239, (fontHeight << 1) - 1);
                    g.setColor(255, 255, 255);
                    g.drawRect(2, 300 - (fontHeight << 1) + 1, 235, (fontHeight << 1) - 4);
                    g.setColor(255, 0, 0);
                    // Double red and dark red frames around the current node at ((x-2)·2,
                    // (y-2)·2), 23 px wide. Level 0's node (33, 73) puts the outer red frame at
                    // (62, 142).
                    g.drawRect(this.nodePoints[levelIndex << 1] - 2 << 1,
                            this.nodePoints[(levelIndex << 1) + 1] - 2 << 1,
                            23,
                            23);
                    g.drawRect((this.nodePoints[levelIndex << 1] - 2 << 1) + 1,
                            (this.nodePoints[(levelIndex << 1) + 1] - 2 << 1) + 1,
                            21,
                            21);
                    g.setColor(160, 0, 0);
                    g.drawRect(this.nodePoints[levelIndex << 1] - 3 << 1,
                            this.nodePoints[(levelIndex << 1) + 1] - 3 << 1,
                            27,
                            27);
                    g.drawRect((this.nodePoints[levelIndex << 1] - 3 << 1) + 1,
                            (this.nodePoints[(levelIndex << 1) + 1] - 3 << 1) + 1,
                            25,
                            25);
                }
                else if (this.phase == 1)
                {
                    // Strip opening: the map with the level node, the level name, and the strip
                    // panel growing with subTicks.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 300);
                    this.drawMap(1, g);
                    g.setColor(255, 255, 255);

                    // outline around the level name
                    this.loopIndex = 0;
                    // The name is drawn at the eight positions one pixel around it, skipping the
                    // centre (index 4), which gives it an outline.
                    while (this.loopIndex < 9)
                    {
                        if (this.loopIndex == 4)
                        {
                            ++this.loopIndex;
                        }

                        g.drawString(texts[27 + levelIndex],
                                8 + this.loopIndex % 3 - 1,
                                4 + this.loopIndex / 3 - 1,
                                20);
                        ++this.loopIndex;
                    }

                    // The name fades from white to black: 256 - 32·subTicks is 224 at tick 1 and 0
                    // at tick 8. Out-of-range values keep the previous colour.
                    if (256 - 32 * this.subTicks >= 0 && 256 - 32 * this.subTicks <= 255)
                    {
                        g.setColor(256 - 32 * this.subTicks,
                                256 - 32 * this.subTicks,
                                256 - 32 * this.subTicks);
                    }

                    g.drawString(texts[27 + levelIndex], 8, 4, 20);
                    g.setColor(74, 108, 41);
                    // The panel is subTicks·19 - 6 wide, 146 px at tick 8, with end images at both
                    // edges.
                    g.fillRect(this.subTicks - 8 + 5, 168, this.subTicks * 19 - 6, 71);
                    g.setColor(200, 200, 150);
                    g.fillRect(this.subTicks - 8 + 5, 171, this.subTicks * 19 - 6, 65);
                    g.drawImage(images[12], this.subTicks - 8, 164, 20);
                    g.drawImage(images[13], this.subTicks * 19 - 10, 156, 20);
                    g.setColor(128, 128, 128);
                    g.drawRect(0, 300 - (fontHeight << 1) - 1, 239, (fontHeight << 1) - 1);
                    g.setColor(255, 255, 255);
                    g.drawRect(2, 300 - (fontHeight << 1) + 1, 235, (fontHeight << 1) - 4);
                }

                // During a move, the panel background is redrawn before the strip below.
                if (this.phase == 4)
                {
                    g.setColor(74, 108, 41);
                    g.fillRect(5, 168, 216, 71);
                    g.setColor(200, 200, 150);
                    g.fillRect(5, 171, 216, 65);
                }
                else if (this.phase == 5)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 300);
                    this.drawMap(1, g);
                    // Closing mirrors the opening: tick t draws the panel as opening tick 9 - t
                    // does.
                    this.tmpX = 9 - this.subTicks;
                    g.setColor(74, 108, 41);
                    g.fillRect(this.tmpX - 8 + 5, 168, this.tmpX * 19 - 6, 71);
                    g.setColor(200, 200, 150);
                    g.fillRect(this.tmpX - 8 + 5, 171, this.tmpX * 19 - 6, 65);
                    g.drawImage(images[12], this.tmpX - 8, 164, 20);
                    g.drawImage(images[13], this.tmpX * 19 - 10, 156, 20);
                    g.setColor(128, 128, 128);
                    g.drawRect(0, 300 - (fontHeight << 1) - 1, 239, (fontHeight << 1) - 1);
                    g.setColor(255, 255, 255);
                    g.drawRect(2, 300 - (fontHeight << 1) + 1, 235, (fontHeight << 1) - 4);
                }
                else if (this.phase == 6)
                {
                    // Path walk: the full map, with the marker on the path dot while walking and
                    // on the level node after arrival.
                    this.drawMap(0, g);
                    if (this.onPath)
                    {
                        g.setColor(255, 0, 0);
                        // Path marker frames sit 6 and 7 units before the dot, where the node
                        // frames use 2 and 3.
                        g.drawRect(this.pathNodes[this.loopIndex << 1] - 6 << 1,
                                this.pathNodes[(this.loopIndex << 1) + 1] - 6 << 1,
                                23,
                                23);
                        g.drawRect((this.pathNodes[this.loopIndex << 1] - 6 << 1) + 1,
                                (this.pathNodes[(this.loopIndex << 1) + 1] - 6 << 1) + 1,
                                21,
                                21);
                        g.setColor(160, 0, 0);
                        g.drawRect(this.pathNodes[this.loopIndex << 1] - 7 << 1,
                                this.pathNodes[(this.loopIndex << 1) + 1] - 7 << 1,
                                27,
                                27);
                        g.drawRect((this.pathNodes[this.loopIndex << 1] - 7 << 1) + 1,
                                (this.pathNodes[(this.loopIndex << 1) + 1] - 7 << 1) + 1,
                                25,
                                25);
                    }
                    else
                    {
                        g.setColor(255, 0, 0);
                        g.drawRect(this.nodePoints[levelIndex << 1] - 2 << 1,
                                this.nodePoints[(levelIndex << 1) + 1] - 2 << 1,
                                23,
                                23);
                        g.drawRect((this.nodePoints[levelIndex << 1] - 2 << 1) + 1,
                                (this.nodePoints[(levelIndex << 1) + 1] - 2 << 1) + 1,
                                21,
                                21);
                        g.setColor(160, 0, 0);
                        g.drawRect(this.nodePoints[levelIndex << 1] - 3 << 1,
                                this.nodePoints[(levelIndex << 1) + 1] - 3 << 1,
                                27,
                                27);
                        g.drawRect((this.nodePoints[levelIndex << 1] - 3 << 1) + 1,
                                (this.nodePoints[(levelIndex << 1) + 1] - 3 << 1) + 1,
                                25,
                                25);
                    }

                    g.setColor(128, 128, 128);
                    g.drawRect(0, 300 - (fontHeight << 1) - 1, 239, (fontHeight << 1) - 1);
                    g.setColor(255, 255, 255);
                    g.drawRect(2, 300 - (fontHeight << 1) + 1, 235, (fontHeight << 1) - 4);
                }

                // Stage choice and move: the level name in the strip header, the panel, the stages
                // and the marker.
                if (this.phase == 3 || this.phase == 4)
                {
                    this.drawMap(1, g);
                    g.setColor(255, 255, 255);

                    this.loopIndex = 0;
                    while (this.loopIndex < 9)
                    {
                        if (this.loopIndex == 4)
                        {
                            ++this.loopIndex;
                        }

                        g.drawString(texts[27 + levelIndex],
                                8 + this.loopIndex % 3 - 1,
                                4 + this.loopIndex / 3 - 1,
                                20);
                        ++this.loopIndex;
                    }

                    g.setColor(0, 0, 0);
                    g.drawString(texts[27 + levelIndex], 8, 4, 20);
                    g.setColor(74, 108, 41);
                    g.fillRect(5, 168, 216, 71);
                    g.setColor(200, 200, 150);
                    g.fillRect(5, 171, 216, 65);
                    g.setColor(128, 128, 128);
                    g.drawRect(0, 300 - (fontHeight << 1) - 1, 239, (fontHeight << 1) - 1);
                    g.setColor(255, 255, 255);
                    g.drawRect(2, 300 - (fontHeight << 1) + 1, 235, (fontHeight << 1) - 4);

                    // Up to 14 stage slots; hidden slots (state 0) are skipped.
                    for (this.loopIndex = 0; this.loopIndex < 14; ++this.loopIndex)
                    {
                        if (this.spriteTable[this.loopIndex * 3] != 0)
                        {
                            this.tmpX = this.spriteTable[this.loopIndex * 3 + 1] - this.cameraX;
                            // Strip content is drawn 52 px lower and shifted back afterwards.
                            g.translate(0, 52);
                            // connection to the next stage, drawn as 2-px thick lines
                            if ((tileFlags[this.levelStarts[levelIndex] + this.loopIndex] & 255) != 0 &&
                                this.tmpX + 28 > 0 &&
                                this.tmpX + 5 < 150)
                            {
                                // Connectors: each line is drawn four times for 2×2 pixels, a grey
                                // shadow first and then a light line one unit above it.
                                g.setColor(128, 128, 128);
                                switch (this.tileTypes[this.levelStarts[levelIndex] + this.loopIndex])
                                {
                                    // Main row: a short link to the next stage at the same height.
                                    case 0:
                                    case 1:
                                        g.drawLine(this.tmpX + 12 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1,
                                                this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1);
                                        g.drawLine(this.tmpX + 12 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1,
                                                this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1);
                                        g.setColor(175, 171, 124);
                                        g.drawLine(this.tmpX + 12 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1);
                                        g.drawLine(this.tmpX + 12 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1);
                                        break;

                                    case 2:
                                        // Upper branch link, drawn only after the fork was
                                        // finished within par.
                                        if ((tileFlags[this.levelStarts[levelIndex] + this.loopIndex] & 256) != 0)
                                        {
                                            g.drawLine(this.tmpX + 5 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] << 1,
                                                    this.tmpX + 5 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                            g.drawLine((this.tmpX + 5 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] << 1,
                                                    (this.tmpX + 5 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                            g.drawLine(this.tmpX + 5 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] << 1) + 1,
                                                    this.tmpX + 5 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                            g.drawLine((this.tmpX + 5 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] << 1) + 1,
                                                    (this.tmpX + 5 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                            g.drawLine(this.tmpX + 6 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1,
                                                    this.tmpX + 20 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1);
                                            g.drawLine((this.tmpX + 6 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1,
                                                    (this.tmpX + 20 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1);
                                            g.drawLine(this.tmpX + 6 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1) + 1,
                                                    this.tmpX + 20 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1) + 1);
                                            g.drawLine((this.tmpX + 6 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1) + 1,
                                                    (this.tmpX + 20 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 4 << 1) + 1);
                                            g.setColor(175, 171, 124);
                                            g.drawLine(this.tmpX + 5 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] << 1,
                                                    this.tmpX + 5 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                            g.drawLine((this.tmpX + 5 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] << 1,
                                                    (this.tmpX + 5 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                            g.drawLine(this.tmpX + 5 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] << 1) + 1,
                                                    this.tmpX + 5 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                            g.drawLine((this.tmpX + 5 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] << 1) + 1,
                                                    (this.tmpX + 5 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                            g.drawLine(this.tmpX + 6 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1,
                                                    this.tmpX + 20 << 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                            g.drawLine((this.tmpX + 6 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1,
                                                    (this.tmpX + 20 << 1) + 1,
                                                    this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                            g.drawLine(this.tmpX + 6 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1,
                                                    this.tmpX + 20 << 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                            g.drawLine((this.tmpX + 6 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1,
                                                    (this.tmpX + 20 << 1) + 1,
                                                    (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                        }

                                        // Lower branch link, drawn whenever the fork was finished.
                                        g.setColor(128, 128, 128);
                                        g.drawLine(this.tmpX + 6 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1,
                                                this.tmpX + 6 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1);
                                        g.drawLine((this.tmpX + 6 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1,
                                                (this.tmpX + 6 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1);
                                        g.drawLine(this.tmpX + 6 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1) + 1,
                                                this.tmpX + 6 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1);
                                        g.drawLine((this.tmpX + 6 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1) + 1,
                                                (this.tmpX + 6 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1);
                                        g.drawLine(this.tmpX + 5 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1,
                                                this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1);
                                        g.drawLine((this.tmpX + 5 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1);
                                        g.drawLine(this.tmpX + 5 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1) + 1,
                                                this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1) + 1);
                                        g.drawLine((this.tmpX + 5 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1) + 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 13 << 1) + 1);
                                        g.setColor(175, 171, 124);
                                        g.drawLine(this.tmpX + 5 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1,
                                                this.tmpX + 5 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1);
                                        g.drawLine((this.tmpX + 5 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1,
                                                (this.tmpX + 5 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1);
                                        g.drawLine(this.tmpX + 5 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1) + 1,
                                                this.tmpX + 5 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1);
                                        g.drawLine((this.tmpX + 5 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 7 << 1) + 1,
                                                (this.tmpX + 5 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1);
                                        g.drawLine(this.tmpX + 6 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1,
                                                this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1);
                                        g.drawLine((this.tmpX + 6 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1);
                                        g.drawLine(this.tmpX + 6 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1,
                                                this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1);
                                        g.drawLine((this.tmpX + 6 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 12 << 1) + 1);
                                        break;

                                    // Rejoin: right, up 9 units from the lower row, then right
                                    // again to the next stage.
                                    case 4:
                                        g.drawLine(this.tmpX + 12 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1,
                                                this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1);
                                        g.drawLine(this.tmpX + 12 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1,
                                                this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 4 << 1) + 1);
                                        g.drawLine(this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1);
                                        g.drawLine((this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1);
                                        g.drawLine(this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1);
                                        g.drawLine((this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                (this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1);
                                        g.drawLine(this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1,
                                                this.tmpX + 28 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                        g.drawLine((this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1,
                                                (this.tmpX + 28 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1);
                                        g.drawLine(this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1,
                                                this.tmpX + 28 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                        g.drawLine((this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1,
                                                (this.tmpX + 28 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 5 << 1) + 1);
                                        g.setColor(175, 171, 124);
                                        g.drawLine(this.tmpX + 12 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                this.tmpX + 19 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                (this.tmpX + 19 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1);
                                        g.drawLine(this.tmpX + 12 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                this.tmpX + 19 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1);
                                        g.drawLine((this.tmpX + 12 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                (this.tmpX + 19 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1);
                                        g.drawLine(this.tmpX + 19 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                this.tmpX + 19 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1);
                                        g.drawLine((this.tmpX + 19 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1,
                                                (this.tmpX + 19 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1);
                                        g.drawLine(this.tmpX + 19 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                this.tmpX + 19 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1);
                                        g.drawLine((this.tmpX + 19 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] + 3 << 1) + 1,
                                                (this.tmpX + 19 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1);
                                        g.drawLine(this.tmpX + 20 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1,
                                                this.tmpX + 28 << 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1);
                                        g.drawLine((this.tmpX + 20 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1,
                                                (this.tmpX + 28 << 1) + 1,
                                                this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1);
                                        g.drawLine(this.tmpX + 20 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1,
                                                this.tmpX + 28 << 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1);
                                        g.drawLine((this.tmpX + 20 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1,
                                                (this.tmpX + 28 << 1) + 1,
                                                (this.spriteTable[this.loopIndex * 3 + 2] - 6 << 1) + 1);
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Stage image images[13 + state], drawn only when on screen.
                            this.tmpX = this.spriteTable[this.loopIndex * 3 + 1] - this.cameraX;
                            if (this.tmpX > -19 && this.tmpX < 230)
                            {
                                // Upper-branch stages and state 1 sit one unit higher.
                                if (this.tileTypes[this.levelStarts[levelIndex] + this.loopIndex] == 3)
                                {
                                    g.drawImage(images[13 + this.spriteTable[this.loopIndex * 3]], this.tmpX << 1, this.spriteTable[this.loopIndex * 3 + 2] - 1 << 1, 20);
                                }
                                else if (this.spriteTable[this.loopIndex * 3] == 1)
                                {
                                    g.drawImage(images[13 + this.spriteTable[this.loopIndex * 3]],
                                            this.tmpX << 1,
                                            this.spriteTable[this.loopIndex * 3 + 2] - 1 << 1,
                                            20);
                                }
                                else
                                {
                                    g.drawImage(images[13 + this.spriteTable[this.loopIndex * 3]],
                                            this.tmpX << 1,
                                            this.spriteTable[this.loopIndex * 3 + 2] << 1,
                                            20);
                                }
                            }

                            g.translate(0, -52);
                            // The strip end caps are drawn again over any stage that overlapped
                            // them.
                            g.drawImage(images[12], 0, 164, 20);
                            g.drawImage(images[13], 216, 156, 20);
                        }
                    }

                    g.translate(0, 52);
                    g.setColor(255, 0, 0);
                    // A wider frame on the upper row during stage choice.
                    if (this.cursorRow == 65 && this.phase == 3)
                    {
                        g.drawRect(this.cursorCol - this.cameraX - 2 << 1, this.cursorRow - 1 << 1, 45, 19);
                        g.drawRect((this.cursorCol - this.cameraX - 2 << 1) + 1, (this.cursorRow - 1 << 1) + 1, 43, 17);
                        g.setColor(160, 0, 0);
                        g.drawRect(this.cursorCol - this.cameraX - 3 << 1, this.cursorRow - 2 << 1, 49, 23);
                        g.drawRect((this.cursorCol - this.cameraX - 3 << 1) + 1, (this.cursorRow - 2 << 1) + 1, 47, 21);
                    }
                    else
                    {
                        g.drawRect(this.cursorCol - this.cameraX - 2 << 1, this.cursorRow - 1 << 1, 31, 19);
                        g.drawRect((this.cursorCol - this.cameraX - 2 << 1) + 1, (this.cursorRow - 1 << 1) + 1, 29, 17);
                        g.setColor(160, 0, 0);
                        g.drawRect(this.cursorCol - this.cameraX - 3 << 1, this.cursorRow - 2 << 1, 35, 23);
                        g.drawRect((this.cursorCol - this.cameraX - 3 << 1) + 1, (this.cursorRow - 2 << 1) + 1, 33, 21);
                    }

                    g.translate(0, -52);
                }

                // Info bar: hint text on the left or centred, best/par counts on the right.
                g.setColor(64, 64, 64);
                g.fillRect(3, 300 - (fontHeight << 1) + 2, 234, (fontHeight << 1) - 5);
                String movesText = "";
                // Map and closing show the level name, phases 1, 2, 4, 6 and 10 clear the hint,
                // and stage choice shows the stage status.
                if (this.phase == 0 || this.phase == 5)
                {
                    this.hintText = texts[27 + levelIndex];
                }
                else if (this.phase != 3 && this.phase <= 10)
                {
                    this.hintText = "";
                }
                else if ((tileFlags[this.levelStarts[levelIndex] + stageIndex] & 255) == 0)
                {
                    // Unplayed stage: texts[48] if attempted (0x800), otherwise texts[49]; it is
                    // left unchanged while hintShown is true.
                    if (!this.hintShown)
                    {
                        if ((tileFlags[this.levelStarts[levelIndex] + stageIndex] & 2048) != 0)
                        {
                            this.hintText = texts[48];
                        }
                        else
                        {
                            this.hintText = texts[49];
                        }
                    }
                }
                else
                {
                    // Played stage: best and par, each padded to two columns; best 7 and par 12
                    // give " 7/12".
                    this.hintText = texts[50];
                    this.loopIndex = this.levelStarts[levelIndex] + stageIndex;
                    if ((tileFlags[this.loopIndex] & 255) < 10)
                    {
                        movesText = movesText + " ";
                    }

                    movesText = movesText + (tileFlags[this.loopIndex] & 255) + "/";
                    // Beating par lowers parMoves for the rest of the session.
                    if ((tileFlags[this.loopIndex] & 255) < this.parMoves[this.loopIndex])
                    {
                        this.parMoves[this.loopIndex] = tileFlags[this.loopIndex] & 255;
                    }

                    if (this.parMoves[this.loopIndex] < 10)
                    {
                        movesText = movesText + " ";
                    }

                    movesText = movesText + this.parMoves[this.loopIndex];
                }

                g.setColor(128, 128, 128);
                g.drawString(movesText,
                        240 - font.stringWidth(movesText) - 3,
                        265,
                        20);
                g.drawString(movesText, 240 - font.stringWidth(movesText) - 2, 264, 20);
                g.drawString(movesText, 240 - font.stringWidth(movesText) - 2, 265, 20);
                g.setColor(255, 255, 255);
                g.drawString(movesText,
                        240 - font.stringWidth(movesText) - 3,
                        264,
                        20);
                int hintX;
                // A reference compare: movesText is still the empty literal only when no counts
                // were built, and then the hint is centred.
                if (movesText != "")
                {
                    hintX = 8;
                }
                else
                {
                    hintX = (240 - font.stringWidth(this.hintText)) / 2;
                }

                g.setColor(128, 128, 128);
                // The hint is clipped to the space left of the counts, at most 12 characters plus
                // two dots.
                g.drawString(ellipsize(this.hintText, 240 - font.stringWidth(movesText) - 6, 14),
                        hintX,
                        265,
                        20);
                g.drawString(ellipsize(this.hintText, 240 - font.stringWidth(movesText) - 6, 14),
                        hintX + 1,
                        264,
                        20);
                g.drawString(ellipsize(this.hintText, 240 - font.stringWidth(movesText) - 6, 14),
                        hintX + 1,
                        265,
                        20);
                g.setColor(255, 255, 255);
                g.drawString(ellipsize(this.hintText, 240 - font.stringWidth(movesText) - 6, 14),
                        hintX,
                        264,
                        20);
                break;
            }

            case 900:
                System.out.println("xxxxxx");
                // Credits are drawn while creditsShown is 0; a failure gets one more try.
                if (this.creditsShown == 0)
                {
                    try
                    {
                        this.drawCredits(g);
                    }
                    catch (Exception ex3)
                    {
                        this.drawCredits(g);
                        System.out.println("Game.midlet.platformRequest Error: " + ex3);
                    }
                }

                this.creditsShown = 1;
                break;

            default:
                break;
        }

        // The soft-key bar below the 300 px play area is skipped during language selection and
        // loading.
        if (gameState != -1 && gameState != -2)
        {
            // Soft-key bar in the 20 px under the play area.
            g.setColor(255, 255, 255);
            g.fillRect(0, 300, 240, 20);
            g.setColor(0, 0, 0);
            if (this.softKeyLabels[0] != null)
            {
                g.drawString(this.softKeyLabels[0],
                        1,
                        322,
                        Graphics.LEFT | Graphics.BOTTOM);
            }

            if (this.softKeyLabels[1] != null)
            {
                g.drawString(this.softKeyLabels[1],
                        240,
                        322,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Returns str unchanged if it fits maxWidth; otherwise its first maxSize-2 characters plus two
     * dots, so maxSize 12 keeps 10 characters. A string that can be too wide must have at least
     * maxSize-2 characters.
     */
    private static String ellipsize(String str,
                                    int maxWidth,
                                    int maxSize)
    {
        StringBuffer buffer = new StringBuffer();
        if (font.stringWidth(str) > maxWidth)
        {
            for (int i = 0; i < maxSize - 2; ++i)
            {
                buffer.append(str.charAt(i));
            }

            buffer.append('.');
            buffer.append('.');
            return buffer.toString();
        }

        return str;
    }

    /**
     * Greedy word wrap at spaces and newlines to maxWidth pixels, at most 50 lines, returning only
     * the lines filled. inputText must be non-empty, since the tail check takes a substring up to
     * length-1.
     */
    private static String[] wrapText(String inputText, int maxWidth)
    {
        int lastBreak = 0;
        int lineStart = 0;
        int lineCount = 0;
        String[] lines = new String[50];

        for (int pos = 0; pos < inputText.length(); ++pos)
        {
            // Lines may break only at a space or a newline.
            if (inputText.charAt(pos) == ' ' || inputText.charAt(pos) == '\n')
            {
                // Once the text from lineStart to here reaches maxWidth, the line ends at the
                // previous break. For "aa bb cc dd", where "aa bb" fits but "aa bb cc" does not,
                // the space after cc emits "aa bb" and the next line starts at cc.
                if (font.stringWidth(inputText.substring(lineStart, pos)) >= maxWidth)
                {
                    lines[lineCount++] = inputText.substring(lineStart, lastBreak);
                    lineStart = lastBreak + 1;
                }
                else if (inputText.charAt(pos) == '\n')
                {
                    // A newline that fits ends the line there.
                    lines[lineCount++] = inputText.substring(lineStart, pos);
                    lineStart = pos + 1;
                }

                lastBreak = pos;
            }
        }

        // The last word is checked the same way; the tail is measured without its final character.
        if (font.stringWidth(inputText.substring(lineStart, inputText.length() - 1)) >= maxWidth)
        {
            lines[lineCount++] = inputText.substring(lineStart, lastBreak);
            lineStart = lastBreak;
        }

        // Whatever is left becomes the last line.
        lines[lineCount++] = inputText.substring(lineStart);
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Loads the five language names shown on the language selection screen.
     */
    private final String[] loadLanguageNames()
    {
        DataInputStream stream = null;
        // texts itself is replaced by the five names, and this same array is returned.
        texts = new String[5];

        try
        {
            // all.txt holds length-prefixed modified UTF-8 strings as written by writeUTF: five
            // language names, then 51 strings per language as loadTexts reads them.
            stream = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));

            for (int i = 0; i < 5; ++i)
            {
                texts[i] = stream.readUTF();
            }
        }
        catch (Throwable ex1)
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception ex4)
                {
                    ;
                }
            }

            // On failure, the names read so far are returned and the rest are null.
            return texts;
        }

        try
        {
            stream.close();
        }
        catch (Exception ex)
        {
            ;
        }

        return texts;
    }

    /**
     * Loads the block of 51 strings for the given language, which follows the five language names in the file.
     */
    private final void loadTexts(int entry)
    {
        DataInputStream stream = null;
        int count = 0;
        // A fresh array, so menuItems keeps the language names.
        texts = new String[51];
        // Number of strings to skip: language 2 skips 5 + 2·51 = 107.
        int skip = entry * 51 + 5;

        try
        {
            stream = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));

            for (int i = 0; i < skip; ++i)
            {
                stream.readUTF();
            }

            String line;
            // readUTF never returns null, so the loop ends by an exception: end of file, or index
            // 51 when another language follows. The catch closes the stream, and texts keeps what
            // was read.
            while ((line = stream.readUTF()) != null)
            {
                texts[count] = line;
                ++count;
            }
        }
        catch (Throwable ex1)
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception ex4)
                {
                    return;
                }
            }
            return;
        }

        try
        {
            stream.close();
        }
        catch (Exception ex3)
        {
            return;
        }
    }

    /**
     * Writes the high score, unlocked levels and story flags to the "HIGHSCORE" record store.
     */
    private void saveHighScore()
    {
        RecordStore store = null;

        try
        {
            try
            {
                // Deleting and recreating keeps the single record at id 1. The store exists after
                // loadHighScore opened it with create set.
                RecordStore.deleteRecordStore("HIGHSCORE");
                store = RecordStore.openRecordStore("HIGHSCORE", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Record layout: int highScore, seven level booleans, summaryShown, completed, then
                // int starsEarned, 17 bytes in all. loadHighScore reads them in the same order.
                out.writeInt(highScore);

                for (int level = 0; level < 7; ++level)
                {
                    out.writeBoolean(this.levelUnlocked[level]);
                }

                out.writeBoolean(this.summaryShown);
                out.writeBoolean(this.completed);
                out.writeInt(this.starsEarned);
                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
                out.close();
            }
            finally
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
        }
        catch (Exception x)
        {
            ;
        }
    }

    /**
     * Reads the high score, unlocked levels and story flags from the "HIGHSCORE" record store.
     */
    private void loadHighScore()
    {
        RecordStore store = null;

        try
        {
            try
            {
                // Created if missing. A new store has no record 1, so getRecord throws and every
                // field keeps its value.
                store = RecordStore.openRecordStore("HIGHSCORE", true);
                byte[] record = store.getRecord(1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                // Fields are read in the order saveHighScore writes them. A short record stops at
                // the first missing field, and the rest keep their values.
                highScore = stream.readInt();

                for (int i = 0; i < 7; ++i)
                {
                    this.levelUnlocked[i] = stream.readBoolean();
                }

                this.summaryShown = stream.readBoolean();
                this.completed = stream.readBoolean();
                this.starsEarned = stream.readInt();
                stream.close();
            }
            catch (Exception x1)
            {
                ;
            }
            finally
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
        }
        catch (Exception x)
        {
            ;
        }
    }

    /**
     * Stops MIDI playback when the canvas is hidden.
     */
    protected final void hideNotify()
    {
        this.stopSound();
    }

    /**
     * Disables music when the canvas is shown again and redraws it.
     */
    protected final void showNotify()
    {
        // After the canvas returns, music stays off and playSong loads nothing until it is
        // switched on again with the right soft key or the menu entry.
        this.musicOn = false;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws the credits page: the title from texts[23] and the visible slice of creditLines, each
     * line centred.
     */
    private void drawCredits(Graphics g)
    {
        // The first line starts below the title frame.
        int lineY = fontHeight + 26;
        drawPanel(g);
        g.setColor(255, 255, 255);
        drawShadowText(g, texts[23], (240 - font.stringWidth(texts[23])) / 2, 5);
        g.setColor(255, 255, 255);
        // Guarded by helpLines, which showPage fills in the same call as creditLines.
        if (this.helpLines != null && this.pageScroll < this.creditLineCount)
        {
            for (int line = this.pageScroll; line < this.pageScroll + this.linesVisible; ++line)
            {
                if (line < this.creditLines.length)
                {
                    // HCENTER|TOP anchors each line at half the canvas width.
                    g.drawString(this.creditLines[line], this.getWidth() / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += fontHeight;
                }
            }
        }
    }
}
