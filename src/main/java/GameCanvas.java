/*
 * Runs the 240x320 full-screen front end of an RPG. A background thread runs a fixed-rate loop
 * that updates the current screen state, acts on input captured by the key callbacks, and
 * repaints. paint draws whatever the state and sub-state select. The screens go from the logo
 * splash and music prompt to the title menu with its load, new-game warning, help and about pages,
 * then an opening movie and a scrolling overture, before handing control to the BattleScreen
 * engine in STATE_GAME. The key callbacks only record lastKey and set flags, and the loop thread
 * does the work. The images array is reloaded for each screen, and menuItems also holds the
 * about-page text.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so this object is the body of the loop thread started by startGameLoop. Its
 * fields are shared between that thread and the system callbacks paint, keyPressed, keyReleased,
 * hideNotify and showNotify.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    //画布状态
    private static final int STATE_INTRO = 0;
    private static final int STATE_MUSIC = 1;
    /**
     * The movie is advanced in the loop by advanceMovie and drawn by drawMovieFrame, using
     * movieStep as the frame index.
     */
    private static final int STATE_MOVIE = 6;
    /**
     * Lasts one loop pass: run loads the title artwork and moves straight on to
     * STATE_OVERTURE_SCROLL.
     */
    static final int STATE_NEWGAME = 10;
    private static final int STATE_OVERTURE_SCROLL = 11;
    /**
     * Set by startNewGame while the engine builds the new game; handleKeyInput reads
     * engine.lastAction in this state.
     */
    static final int STATE_START = 20;
    static final int STATE_GAME = 30;
    private static final int STATE_TITLE = 60;
    /**
     * Entered from STATE_GAME when the canvas is hidden; showNotify turns it back into STATE_GAME
     * with the engine paused.
     */
    private static final int PAUSED_STATE = 100;
    /**
     * Set by quit after its recordIO write. It stops quit from writing twice and stops run from
     * calling destroyApp after its loop ends.
     */
    private static final int STATE_QUIT = 101;
    private static final int STATE_EXCEPTION = 9999;
    //引擎的暂停状态
    private static final byte STATE_GAMEPAUSED = 99;

    //主界面的子状态
    private static final int SUBSTATE_MAIN = 0;
    /**
     * While a load is confirmed in this sub-state, the run loop calls engine.loadGame on every
     * frame.
     */
    private static final int SUBSTATE_LOAD = 1;
    /**
     * Asks whether to overwrite the old records; confirming starts the movie and so a new game.
     */
    private static final int SUBSTATE_WARN = 2;
    private static final int SUBSTATE_HELP = 4;
    private static final int SUBSTATE_ABOUT = 5;

    //按键code
    private static final int KEY_UP = -1;
    /**
     * keyPressed converts numpad 2, 8, 4 and 6 to these negative direction codes, so each handler
     * tests a single code per direction.
     */
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_SELECT = -6;
    private static final int KEY_BACK = -7;
    /**
     * keyPressed maps code -5 to this value, so a select check compares lastKey against KEY_SELECT
     * or this constant.
     */
    private static final int DEVICE_KEY_SELECT = KEY_NUM5;

    /**
     * Main-menu repeat gap. handleKeyInput sets cooldown to 2, and the same loop pass lowers it to
     * 1. The next pass sees 1 and returns, then lowers it to 0. The pass after that acts again, so
     * a held key moves the selection every second frame.
     */
    private static final byte INPUT_COOLDOWN = 2;
    /**
     * Frame length in milliseconds. run sleeps out whatever is left of each 80 ms frame, so the
     * loop runs at most 12.5 frames a second unless pendingSleep is set.
     */
    private static final long FRAME_DELAY = 80;
    /**
     * The title screen uses artwork 0 to 6: the backdrop, the character body, and the five overlay
     * frames that drawIntroCharacter draws as images[2] to images[6].
     */
    private static final int MENU_IMAGE_COUNT = 7;

    /**
     * The array order of these labels gives the selectedIndex cases in handleKeyInput. Position 2
     * is overwritten with MENU_SOUNDON or MENU_SOUNDOFF on every call to drawTitleMenu.
     */
    private static final String MENU_CONTINUE = "继  续";
    private static final String MENU_NEWGAME = " 新游戏 ";
    private static final String MENU_SOUND = "声音开";
    private static final String MENU_HELP = "帮  助";
    private static final String MENU_ABOUT = "关  于";
    private static final String MENU_QUIT = "退  出";
    private static final String MENU_SOUNDON = "声音开";
    private static final String MENU_SOUNDOFF = "声音关";

    private int inputCooldown;

    String testStr = "";//异常信息

    static boolean reservedFlag;

    final Font font;    //系统字体
    /**
     * The advance of one CJK glyph serves as the column width for all box sizes and text centring
     * below. The byte casts assume that glyph width and line height stay under 128 pixels.
     */
    final byte cjkCharWidth;//系统默认汉字宽度
    final byte lineHeight;//系统默认行高

    /**
     * Reassigned at the start of each paint. clearScreen draws through it, so clearScreen must be
     * called while a paint is in progress.
     */
    private Graphics graphics;//系统的画笔真实画布
    RPGMIDlet midlet;//全局的程序入口引用
    BattleScreen engine;//游戏引擎
    int state;//画布的当前状态
    private int subState;//画布的子状态
    /**
     * Shared by the movie, the overture and the title animation; each code path that enters one of
     * those states resets it to zero.
     */
    int frameCounter = 0;//通用的帧计数器
    private boolean exitRequested = false;//退出游戏标志
    /**
     * keyDown stays true while a key is held, so the loop handles lastKey again on every frame.
     * keyEventPending makes sure a press released before the next frame is still handled once.
     */
    static boolean keyDown;
    private static boolean keyEventPending;
    /**
     * Lowered by one at the end of every loop pass until it reaches zero; only the main-menu
     * handler sets it.
     */
    public byte cooldown = 0;//通用的时间计数器
    static int lastKey;//最后一次捕获的按键code
    /**
     * Serves as the frame index during STATE_MOVIE and as the negative y offset of the scrolling
     * backdrop during STATE_OVERTURE_SCROLL. Being a byte, it holds values from -128 to 127.
     */
    private byte movieStep = 0;//冒险旁白动画的当前阶段
    MusicPlayer music;//音乐播放器
    boolean musicOn = false;//开关音乐标志
    /**
     * Holds the result of the last play or stop call on the player, and is passed to
     * music.advanceLoop on every frame.
     */
    private boolean musicPlaying = true;//播放器的状态标志
    /**
     * The track that playTrack resumes when sound is switched back on from the title menu.
     */
    byte savedTrack = 0;//保存当前播放音乐的索引

    /**
     * Holds the title menu labels, or the about-page lines while SUBSTATE_ABOUT is shown.
     */
    String[] menuItems = null;//菜单的内容
    private byte pageCount = 0;//游戏文本索引的总页数
    byte pageIndex = 0;//当前文本的页索引
    /**
     * Set by select in SUBSTATE_LOAD. While it is true, run calls engine.loadGame on each frame
     * and stores the return value back into it. It is also passed to drawProgressPanel to turn the
     * progress bar on.
     */
    private boolean confirmed = false;//确定是否选中游戏某个存档的标志
    /**
     * When positive, the end of the next frame sleeps exactly this many milliseconds instead of
     * topping up to FRAME_DELAY, and then it is reset to zero.
     */
    int pendingSleep;
    /**
     * On the title menu it holds a one-frame nudge of 3 pixels for the scroll arrows. drawSplash
     * reuses it as its frame counter.
     */
    private byte scrollOffset;//通用的滚动偏移量
    /**
     * The engine state that showNotify saves before forcing the engine into STATE_GAMEPAUSED.
     */
    byte stateBeforePause = 0;
    private boolean fromGameMenu = false;//是否从游戏界面的游戏菜单进入的游戏说明界面的标志
    Image[] images = null;//通用的图片数组
    Image icon = null;//进度面板中的小图标

    public GameCanvas(RPGMIDlet app)
    {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.cjkCharWidth = (byte) this.font.charWidth('国');
        this.lineHeight = (byte) this.font.getHeight();
        midlet = app;
        // The engine gets a reference back to this canvas, so both objects exist from construction
        // on.
        engine = new BattleScreen(this);
    }

    private void initMusic()
    {
        // Creates the player lazily, only once. Both answers to the music prompt call this, so the
        // player exists even when music is off.
        if(music == null)
        {
            this.music = new MusicPlayer(this);
        }
    }
    public void startGameLoop()
    {
        // Each call starts another thread that executes run on this same object.
        new Thread(this).start();
    }
    public void quit()
    {
        // The engine write with mode 4 happens once: after state becomes STATE_QUIT, further calls
        // do nothing.
        if(this.state != STATE_QUIT && this.engine != null)
        {
            this.engine.recordIO(0, null, 4);
            this.state = STATE_QUIT;
        }
    }

    public final void run()
    {
        // t1 is the start time of the frame and t2 the time the frame took to process and draw.
        long t1 = 0, t2 = 0;
        try
        {
            // The loop ends when exitRequested is set by the title menu's quit entry, or when an
            // exception escapes to the catch below.
            while(!exitRequested)
            {
                t1 = System.currentTimeMillis();
                if(music != null && musicOn)
                {
                    // The music player is advanced on every frame, before any state logic,
                    // whenever music is enabled.
                    music.advanceLoop(musicPlaying);
                }
                if(this.subState == SUBSTATE_LOAD)
                {
                    if(confirmed)
                    {
                        // loadGame keeps being called while it returns true; the first false
                        // return ends the repeated calls and leaves confirmed false.
                        confirmed = this.engine.loadGame();
                        // Drops the title artwork and labels so their memory is free while the
                        // saved game loads.
                        images = null;
                        menuItems = null;
                    }
                }
                // The per-state update runs before input, so a key handled in this pass takes
                // effect on the next update.
                switch(state)
                {
                    case STATE_MOVIE:
                        advanceMovie();
                        break;
                    case STATE_NEWGAME:
                        // Releases the current level and asks for garbage collection before
                        // loading the 13 overture images, so the old and new artwork are not held
                        // at once.
                        this.engine.releaseLevel();
                        System.gc();
                        loadGameImages();
                        state = STATE_OVERTURE_SCROLL;
                        // Resets the counter that drawIntroScene uses to step the overture
                        // animation once scrolling finishes.
                        frameCounter = 0;
                        break;
                    case STATE_OVERTURE_SCROLL:
                      scrollMovie();
                      break;
                    case STATE_GAME:
                      this.engine.updateState();
                      break;
                }
                // Input is handled after the state update in the same pass, and before the
                // repaint.
                if(keyDown || keyEventPending)
                {
                    keyEventPending = false;
                    handleKeyInput();
                }
                if(cooldown > 0)
                {
                    cooldown--;
                }
                // serviceRepaints blocks until paint finishes, so the time measured below includes
                // drawing. For example, a frame that takes 30 ms sleeps 50 ms, and one that takes
                // 100 ms does not sleep.
                this.repaint();
                this.serviceRepaints();
                t2 = System.currentTimeMillis() - t1;
                if (pendingSleep > 0)
                {
                    Thread.sleep(pendingSleep);
                    pendingSleep = 0;
                }
                else if (t2 < FRAME_DELAY)
                {
                    Thread.sleep(FRAME_DELAY - t2);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // When the loop ended without quit having run, the MIDlet is destroyed here.
        if(state != STATE_QUIT)
        {
            this.midlet.destroyApp(true);
        }
    }

    private void loadOtherImages()
    {
        // HUD images are loaded once and kept in the engine; later calls return at once.
        if(null != engine.hudImages)
        {
            return;
        }
        engine.hudImages = new Image[2];
        for(byte i = 0; i < engine.hudImages.length; i++)
        {
            // Loads /other/0.png and /other/1.png into the two engine slots.
            engine.hudImages[i] = this.loadImage("/other/" + i + ".png");
        }
    }

    void showMainMenu()
    {
        // The artwork is reused when returning to the menu unless another screen has set images to
        // null; the labels are rebuilt each time.
        if (this.images == null)
        {
          this.images = new Image[MENU_IMAGE_COUNT];
          for (byte i = 0; i < this.images.length; i++)
          {
              this.images[i] = this.engine.loadImage(0, i);
          }
        }
        this.menuItems = null;
        this.menuItems = new String[]
            {
            MENU_CONTINUE,MENU_NEWGAME,MENU_SOUND,MENU_HELP,MENU_ABOUT,
            MENU_QUIT
            };

        this.frameCounter = 0;//闪烁光标循环标志
        this.state = STATE_TITLE;//游戏屏幕状态:主界面
        this.subState = SUBSTATE_MAIN;//游戏子屏幕状态:主菜单
    }

    protected final void paint(Graphics g)
    {
        try
        {
            this.graphics = g;//真实画家引用
            g.setFont(this.font);
            // Restricts all drawing to the fixed 240x320 screen used throughout this class.
            g.setClip(0, 0, 240, 320);//剪辑矩形

            switch(state)
            {
                case STATE_INTRO:
                    this.drawSplash(g);
                    break;
                case STATE_MUSIC:
                    // The question is centred, with the two answers in the bottom corners.
                    // handleKeyInput turns music on for KEY_SELECT or DEVICE_KEY_SELECT and off
                    // for KEY_BACK.
                    clearScreen(0x000000);//清空屏幕
                    g.setColor(0xFF722C);//设置画笔颜色 
                    g.drawString("是否打开音乐", 120, 160, Graphics.HCENTER | Graphics.TOP);//绘制字符串
                    g.drawString("否", 236, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString("是", 4, 320, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case STATE_MOVIE:
                    this.drawMovieFrame(g, 36, 80, this.movieStep);
                    break;
                case STATE_OVERTURE_SCROLL:
                    clearScreen(0x000000);
                    drawIntroScene(g);
                    break;
                case STATE_GAME:
                    this.engine.paintScreen(g);
                    break;
                case STATE_TITLE:
                    switch(subState)
                    {
                        case SUBSTATE_MAIN:
                            clearScreen(0x000000);
                            // Wraps the animation every 30 frames. drawIntroCharacter draws an
                            // overlay only for steps 0 to 4, so the character animates during 5 of
                            // every 30 frames.
                            if(frameCounter >= 30)
                            {
                                frameCounter = 0;
                            }
                            // A y of -(height - 320) lines the bottom of the backdrop up with the
                            // bottom of the screen.
                            g.drawImage(this.images[0], 0, -(this.images[0].getHeight() - 320), Graphics.TOP | Graphics.LEFT);
                            drawIntroCharacter(g, 35, 30, frameCounter++);
                            // An x of 120 minus four glyph widths centres the box, which is eight
                            // glyph widths wide.
                            this.drawTitleMenu(g, 120 - this.cjkCharWidth * 4, 150);
                            this.engine.drawButtons(true, false);
                            break;
                        case SUBSTATE_LOAD:
                            this.drawProgressPanel(g, confirmed, false);
                            this.engine.drawButtons(true, true);
                            break;
                        case SUBSTATE_WARN:
                            this.drawQuestion(g, (byte)10);
                            this.engine.drawButtons(true, true);
                            break;
                        case SUBSTATE_HELP:
                            this.engine.drawBox(0, 0, 240, 320, 0x32D2EF, 0x0A5376, 0x000507);
                            g.setColor(0xD4F0FF);
                            g.drawString("游戏帮助", 120, 4, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xFFC300);
                            // Shows 11 wrapped help lines per page, starting one line height plus
                            // 4 pixels below the top.
                            this.drawPagedLines(g, this.engine.infoPages, (byte)11, this.cjkCharWidth, 4 + this.lineHeight, 0);
                            this.engine.drawButtons(false, true);
                            break;
                        case SUBSTATE_ABOUT:
                            this.engine.drawBox(0, 0, 240, 320, 0x32D2EF, 0x0A5376, 0x000507);
                            g.setColor(0xFFC300);
                            // Because >> binds looser than subtraction, the lines are centred
                            // vertically. With lineHeight 12 and five about lines, y = (320 - 16 *
                            // 5) >> 1 = 120.
                            this.drawPagedLines(g, this.menuItems, (byte)8, 120, 320 -
        (this.lineHeight + 4) * this.menuItems.length >> 1, Graphics.HCENTER | Graphics.TOP);
                            this.engine.drawButtons(false, true);
                    }
                    break;
            }
        }
        catch(Exception e)
        {
        }
    }

    void drawQuestion(Graphics g, byte y)
    {
        // Places the text near the bottom of the screen. For example, with lineHeight 12 and y 10,
        // rowY = 320 - 36 + 10 + 4 = 298.
        int rowY = 320 - this.lineHeight * 3 + y + 4;
        this.engine.drawBox(0, rowY - 4, 240, (this.lineHeight + 6) * 2, 0x32D2EF, 0x0A5376, 0x000507);
        g.setColor(0xD4F0FF);
        // Draws the engine's wrapped info text, 8 lines per page, centred on x = 120.
        this.drawPagedLines(g, this.engine.infoPages, (byte)8, 120, rowY, Graphics.HCENTER | Graphics.TOP);
    }

    private void showError(Exception ex, String msg)
    {
        // Records the message and exception text and switches the canvas to STATE_EXCEPTION.
        this.state = STATE_EXCEPTION;
        this.testStr = msg + ":" + ex.toString();
    }

    private void drawTitleMenu(Graphics g, int x, int y)
    {
        // The box is eight glyphs wide and three lines high, framing the two visible menu rows.
        this.engine.drawBox(x, y, this.cjkCharWidth * 8, this.lineHeight * 3, 0x32D2EF, 0x0A5376, 0x000507);
        g.setColor(0xD4F0FF);
        // Refreshes the sound label from musicOn on every draw, so toggling needs no separate
        // label update.
        if(musicOn)
        {
            this.menuItems[2] = MENU_SOUNDON;
        }
        else
        {
            this.menuItems[2] = MENU_SOUNDOFF;
        }
        // Shows at most two entries, starting at the engine's menuTop and stopping at the end of
        // the array.
        for(byte i = this.engine.menuTop; i < this.engine.menuTop + 2 && i < this.menuItems.length; i++)
        {
            if(i == this.engine.selectedIndex)
            {
                // The pulsing cursor sits behind the selected row. The colour is reset afterwards
                // because drawPulseCursor may change it.
                this.engine.drawPulseCursor(g, x + (this.cjkCharWidth >> 1) + 1, y +
        (this.lineHeight >> 1) + (i - this.engine.menuTop) * this.lineHeight, this.cjkCharWidth * 7, this.lineHeight);
                g.setColor(0xD4F0FF);
            }
            g.drawString(menuItems[i], 120, y + 2 + (this.lineHeight >> 1) + (i - this.engine.menuTop) *
        this.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // A negative scrollOffset lifts the up arrow by 3 pixels and a positive one lowers the
        // down arrow, giving one frame of feedback after a move.
        this.engine.drawScrollArrow(g, x + this.cjkCharWidth * 4, y - 1 +
        (this.scrollOffset < 0 ? this.scrollOffset : 0), 5, -1 );
        this.engine.drawScrollArrow(g, x + this.cjkCharWidth * 4, y + this.lineHeight * 3 + 1 +
        (this.scrollOffset > 0 ? this.scrollOffset : 0), 5, -2);
        // Clears the nudge so the arrows return to their rest position on the next frame.
        if(this.scrollOffset != 0)
        {
            this.scrollOffset = 0;
        }
    }

    public void drawPagedText(Graphics g, StringBuffer[] lines, byte linesPerPage, int x, int y, int anchor)
    {
        byte first = (byte)(linesPerPage * this.pageIndex);
        for(byte i = first; i < lines.length && i != first + linesPerPage; i++)
        {
            g.drawString(lines[i].toString(), x, y + (i - first) * (this.lineHeight +
        2), anchor);
        }
        // The page counter and the left and right arrows appear only when the text runs past one
        // page.
        if(lines.length > linesPerPage)
        {
            g.drawString((this.pageIndex + 1) + "/" + this.pageCount, 120, 318, Graphics.HCENTER |
        Graphics.BOTTOM);
            this.engine.drawArrow(g, 100, 318 - (this.lineHeight >> 1), 3, -3, 0xD4F0FF);
            this.engine.drawArrow(g, 140, 318 - (this.lineHeight >> 1), 3, -4, 0xD4F0FF);
        }
    }

    private void drawPagedLines(Graphics g, String[] lines, byte linesPerPage, int x, int y, int anchor)
    {
        byte first = (byte)(linesPerPage * this.pageIndex);
        for(byte i = first; i < lines.length && i != first + linesPerPage; i++)
        {
            g.drawString(lines[i], x, y + (i - first) * (this.lineHeight + 2), anchor);
        }
        // Unlike drawPagedText, the counter is shown even when the lines exactly fill one page.
        if(lines.length >= linesPerPage)
        {
            g.drawString((this.pageIndex + 1) + "/" + this.pageCount, 120, 320, Graphics.HCENTER |
        Graphics.BOTTOM);
        }
    }

    protected void hideNotify()
    {
        keyDown = false;
        // While the engine is in STATE_SENDING, hiding the canvas changes no state and leaves the
        // music running; only keyDown is cleared.
        if(state == STATE_GAME && this.engine.state == BattleScreen.STATE_SENDING)
        {
            return;
        }
        // The game is parked in PAUSED_STATE so that showNotify can resume it in a paused engine
        // state.
        if(state == STATE_GAME)
        {
            state = PAUSED_STATE;
        }
        else if(state == STATE_OVERTURE_SCROLL)
        {
        // Hiding during the overture abandons it and reloads the default record from storage.
        this.engine.leaveLevel();
        this.engine.loadBytes(this.engine.defaultRecord, BattleScreen.SAVE_BASE + 12);
        }
        if(musicOn)
        {
            this.stopMusic();
        }
    }

    protected void showNotify()
    {
        if(state == STATE_GAME && engine.state == BattleScreen.STATE_SENDING)
        {
            return;
        }
        // Resumes into STATE_GAME but pauses the engine. The prior engine state is saved only when
        // the engine is not already paused, so repeated hide and show events cannot overwrite it
        // with the paused value.
        if(state == PAUSED_STATE)
        {
            state = STATE_GAME;
            if(this.engine.state != STATE_GAMEPAUSED)
            {
                stateBeforePause = this.engine.state;
                this.engine.state = STATE_GAMEPAUSED;
            }
        }
        else if(music != null)
        {
            // Outside the game, showing the canvas restarts the track that played last.
            this.playTrack(music.lastTrack, true);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Numpad 2, 8, 4 and 6 become the direction codes and -5 becomes DEVICE_KEY_SELECT, so the
        // handlers need only one set of codes.
        if(keyCode == KEY_NUM2)
        {
            keyCode = KEY_UP;
        }
        else if(keyCode == KEY_NUM8)
        {
            keyCode = KEY_DOWN;
        }
        else if(keyCode == KEY_NUM4)
        {
            keyCode = KEY_LEFT;
        }
        else if(keyCode == KEY_NUM6)
        {
            keyCode = KEY_RIGHT;
        }
        else if(keyCode == -5)
        {
            keyCode = DEVICE_KEY_SELECT;
        }
        // Only flags and the key are recorded here; handleKeyInput runs later on the loop thread.
        keyDown = true;
        keyEventPending = true;
        lastKey = keyCode;
    }

    private final void handleKeyInput()
    {
        this.inputCooldown = 3;
        switch(state)
        {
            case STATE_MUSIC:
                // Either answer enables or disables music, creates the player, loads the engine
                // data and moves to STATE_NEWGAME. Other keys leave the prompt showing.
                if(lastKey == KEY_SELECT || lastKey == DEVICE_KEY_SELECT)
                {
                    musicOn = true;
                    this.state = STATE_NEWGAME;
                    initMusic();
                    this.engine.loadAll();
                }
                else if(lastKey == KEY_BACK)
                {
                    musicOn = false;
                    this.state = STATE_NEWGAME;
                    initMusic();
                    this.engine.loadAll();
                }
                this.engine.resetGlobalFlag();
                break;
            case STATE_GAME:
                this.engine.handleKey(lastKey);
                break;
            case STATE_TITLE:
                switch(subState)
                {
                    case SUBSTATE_LOAD:
                        // Select confirms only once; the run loop then performs the load. Back is
                        // ignored once loading has started.
                        if(lastKey == KEY_SELECT || lastKey == DEVICE_KEY_SELECT)
                        {
                            if(!confirmed)
                            {
                                confirmed = true;
                                scrollOffset = 0;
                                if(musicOn)
                                {
                                    this.stopMusic();
                                }
                            }
                        }
                        else if(!confirmed && lastKey == KEY_BACK)
                        {
                            // Backing out of the load panel asks the engine to leave the current
                            // screen.
                            this.engine.leaveLevel();
                            confirmed = false;
                        }
                        this.engine.resetGlobalFlag();
                        break;
                    case SUBSTATE_WARN:
                        if(lastKey == KEY_SELECT || lastKey == DEVICE_KEY_SELECT)
                        {
                            // Starting the movie needs storage room; startMovie stays on this
                            // screen and shows a message when there is none.
                            startMovie();
                            if(musicOn)
                            {
                                this.stopMusic();
                            }
                            this.engine.infoPages = null;
                        }
                        else if(lastKey == KEY_BACK)
                        {
                            subState = SUBSTATE_MAIN;
                            this.engine.infoPages = null;
                        }
                        this.engine.resetGlobalFlag();
                        break;
                    case SUBSTATE_HELP:
                        if(lastKey == KEY_BACK)
                        {
                            this.engine.infoPages = null;
                            pageIndex = 0;
                            // Help opened from the in-game menu returns to the game screen; help
                            // opened from the title leaves through the engine instead.
                            if(fromGameMenu)
                            {
                                this.state = STATE_GAME;
                                this.engine.mapScreen.resetStyle();
                                this.engine.mapScreen.setState(1);
                            }
                            else
                            {
                                this.engine.leaveLevel();
                            }
                        }
                        else if(lastKey != KEY_LEFT && lastKey != KEY_UP)
                        {
                            // Right or down moves one page forward and left or up one page back,
                            // clamped to the range 0 to pageCount - 1. With 2 pages, pressing
                            // right on page index 1 gives 2, which is clamped back to 1.
                            if((lastKey == KEY_RIGHT || lastKey == KEY_DOWN) && ++pageIndex > pageCount - 1)
                            {
                                pageIndex = (byte)(pageCount - 1);
                            }
                        }
                        else if(--pageIndex < 0)
                        {
                            // Left or up on the first page stays on page 0.
                            pageIndex = 0;
                        }
                        this.engine.resetGlobalFlag();
                        break;
                    case SUBSTATE_ABOUT:
                        if(lastKey == KEY_BACK)
                        {
                            menuItems = null;
                            this.engine.leaveLevel();
                        }
                        else if(lastKey != KEY_LEFT && lastKey != KEY_UP)
                        {
                            if((lastKey == KEY_RIGHT || lastKey == KEY_DOWN) && ++pageIndex > pageCount - 1)
                            {
                                pageIndex = (byte)(pageCount - 1);
                            }
                        }
                        else if(--pageIndex < 0)
                        {
                            pageIndex = 0;
                        }
                        this.engine.resetGlobalFlag();
                        break;
                    case SUBSTATE_MAIN:
                        // A non-zero cooldown drops the key for this frame; see INPUT_COOLDOWN.
                        if(cooldown != 0)
                        {
                           return;
                        }
                        cooldown = INPUT_COOLDOWN;
                        if(lastKey == KEY_UP)
                        {
                            // Moving resets pulseTick so the cursor pulse restarts on the new row.
                            this.engine.moveUp((byte)this.menuItems.length);
                            scrollOffset = -3;
                            this.engine.pulseTick = 0;
                            return;
                        }
                        else if(lastKey == KEY_DOWN)
                        {
                            // The 2 is the number of visible rows, which matches the two entries
                            // drawn by drawTitleMenu.
                            this.engine.moveDown((byte)this.menuItems.length, 2);
                            scrollOffset = 3;
                            this.engine.pulseTick = 0;
                            return;
                        }
                        else if(lastKey != KEY_SELECT && lastKey != DEVICE_KEY_SELECT)
                        {
                            // Keys other than up, down or select do nothing on the main menu.
                            return;
                        }
                        this.engine.resetGlobalFlag();
                        switch(this.engine.selectedIndex)
                        {
                            case 0://继续
                                // A location byte of -1 marks a record with no saved progress, so
                                // continuing starts the movie just as a new game does, without the
                                // warning.
                                if(this.engine.defaultRecord[0] == -1)
                                {
                                    startMovie();
                                    if(musicOn)
                                    {
                                        this.stopMusic();
                                    }
                                }
                                else
                                {
                                    // Loads hero levels, counters and icons so the panel can
                                    // preview the save before the player confirms.
                                    this.engine.loadByteGrid(this.engine.heroStatus, BattleScreen.SAVE_BASE + 11);
                                    this.engine.loadBytes(this.engine.counters, BattleScreen.SAVE_BASE + 13);
                                    this.engine.heroCount = this.engine.counters[2];
                                    this.engine.loadIcons();
                                    this.loadIcon();
                                    this.confirmed = false;
                                    this.engine.loadProgress = 0;
                                    this.scrollOffset = 0;
                                    this.subState = SUBSTATE_LOAD;
                                    // Paints the panel at once instead of waiting for the next
                                    // loop pass.
                                    this.repaint();
                                    this.serviceRepaints();
                                }
                                break;
                            case 1://新游戏
                                this.subState = SUBSTATE_WARN;
                                // The warning is wrapped to the screen width minus two glyphs,
                                // into the info pages that drawQuestion shows.
                                this.engine.setInfoText("这将清除您之前的所有记录，是否继续？", 240 - (this.cjkCharWidth << 1));
                                break;
                            case 2://声音开/声音关
                                musicOn = !musicOn;
                                if(!musicOn)
                                {
                                    this.stopMusic();
                                }
                                else
                                {
                                    // Turning sound back on resumes savedTrack from its start.
                                    this.playTrack(this.savedTrack, true);
                                }
                                break;
                            case 3://游戏帮助
                                showHelp(false);
                                break;
                            case 4://关于
                                this.subState = SUBSTATE_ABOUT;
                                pageIndex  = 0;
                                // The about text fits on one page, so paging clamps to page 0.
                                pageCount = 1;
                                menuItems = null;
                                menuItems = new String[]
                                {
                                "游戏名：幻境传说",
                                "版本号：1.0",
                                "游戏提供商",
                                "星辰互动",
                                "www.studio.example"
                                };
                                break;
                            case 5://退出游戏
                                // The run loop stops at its next check and, unless quit ran,
                                // destroys the MIDlet.
                                this.exitRequested = true;
                        }
                }
                break;
            case STATE_OVERTURE_SCROLL:
                // Back is accepted only after the backdrop has scrolled at least 10 pixels, that
                // is after five scroll frames at 2 pixels each.
                if(lastKey == KEY_BACK && movieStep <= -10)
                {
                    this.engine.leaveLevel();
                    this.engine.loadBytes(this.engine.defaultRecord, BattleScreen.SAVE_BASE + 12);
                }
                this.engine.resetGlobalFlag();
                break;
            case STATE_START:
                // While lastAction is 1, any key clears it and repaints; while it is 0, only
                // select clears it and leaves the screen.
                if(this.engine.lastAction == 1)
                {
                    this.engine.lastAction = -1;
                    this.repaint();
                    this.serviceRepaints();
                }
                else if(this.engine.lastAction == 0 && (lastKey == KEY_SELECT || lastKey == DEVICE_KEY_SELECT))
                {
                    this.engine.lastAction = -1;
                    this.engine.leaveLevel();
                }
                this.engine.resetGlobalFlag();
                break;
        }
    }

    void showHelp(boolean returnToGame)
    {
        this.state = STATE_TITLE;
        this.subState = SUBSTATE_HELP;
        this.fromGameMenu = returnToGame;
        pageIndex = 0;
        // Sets two help pages, and the loaded info text is wrapped to the screen width minus two
        // glyphs.
        pageCount = 2;
        menuItems = null;
        this.engine.setInfoText("游戏介绍：星辰互动历经一年精心打造，全新史诗级角色扮演游戏。千年轮回，魔王重现，勇敢的剑士和伙伴一起跋涉与成长，追寻邪恶的阴影，惩戒混沌的妖魔。游戏操作：使用方向键或2468键进行移动或选择，确定键或5键进行调查或对话。左键打开系统菜单，右键打开游戏菜单,1键在查看说明时翻页。如果忘记剧情请查看游戏菜单中的提示。", 240 - this.cjkCharWidth * 2);
    }

    void loadIcon()
    {
        if(this.icon==null)
        {
            // Crops a single 16x16 icon at x = 80 from the image loaded by engine.loadImage(2, 3),
            // and keeps it for all later panels.
            Image img = this.engine.loadImage(2, 3);
            this.icon = this.engine.cropImage(img, 80, 0, 16, 16, 0);
            img = null;
        }
    }

    private void startNewGame()
    {
        // A null result from the engine's mode-5 record call is treated as room being available;
        // otherwise an out-of-storage message is shown.
        if(this.engine.recordIO(0, null, 5) == null)
        {
            this.state = STATE_START;
            // The location byte is set to -1 and saved before the remaining bytes are cleared.
            // Byte 5 then gets 10 in memory only, since no save follows.
            this.engine.defaultRecord[0] = -1;
            this.engine.saveBytes(this.engine.defaultRecord, BattleScreen.SAVE_BASE + 12);
            for(byte i = 1; i < this.engine.defaultRecord.length; i++)
            {
                this.engine.defaultRecord[i] = 0;
            }
            this.engine.defaultRecord[5] = 10;
            // Paints STATE_START immediately so it is on screen while the engine builds the map
            // below.
            this.repaint();
            this.serviceRepaints();
            this.engine.startNewGame();
            this.engine.loadIcons();
            this.engine.createMap();
            this.engine.enterMap();
            this.engine.addInitialItems();
            this.images = null;
            this.menuItems = null;
        }
        else
        {
            this.engine.showText("存储空间不足！", 0);
        }
    }

    private void startMovie()
    {
        if(this.engine.recordIO(0, null, 5) == null)
        {
            this.state = STATE_MOVIE;
            this.images = null;
            this.menuItems = null;
            // Frees the title artwork before loading the first three movie images, so both sets
            // are not in memory at once.
            System.gc();
            this.movieStep = 0;
            this.frameCounter = 0;
            this.images = new Image[3];
            this.images[0] = this.loadImage("/movie/0.png");
            this.images[1] = this.loadImage("/movie/1.png");
            this.images[2] = this.loadImage("/movie/2.png");
        }
        else
        {
            this.engine.showText("存储空间不足！", 0);
        }
    }

    private void drawMovieFrame(Graphics g, int originX, int originY, int step)
    {
        //每帧: {图片索引, x偏移, y偏移}，索引为-1时清屏
        short[][][] frameDefs = new short[][][]
        {
            {{0, 84, 74}},
            {{1, 84, 74}},
            {{2, 84, 74}},
            {{2, 84, 74}},
            {{2, 84, 74}},
            {{1, 84, 74}},
            {{0, 84, 74}},
            {{-1, 0, 0}},
            {{2, 87, 55}},
            {{3, 87, 55}},
            {{4, 87, 55}},
            {{4, 87, 55}, {0, 47, 106}},
            {{4, 87, 55}, {1, 47, 106}, {0, 137, 75}},
            {{4, 87, 55}, {1, 47, 106}, {1, 137, 75}, {0, 127, 110}},
            {{4, 87, 55}, {1, 47, 106}, {1, 137, 75}, {1, 127, 110}, {0, 50, 16}},
            {{4, 87, 55}, {1, 47, 106}, {1, 137, 75}, {1, 127, 110}, {1, 50, 16}}
        };

        // Steps 0 to 23 loop the first eight frame definitions three times; advanceMovie swaps the
        // image set at steps 8 and 16. Steps 24 to 31 map to definitions 8 to 15, and step 32 maps
        // to 16, which ends the movie.
        if(step < 24)
        {
            step %= 8;
        }
        else
        {
            step -= 16;
        }
        // Past the last definition, the movie resets its counters and starts the new game in place
        // of drawing a frame.
        if(step >= frameDefs.length)
        {
            this.movieStep = 0;
            this.frameCounter = 0;
            this.startNewGame();
            return;
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            for(byte i = 0; i < frameDefs[step].length; i++)
            {
                // An image index of -1 draws a black screen instead of an image. Other indices are
                // centred at the origin plus the listed offset.
                if(frameDefs[step][i][0] > -1)
                {
                    g.drawImage(this.images[frameDefs[step][i][0]], originX + frameDefs[step][i][1],
                    originY + frameDefs[step][i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            frameDefs = null;
            return;
        }
    }

    private void advanceMovie()
    {
        this.frameCounter++;
        // movieStep advances on every second frame, so each movie frame shows for two loop passes,
        // about 160 ms at FRAME_DELAY.
        if(this.frameCounter % 2 == 0)
        {
            this.movieStep++;
        }
        // The image set changes as the step reaches 8, 16 and 24. The last set has five images,
        // which the later definitions index up to 4.
        if(this.movieStep == 8)
        {
            this.images[0] = this.loadImage("/movie/3.png");
            this.images[1] = this.loadImage("/movie/4.png");
            this.images[2] = this.loadImage("/movie/5.png");
        }
        else if(this.movieStep == 16)
        {
            this.images[0] = this.loadImage("/movie/6.png");
            this.images[1] = this.loadImage("/movie/7.png");
            this.images[2] = this.loadImage("/movie/8.png");
        }
        else if(this.movieStep == 24)
        {
            this.images = null;
            this.images = new Image[5];
            for(byte i = 0; i < this.images.length; i++)
            {
                this.images[i] = this.loadImage("/movie/" + (i + 9) + ".png");
            }
        }
    }

    protected final void keyReleased(int keyCode)
    {
        keyDown = false;
    }

    public Image loadImage(String path)
    {
        try
        {
            // On any failure the error is printed and null is returned, so the callers get an
            // empty slot instead of an exception.
            return Image.createImage(path);
        }
        catch(Exception e)
        {
            System.out.println("Image error" + path + e);
            return null;
        }
    }

    private void drawSplash(Graphics g)
    {
        if(null == this.images)
        {
            this.images = new Image[1];
            for(byte i = 0; i < this.images.length; i++)
            {
                this.images[i] = this.loadImage("/logo" + i + ".png");
            }
        }
        // scrollOffset counts splash frames. After 15 frames the logo is dropped, the HUD images
        // load, and the music prompt follows.
        if(++this.scrollOffset >= 15)
        {
            this.images = null;
            this.scrollOffset = 0;
            this.loadOtherImages();
            this.state = STATE_MUSIC;
            // The engine receives the current Graphics here, before any engine drawing is needed.
            this.engine.graphics = g;
        }
        else
        {
            clearScreen(0x000000);
            g.drawImage(this.images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void clearScreen(int color)
    {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, 240, 320);
    }

    private void loadGameImages()
    {
        this.images = null;
        // Loads 13 overture images: the backdrop at 0, the character at 1, and the overlays at 2
        // to 12 that drawIntroFrame indexes.
        this.images = new Image[13];
        for(byte i = 0; i < this.images.length; i++)
        {
            this.images[i] = this.engine.loadImage(0, i);
        }
    }

    private void drawIntroScene(Graphics g)
    {
        // The backdrop scrolls up until its bottom edge meets the screen bottom, and only then
        // does the character animation run. For an image 440 pixels tall, the target is -120,
        // reached after 60 frames at 2 pixels each.
        if(movieStep > -(this.images[0].getHeight() - 320))
        {
            g.drawImage(this.images[0], 0, movieStep, Graphics.TOP | Graphics.LEFT);
            // Keeps the animation counter at zero during the scroll, so the animation starts from
            // its first frame.
            this.frameCounter = 0;
        }
        else
        {
            g.drawImage(this.images[0], 0, -(this.images[0].getHeight() - 320), Graphics.TOP | Graphics.LEFT);
            this.drawIntroFrame(g, 35, 30, this.frameCounter++);
        }
    }

    private void drawIntroFrame(Graphics g, int x, int y, int step)
    {
        //每帧: {图片索引, x偏移, y偏移}
        short[][][] frameDefs = new short[][][]
        {
            {{11, 85, 46}},
            {{12, 85, 46}},
            {{1, 85, 46}},
            {{1, 85, 46}, {2, 96, 79}},
            {{1, 85, 46}, {3, 93, 54}},
            {{1, 85, 46}, {4, 92, 10}},
            {{1, 85, 46}, {5, 92, 2}},
            {{1, 85, 46}, {6, 93, -2}},
            {{1, 85, 46}},
            {{1, 85, 46}, {7, 92, 0}},
            {{1, 85, 46}, {8, 92, 0}},
            {{1, 85, 46}, {3, 92, 0}},
            {{1, 85, 46}, {2, 92, 0}},
            {{1, 85, 46}, {9, 92, 20}},
            {{1, 85, 46}, {10, 92, 35}},
            {{1, 85, 46}}
        };
        byte index = (byte)step;
        // After 16 animation frames the overture ends: the default record is reloaded and the
        // engine leaves the screen.
        if(index >= frameDefs.length)
        {
            this.engine.loadBytes(this.engine.defaultRecord, BattleScreen.SAVE_BASE + 12);
            this.engine.leaveLevel();
            return;
        }
        else
        {
            for(byte i = 0; i < frameDefs[index].length; i++)
            {
                g.drawImage(this.images[frameDefs[index][i][0]], x + frameDefs[index][i][1],
                y + frameDefs[index][i][2], Graphics.HCENTER | Graphics.VCENTER);
            }
            frameDefs = null;
            return;
        }
    }

    private void drawIntroCharacter(Graphics g, int x, int y, int step)
    {
        short[][] offsets = new short[][]
        {
                {96, 79},
                {93, 54},
                {92, 10},
                {92, 2},
                {93, -2}
        };
        g.drawImage(this.images[1], x + 85, y + 46, Graphics.HCENTER | Graphics.VCENTER);
        // Steps 0 to 4 add overlays images[2] to images[6] at their offsets; later steps show only
        // the body.
        if(step < offsets.length)
        {
            g.drawImage(this.images[step + 2], x + offsets[step][0], y + offsets[step][1],
            Graphics.HCENTER | Graphics.VCENTER);
        }
        offsets = null;
    }

    private void scrollMovie()
    {
        // Moves 2 pixels per frame until the exact target offset is reached, which assumes the
        // image height minus 320 is even.
        if(this.movieStep != -(this.images[0].getHeight() - 320))
        {
            movieStep -= 2;
        }
    }

    public void drawProgressPanel(Graphics g, boolean validSlot, boolean isSaving)
    {
        // The upper box holds hero icons with their levels, centred around a line one text height
        // above mid-screen.
        short panelY = (short)(160 - this.lineHeight);
        this.engine.drawBox(72, panelY - 40 - this.lineHeight - 8, 96, this.lineHeight + 8, 0x32D2EF,
        0x0A5376, 0x000507);
        this.engine.drawText(isSaving ? "储存进度" : "读取进度", 240 - 4 * this.cjkCharWidth >> 1,
        panelY - 40 - this.lineHeight - 4, 0, 4);
        this.engine.drawBox(6, panelY - 35, 228, 30 + this.lineHeight + 10, 0x32D2EF, 0x0A5376, 0x000507);
        for(byte i = 0; i < this.engine.heroCount; i++)
        {
            // Icons are spread evenly across the width. With 3 heroes, 240 / 4 = 60 gives centres
            // at 60, 120 and 180.
            g.drawImage(this.engine.iconImages[i], 240 / (this.engine.heroCount + 1) * (i + 1), panelY - 2,
            Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xD4F0FF);
            g.drawString(this.engine.heroStatus[i][0] + "级", 240 / (this.engine.heroCount + 1) * (i + 1),
            panelY + 2, Graphics.HCENTER | Graphics.TOP);
        }
        panelY = (short)(160 + 2 * this.lineHeight - 4);
        this.engine.drawBox(6, 163, 228, 3 * this.lineHeight, 0x32D2EF, 0x0A5376, 0x000507);
        g.setColor(0xD4F0FF);
        // When saving, the location comes from the current map; when loading, from the location
        // byte of the stored record.
        g.drawString("地点： " + (isSaving ? this.engine.hintLines[this.engine.mapScreen.mapId] :
        this.engine.hintLines[this.engine.defaultRecord[0]]), 120, panelY - 4, Graphics.HCENTER |
        Graphics.BOTTOM);
        int currentCash = this.engine.gold;
        if(!isSaving)
        {
            // Rebuilds the stored gold from record bytes 1 to 4, low byte first. For example,
            // bytes 0x10, 0x27, 0, 0 give 0x2710, which is 10000.
            currentCash = (this.engine.defaultRecord[4] & 255) << 24 | (this.engine.defaultRecord[3] & 255) << 16 |
            (this.engine.defaultRecord[2] & 255) << 8 | this.engine.defaultRecord[1] & 255;
        }
        g.drawImage(this.icon, 102, panelY + this.lineHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
        g.setColor(0xFFC300);
        this.engine.drawText("" + currentCash, 102, panelY + this.lineHeight, Graphics.LEFT |
        Graphics.BOTTOM, 2);
        // From progress step 4 of a load, the panel is replaced by a black screen with a loading
        // notice.
        if(this.engine.loadProgress >= 4 && !isSaving)
        {
            this.clearScreen(0);
            g.setColor(0xFFC300);
            g.drawString("载入中...", 120, 160, Graphics.HCENTER | Graphics.TOP);
        }
        if(validSlot)
        {
            g.setColor(0x787878);
            g.fillRoundRect(60, 295, 120, 6, 4, 4);
            g.setColor(0x32D2EF);
            g.drawRoundRect(60, 295, 120, 6, 4, 4);
            g.setColor(0x0A5376);
            // The bar grows 13 pixels per progress step and is capped at 119. Step 5 gives 65
            // pixels, and step 10 would give 130, which is capped.
            g.fillRoundRect(61, 296, this.engine.loadProgress * 13 > 120 ? 119 : this.engine.loadProgress * 13, 5, 4, 4);
        }
    }

    void playTrack(int trackId, boolean restart)
    {
        // Does nothing while music is off or the player is missing. Each track uses its own loop
        // mode from the player's table.
        if (musicOn && music != null)
        {
            this.musicPlaying = music.playTrack(trackId, music.loopModes[trackId], restart);
        }
    }

    void stopMusic()
    {
        if (this.music != null)
        {
        // The player's return value becomes musicPlaying, which the loop passes to advanceLoop.
        this.musicPlaying = this.music.stopPlayer();
        }
    }
}
