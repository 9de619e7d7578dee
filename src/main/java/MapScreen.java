/*
 * Runs the overworld map mode of the game. It loads a map's two tile layers, its NPC, chest and
 * exit tables and its bytecode scripts, walks the player one 20-pixel tile at a time, and draws
 * the map with the field menus (items, equipment, magic, status, save/load, crystal teleport).
 * update() is the per-frame tick: teleport countdown, runScripts(), the actionState machine for
 * dialogue, exits and random encounters, menu work, then tile and NPC animation and
 * stepMovement(); paint() draws by menuState first and actionState second, and keyPressed() routes
 * input the same way. Hero stats, inventory, saved records and drawing helpers live in the shared
 * BattleScreen held in battle. Leaving a map goes through stashSave() so its tables are serialized
 * before the next map's are read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏地图逻辑 控制类
 */

public class MapScreen {

 /**
  * Compared directly against keyCode in keyPressed. Free-roam movement uses moveDir = -keyCode, so
  * the arrow codes -1..-4 become directions 1..4, which index moveOffsets and match moveMode (1
  * up, 2 down, 3 left, 4 right).
  */
 final byte keyUp = -1;
 final byte keyDown = -2;
 final byte keyLeft = -3;
 final byte keyRight = -4;
 final byte keySoftLeft = -6;
 final byte keySoftRight = -7;
 final byte keyFire = -5;
 /**
  * Character codes, not key numbers. When negated for movement, keyDigit5 ('5', 53) becomes -53,
  * which dispatchMove treats as "interact with the tile ahead".
  */
 final byte keyDigit1 = '1';
 final byte keyDigit3 = '3';
 final byte keyDigit5 = '5';
 /**
  * One frame array per npcTable row. loadNpcImages builds it only while it is null, so it must be
  * cleared before a different map's NPCs can get their own images.
  */
 private Image[][] npcImages;
 /**
  * Both decoders read the same raw map data; the object decoder is called with true. Each one's
  * types[] gives a cell's behaviour type and tiles[] its image.
  */
 private TileLayer terrainDecoder;
 private TileLayer objectDecoder;
 // 当前地图宽度，高度。
 private byte mapCols, mapRows;
 /**
  * Index of the first tile column and row on screen, recomputed by drawTerrain and drawUpperLayer
  * on every frame.
  */
 private byte firstCol, firstRow;
 /**
  * Indexed [column][row]. A value of -1 means the cell has no tile on that layer.
  */
 private byte[][] terrainGrid;
 private byte[][] objectGrid;
 private DirectGraphics directGraphics;
 private Graphics graphics;
 /**
  * Player pixel range inside which the camera scrolls with the player. Example for a 30-column
  * map: limitRight = 30*20 - 120 - 10 = 470. Past a limit the camera stays still and the player
  * sprite moves across the screen instead.
  */
 private short limitLeft, limitRight, limitTop, limitBottom;// 可移动的边界
 private byte moveDir;// 输入的方向
 /**
  * Added to map pixel coordinates to get screen coordinates, so it is zero or negative once the
  * map scrolls.
  */
 private int offsetX, offsetY;// 地图偏移
 /**
  * Top-left pixel of the player; dividing by 20 gives the tile, which is how positions are saved
  * and compared with table coordinates.
  */
 private int playerX, playerY;// 角色位置(像素)
 /**
  * Set by tryMove, checkCollision and handleStep before findEntry and getTerrainEvent read them,
  * so those two must only run after one of the setters.
  */
 private byte cellX, cellY;// 检测的格子
 private byte moveMode;// 朝向，上1下2左3右4
 private byte baseFrame;// 角色帧动画基础帧
 private byte lastExitIndex;
 private byte unitFrame;// 角色显示帧
 /**
  * moveOffsets gives 5 pixels per tick, and handleStep sets moveTicks to 4, so one step moves
  * exactly one 20-pixel tile.
  */
 private byte stepX, stepY;// 每帧移动的像素
 private byte animDelay;
 /**
  * A step or turn is in progress while moveProgress < moveTicks. stepMovement parks moveProgress
  * at 100 when idle, and many script and input paths wait for moveProgress >= moveTicks.
  */
 private byte moveTicks;
 private byte idleFrame = 0;
 private byte moveProgress = 100;
 /**
  * Indexed by moveProgress/2, plus 2 when stepToggle is set and plus 4 for the second sprite set.
  * With stepToggle false the four ticks of a step use offsets 1,1,0,0, and with it true 2,2,0,0,
  * so the feet alternate from step to step.
  */
 private byte[] frameOffsets = {1, 0, 2, 0, 0, 1, 0, 1};
 byte lastMapId;
 /**
  * Row index into npcTable, objectTable or eventTable, depending on which interaction set it.
  */
 byte targetIndex;// 与人物交互时的目标
 // 10 结束，11拾物，13战斗，14对话，16菜单
 byte actionState;
 Image[] unitSprites;
 /**
  * Dirty flag per map: 1 means savedBlocks[i] has not yet been written to record 8 + i.
  */
 private byte[] saveFlags;
 /**
  * Two bytes per map. [id*2] > 0 once the map's tables have been stashed, so later loads use
  * savedBlocks; [id*2+1] is a bitmask with one bit per finished script index.
  */
 private byte[] mapStates;
 /**
  * Rows: [0] x, [1] y, [2] direction that triggers the exit, [3] arrival entry in the target map
  * or -1 to go back, [4] target map, [5] 1 to take one automatic step on arrival, 0 for an exit
  * used by walking off the map edge.
  */
 private byte[][] eventTable;// 出口表
 /**
  * Rows: [0] x, [1] y, [2] state (1 means unopened, drawn and blocking; -1 means taken), [3] item
  * id counted from 1, [4] count.
  */
 private byte[][] objectTable;// 宝箱表
 /**
  * Rows: [0] x, [1] y, [2] sprite, [4] mode, [5] name length in chars, then the name at byte 6
  * (two bytes per char), a message length byte and the message. Mode 1 or -2 blocks and can be
  * talked to (-2 has no dialogue), any mode above 0 or -1 is drawn, 3 plays the fade-out, and 0 is
  * hidden and passable.
  */
 private byte[][] npcTable;
 /**
  * Per NPC: [0] nonzero shows the marker bubble over it, [1] animation mode, where -2 means use
  * the sprite's default from battle.spriteFrames.
  */
 private byte[][] npcFlags;
 private byte stepCounter;
 /**
  * Steps still allowed on encounter terrain before a battle starts; re-rolled to 10 + randomInt(6)
  * after each encounter.
  */
 private byte encounterCount = 15;
 /**
  * Each opcode clears it before running; resetScriptState sets it to 1. While it is 1, runScripts
  * runs the same script's next opcode in the same frame, so 0 means the script is waiting.
  */
 private byte continueScript = 0;// 继续执行脚本
 private byte[][] scripts;
 private byte[][] savedStats;
 private byte[] savedFlags;
 /**
  * Scratch registers shared by every script and opcode and cleared by resetScriptState. Only one
  * multi-frame opcode at a time can rely on their values.
  */
 private byte scriptA;// 通用计数器
 private byte scriptB;// 通用计数器
 byte mapId = 0;
 private int scriptCount;
 /**
  * The same array object as scriptState[mapId], so advancing a position here is also what gets
  * saved.
  */
 private short[] scriptPos;// 当前地图各脚本位置
 private short[][] scriptState;// 所有地图的脚本位置
 private StringBuffer[] messageLines;// 每24个字符一行
 /**
  * -1 means no message is open; otherwise it is the index of the 24-char page being shown.
  */
 private byte messageIndex = -1;
 /**
  * Typewriter counter: update adds one char per frame up to the page length.
  */
 private byte charsShown = 0;
 BattleScreen battle;
 Image cursorImage = null;
 private Image[] gaugeFrames = null;
 private Image[] gaugeFills = null;
 private Image portalImage = null;
 private Image itemImage = null;
 private Image[] faceImages = null;
 private boolean flashScreen = false;
 private boolean letterbox = false;
 private boolean shaking = false;// 画面震动
 private boolean showCredits = false;
 private boolean pendingAction = false;
 private boolean subMenuOpen = false;
 boolean loading = false;
 private byte bubbleTimer = 0;
 private byte bubbleAnim = 0;
 private byte bubbleTarget = -1;
 private byte bubbleIcon = 0;
 private byte counter = 0;
 private byte letterboxHeight = 0;
 /**
  * Also used by stepMovement: while it is 1 the player moves without scrolling the map.
  */
 private byte cameraHeld = 0;// 1时镜头不跟随角色
 private byte letterboxStyle = 0;
 private byte pulseValue = 0;
 private byte scriptCounter = 0;
 private byte styleIndex = 0;
 private byte rowIndex = 0;
 private byte heroIndex = 0;
 private byte categoryIndex = 0;
 private byte menuPage = 0;
 private byte magicMode = 0;
 private byte selectedItem = 0;
 boolean newGame = true;
 byte menuState = 0;
 int listScroll = 0;
 int listCursor = 0;
 Image[] tabIcons = null;
 Image fingerImage = null;
 /**
  * -2 means no exit is being taken. takeExit stores the arrival entry index, or -1 to return by
  * the exit that was last used.
  */
 private byte pendingTrigger = -2;
 /**
  * Save-prompt state: script opcode 50 sets -3 (question shown), confirming sets -1 (progress
  * panel shown), declining sets 2.
  */
 byte pendingKey = 0;
 private byte waitState;
 private boolean firstTime = true;
 private byte shakeOffset = 0;
 private boolean overlapFlag = false;// 角色画在npc之后
 byte[] npcFrames;// npc 动画帧
 byte animTick = 0;
 /**
  * NPC that plays one full animation cycle and then returns to its normal mode; -2 means none.
  */
 byte touchedIndex = -2;
 private byte flipMode = -1;
 /**
  * Row 0 is unused; rows 1..4 are the per-tick pixel step for up, down, left and right. tryMove
  * multiplies by 4 to reach the centre of the next tile.
  */
 private byte[][] moveOffsets = {{0, 0}, {0, -5}, {0, 5}, {-5, 0}, {5, 0}};
 boolean stepToggle = false;// 角色帧动画交替
 byte foundIndex;
 private String bubbleText = "";
 private byte[] switchFlags = null;
 private byte[] gaugeLengths = null;
 // 传送点：地图 x y
 private byte[][] teleportTable = {{3, 13, 17}, {5, 16, 19}, {5, 26, 10}, {6, 16, 17}, {7, 28, 21},
   {7, 9, 19}, {8, 25, 15}, {31, 11, 6}, {31, 5, 9}};
 /**
  * Indexes teleportTable and spellUnlocked in parallel; both have nine entries.
  */
 private byte teleportIndex = 0;
 /**
  * Preview deltas for the equipment screen, in label order: left column heroStats[1], [3], [8],
  * [10], right column [4], [5], [6], [7].
  */
 short[] statDelta = {0, 0, 0, 0, 0, 0, 0, 0};
 StringBuffer[] leftStats;
 StringBuffer[] rightStats;
 byte arrowOffset = 0;
 byte arrowDir = 0;
 private byte[] filteredIndices = null;
 private byte effectResult = 0;
 private String[] rowTexts = {"", "", "", ""};
 private boolean areaSpell = false;
 /**
  * Screen offsets of the six system-menu boxes around a centre; ringDeltas holds each box's vector
  * to its next position during the rotation animation.
  */
 private byte[][] ringOffsets = null;
 private byte ringTurn = 0;
 private byte ringText = 0;
 private byte mainIndex = 0;
 private short[][] ringDeltas = null;
 private boolean teleporting = false;
 byte[] spellUnlocked = {0, 0, 0, 0, 0, 0, 0, 0, 0};
 byte pointerIndex = -1;
 byte pointerX = 0;
 byte pointerY = 0;
 /**
  * Serialized tables per map id (npc, npcFlags, object, event), filled by stashSave or read from
  * record 8 + id.
  */
 private byte[][] savedBlocks = new byte[32][];
 private Image[] rotatedTiles;
 /**
  * Indexed by the per-tile transform byte from battle.tileTransforms and passed as the
  * DirectGraphics manipulation argument in drawRotatedTile.
  */
 private final short[] rotations = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
 /**
  * Five animation phases shared by groups of object tile types; getWaveValue picks the group and
  * updateWave advances them.
  */
 private byte[] waveValues = {0, 0, 0, 0, 0};
 private byte waveTick = 0;
 private byte blinkTick = 0;

 public MapScreen(BattleScreen battleScreen) {
  this.battle = battleScreen;
  init();
 }

 /**
  * Order matters: loadHeader sets mapId, the position and scriptState; mapStates and saveFlags
  * must be read before loadTables and loadScripts consult them; loadMapLayers uses the position
  * from the header to centre the camera.
  */
 public void init() {
  battle.recordIO(1, null, 4);
  loadHeader();
  encounterCount = (byte) (10 + BattleScreen.randomInt(6));
  mapStates = battle.recordIO(7, null, 1);
  saveFlags = battle.recordIO(1, null, 1);
  // Pre-reads each map block that is marked dirty but not yet held in memory, so later saves and
  // loads find it in savedBlocks.
  for(byte i = 0; i < saveFlags.length; i++) {
   if(saveFlags[i] == 1 && savedBlocks[i] == null) {
    savedBlocks[i] = battle.recordIO(8 + i, null, 1);
   }
  }

  System.gc();

  loadUnitSprites();

  loadTables();

  loadMapLayers();

  loadScripts();

  loadRotatedTiles();

  loadMapAssets(mapId);

  loadFaces();
  if(null == portalImage) {
   portalImage = battle.host.loadImage("/other/chuansong.png");
  }
 }

 private void loadFaces() {
  if(null == faceImages) {
   faceImages = new Image[5];
   for(byte i = 0; i < faceImages.length; i++) {
    faceImages[i] = battle.host.loadImage("/face/" + i + ".png");
   }
  }
 }

 /**
  * Does nothing if sprites are loaded, so switching sprite sets needs unitSprites set to null
  * first (opcode -43 does this). battle.counters[0] chooses the set: 0 gives 15 frames of 16x25, 1
  * gives 9 frames of 27x16, and any other value leaves the array null, which drawPlayer avoids by
  * drawing only when counters[0] < 2.
  */
 void loadUnitSprites() {
  if(null != unitSprites) return;
  if(battle.counters[0] == 0) {
   Image image = battle.loadImage(1, 5);
   unitSprites = new Image[15];
   for(byte i = 0; i < unitSprites.length; i++) {
    unitSprites[i] = battle.sliceFrame(image, i, 16, 25, 0);
   }
  } else if(battle.counters[0] == 1) {
   Image image = battle.loadImage(1, 4);
   unitSprites = new Image[9];
   for(byte i = 0; i < unitSprites.length; i++) {
    unitSprites[i] = battle.sliceFrame(image, i, 27, 16, 0);
   }
  }
 }

 // 存档头：地图 x y 朝向 帧 上个地图 出口
 private void loadHeader() {
  byte[] header = battle.recordIO(2, null, 1);
  // A first byte of -1 means no saved header. A default header is written, an empty 34-entry
  // script-position table is stored, and the letterbox starts fully closed for the opening.
  if(header[0] == -1) {
   byte[] fresh = {3, 15, 16, 2, 0, 1, 2, 0, 0, 0, 0};
   header = fresh;
   battle.recordIO(2, fresh, 2);
   scriptState = new short[34][];
   battle.recordIO(3, writeShortTable(scriptState), 2);
   letterbox = true;
   letterboxHeight = (byte) ((4 + getLineHeight()) << 1);
  } else {
   scriptState = readShortTable();
   newGame = false;
  }
  mapId = header[0];
  // Saved coordinates are tiles; multiplying by 20 gives pixels.
  playerX = header[1] * 20;
  playerY = header[2] * 20;
  lastMapId = header[5];
  lastExitIndex = header[6];
  moveMode = header[3];
  baseFrame = header[4];
  // Recomputes baseFrame from moveMode, replacing header[4].
  resetMoveParams();
 }

 /**
  * Writes the same seven-field layout that loadHeader reads; the position is stored as the tile
  * containing the player's top-left pixel.
  */
 private void buildHeader() {
  byte[] header = new byte[7];
  header[0] = mapId;
  header[1] = (byte) (playerX / 20);
  header[2] = (byte) (playerY / 20);
  header[3] = moveMode;
  header[4] = baseFrame;
  header[5] = lastMapId;
  header[6] = lastExitIndex;
  battle.recordIO(2, header, 2);
 }

 void saveState() {
  buildHeader();
  // Stashes the current map first so that its latest tables are among the dirty blocks written by
  // the loop.
  stashSave();
  // mapStates holds two bytes per map, so half its length is the number of maps.
  for(int i = 0; i < mapStates.length / 2; i++) {
   if(saveFlags[i] == 1) {
    saveFlags[i] = 0;
    battle.recordIO(8 + i, savedBlocks[i], 2);
   }
  }
  battle.recordIO(7, mapStates, 2);
  battle.recordIO(3, writeShortTable(scriptState), 2);
  battle.recordIO(1, saveFlags, 2);
  battle.recordIO(1, null, 4);
 }

 /**
  * Entry format: one leading byte that is skipped, then a run of entries, each a big-endian 2-byte
  * length followed by that many bytes. For table = 2, two entries are skipped and the third is
  * copied out.
  */
 private byte[] readEntry(byte[] in, int table) {
  int pos = 1;
  for(int i = 0; i < table; i++) {
   int item = (in[pos++] & 0xff) << 8 | in[pos++] & 0xff;
   pos += item;
  }
  byte[] out = new byte[(in[pos++] & 0xff) << 8 | in[pos++] & 0xff];
  System.arraycopy(in, pos, out, 0, out.length);
  return out;
 }

 private void loadScripts() {
  byte[] data = readEntry(battle.readDataFile(1), mapId);
  int offset = 0;
  // An entry of exactly one byte means the map has no scripts.
  if(data.length == 1) {
   scriptCount = 0;
   return;
  }
  scriptCount = data[offset++];
  // A map never stashed starts every script at position 0, and that fresh array replaces whatever
  // scriptState held for the map. A stashed map keeps its stored positions, and every script whose
  // finished bit is set is pushed to 24224.
  if(mapStates[mapId * 2] <= 0) {
   scriptPos = new short[scriptCount];
   scriptState[mapId] = scriptPos;
   mapStates[mapId * 2 + 1] = 0;
  } else {
   for(int state = 0; state < scriptState[mapId].length; state++) {
    if((mapStates[mapId * 2 + 1] & 1 << state) != 0) {
     scriptState[mapId][state] = 24224;// 已执行完的脚本
    }
   }
   scriptPos = scriptState[mapId];
  }
  scripts = new byte[scriptCount][];
  for(int i = 0; i < scriptCount; i++) {
   // Each script is stored as a big-endian 2-byte length followed by its bytes.
   short len = (short) (data[offset++] << 8 | data[offset++] & 0xff);
   // A script is loaded only when its saved position is still below its length; otherwise its slot
   // stays null and runScripts skips it.
   if(scriptPos[i] < len) {
    scripts[i] = new byte[len];
    System.arraycopy(data, offset, scripts[i], 0, scripts[i].length);
   }
   offset += len;
  }
 }

 // 读地图状态及事件表
 private void loadTables() {
  // battle.readPos is the shared cursor that every readTable call advances, so it must start at 0
  // and the tables must be read in the order serialize writes them.
  battle.readPos = 0;
  byte[] data;
  int tableType;
  if(mapStates[mapId * 2] <= 0) {
   data = readEntry(battle.readDataFile(0), mapId);
   tableType = 1;
  } else {
   if(savedBlocks[mapId] == null) {
    savedBlocks[mapId] = battle.recordIO(8 + mapId, null, 1);
   }
   data = savedBlocks[mapId];
   tableType = 0;
  }
  npcTable = readTable(data, npcTable);
  if(tableType == 0) {
   npcFlags = readTable(data, npcFlags);
  } else {
   npcFlags = null;
   npcFlags = new byte[npcTable.length][2];
   for(byte row = (byte) (npcTable.length - 1); row > -1; row--) {
    npcFlags[row][0] = 0;
    npcFlags[row][1] = -2;
   }
  }
  objectTable = readTable(data, objectTable);
  eventTable = readTable(data, eventTable);
  // Does nothing unless npcImages was released, because loadNpcImages checks for null.
  loadNpcImages();
 }

 /**
  * Reads a count byte, then for each row a length byte and that many bytes. For a stashed map, 100
  * is added back to the length: a 30-byte row was written as 30 - 100 = -70, whose low 8 bits read
  * back as the signed byte -70, and -70 + 100 = 30.
  */
 private byte[][] readTable(byte[] in, byte[][] unused) {
  byte[][] out = new byte[in[battle.readPos++]][];
  int extra = 0;
  // 存档中的长度减去了100
  if(mapStates[mapId * 2] > 0) {
   extra = 100;
  }
  for(int j = 0; j < out.length; j++) {
   out[j] = new byte[in[battle.readPos++] + extra];
   int num = 0;
   while(num < out[j].length) {
    out[j][num] = in[battle.readPos];
    num++;
    battle.readPos++;
   }
  }
  return out;
 }

 /**
  * Serializes the current map's tables into its slot, marks the map as stashed so the next load
  * takes tables and script positions from there, and flags it dirty for saveState.
  */
 private void stashSave() {
  savedBlocks[mapId] = null;
  savedBlocks[mapId] = serialize();
  mapStates[mapId * 2] = 1;
  saveFlags[mapId] = 1;
 }

 void loadMapLayers() {
  // Reloads only when both decoders were released, which releaseImages and releaseSomeImages do.
  if(terrainDecoder != null && objectDecoder != null) return;
  terrainDecoder = new TileLayer(this);
  objectDecoder = new TileLayer(this);
  byte[] raw = battle.loadMapData("1", mapId);
  battle.readPos = 0;
  mapCols = raw[battle.readPos++];
  mapRows = raw[battle.readPos++];
  terrainGrid = terrainDecoder.decode(raw, mapCols, mapRows, false);
  objectGrid = objectDecoder.decode(raw, mapCols, mapRows, true);
  // The camera view is 12 tiles across with a 6-tile margin and 240 pixels, and 17 tiles down with
  // an 8-tile margin and 320 pixels.
  offsetX = centerOffset(playerX / 20, mapCols, 12, 6, 240, 20);
  offsetY = centerOffset(playerY / 20, mapRows, 17, 8, 320, 20);
  limitLeft = 110;
  limitRight = (short) (mapCols * 20 - 120 - 10);
  limitTop = 150;
  limitBottom = (short) (mapRows * 20 - 160 - 10);
 }

 /**
  * Updates mapId, lastMapId and lastExitIndex for the exit in targetIndex. It returns the arrival
  * entry index in the target map, or -1 when the exit goes back to the previous map.
  */
 private byte takeExit(byte[][] table) {
  byte result;
  if(table[targetIndex][3] == -1) {
   byte previous = mapId;
   mapId = lastMapId;
   lastMapId = previous;
   lastExitIndex = targetIndex;
   result = -1;
  } else {
   byte previous = mapId;
   mapId = table[targetIndex][4];
   lastMapId = previous;
   lastExitIndex = targetIndex;
   result = table[targetIndex][3];
  }
  return result;
 }

 private void resetSaveFlag() {
  stashSave();
  saveFlags[mapId] = 1;
  battle.recordIO(1, saveFlags, 2);
 }

 private void clearKeyState() {
  GameCanvas.keyDown = false;
 }

 /**
  * Runs inside one update while paint shows the blinds, with setLoadStep marking progress. The
  * current map is stashed before its tables are replaced, and the new tables must be loaded before
  * setPlayerCell reads the new eventTable.
  */
 private void changeMap() {
  clearKeyState();
  battle.setLoadStep(1);
  resetSaveFlag();
  // Captured before takeExit overwrites lastExitIndex. On a return exit it is the entry we arrived
  // by, so the player reappears at the exit used to come here.
  byte exitIndex = lastExitIndex;
  battle.setLoadStep(2);
  if(pendingTrigger == -2) {
   pendingTrigger = takeExit(eventTable);
  }
  battle.setLoadStep(4);
  battle.releaseLevel();
  loadTables();
  battle.setLoadStep(6);
  if(pendingTrigger == -1) {
   pendingTrigger = exitIndex;
  }
  battle.setLoadStep(8);
  setPlayerCell(pendingTrigger, eventTable);
  resetMoveParams();
  battle.setLoadStep(10);
  loadScripts();
  battle.setLoadStep(12);
  loadMapAssets(mapId);
  battle.setLoadStep(16);
  loadMapLayers();
  battle.loadDelay = 10;
  // An arrival entry with flag [5] set takes one step in the facing direction, moving the player
  // off the exit cell.
  if(eventTable[pendingTrigger][5] == 1) {
   moveDir = moveMode;
   dispatchMove();
  }
  actionState = 0;
  battle.progress = 0;
  if(battle.host.music != null) {
   battle.host.music.lastTrack = -1;
  }
  playMapMusic();
  pendingTrigger = -2;
 }

 /**
  * Chooses the map track: 1 for maps 3, 31 and 5..7; 5 for maps 1, 2 and 26; 4 for maps 0, 18, 27,
  * 30 and 9..13; 6 for the rest. When music is off, savedTrack is left unchanged and still passed
  * to playTrack.
  */
 void playMapMusic() {
  if(battle.host.musicOn) {
   battle.host.savedTrack = 6;
   if(mapId != 3 && mapId != 31 && (mapId <= 4 || mapId >= 8)) {
    if(mapId != 1 && mapId != 2 && mapId != 26) {
     if(mapId == 0 || mapId == 18 || mapId == 27 || mapId == 30 || mapId > 8 && mapId < 14) {
      battle.host.savedTrack = 4;
     }
    } else {
     battle.host.savedTrack = 5;
    }
   } else {
    battle.host.savedTrack = 1;
   }
  }
  battle.host.playTrack(battle.host.savedTrack, true);
 }

 /**
  * Places the player on the entry's tile facing away from its trigger direction. The formula swaps
  * 1<->2 and 3<->4: for [2] = 1, (0/2)*2 + 1 + 1 = 2; for [2] = 4, (3/2)*2 + 1 + 0 = 3.
  */
 private void setPlayerCell(byte mode, byte[][] table) {
  moveMode = (byte) ((table[mode][2] - 1) / 2 * 2 + 1 + table[mode][2] % 2);
  playerX = table[mode][0] * 20;
  playerY = table[mode][1] * 20;
 }

 /**
  * Returns the pixel offset that centres tile mapPos, clamped to the map edges. A 10-column map
  * (no wider than 12) is centred: (240 - 200) >> 1 = 20. On a 30-column map, tile 3 gives 0, tile
  * 25 gives 240 - 600 = -360, and tile 10 gives 120 - 200 - 10 = -90.
  */
 private int centerOffset(int mapPos, int mapDim, int camTilesW, int safeMargin, int camPixW, int tileSize) {
  int result;
  if(mapDim <= camTilesW) {
   result = camPixW - tileSize * mapDim >> 1;
  } else if(mapPos + 1 <= safeMargin) {
   result = 0;
  } else if(mapPos >= mapDim - safeMargin) {
   result = camPixW - mapDim * tileSize;
  } else {
   result = camPixW / 2 - mapPos * tileSize - tileSize / 2;
  }
  return result;
 }

 /**
  * Finishes an opcode: clears the scratch registers and wait state, frees actionState, and sets
  * continueScript so the next opcode runs in the same frame.
  */
 private void resetScriptState() {
  scriptA = 0;
  scriptB = 0;
  waitState = 0;
  continueScript = 1;
  actionState = 0;
 }

 /**
  * Byte layout of each opcode: the opcode at pos, an operand length at pos + 1 (used by the skip,
  * battle, move and NPC-mode opcodes), operands from pos + 2. Scripts run in index order each
  * frame; each one runs until an opcode leaves continueScript at 0, which makes it wait until next
  * frame. A script that passes its end is dropped and its bit set in mapStates so it stays
  * finished after reloads.
  */
 private void runScripts() {
  for(int script = 0; scripts != null && script < scripts.length; script++) {
   if(scripts[script] != null && scriptPos[script] < scripts[script].length) {
    do {
     continueScript = 0;
     if(scriptPos[script] >= scripts[script].length) {
      scripts[script] = null;
      mapStates[mapId * 2 + 1] |= 1 << script;
      break;
     }
     switch(scripts[script][scriptPos[script]]) {
      // Plays one animation cycle on an NPC (operand counted from 1).
      case -123:
       touchedIndex = (byte) (scripts[script][scriptPos[script] + 2] - 1);
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -110:
       battle.partySize = scripts[script][scriptPos[script] + 2];
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Waits until the player talks to the given NPC. It advances without resetScriptState, so
      // actionState stays 2 and update still opens that NPC's dialogue.
      case -100:
       if(actionState == 2 && targetIndex == scripts[script][scriptPos[script] + 2] - 1) {
        scriptPos[script] += 3;
        continueScript = 1;
       }
       break;
      case -90:
       // addItem takes the item id counted from 0 and awardItem counted from 1; both use the same
       // operand.
       battle.addItem(0, scripts[script][scriptPos[script] + 2] - 1, scripts[script][scriptPos[script] + 3]);
       battle.awardItem(scripts[script][scriptPos[script] + 2], scripts[script][scriptPos[script] + 3]);
       scriptPos[script] += 4;
       resetScriptState();
       break;
      case -84:
       battle.rateScale = scripts[script][scriptPos[script] + 2];
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Unlocks a teleport crystal (spellUnlocked index, value) and locks input for the rest of
      // the frame.
      case -83:
       actionState = 10;
       spellUnlocked[scripts[script][scriptPos[script] + 2]] = scripts[script][scriptPos[script] + 3];
       scriptPos[script] += 4;
       resetScriptState();
       break;
      // Animates the letterbox over 16 frames. Mode 1 grows it to counter*4 capped at ((4 +
      // lineHeight) << 1), for example 40 with a 16-pixel line; mode 0 shrinks it by counter*3 per
      // frame down to 0. Operand 2 = 1 shows the loading screen during the animation.
      case -82:
       actionState = 10;
       if(scripts[script][scriptPos[script] + 2] == 1) {
        loading = true;
       }
       if(counter < 16) {
        letterbox = true;
        if(scripts[script][scriptPos[script] + 3] == 1) {
         letterboxHeight = (byte) (counter * 4);
         if(counter * 4 > (byte) ((4 + getLineHeight()) << 1)) {
          letterboxHeight = (byte) ((4 + getLineHeight()) << 1);
         }
        } else if(scripts[script][scriptPos[script] + 3] == 0) {
         letterboxHeight -= (byte) (counter * 3);
         if(letterboxHeight < 0) {
          letterboxHeight = 0;
         }
        }
        counter++;
        break;
       }
       if(scripts[script][scriptPos[script] + 3] == 0) {
        letterbox = false;
        letterboxHeight = 0;
       }
       scriptPos[script] += 4;
       resetScriptState();
       counter = 0;
       loading = false;
       break;
      // Toggles every switch except one chosen by the mode. For example mode 0 keeps switch 2 and
      // flips 0, 1 and 3; mode 2 keeps switch 0.
      case -81:
       actionState = 10;
       flipMode = scripts[script][scriptPos[script] + 2];
       for(int i = (byte) (switchFlags.length - 1); i >= 0; i--) {
        if((flipMode != 0 || i != 2) && (flipMode != 1 || i != 3) && (flipMode != 2 || i != 0)
          && (flipMode != 3 || i != 1)) {
         switchFlags[i] ^= 1;
        }
       }
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Waits until script operand 3 of map operand 2 has its finished bit set.
      case -80:
       if((mapStates[scripts[script][scriptPos[script] + 2] * 2 + 1] & 1 << scripts[script][scriptPos[script] + 3]) != 0) {
        scriptPos[script] += 4;
        continueScript = 1;
       }
       break;
      case -79:
       if(allSwitchesOn()) {
        scriptPos[script] += 3;
        resetScriptState();
       }
       break;
      // Mode 1 closes the letterbox 2 pixels per frame and moves on when it reaches 0; mode 2
      // opens it 2 pixels per frame to the full height, then moves on.
      case -78:
       if(scripts[script][scriptPos[script] + 2] == 1) {
        actionState = 10;
        letterboxHeight -= 2;
        if(letterboxHeight == 0) {
         letterbox = false;
         scriptCounter = 0;
         scriptPos[script] += 3;
         resetScriptState();
        }
        break;
       }
       if(scripts[script][scriptPos[script] + 2] == 2) {
        letterbox = true;
        if(letterbox && letterboxHeight < ((4 + getLineHeight()) << 1)) {
         letterboxHeight += 2;
        }
        if(scriptCounter > 0) {
         scriptCounter--;
        }
        if(letterboxHeight >= ((4 + getLineHeight()) << 1)) {
         actionState = 10;
         scriptPos[script] += 3;
         scriptCounter = 0;
         resetScriptState();
         loading = false;
        }
       }
       break;
      case -77:
       scriptA = scripts[script][scriptPos[script] + 2];
       if(scriptA == 0) {
        showCredits = false;
       } else if(scriptA == 1) {
        showCredits = true;
       }
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -74:
       battle.counters[1] = scripts[script][scriptPos[script] + 2];
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Waits the given number of frames while input is locked.
      case -72:
       actionState = 10;
       if(++scriptCounter == scripts[script][scriptPos[script] + 2]) {
        scriptCounter = 0;
        scriptPos[script] += 3;
        resetScriptState();
       }
       break;
      // Shake mode 1 lasts operand 3 frames, mode 2 starts an unending shake and moves on, mode 3
      // stops it. Mode 3 does not call resetScriptState, so the next opcode runs next frame.
      case -71:
       actionState = 10;
       if(scripts[script][scriptPos[script] + 2] == 1) {
        shaking = true;
        if(shaking) {
         counter++;
         if(counter == scripts[script][scriptPos[script] + 3]) {
          shaking = false;
          scriptPos[script] += 4;
          counter = 0;
          resetScriptState();
         }
        }
        break;
       }
       if(scripts[script][scriptPos[script] + 2] == 2) {
        shaking = true;
        scriptPos[script] += 4;
        resetScriptState();
        break;
       }
       if(scripts[script][scriptPos[script] + 2] == 3) {
        shaking = false;
        scriptPos[script] += 4;
        counter = 0;
       }
       break;
      // Waits until no chest on this map is unopened.
      case -68:
       scriptA = 0;
       for(int row = 0; row < objectTable.length; row++) {
        if(objectTable[row][2] == 1) {
         scriptA = 1;
         break;
        }
       }
       if(scriptA == 0) {
        scriptPos[script] += 3;
        resetScriptState();
       }
       break;
      // Waits until the player's tile is inside the rectangle from (operand 2, operand 3) to
      // (operand 4, operand 5), inclusive.
      case -60:
       scriptA = (byte) (playerX / 20);
       scriptB = (byte) (playerY / 20);
       if(scriptA >= scripts[script][scriptPos[script] + 2] && scriptA <= scripts[script][scriptPos[script] + 4]
         && scriptB >= scripts[script][scriptPos[script] + 3] && scriptB <= scripts[script][scriptPos[script] + 5]) {
        clearKeyState();
        scriptPos[script] += 6;
        resetScriptState();
       }
       break;
      // battle.mapEffect is -2 when idle. This opcode starts effect operand 2 at tile (operand 3,
      // operand 4); paint sets it to -1 when the last frame has drawn, and the opcode then resets
      // it to -2 and moves on.
      case -55:
       if(battle.mapEffect == -2) {
        actionState = 10;
        battle.effectFrame = 0;
        battle.mapEffect = scripts[script][scriptPos[script] + 2];
        battle.effectX = scripts[script][scriptPos[script] + 3];
        battle.effectY = scripts[script][scriptPos[script] + 4];
        break;
       }
       if(battle.mapEffect == -1) {
        battle.mapEffect = -2;
        scriptPos[script] += 5;
        resetScriptState();
       }
       break;
      case -54:
       spellUnlocked[scripts[script][scriptPos[script] + 2]] = scripts[script][scriptPos[script] + 3];
       scriptPos[script] += 4;
       resetScriptState();
       break;
      // Re-arms script operand 3 on map operand 2: clears its finished bit and stores position 0.
      // On the current map the same array is scriptPos.
      case -53:
       scriptA = scripts[script][scriptPos[script] + 2];
       scriptB = scripts[script][scriptPos[script] + 3];
       if((mapStates[scriptA * 2 + 1] & 1 << scriptB) != 0) {
        mapStates[scriptA * 2 + 1] ^= 1 << scriptB;
       }
       scriptState[scriptA][scriptB] = 0;
       scriptPos[script] += 4;
       waitState = 0;
       continueScript = 1;
       actionState = 0;
       if(scriptA == mapId) {
        scriptPos[scriptB] = 0;
       }
       scriptB = 0;
       scriptA = 0;
       break;
      // Fixed single-enemy battle. Maps 3, 17, 28 and 29 use scene 3 and map 4 uses scene 1. The
      // current map is remembered in returnMap and mapId becomes 32 while fighting; the operand
      // length skips the enemy list.
      case -50:
       for(int i = 0; i < battle.enemyFlags.length; i++) {
        battle.enemyFlags[i] = 0;
       }
       battle.encounterSize = 1;
       battle.encounter = null;
       battle.encounter = new byte[battle.encounterSize];
       if(mapId != 3 && mapId != 17 && mapId != 28 && mapId != 29) {
        if(mapId == 4) {
         battle.battleScene = 1;
        }
       } else {
        battle.battleScene = 3;
       }
       battle.returnMap = mapId;
       mapId = 32;
       for(int i = 0; i < battle.encounterSize; i++) {
        battle.encounter[i] = scripts[script][scriptPos[script] + 2 + i * 2];
       }
       loading = false;
       System.gc();
       battle.prepareBattle();
       battle.startBattle();
       scriptPos[script] += 2 + scripts[script][scriptPos[script] + 1];
       break;
      // Operand 1 ends the map mode, sending the host back to its new-game state with sprite set
      // 0.
      case -49:
       actionState = 10;
       if(scripts[script][scriptPos[script] + 2] == 1) {
        battle.host.state = GameCanvas.STATE_NEWGAME;
        battle.host.frameCounter = 0;
        battle.host.savedTrack = 0;
        battle.host.images = null;
        showCredits = false;
        battle.counters[0] = 0;
       }
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Walks the player one step per finished move toward the target tile and moves on once the
      // player stands there idle.
      case -47:
       actionState = 10;
       if(tryStepTo(scripts[script][scriptPos[script] + 2], scripts[script][scriptPos[script] + 3])) {
        scriptPos[script] += 4;
        resetScriptState();
       }
       break;
      case -46:
       if(scripts[script][scriptPos[script] + 2] == 0) {
        newGame = true;
       } else {
        newGame = false;
       }
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -45:
       npcFlags[scripts[script][scriptPos[script] + 2] - 1][0] = scripts[script][scriptPos[script] + 3];
       scriptPos[script] += 4;
       resetScriptState();
       break;
      // Moves the player within the map to a tile and recentres the camera at once; setting
      // moveProgress to 100 cancels any step in progress.
      case -44:
       actionState = 10;
       playerX = scripts[script][scriptPos[script] + 2] * 20;
       playerY = scripts[script][scriptPos[script] + 3] * 20;
       moveProgress = 100;
       offsetX = centerOffset(playerX / 20, mapCols, 12, 6, 240, 20);
       offsetY = centerOffset(playerY / 20, mapRows, 17, 8, 320, 20);
       scriptPos[script] += 5;
       resetScriptState();
       break;
      // Changes the player sprite set, forcing a reload because loadUnitSprites skips loaded
      // sprites.
      case -43:
       actionState = 10;
       battle.counters[0] = scripts[script][scriptPos[script] + 2];
       unitSprites = null;
       loadUnitSprites();
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -42:
       battle.itemTab = scripts[script][scriptPos[script] + 2];
       battle.shopCursor = 0;
       openShop();
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -41:
       battle.leaveShop();
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Skips this opcode and its operands using the length byte.
      case -39:
       scriptPos[script] += 2 + scripts[script][scriptPos[script] + 1];
       resetScriptState();
       break;
      // Sets an NPC's mode byte [4], for example 0 to hide it or 1 to make it talkable.
      case -38:
       actionState = 10;
       scriptA = (byte) (scripts[script][scriptPos[script] + 2] - 1);
       scriptB = scripts[script][scriptPos[script] + 3];
       npcTable[scriptA][4] = scriptB;
       scriptPos[script] += scripts[script][scriptPos[script] + 1] + 2;
       resetScriptState();
       break;
      // letterboxStyle 0 draws the dialogue box background; other values draw only the text and a
      // plainer name tag.
      case -36:
       letterboxStyle = scripts[script][scriptPos[script] + 2];
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -31:
       battle.host.savedTrack = scripts[script][scriptPos[script] + 2];
       battle.host.playTrack(scripts[script][scriptPos[script] + 2], false);
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -30:
       battle.openPurchase(scripts[script][scriptPos[script] + 2], true);
       scriptPos[script] += 3;
       resetScriptState();
       break;
      // Challenge battle: switches mapId to operand 2 and fills operand 4 slots, all with enemy
      // operand 3.
      case -29:
       battle.returnMap = mapId;
       battle.challenge = true;
       mapId = scripts[script][scriptPos[script] + 2];
       battle.encounterSize = scripts[script][scriptPos[script] + 4];
       battle.clearAutoMode();
       battle.encounter = null;
       battle.encounter = new byte[battle.encounterSize];
       for(int row = (byte) (battle.encounter.length - 1); row >= 0; row--) {
        battle.encounter[row] = scripts[script][scriptPos[script] + 3];
       }
       System.gc();
       battle.startBattle();
       scriptPos[script] += 5;
       break;
      // Shows a face bubble for 20 frames. Operand 0 gives bubbleTarget -1, which drawBubble puts
      // over the player.
      case -28:
       bubbleTarget = (byte) (scripts[script][scriptPos[script] + 2] - 1);
       bubbleIcon = scripts[script][scriptPos[script] + 3];
       actionState = 10;
       bubbleTimer = 20;
       scriptPos[script] += 4;
       resetScriptState();
       break;
      // Flashes for operand*2 frames, toggling every second frame. For operand 3, counter 2 and 4
      // toggle the flash and at 6 the opcode ends with the flash off.
      case -27:
       actionState = 10;
       if(++counter < scripts[script][scriptPos[script] + 2] * 2) {
        if(counter % 2 == 0) {
         flashScreen = !flashScreen;
        }
        break;
       }
       scriptPos[script] += 3;
       resetScriptState();
       counter = 0;
       flashScreen = false;
       break;
      // The cursor image is loaded only the first time, so later pointer opcodes reuse it whatever
      // their index.
      case -25:
       pointerIndex = scripts[script][scriptPos[script] + 2];
       if(cursorImage == null) {
        cursorImage = getItemIcon(pointerIndex, 0);
       }
       actionState = 10;
       pointerX = scripts[script][scriptPos[script] + 3];
       pointerY = scripts[script][scriptPos[script] + 4];
       scriptPos[script] += 5;
       resetScriptState();
       break;
      // Marks this script finished before the jump, because enterMapAt reloads the target map's
      // scripts and this one is never run again.
      case -24: {
       actionState = 10;
       byte targetMap = scripts[script][scriptPos[script] + 2];
       byte targetX = scripts[script][scriptPos[script] + 3];
       byte targetY = scripts[script][scriptPos[script] + 4];
       byte targetDirection = scripts[script][scriptPos[script] + 5];
       mapStates[mapId * 2 + 1] |= 1 << script;
       scriptPos[script] += 6;
       enterMapAt(targetMap, targetX, targetY, targetDirection);
       break;
      }
      // Operand 2 is the NPC, operand 3 = 1 targets the player, operand 4 is cameraHeld. The
      // camera moves 4 pixels per frame per axis toward the target's centred offset. With
      // cameraHeld 1 the player instead walks operand 6 steps in direction operand 5 while the
      // camera does not follow, and the opcode ends when scriptB reaches that count.
      case -23: {
       // 镜头移向角色或npc
       actionState = 10;
       cameraHeld = scripts[script][scriptPos[script] + 4];
       int targetX;
       int targetY;
       if(scripts[script][scriptPos[script] + 3] == 1) {
        targetX = playerX / 20;
        targetY = playerY / 20;
       } else {
        targetX = npcTable[scripts[script][scriptPos[script] + 2] - 1][0];
        targetY = npcTable[scripts[script][scriptPos[script] + 2] - 1][1];
       }
       actionState = 10;
       int speed = 4;
       int dx = centerOffset(targetX, mapCols, 12, 6, 240, 20) - offsetX;
       int dy = centerOffset(targetY, mapRows, 17, 8, 320, 20) - offsetY;
       if(cameraHeld == 0 && battle.abs(dy) < speed && battle.abs(dx) < speed) {
        scriptPos[script] += 7;
        resetScriptState();
        break;
       }
       if(cameraHeld == 1 && scriptB == scripts[script][scriptPos[script] + 6]) {
        scriptPos[script] += 7;
        resetScriptState();
        cameraHeld = 0;
        break;
       }
       actionState = 10;
       if(battle.abs(dx) >= speed) {
        offsetX += dx / battle.abs(dx) * speed;
       }
       if(battle.abs(dy) >= speed) {
        offsetY += dy / battle.abs(dy) * speed;
       }
       if(moveProgress >= moveTicks) {
        actionState = 10;
        if(scriptB < scripts[script][scriptPos[script] + 6]) {
         scriptB++;
         moveDir = scripts[script][scriptPos[script] + 5];
         dispatchMove();
        }
       }
       break;
      }
      // Marks script operand 3 of map operand 2 as finished, including its stored position.
      case -20:
       scriptA = scripts[script][scriptPos[script] + 2];
       scriptB = scripts[script][scriptPos[script] + 3];
       if((mapStates[scriptA * 2 + 1] & 1 << scriptB) == 0) {
        mapStates[scriptA * 2 + 1] |= 1 << scriptB;
       }
       scriptState[scriptA][scriptB] = 24224;
       scriptPos[script] += 4;
       resetScriptState();
       break;
      case -18:
       scriptPos[script] += 4;
       resetScriptState();
       break;
      case -16:
       battle.state = BattleScreen.STATE_MAP;
       scriptPos[script] += 3;
       resetScriptState();
       break;
      case -13:
       npcFlags[scripts[script][scriptPos[script] + 2] - 1][1] = scripts[script][scriptPos[script] + 3];
       scriptPos[script] += 4;
       resetScriptState();
       break;
      // Keeps the first 6 + nameLen*2 bytes (header and name), then appends the new length byte
      // and text. For nameLen 3 and a new length of 10, the row is 7 + 6 + 20 = 33 bytes: 12
      // copied and 21 taken from the script.
      case -10: {
       // 替换npc的对话
       scriptB = (byte) (scripts[script][scriptPos[script] + 2] - 1);
       byte[] row = new byte[7 + npcTable[scriptB][5] * 2 + (scripts[script][scriptPos[script] + 3] << 1)];
       for(int i = 0; i < 6 + npcTable[scriptB][5] * 2; i++) {
        row[i] = npcTable[scriptB][i];
       }
       int pos = 6 + npcTable[scriptB][5] * 2;
       for(int i = 0; i < (scripts[script][scriptPos[script] + 3] << 1) + 1; i++) {
        row[pos] = scripts[script][scriptPos[script] + 3 + i];
        pos++;
       }
       npcTable[scriptB] = null;
       npcTable[scriptB] = row;
       scriptPos[script] += (scripts[script][scriptPos[script] + 3] << 1) + 4;
       resetScriptState();
       break;
      }
      // Scripted walk: operand 1 is the byte count of (direction, steps) pairs; scriptA indexes
      // the pair and scriptB counts its steps. Pairs (4,3),(2,1) give three steps right then one
      // down, one step per finished move.
      case 0:
       if(waitState != 0) {
        break;
       }
       if(scriptA < scripts[script][scriptPos[script] + 1]) {
        actionState = 10;
        if(moveProgress >= moveTicks) {
         if(scriptB < scripts[script][scriptPos[script] + 2 + scriptA + 1]) {
          scriptB++;
          moveDir = scripts[script][scriptPos[script] + 2 + scriptA];
          dispatchMove();
          break;
         }
         scriptA += 2;
         scriptB = 0;
        }
        break;
       }
       scriptPos[script] += scripts[script][scriptPos[script] + 1] + 2;
       resetScriptState();
       break;
      // Dialogue: text length at pos + 2 and text at pos + 3 (two bytes per char); addr = pos +
      // len*2 puts the speaker's name length at addr + 3 and the name at addr + 4. The script
      // waits until actionState falls back to 0 when the message closes.
      case 20: {
       int addr = scriptPos[script] + (scripts[script][scriptPos[script] + 2] << 1);
       if(waitState == 0) {
        setMessage(battle.readText(scripts[script], scriptPos[script] + 3, scripts[script][scriptPos[script] + 2]));
        bubbleText = battle.readText(scripts[script], addr + 4, scripts[script][addr + 3]);
        messageIndex = 0;
        waitState = 1;
        actionState = 1;
        break;
       }
       if(actionState == 0) {
        scriptPos[script] = (short) (addr + (scripts[script][addr + 3] << 1) + 4);
        resetScriptState();
       }
       break;
      }
      // Shows the prompt while dialogResult is 0 and moves on when it becomes -2.
      case 40:
       actionState = 10;
       if(battle.dialogResult == 0) {
        battle.progress = 0;
        battle.showText(battle.readText(scripts[script], scriptPos[script] + 3, scripts[script][scriptPos[script] + 2]), -1);
        break;
       }
       if(battle.dialogResult == -2) {
        scriptPos[script] += (scripts[script][scriptPos[script] + 2] << 1) + 3;
        resetScriptState();
        battle.dialogResult = 0;
       }
       break;
      // Waits until bit flagBit of defaultRecord[7] matches the expected state (operand 3: 0
      // clear, 1 set).
      case 45:
       battle.flagBit = scripts[script][scriptPos[script] + 2];
       if((battle.defaultRecord[7] & 1 << battle.flagBit) == 0 && scripts[script][scriptPos[script] + 3] == 0
         || (battle.defaultRecord[7] & 1 << battle.flagBit) != 0 && scripts[script][scriptPos[script] + 3] == 1) {
        scriptPos[script] += 4;
        resetScriptState();
       }
       break;
      // Restarts the script from its first byte, so it loops until something else ends it.
      case 47:
       scriptPos[script] = 0;
       actionState = 0;
       break;
      // Once the player is idle, opens the save question (menuState 3, pendingKey -3).
      case 50:
       if(moveProgress >= moveTicks) {
        actionState = 16;
        battle.setInfoText("是否存储进度？", 240 - (getCharWidth() >> 1));
        pendingKey = -3;
        battle.loadSaveIcons();
        battle.host.loadIcon();
        menuState = 3;
        battle.host.pageIndex = 0;
        scriptPos[script] += 3;
        waitState = 0;
        continueScript = 1;
       }
       break;
      // Starts the fade-out for an NPC; drawBlinkNpc hides it at the end.
      case 60:
       npcTable[scripts[script][scriptPos[script] + 2] - 1][4] = 3;
       scriptPos[script] += 3;
       resetScriptState();
       break;
      default:
       break;
     }
    } while(continueScript == 1);
   }
  }
 }

 private boolean allSwitchesOn() {
  for(byte i = (byte) (switchFlags.length - 1); i >= 0; i--) {
   if(switchFlags[i] != 1) return false;
  }
  return true;
 }

 /**
  * Per-frame logic. During a teleport, nothing else runs; after 20 frames the player is moved to
  * the chosen crystal's entry and music is reset.
  */
 void update() {
  if(teleporting) {
   if(++counter > 20) {
    if(battle.host.music != null) {
     battle.host.music.lastTrack = -1;
    }
    enterMapAt(teleportTable[teleportIndex][0], teleportTable[teleportIndex][1], teleportTable[teleportIndex][2], 1);
    playMapMusic();
    actionState = 0;
    menuState = 0;
    loading = false;
    teleporting = false;
    teleportIndex = 0;
    counter = 0;
   }
   return;
  }
  // Scripts run before the state machine, so a script can set actionState and have it handled this
  // same frame.
  runScripts();
  if(actionState == 6) {
   changeMap();
  } else if(actionState == 1) {
   if(charsShown < messageLines[messageIndex].length()) {
    charsShown++;
   }
  } else if(actionState == 2 && npcTable[targetIndex][4] != -2) {
   bubbleText = battle.readText(npcTable[targetIndex], 6, npcTable[targetIndex][5]);
   setMessage(battle.readText(npcTable[targetIndex], 7 + npcTable[targetIndex][5] * 2,
     npcTable[targetIndex][6 + npcTable[targetIndex][5] * 2]));
   messageIndex = 0;
   actionState = 1;
  } else if(actionState == 2 && npcTable[targetIndex][4] == -2) {
   actionState = 0;
  } else if(actionState == 8 && moveProgress >= moveTicks) {
   if(battle.encounterLock == 0) {
    battle.clearAutoMode();
    if(firstTime) {
     battle.encounterSize = 2;
     firstTime = false;
    }
    battle.encounter = null;
    battle.encounter = new byte[battle.encounterSize];
    for(byte row = (byte) (battle.encounter.length - 1); row >= 0; row--) {
     battle.encounter[row] = (byte) BattleScreen.randomInt(battle.mapEnemies[mapId].length);
    }
    System.gc();
    battle.startBattle();
   }
   stepCounter = 0;
   encounterCount = (byte) (10 + BattleScreen.randomInt(6));
   actionState = 0;
  } else if(actionState == 5 && moveProgress >= moveTicks) {
   actionState = 6;
   battle.progress = 0;
   if(battle.host.musicOn) {
    battle.host.stopMusic();
   }
  }
  updateMenu();
  updateWave();
  updateAnimations();
  stepMovement();
 }

 /**
  * Does a pending save or load one frame at a time, and counts down the floating effect text on
  * the party-target screen (styleIndex 6), returning to the item or magic list when it ends.
  */
 private void updateMenu() {
  if(menuState == 3 && pendingAction) {
   doSave();
  } else if(menuState == 1) {
   if(styleIndex == 5 && pendingAction) {
    pendingAction = battle.loadGame();
   } else if(styleIndex == 1 && pendingAction) {
    doSave();
   }
  } else if(menuState == 2 && styleIndex == 6) {
   if(battle.progress > 0) {
    battle.progress--;
    if(magicMode == 0 && battle.progress == 0) {
     setState(2);
     styleIndex = 1;
    }
   } else if(magicMode == 1 && battle.dialogResult == 1) {
    battle.dialogResult = 0;
    setState(2);
    styleIndex = 3;
   }
   if(--battle.arrowBob < -6) {
    battle.arrowBob = 6;
   }
  }
 }

 /**
  * Calls battle.saveGame each frame until battle.progress reaches 10, then closes the menus and
  * restores music.
  */
 private void doSave() {
  if(battle.progress == 10) {
   setState(1);
   menuState = 0;
   actionState = 0;
   resetStyle();
   pendingAction = false;
   battle.host.icon = null;
   battle.showText("存储完毕", 0);
   battle.host.playTrack(battle.host.savedTrack, true);
  } else {
   battle.saveGame();
  }
 }

 /**
  * Gives the chest's item, marks the chest as taken so it no longer draws or blocks, and enters
  * the pickup state.
  */
 private void interactObject() {
  battle.addItem(0, objectTable[targetIndex][3] - 1, objectTable[targetIndex][4]);
  battle.awardItem(objectTable[targetIndex][3], objectTable[targetIndex][4]);
  objectTable[targetIndex][2] = -1;
  actionState = 11;
 }

 /**
  * Menus replace the map view entirely; otherwise the transition blinds, loading screen, flash and
  * credits each return early in that order of priority.
  */
 void paint(Graphics g) {// 每一帧绘画
  graphics = g;
  directGraphics = DirectUtils.getDirectGraphics(g);
  if(menuState != 0) {
   if(menuState == 3) {
    if(pendingKey == -1) {
     battle.host.drawProgressPanel(g, pendingAction, true);
    } else {
     battle.host.drawQuestion(g, (byte) 10);
    }
    battle.drawButtons(true, true);
   } else if(menuState == 1) {
    drawMenuPanels();
   } else if(menuState == 2) {
    drawMenu();
   }
   return;
  }
  if(actionState == 6) {
   drawBlinds(g, (byte) 14, (byte) battle.progress);
   if(battle.progress >= 12) {
    battle.drawText("载入中....", 238, 318, Graphics.RIGHT | Graphics.BOTTOM, 4);
   }
   return;
  }
  if(loading) {
   battle.host.clearScreen(0);
   battle.drawText("载入中....", 120 - counter, 160, Graphics.LEFT | Graphics.TOP, 4);
   return;
  }
  if(flashScreen) {
   g.setColor(13955327);
   g.fillRect(0, letterboxHeight, 240, 320 - letterboxHeight * 2);
   return;
  }
  if(showCredits) {
   battle.host.clearScreen(0);
   g.setColor(16740908);
   g.drawString("《幻境传说》", 120, 120, Graphics.HCENTER | Graphics.TOP);
   g.drawString("---游戏结束---", 120, 140, Graphics.HCENTER | Graphics.TOP);
   g.drawString("新的英雄冒险故事", 120, 160, Graphics.HCENTER | Graphics.TOP);
   g.drawString("即将到来...", 120, 180, Graphics.HCENTER | Graphics.TOP);
   return;
  }
  drawTerrain(g);
  drawObjects(mapId);
  // overlapFlag decides whether the player is drawn over the NPCs (true) or under them, for
  // example when an NPC stands just below the player's cell.
  if(!overlapFlag) {
   drawPlayer(g);
  }
  drawNpcs(g);
  if(overlapFlag) {
   drawPlayer(g);
  }
  drawUpperLayer(g);
  maybeDrawCorners(mapId);
  drawNpcMarkers();
  // Undoes any translation left by the shake in drawTerrain before the HUD is drawn.
  g.translate(-g.getTranslateX(), -g.getTranslateY());
  if(actionState == 0) {
   battle.drawHud();
  }
  battle.drawOverlay();
  if(letterbox) {
   g.setColor(0);
   g.fillRect(0, 0, 240, letterboxHeight);
   g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
   g.setColor(6842472);
   g.drawLine(0, letterboxHeight, 240, letterboxHeight);
   g.drawLine(0, 320 - letterboxHeight - 1, 240, 320 - letterboxHeight - 1);
  }
  if(bubbleTimer > 0) {
   drawBubble();
   bubbleTimer--;
  }
  if(messageIndex >= 0) {
   drawMessage(2, 318 - getLineHeight());
   // drawMessage sets messageIndex to -1 after the last page, which frees the player here.
   if(messageIndex < 0) {
    actionState = 0;
   }
  }
  battle.drawPopup();
  if(teleporting) {
   if(battle.drawNextEffectFrame(13, offsetX + playerX + 10, offsetY + playerY + 20)) {
    loading = true;
    overlapFlag = true;
    if(battle.host.musicOn) {
     battle.host.stopMusic();
    }
   }
  } else if(battle.mapEffect > -1 && battle.drawNextEffectFrame(battle.mapEffect,
    offsetX + battle.effectX * 20 + 10, offsetY + battle.effectY * 20 + 20)) {
   battle.mapEffect = -1;
   actionState = 0;
  }
 }

 /**
  * Builds the images once per table set. Sprites below 16 are sheets cut into spriteFrames[s][0]
  * frames of [1] by [2] pixels; others are one image.
  */
 private void loadNpcImages() {
  if(null != npcImages) return;
  npcImages = new Image[npcTable.length][];
  npcFrames = null;
  npcFrames = new byte[npcTable.length];
  for(byte row = 0; npcTable != null && row < npcTable.length; row++) {
   byte sprite = npcTable[row][2];
   npcImages[row] = new Image[battle.spriteFrames[sprite][0]];
   if(sprite < 16) {
    Image image = battle.loadImage(3, sprite);
    for(byte column = 0; column < npcImages[row].length; column++) {
     npcImages[row][column] = battle.sliceFrame(image, column, battle.spriteFrames[sprite][1],
       battle.spriteFrames[sprite][2], 0);
    }
   } else {
    npcImages[row][0] = battle.loadImage(3, sprite);
   }
  }
 }

 private void drawNpcs(Graphics g) {
  for(byte located = 0; npcTable != null && located < npcTable.length; located++) {
   if((npcTable[located][4] > 0 || npcTable[located][4] == -1) && isOnScreen(npcTable, located)) {
    // The frame is looked up through the sprite's frame sequence, which starts at
    // spriteFrames[s][4].
    Image enemyImg = npcImages[located][battle.spriteFrames[npcTable[located][2]][npcFrames[located] + 4]];
    // Portal NPCs (sprite 14) draw the closed image until their crystal is unlocked.
    if(npcTable[located][2] == 14 && !isPortalOpen(mapId, located)) {// 传送门未开启
     enemyImg = portalImage;
    }
    if(npcTable[located][4] == 3) {
     drawBlinkNpc(located);// 闪现动画
    } else {
     g.drawImage(enemyImg, offsetX + npcTable[located][0] * 20 + 10, offsetY + npcTable[located][1] * 20 + 20 - 2,
       Graphics.HCENTER | Graphics.BOTTOM);
    }
   }
  }
  if(-1 != pointerIndex) {
   g.drawImage(cursorImage, offsetX + pointerX * 20, offsetY + (pointerY + 1) * 20, Graphics.LEFT | Graphics.BOTTOM);
  }
 }

 /**
  * Draws markers only while the player is free, and reuses the bubble fields, so it overwrites
  * bubbleTarget and bubbleIcon.
  */
 private void drawNpcMarkers() {
  for(byte row = 0; npcTable != null && row < npcTable.length; row++) {
   if(npcFlags[row][0] != 0 && actionState == 0 && npcTable[row][4] != 3
     && (npcTable[row][4] > 0 || npcTable[row][4] == -1) && isOnScreen(npcTable, row)) {
    bubbleTarget = row;
    bubbleIcon = 4;
    drawBubble();
   }
  }
 }

 /**
  * True when the tile's pixel position is within one tile outside the 240x320 screen.
  */
 private boolean isOnScreen(byte[][] table, byte row) {
  return offsetX + table[row][0] * 20 >= -20 && offsetX + table[row][0] * 20 <= 240
    && offsetY + table[row][1] * 20 >= -20 && offsetY + table[row][1] * 20 <= 320;
 }

 /**
  * Advances NPC frames every third tick for NPCs on screen. A touched NPC plays its sequence once;
  * mode -1 loops; mode 0 holds frame 0; a positive mode waits for animTick to be a multiple of
  * 50*mode and then plays once.
  */
 private void updateAnimations() {
  byte row = 0;
  while(row < npcFrames.length) {
   if(!isOnScreen(npcTable, row)) {
    row++;
    continue;
   }
   if(touchedIndex == row) {
    // A sequence holds length - 4 frames, so index length - 5 is the last before it wraps to 0.
    if(animTick % 3 == 0 && ++npcFrames[row] > battle.spriteFrames[npcTable[row][2]].length - 5) {
     npcFrames[row] = 0;
     touchedIndex = -2;
    }
   } else {
    byte mode;
    if(npcFlags[row][1] == -2) {
     mode = battle.spriteFrames[npcTable[row][2]][3];
    } else {
     mode = npcFlags[row][1];
    }
    if(mode == -1) {
     if(animTick % 3 == 0 && ++npcFrames[row] > battle.spriteFrames[npcTable[row][2]].length - 5) {
      npcFrames[row] = 0;
     }
    } else if(mode == 0) {
     npcFrames[row] = 0;
    } else {
     animateNpc(row, 50 * mode);
    }
   }
   row++;
  }
  // animTick wraps from 127 to -127, so modulo tests also see negative values.
  if(++animTick > 127) {
   animTick = -127;
  }
 }

 /**
  * Starts a one-shot cycle when the NPC is at rest and animTick hits the interval, then steps it
  * every 3 ticks until it wraps.
  */
 private void animateNpc(byte row, int interval) {
  if(npcFrames[row] == 0 && animTick % interval == 0) {
   npcFrames[row] = 1;
  } else if(npcFrames[row] != 0 && animTick % 3 == 0
    && ++npcFrames[row] > battle.spriteFrames[npcTable[row][2]].length - 5) {
   npcFrames[row] = 0;
  }
 }

 /**
  * Cuts four 9x10 gauge frames side by side from one image and derives a fill image for each.
  */
 private void loadGaugeImages() {
  if(null != gaugeFrames) return;
  Image img = battle.loadImage(2, 2);
  gaugeFrames = new Image[4];
  gaugeFills = new Image[4];
  for(byte i = 0; i < gaugeFrames.length; i++) {
   gaugeFrames[i] = battle.cropImage(img, i * 9, 0, 9, 10, 0);
   gaugeFills[i] = battle.deriveImage(gaugeFrames[i], 0);
  }
 }

 void keyPressed(int keyCode) {
  // Scripted sequences lock the input completely.
  if(actionState == 10) {
   return;
  }
  if(actionState == 16) {
   switch(menuState) {
    case 1:// 系统菜单
     // A key is only handled while battle.host.cooldown is 0, and each handled key sets it to 2.
     if(battle.host.cooldown == 0) {
      battle.host.cooldown = 2;
      if(keyCode == keyUp) {
       if(styleIndex == 0) {
        // Gives each ring slot a vector toward the previous slot's position; drawSystemMenu moves
        // the boxes along it over the 4 ringTurn frames.
        for(byte row = (byte) (ringOffsets.length - 1); row > -1; row--) {
         ringDeltas[row][0] = (short) (ringOffsets[row - 1 < 0 ? ringOffsets.length - 1 : row - 1][0] - ringOffsets[row][0]);
         ringDeltas[row][1] = (short) (ringOffsets[row - 1 < 0 ? ringOffsets.length - 1 : row - 1][1] - ringOffsets[row][1]);
        }
        ringTurn = 4;
        if(--mainIndex < 0) {
         mainIndex = (byte) (battle.texts[6].length - 1);
        }
        ringText = mainIndex;
       }
       break;
      }
      if(keyCode == keyDown) {
       if(styleIndex == 0) {
        for(byte row = (byte) (ringOffsets.length - 1); row > -1; row--) {
         ringDeltas[row][0] = (short) (ringOffsets[row + 1 > ringOffsets.length - 1 ? 0 : row + 1][0] - ringOffsets[row][0]);
         ringDeltas[row][1] = (short) (ringOffsets[row + 1 > ringOffsets.length - 1 ? 0 : row + 1][1] - ringOffsets[row][1]);
        }
        ringTurn = 4;
        if(++mainIndex > battle.texts[6].length - 1) {
         mainIndex = 0;
        }
        ringText = mainIndex;
       }
       break;
      }
      // Soft-left and 5 confirm; soft-right closes; other keys do nothing here.
      if(keyCode != keySoftLeft && keyCode != keyDigit5) {
       if(keyCode == keySoftRight) {// 关闭
        clearKeyState();
        switch(styleIndex) {
         case 0:
          menuState = 0;
          actionState = 0;
          if(!battle.host.musicOn) {
           battle.host.stopMusic();
          } else {
           playMapMusic();
          }
          battle.host.icon = null;
          ringOffsets = null;
          ringDeltas = null;
          break;
         case 1:
         case 5:
          // pendingKey -2 means the save screen came from outside the system menu, so closing
          // leaves all menus instead of going back to the ring.
          if(pendingKey == -2) {
           exitMenus();
           pendingKey = 0;
          } else {
           battle.host.menuItems = null;
           setState(1);
           resetStyle();
          }
          // Cancelling a load restores the record and hero status copied when the load screen
          // opened.
          if(null != savedFlags) {
           System.arraycopy(savedFlags, 0, battle.defaultRecord, 0, battle.defaultRecord.length);
           System.arraycopy(savedStats, 0, battle.heroStatus, 0, battle.heroStatus.length);
           savedFlags = null;
           savedStats = null;
          }
          break;
         default:
          break;
        }
       }
       break;
      }
      clearKeyState();
      switch(styleIndex) {
       case 0:// 主菜单
        switch(mainIndex) {
         case 0:// 返回游戏
          menuState = 0;
          actionState = 0;
          if(!battle.host.musicOn) {
           battle.host.stopMusic();
          } else {
           playMapMusic();
          }
          battle.host.icon = null;
          ringOffsets = null;
          ringDeltas = null;
          break;
         case 1:// 记录
          setState(1);
          styleIndex = 1;
          pendingAction = false;
          break;
         case 2:// 读取
          // A first byte of -1 in defaultRecord means there is no save to load.
          if(battle.defaultRecord[0] == -1) {
           battle.showText("目前没有记录", 0);
           menuState = 0;
           actionState = 0;
           battle.host.playTrack(battle.host.savedTrack, true);
           break;
          }
          // Copies are taken before loading so that cancelling can restore them.
          savedFlags = battle.copyBytes(battle.defaultRecord, BattleScreen.SAVE_BASE + 12);
          savedStats = battle.copyTable(battle.heroStatus, BattleScreen.SAVE_BASE + 11);
          setState(1);
          styleIndex = 5;
          pendingAction = false;
          battle.progress = 0;
          break;
         case 3:
          battle.host.showHelp(true);
          break;
         case 4:// 声音开关
          battle.host.musicOn = !battle.host.musicOn;
          break;
         case 5:
          battle.state = BattleScreen.STATE_ABOUT;
          battle.showAbout();
          battle.skillCursor = 0;
          battle.skillScroll = 0;
          break;
         default:
          break;
        }
        break;
       case 1:
       case 5:
        if(!pendingAction) {
         pendingAction = true;
         battle.progress = 0;
        }
        break;
       default:
        break;
      }
      break;
     }
     return;
    case 2:// 游戏菜单
     if(battle.host.cooldown == 0) {
      battle.host.cooldown = 2;
      // Digit 1 pages the description text; on the item tab it moves two pages at a time and wraps
      // to 0.
      if(keyCode == keyDigit1) {
       switch(styleIndex) {
        case 1:
         if(battle.itemTab == 0 && (battle.infoPage += 2) > battle.infoPages.length - 1) {
          battle.infoPage = 0;
         }
         clearKeyState();
         break;
        case 3:
         if(++battle.infoPage > battle.infoPages.length - 1) {
          battle.infoPage = 0;
         }
         break;
        default:
         break;
       }
       break;
      }
      if(keyCode == keyUp) {
       switch(styleIndex) {
        case 1:
         // Keeps the cursor inside the visible window; moving above listScroll pulls the window
         // up.
         if(--listCursor < 0) {
          listCursor = 0;
         } else if(listCursor < listScroll) {
          listScroll = listCursor;
         }
         if(battle.itemTab == 0) {
          battle.setInfoText(battle.descriptions[4][((int[]) battle.inventory[0].elementAt(listCursor))[0]],
            240 - getCharWidth() * 2);
         }
         battle.infoPage = 0;
         arrowDir = -3;
         break;
        case 2:
         if(!subMenuOpen) {
          if(rowIndex != 0) {
           rowIndex--;
          }
          break;
         }
         if(subMenuOpen) {
          if(--listCursor < 0) {
           listCursor = 0;
          } else if(listCursor < listScroll) {
           listScroll = listCursor;
          }
          if(null != filteredIndices) {
           computeStatPreview();
           refreshAllLabels();
          }
          arrowDir = -3;
         }
         break;
        case 3:
         battle.scrollSkillUp(battle.skillNames[menuPage].length);
         battle.setInfoText(battle.descriptions[menuPage][battle.skillCursor], 240 - getCharWidth());
         battle.infoPage = 0;
         arrowDir = -4;
         break;
        case 6:
         if(rowIndex != 0) {
          rowIndex--;
         }
         break;
        default:
         break;
       }
       break;
      }
      if(keyCode == keyDown) {
       switch(styleIndex) {
        case 1:
         if(++listCursor > battle.inventory[battle.itemTab].size() - 1) {
          listCursor = battle.inventory[battle.itemTab].size() - 1;
         } else if(listCursor >= 9 + listScroll) {
          listScroll = listCursor - 9 + 1;
         }
         if(battle.itemTab == 0) {
          battle.setInfoText(battle.descriptions[4][((int[]) battle.inventory[0].elementAt(listCursor))[0]],
            240 - getCharWidth() * 2);
         }
         battle.infoPage = 0;
         arrowDir = 3;
         break;
        case 2:
         if(!subMenuOpen) {
          if(rowIndex != battle.texts[3].length) {
           rowIndex++;
          }
          break;
         }
         if(subMenuOpen) {
          // An empty list for this slot ignores the key.
          if(null == filteredIndices) {
           return;
          }
          if(++listCursor > filteredIndices.length - 1) {
           listCursor = filteredIndices.length - 1;
          } else if(listCursor >= 5 + listScroll) {
           listScroll = listCursor - 5 + 1;
          }
          computeStatPreview();
          refreshAllLabels();
          arrowDir = 3;
         }
         break;
        case 3:
         battle.scrollSkillDown(battle.heroStatus, menuPage, 7);
         battle.setInfoText(battle.descriptions[menuPage][battle.skillCursor], 240 - getCharWidth());
         battle.infoPage = 0;
         arrowDir = 4;
         break;
        case 6:
         if(rowIndex != battle.partySize - 1) {
          rowIndex++;
         }
         break;
        default:
         break;
       }
       break;
      }
      if(keyCode == keyLeft) {
       switch(styleIndex) {
        case 0:
         if(--mainIndex < 0) {
          mainIndex = 5;
         }
         battle.tabAnim = 0;
         break;
        case 1:
         if(--battle.itemTab < 0) {
          battle.itemTab = 4;
         }
         arrowOffset = -3;
         listScroll = 0;
         listCursor = 0;
         break;
        case 2:
         if(!subMenuOpen) {
          if(--heroIndex < 0) {
           heroIndex = 0;
          }
          arrowOffset = -4;
          refreshAllLabels();
         }
         break;
        case 3:
         if(menuPage != 0) {
          menuPage--;
         }
         battle.skillCursor = 0;
         battle.skillScroll = 0;
         battle.setInfoText(battle.descriptions[menuPage][battle.skillCursor], 240 - getCharWidth());
         battle.infoPage = 0;
         arrowOffset = -4;
         break;
        case 4:// 状态
         if(rowIndex != 0) {
          rowIndex--;
         }
         arrowOffset = -4;
         battle.panelFrames = 2;
         refreshStatLabels();
         break;
        case 14:
         // The crystal picker steps over locked entries. teleportIndex is -1 when none is
         // unlocked; useItem sets it to 0 only if one is, which is what ends the while loop.
         if(teleportIndex > -1) {
          if(--teleportIndex < 0) {
           teleportIndex = (byte) (spellUnlocked.length - 1);
          }
          while(spellUnlocked[teleportIndex] == 0) {
           if(--teleportIndex < 0) {
            teleportIndex = (byte) (spellUnlocked.length - 1);
           }
          }
          arrowOffset = -3;
         }
         break;
        default:
         break;
       }
       break;
      }
      if(keyCode == keyRight) {
       switch(styleIndex) {
        case 0:
         if(++mainIndex > 5) {
          mainIndex = 0;
         }
         battle.tabAnim = 0;
         break;
        case 1:
         if(++battle.itemTab > 4) {
          battle.itemTab = 0;
         }
         arrowOffset = 3;
         listScroll = 0;
         listCursor = 0;
         break;
        case 2:
         if(!subMenuOpen) {
          if(++heroIndex > battle.partySize - 1) {
           heroIndex = (byte) (battle.partySize - 1);
          }
          arrowOffset = 4;
          refreshAllLabels();
         }
         break;
        case 3:
         if(menuPage != battle.partySize - 1) {
          menuPage++;
         }
         battle.skillScroll = 0;
         battle.skillCursor = 0;
         battle.setInfoText(battle.descriptions[menuPage][battle.skillCursor], 240 - getCharWidth());
         battle.infoPage = 0;
         arrowOffset = 4;
         break;
        case 4:
         if(rowIndex != battle.partySize - 1) {
          rowIndex++;
         }
         arrowOffset = 4;
         battle.panelFrames = 2;
         refreshStatLabels();
         break;
        case 14:
         if(teleportIndex > -1) {
          if(++teleportIndex > spellUnlocked.length - 1) {
           teleportIndex = 0;
          }
          while(spellUnlocked[teleportIndex] == 0) {
           if(++teleportIndex > spellUnlocked.length - 1) {
            teleportIndex = 0;
           }
          }
          arrowOffset = 3;
         }
         break;
        default:
         break;
       }
       break;
      }
      if(keyCode == keySoftRight) {// 返回
       clearKeyState();
       switch(styleIndex) {
        case 0:
         exitMenus();
         break;
        case 1:
         setState(2);
         styleIndex = 0;
         battle.infoPages = null;
         break;
        case 2:
         // Going back from the item list clears the preview deltas so the labels show real stats
         // again.
         filteredIndices = null;
         if(subMenuOpen) {
          subMenuOpen = false;
          for(byte n = 0; n < statDelta.length; n++) {
           statDelta[n] = 0;
          }
          refreshAllLabels();
          break;
         }
         setState(2);
         styleIndex = 0;
         battle.equipImages = null;
         battle.itemIcons = null;
         rightStats = null;
         leftStats = null;
         break;
        case 3:
        case 5:
         setState(2);
         styleIndex = 0;
         battle.host.menuItems = null;
         fingerImage = null;
         break;
        case 4:
         setState(2);
         rightStats = null;
         leftStats = null;
         styleIndex = 0;
         break;
        case 6:
         if(magicMode == 0) {
          setState(2);
          styleIndex = 1;
          break;
         }
         setState(2);
         styleIndex = 3;
         battle.skillScroll = 0;
         battle.skillCursor = 0;
         break;
        case 14:
         setState(2);
         styleIndex = 1;
         actionState = 16;
         teleportIndex = -1;
         break;
        default:
         break;
       }
       break;
      }
      // Any key other than a confirm key does nothing in the game menu.
      if(keyCode != keySoftLeft && keyCode != keyDigit5) {
       break;
      }
      clearKeyState();
      switch(styleIndex) {// 确认
       case 0:
        switch(mainIndex) {
         case 0:// 道具
          setState(2);
          battle.loadItemIcons();
          battle.loadPartyIcons();
          battle.loadBuffIcons();
          battle.loadEquipIcons();
          styleIndex = 1;
          battle.itemTab = 0;
          listCursor = 0;
          listScroll = 0;
          // Shows the description of the first consumable.
          battle.setInfoText(battle.descriptions[4][((int[]) battle.inventory[0].elementAt(listCursor))[0]],
            240 - getCharWidth() * 2);
          battle.infoPage = 0;
          break;
         case 1:// 装备
          setState(2);
          battle.loadEquipIcons();
          styleIndex = 2;
          for(byte row = (byte) (battle.partySize - 1); row >= 0; row--) {
           statDelta[row] = 0;
          }
          rowIndex = 0;
          menuPage = 0;
          categoryIndex = 1;
          heroIndex = 0;
          listScroll = 0;
          listCursor = 0;
          if(leftStats == null) {
           String[] labels = {"血", " " + battle.heroStats[heroIndex][1],
             heroIndex != 0 && heroIndex != 2 ? "魔" : "力", " " + battle.heroStats[heroIndex][3],
             battle.texts[4][7], " " + battle.heroStats[heroIndex][8],
             battle.texts[4][8], " " + battle.heroStats[heroIndex][10]};
           leftStats = new StringBuffer[labels.length];
           for(byte i = 0; i < leftStats.length; i++) {
            leftStats[i] = new StringBuffer(labels[i]);
           }
          }
          if(rightStats == null) {
           String[] labels = {battle.texts[4][0], " " + battle.heroStats[heroIndex][4],
             battle.texts[4][1], " " + battle.heroStats[heroIndex][5],
             battle.texts[4][4], " " + battle.heroStats[heroIndex][6],
             battle.texts[4][5], " " + battle.heroStats[heroIndex][7]};
           rightStats = new StringBuffer[labels.length];
           for(byte i = 0; i < rightStats.length; i++) {
            rightStats[i] = new StringBuffer(labels[i]);
           }
          }
          break;
         case 2:// 魔法
          battle.loadPartyIcons();
          battle.loadBuffIcons();
          setState(2);
          styleIndex = 3;
          rowIndex = 0;
          menuPage = 0;
          battle.skillCursor = 0;
          listCursor = 0;
          listScroll = 0;
          battle.skillScroll = 0;
          fingerImage = battle.host.loadImage("/other/finger2.png");
          battle.setInfoText(battle.descriptions[menuPage][battle.skillCursor], 240 - getCharWidth());
          battle.infoPage = 0;
          break;
         case 3:// 状态
          setState(2);
          battle.loadBuffIcons();
          styleIndex = 4;
          rowIndex = 0;
          if(leftStats == null) {
           String[] labels = {battle.texts[4][0], " " + battle.heroStats[rowIndex][4],
             battle.texts[4][1], " " + battle.heroStats[rowIndex][5],
             battle.texts[4][4], " " + battle.heroStats[rowIndex][6],
             battle.texts[4][5], " " + battle.heroStats[rowIndex][7]};
           leftStats = new StringBuffer[labels.length];
           for(byte i = 0; i < leftStats.length; i++) {
            leftStats[i] = new StringBuffer(labels[i]);
           }
          }
          if(rightStats == null) {
           String[] labels = {battle.texts[4][7], "" + battle.heroStats[rowIndex][8],
             battle.texts[4][8], "" + battle.heroStats[rowIndex][10]};
           rightStats = new StringBuffer[labels.length];
           for(byte i = 0; i < rightStats.length; i++) {
            rightStats[i] = new StringBuffer(labels[i]);
           }
          }
          break;
         case 4:
          setState(2);
          styleIndex = 5;
          battle.readPos = 0;
          battle.host.menuItems = battle.parseTextPages(battle.loadResource("hello"));
          rowIndex = 0;
          break;
         case 5:
          setState(2);
          battle.openPurchase(0, false);
          break;
         default:
          break;
        }
        battle.panelFrames = 1;
        break;
       case 1:// 使用道具
        if(battle.itemTab == 0 && battle.inventory[0].size() > 0) {
         selectedItem = (byte) ((int[]) battle.inventory[0].elementAt(listCursor))[0];
         useItem(selectedItem);
         magicMode = 0;
         menuPage = 0;
        }
        break;
       case 2:
        if(!subMenuOpen) {
         listCursor = 0;
         listScroll = 0;
         subMenuOpen = true;
         // Equipment slots map to inventory categories: both hand slots use category 1, then head,
         // body and accessory are 2, 3 and 4.
         categoryIndex = (new byte[]{1, 1, 2, 3, 4})[rowIndex];
         buildFilteredList(heroIndex, rowIndex, categoryIndex);
         if(filteredIndices != null) {
          computeStatPreview();
          refreshAllLabels();
         }
         break;
        }
        if(filteredIndices != null) {
         // Equips the highlighted item into the current slot, or closes the list if it is the same
         // item.
         applyItemSelection(battle.equipment[heroIndex][rowIndex],
           (int[]) battle.inventory[categoryIndex].elementAt(filteredIndices[listCursor]), categoryIndex);
        }
        break;
       case 3:
        if(menuPage == 1) {
         rowIndex = 0;
         castSpell(battle.skillCursor);
         break;
        }
        // Hero 3's third skill goes straight to the party screen as a party buff.
        if(menuPage == 3 && battle.skillCursor == 2) {
         rowIndex = 0;
         areaSpell = false;
         effectResult = 0;
         setState(2);
         styleIndex = 6;
         battle.progress = 0;
         magicMode = 1;
        }
        break;
       case 6:
        if(magicMode == 0) {
         applyItemEffect(selectedItem, rowIndex);
         break;
        }
        castEffectOnParty(battle.skillCursor, rowIndex);
        break;
       case 14:
        // Confirms the crystal: consumes item 14, starts the teleport effect and locks input;
        // update does the move 20 frames later.
        if(teleportIndex > -1) {
         menuState = 0;
         actionState = 10;
         teleporting = true;
         battle.buffIcons = null;
         battle.effectFrame = 0;
         battle.progress = 0;
         counter = 0;
         battle.removeItem(0, 14, 1);
        }
        break;
       default:
        break;
      }
      break;
     }
     return;
    // Save question: the first soft-left shows the progress panel, the second starts saving;
    // soft-right declines.
    case 3:// 存档询问
     clearKeyState();
     if(keyCode == keySoftLeft) {
      if(pendingKey == -1) {
       if(!pendingAction) {
        pendingAction = true;
        battle.progress = 0;
       }
       break;
      }
      pendingKey = -1;
      setState(3);
      break;
     }
     if(keyCode == keySoftRight) {
      exitMenus();
      pendingKey = 2;
     }
     break;
    default:
     break;
   }
  } else if(actionState == 0 && continueScript == 0) {
   // Menus open only from a full idle (moveProgress > moveTicks), that is after stepMovement has
   // set it to 100, not on the last tick of a step.
   if(moveProgress > moveTicks && keyCode == keySoftRight) {
    actionState = 16;
    loadCursorImages();
    battle.host.loadIcon();
    menuState = 2;
    styleIndex = 0;
    mainIndex = 5;
    clearKeyState();
    setState(2);
   } else if(moveProgress > moveTicks && keyCode == keySoftLeft) {
    initSystemMenu();
    actionState = 16;
    menuState = 1;
    mainIndex = 0;
    ringText = 0;
    resetStyle();
    battle.host.loadIcon();
    if(battle.host.musicOn) {
     battle.host.stopMusic();
    }
    clearKeyState();
    setState(1);
   }
  } else {
   // The pickup notice closes when confirmed or once dialogResult is already 0.
   if(actionState == 11) {// 拾物
    if(keyCode == keySoftLeft || keyCode == keyDigit5) {
     battle.dialogResult = 0;
    }
    if(battle.dialogResult == 0) {
     actionState = 0;
    }
    return;
   }
   if(actionState == 1) {
    // The first key shows the whole page; a key on a fully shown page sets actionState 14 and
    // drawMessage turns the page.
    if(charsShown >= messageLines[messageIndex].length()) {
     actionState = 14;
    } else {
     charsShown = (byte) messageLines[messageIndex].length();
    }
    clearKeyState();
   }
  }
  // Any key left over becomes a movement command: keyLeft -3 gives direction 3, and '5' gives -53
  // (interact). Other codes fall to the default branch of dispatchMove.
  if(moveProgress >= moveTicks && actionState == 0) {
   moveDir = (byte) -keyCode;
   dispatchMove();
  }
 }

 /**
  * Starts the fade-out of NPC 0.
  */
 void releaseScript() {
  npcTable[0][4] = 3;
 }

 /**
  * Closes every menu and drops menu images kept by battle so they are loaded again on next use.
  */
 private void exitMenus() {
  menuState = 0;
  actionState = 0;
  tabIcons = null;
  battle.equipImages = null;
  battle.itemIcons = null;
  battle.statusImages = null;
  battle.skillImages = null;
  battle.infoPages = null;
  battle.buffIcons = null;
 }

 /**
  * equipStats[cat-1][item][1..8] are the item's stat bonuses. Each delta is the new bonus minus
  * the equipped item's, or the full bonus for an empty slot: +12 against an equipped +5 gives 7.
  */
 private void computeStatPreview() {
  byte equipped = battle.equipment[heroIndex][rowIndex];
  int item = ((int[]) battle.inventory[categoryIndex].elementAt(filteredIndices[listCursor]))[0];
  for(byte n = 0; n < statDelta.length; n++) {
   if(equipped == -1) {
    statDelta[n] = battle.equipStats[categoryIndex - 1][item][n + 1];
   } else {
    statDelta[n] = (short) (battle.equipStats[categoryIndex - 1][item][n + 1]
      - battle.equipStats[categoryIndex - 1][equipped][n + 1]);
   }
  }
 }

 private void refreshStatLabels() {
  setText(leftStats[1], " " + battle.heroStats[rowIndex][4]);
  setText(leftStats[3], " " + battle.heroStats[rowIndex][5]);
  setText(leftStats[5], " " + battle.heroStats[rowIndex][6]);
  setText(leftStats[7], " " + battle.heroStats[rowIndex][7]);
  setText(rightStats[1], "" + battle.heroStats[rowIndex][8]);
  setText(rightStats[3], "" + battle.heroStats[rowIndex][10]);
 }

 /**
  * Writes each preview as base stat plus delta, in the statDelta order, and switches the second
  * label by hero (0 and 2 use one word, 1 and 3 the other).
  */
 private void refreshAllLabels() {
  setText(leftStats[2], heroIndex != 0 && heroIndex != 2 ? "魔" : "力");
  setText(leftStats[1], " " + (battle.heroStats[heroIndex][1] + statDelta[0]));
  setText(leftStats[3], " " + (battle.heroStats[heroIndex][3] + statDelta[1]));
  setText(leftStats[5], " " + (battle.heroStats[heroIndex][8] + statDelta[2]));
  setText(leftStats[7], " " + (battle.heroStats[heroIndex][10] + statDelta[3]));
  setText(rightStats[1], " " + (battle.heroStats[heroIndex][4] + statDelta[4]));
  setText(rightStats[3], " " + (battle.heroStats[heroIndex][5] + statDelta[5]));
  setText(rightStats[5], " " + (battle.heroStats[heroIndex][6] + statDelta[6]));
  setText(rightStats[7], " " + (battle.heroStats[heroIndex][7] + statDelta[7]));
 }

 void resetStyle() {
  styleIndex = 0;
 }

 /**
  * A direction key first only turns the player when the facing differs; only a press in the
  * current facing steps.
  */
 private void dispatchMove() {
  switch(moveDir) {
   case -53:// 数字键5 交互
    tryMove(moveOffsets[moveMode][0] * 4, moveOffsets[moveMode][1] * 4);
    break;
   case 1:
   case 2:
   case 3:
   case 4:
    if(moveMode != moveDir) {
     startMoveDir(moveDir);
     break;
    }
    handleStep(moveOffsets[moveDir][0], moveOffsets[moveDir][1]);
    break;
   default:
    break;
  }
 }

 /**
  * Sets the base sprite frame for the facing (down 0, up 6, sideways 3; right is drawn mirrored).
  * moveTicks 2 with a zero step makes a two-tick turn during which nothing moves.
  */
 private void resetMoveParams() {
  if(moveMode == 2) {
   baseFrame = 0;
   unitFrame = 0;
  } else if(moveMode == 1) {
   baseFrame = 6;
   unitFrame = 6;
  } else {
   baseFrame = 3;// 左右
   unitFrame = 3;
  }
  moveTicks = 2;
  moveProgress = 0;
  stepX = 0;
  stepY = 0;
 }

 private void startMoveDir(int mode) {
  moveMode = (byte) mode;
  resetMoveParams();
  animDelay = 0;
 }

 /**
  * During a step, the camera scrolls only while the player is between the scroll limits, so near
  * map edges the sprite moves instead. When idle and using sprite set 0, the idle animation runs
  * every third tick.
  */
 private void stepMovement() {
  if(moveProgress < moveTicks) {
   if(cameraHeld != 1) {
    if(stepX > 0 && playerX >= limitLeft && playerX < limitRight
      || stepX < 0 && playerX > limitLeft && playerX <= limitRight) {
     offsetX -= stepX;
    }
    if(stepY > 0 && playerY >= limitTop && playerY < limitBottom
      || stepY < 0 && playerY > limitTop && playerY <= limitBottom) {
     offsetY -= stepY;
    }
   }
   playerX += stepX;
   playerY += stepY;
   if(animDelay == 0) {
    unitFrame = baseFrame;
    unitFrame += frameOffsets[moveProgress / 2 + (stepToggle ? 2 : 0) + (battle.counters[0] == 1 ? 4 : 0)];
    animDelay = 0;
   } else if(animDelay > 0) {
    animDelay--;
   }
   moveProgress++;
  } else {
   moveProgress = 100;
   if(animDelay == 0 && battle.counters[0] == 0) {// 站立动画
    if(idleFrame == 0) {
     unitFrame = baseFrame;
    } else {
     // Idle frames sit after the walk frames: baseFrame 3 gives 8 - 1 + 3 = 10, then 11 and 12 as
     // idleFrame goes 0..2; baseFrame 6 gives 12..14, the last frame of the 15-frame set.
     unitFrame = (byte) (8 - baseFrame / 3 + baseFrame);
    }
    unitFrame += idleFrame;
    animDelay = 2;
    if(++idleFrame > 2) {
     idleFrame = 0;
    }
   } else if(animDelay > 0) {
    animDelay--;
   }
  }
 }

 /**
  * Returns the first row whose tile matches (cellX, cellY), or -1.
  */
 private byte findEntry(byte[][] table) {
  for(byte n = 0; n < table.length; n++) {
   if(table[n][0] == cellX && table[n][1] == cellY) return n;
  }
  return -1;
 }

 /**
  * Sets overlapFlag to false when a row in the table stands just below the cell being entered,
  * checked per direction, so that NPC is drawn over the player.
  */
 private void checkBlocked(byte[][] table) {
  overlapFlag = true;
  for(byte n = (byte) (table.length - 1); n > -1; n--) {
   if(moveDir == 3
     && (table[n][0] == cellX && table[n][1] == cellY + 1 || table[n][0] == cellX + 1 && table[n][1] == cellY + 1)) {
    overlapFlag = false;
    return;
   }
   if(moveDir == 4
     && (table[n][0] == cellX && table[n][1] == cellY + 1 || table[n][0] == cellX - 1 && table[n][1] == cellY + 1)) {
    overlapFlag = false;
    return;
   }
   if(moveDir == 1 && table[n][0] == cellX && table[n][1] == cellY + 2) {
    overlapFlag = false;
    return;
   }
   if(moveDir == 2 && table[n][0] == cellX && table[n][1] == cellY + 1) {
    overlapFlag = false;
    return;
   }
  }
 }

 /**
  * Same test as checkBlocked for the player's current tile: an NPC directly below puts the player
  * under it.
  */
 public void checkBelowBlocked() {
  overlapFlag = true;
  byte curX = (byte) (playerX / 20);
  byte curY = (byte) (playerY / 20);
  for(byte n = (byte) (npcTable.length - 1); n > -1; n--) {
   if(npcTable[n][0] == curX && npcTable[n][1] == curY + 1) {// 下方有npc
    overlapFlag = false;
    return;
   }
  }
 }

 /**
  * Returns the object tile's type as a blocking value, or 0 for empty cells, types 7, 8, 9 and 18,
  * and types drawn above sprites.
  */
 private byte getTerrainEvent() {
  if(objectGrid[cellX][cellY] != -1) {
   byte terId = objectDecoder.types[objectGrid[cellX][cellY]];
   switch(terId) {
    case 7:
    case 8:
    case 9:
    case 18:
     return 0;
    default:
     if(isTransparent(terId)) {
      return 0;
     }
     return terId;
   }
  }
  return 0;
 }

 /**
  * Looks one tile ahead (the step times 4 is 20 pixels). A talkable NPC starts dialogue and
  * returns 99, an unopened chest is opened, otherwise the object tile's event is returned.
  */
 private byte tryMove(int dx, int dy) {
  cellX = (byte) ((playerX + dx) / 20);
  cellY = (byte) ((playerY + dy) / 20);
  if(cellX >= 0 && cellX < mapCols && cellY >= 0 && cellY < mapRows) {
   byte found = findEntry(npcTable);
   if(actionState == 0 && found != -1 && (npcTable[found][4] == 1 || npcTable[found][4] == -2)) {
    actionState = 2;
    targetIndex = found;
    touchedIndex = found;
    return 99;
   }
   byte item = findEntry(objectTable);// 开宝箱
   if(item != -1 && objectTable[item][2] != -1) {
    clearKeyState();
    targetIndex = item;
    interactObject();
    return 0;
   }
   return getTerrainEvent();
  }
  return 0;
 }

 /**
  * Tests the cell under the player's leading edge: for a positive step 19 is added, so from x 40 a
  * step of +5 tests (40 + 19 + 5) / 20 = 3, and a step of -5 tests 35 / 20 = 1. Checks run in this
  * order: exits, NPCs, chests, object layer, terrain; 0 lets the step go ahead and any other value
  * blocks it.
  */
 private byte checkCollision(int dx, int dy) {
  cellX = (byte) (dx >= 0 ? (playerX + 19 + dx) / 20 : (playerX + dx) / 20);
  cellY = (byte) (dy >= 0 ? (playerY + 19 + dy) / 20 : (playerY + dy) / 20);
  foundIndex = findEntry(eventTable);
  // An exit fires only when the player walks into it in the direction stored in [2].
  if(foundIndex != -1 && moveDir == eventTable[foundIndex][2]) {
   actionState = 5;
   targetIndex = foundIndex;
   return 0;
  }
  foundIndex = findEntry(npcTable);
  if(foundIndex != -1) {
   if(npcTable[foundIndex][4] != 1 && npcTable[foundIndex][4] != -2) {
    return 0;
   }
   clearKeyState();
   return 1;
  }
  checkBlocked(npcTable);
  foundIndex = findEntry(objectTable);
  if(foundIndex != -1) {
   if(objectTable[foundIndex][2] == 1) {
    clearKeyState();
    return 1;
   }
   return 0;
  }
  if(objectGrid[cellX][cellY] != -1) {
   foundIndex = objectDecoder.types[objectGrid[cellX][cellY]];
   switch(foundIndex) {
    case 5:
     return 0;
    default:
     foundIndex = getTerrainEvent();
     if(foundIndex != 0) {
      return foundIndex;
     }
     break;
   }
  }
  // Terrain types 3, 4 and 5 are walkable and count toward an encounter; other types are returned
  // as they are and block unless the type is 0.
  if(terrainGrid[cellX][cellY] != -1) {
   foundIndex = terrainDecoder.types[terrainGrid[cellX][cellY]];
   switch(foundIndex) {
    case 3:
    case 4:
    case 5:
     rollEncounter();// 草丛等遇怪地形
     return 0;
    default:
     return foundIndex;
   }
  }
  if(terrainGrid[cellX][cellY] == -1) {
   rollEncounter();
  }
  return 0;
 }

 /**
  * Counts one step; once the limit is reached it requests a battle, with 2 enemies for rolls up to
  * 25, 3 up to 60, otherwise 4.
  */
 private void rollEncounter() {
  if(stepCounter < encounterCount) {
   stepCounter++;
  } else {
   actionState = 8;
   byte encR = (byte) BattleScreen.randomInt(100);
   if(encR <= 25) {
    battle.encounterSize = 2;
   } else if(encR <= 60) {
    battle.encounterSize = 3;
   } else if(encR > 60) {
    battle.encounterSize = 4;
   }
  }
 }

 /**
  * A step is allowed only if the whole 20-pixel tile stays inside the map. The second sprite set
  * ignores collisions and encounters.
  */
 private void handleStep(int dx, int dy) {
  stepX = (byte) dx;
  stepY = (byte) dy;
  if(playerX + stepX >= 0 && playerX + stepX + 19 < mapCols * 20
    && playerY + stepY >= 0 && playerY + stepY + 19 < mapRows * 20) {
   if(battle.counters[0] == 1) {
    moveTicks = 4;
    moveProgress = 0;
    stepToggle = false;
   } else if(0 == checkCollision(stepX, stepY)) {
    moveTicks = 4;
    moveProgress = 0;
    idleFrame = 0;
    animDelay = 0;
    stepToggle = !stepToggle;
   } else {
    stepX = 0;
    stepY = 0;
   }
  } else {
   // Walking into the map edge looks for an edge exit ([5] == 0) on the current tile whose
   // direction matches.
   stepX = 0;
   stepY = 0;
   cellX = (byte) (playerX / 20);
   cellY = (byte) (playerY / 20);// 角色所在的格子
   byte exit = findEntry(eventTable);
   if(exit != -1 && eventTable[exit][5] == 0 && moveDir == eventTable[exit][2]) {
    actionState = 5;
    targetIndex = exit;
   }
  }
 }

 // 绘画对话框
 private void drawMessage(int x, int y) {
  // Each 24-char page shows as two lines of 12. A speaker name of "#" means no name tag; four
  // fixed names get a portrait next to the tag.
  byte boxHeight = (byte) (getLineHeight() * 2 + 8);
  if(letterboxStyle == 0) {
   battle.drawBox(0, 320 - boxHeight, 240, boxHeight, 3330799, 676726, 1287);
  }
  if(!bubbleText.equals("#")) {
   byte who = speakerIndex();
   short w = (short) battle.stringWidth(bubbleText);
   if(who > -1) {
    battle.drawBox(240 - w - 4 - 30, 320 - boxHeight - getLineHeight(), w + 4 + 30, getLineHeight() + 4,
      letterboxStyle == 0 ? 3330799 : 6842472,
      letterboxStyle == 0 ? 676726 : 0,
      letterboxStyle == 0 ? 1287 : 0);
    graphics.setColor(13955327);
    graphics.drawString(bubbleText, 240 - w - 30, 320 - boxHeight - getLineHeight() + 4, 0);
    graphics.drawImage(battle.portraits[who], 238, 320 - boxHeight, Graphics.RIGHT | Graphics.BOTTOM);
   } else {
    battle.drawBox(0, 320 - boxHeight - getLineHeight(), w + 4, getLineHeight() + 4,
      letterboxStyle == 0 ? 3330799 : 6842472,
      letterboxStyle == 0 ? 676726 : 0,
      letterboxStyle == 0 ? 1287 : 0);
    graphics.setColor(13955327);
    graphics.drawString(bubbleText, 2, 320 - boxHeight - getLineHeight() + 4, 0);
   }
  }
  graphics.setColor(13955327);
  if(charsShown <= 12) {
   graphics.drawString(messageLines[messageIndex].toString().substring(0, charsShown), x, y + 6,
     Graphics.LEFT | Graphics.BOTTOM);
  } else {
   graphics.drawString(messageLines[messageIndex].toString().substring(0, 12), x, y - 2,
     Graphics.LEFT | Graphics.BOTTOM);
   graphics.drawString(messageLines[messageIndex].toString().substring(12, charsShown), x, y,
     Graphics.LEFT | Graphics.TOP);
  }
  // Turns to the next page, or closes the message after the last one; paint then sets actionState
  // back to 0.
  if(actionState == 14) {// 下一条
   if(messageIndex >= messageLines.length - 1) {
    messageIndex = -1;
    messageLines = null;
    charsShown = 0;
    return;
   }
   messageIndex++;
   charsShown = 0;
   actionState = 1;
  }
 }

 /**
  * Maps four fixed speaker names to portrait indices 0..3 and returns -1 for any other name.
  */
 private byte speakerIndex() {
  int n = -1;
  if(bubbleText.equals("艾萨克")) {
   n = 0;
  } else if(bubbleText.equals("洛丽塔")) {
   n = 1;
  } else if(bubbleText.equals("雷纳德")) {
   n = 2;
  } else if(bubbleText.equals("劳恩")) {
   n = 3;
  }
  return (byte) n;
 }

 void releaseImages() {
  terrainDecoder = null;
  objectDecoder = null;
  npcTable = null;
  objectTable = null;
  eventTable = null;
  terrainGrid = null;
  npcImages = null;
  objectGrid = null;
  battle.tileTransforms = null;
  scripts = null;
 }

 void releaseSomeImages() {
  terrainDecoder = null;
  objectDecoder = null;
  terrainGrid = null;
  objectGrid = null;
  unitSprites = null;
  battle.tileTransforms = null;
 }

 /**
  * Splits the text into 24-char pages. A 50-char text gives 3 pages of 24, 24 and 2.
  */
 private void setMessage(String st) {
  int num = st.length() % 24 == 0 ? st.length() / 24 : st.length() / 24 + 1;
  messageLines = new StringBuffer[num];
  int start = 0;
  for(int n = 0; n < num; n++) {
   if(start + 24 > st.length()) {
    messageLines[n] = new StringBuffer(st.substring(start));
   } else {
    messageLines[n] = new StringBuffer(st.substring(start, start + 24));
   }
   start += 24;
  }
 }

 /**
  * Written in the same order loadTables reads it back: npc, npcFlags, object, event.
  */
 private byte[] serialize() {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  writeTable(out, npcTable);
  writeTable(out, npcFlags);
  writeTable(out, objectTable);
  writeTable(out, eventTable);
  return out.toByteArray();
 }

 private void writeTable(ByteArrayOutputStream out, byte[][] data) {
  try {
   out.write(data.length);
   for(int n = 0; n < data.length; n++) {
    out.write(data[n].length - 100);// 读取时再加回100
    out.write(data[n]);
   }
  } catch(Exception e) {
   e.printStackTrace();
  }
 }

 /**
  * Reads a count byte, then for each row a length byte (0 gives a null row) and little-endian
  * 16-bit values; for example bytes 44, 1 give 300.
  */
 private short[][] readShortTable() {
  ByteArrayInputStream ins = new ByteArrayInputStream(battle.recordIO(3, null, 1));
  short[][] data = new short[ins.read()][];
  for(int m = 0; m < data.length; m++) {
   int count = ins.read();
   if(count != 0) {
    data[m] = new short[count];
    for(int n = 0; n < data[m].length; n++) {
     data[m][n] = (short) (ins.read() | ins.read() << 8);
    }
   }
  }
  return data;
 }

 private byte[] writeShortTable(short[][] data) {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  out.write(data.length);
  for(int st = 0; st < data.length; st++) {
   // Null rows are written with length 0, as is an empty row, and both read back as null.
   if(data[st] == null) {
    out.write(0);// 长度
   } else {
    out.write(data[st].length);
    for(int n = 0; n < data[st].length; n++) {
     out.write(data[st][n] & 0xff); // 低字节
     out.write(data[st][n] >> 8 & 0xff); // 高字节
    }
   }
  }
  return out.toByteArray();
 }

 /**
  * Switches maps straight away inside the current update, using the same load order as changeMap
  * but with an explicit tile and facing and no exit lookup.
  */
 private void enterMapAt(int mapid, int cellX, int cellY, int moveDir) {
  actionState = 6;
  battle.progress = 0;
  resetSaveFlag();
  playerX = cellX * 20;
  playerY = cellY * 20;
  moveMode = (byte) moveDir;
  battle.loadDelay = 10;
  actionState = 0;
  mapId = (byte) mapid;
  battle.releaseLevel();
  loadTables();
  loadMapAssets(mapId);
  resetMoveParams();
  loadMapLayers();
  loadScripts();
 }

 /**
  * Draws the face bubble over the player (target -1) or an NPC; bubbleAnim runs 4..-4, and its
  * absolute value makes the bubble bob.
  */
 private void drawBubble() {
  if(bubbleTarget == -1) {
   graphics.drawImage(faceImages[bubbleIcon], offsetX + playerX + 10, offsetY + playerY - 18 - 10 + battle.abs(bubbleAnim),
     Graphics.LEFT | Graphics.TOP);
  } else {
   graphics.drawImage(faceImages[bubbleIcon], offsetX + npcTable[bubbleTarget][0] * 20 + 10,
     offsetY + npcTable[bubbleTarget][1] * 20 - 18 - 10 + battle.abs(bubbleAnim), Graphics.LEFT | Graphics.TOP);
  }
  if(--bubbleAnim < -4) {
   bubbleAnim = 4;
  }
 }

 /**
  * Draws the pulsing compass disc with two overlapping triangles. pulseValue steps by -2 from 68
  * to -68 and wraps, and its absolute value brightens the colours; the pulse holds still during
  * states 15 and 8.
  */
 private void drawCompass(int offsetX, int offsetY) {
  int w = 13;
  int mapsize = 80;
  byte halfLength = (byte) (mapsize >> 1);
  int inset = 6;
  byte edge = (byte) (mapsize - inset);
  if(actionState != 15 && actionState != 8 && (pulseValue -= 2) < -68) {
   pulseValue = 68;
  }
  graphics.setColor(170 + battle.abs(pulseValue));
  graphics.fillArc(offsetX + 1, offsetY + 1, mapsize - 2, mapsize - 2, 0, 360);
  graphics.setColor(5855577 + 131586 * battle.abs(pulseValue));
  graphics.drawLine(offsetX + halfLength, offsetY, offsetX + inset, offsetY + edge - w);
  graphics.drawLine(offsetX + halfLength + 1, offsetY, offsetX + inset + 1, offsetY + edge - w);
  graphics.drawLine(offsetX + halfLength, offsetY, offsetX + edge, offsetY + edge - w);
  graphics.drawLine(offsetX + halfLength - 1, offsetY, offsetX + edge - 1, offsetY + edge - w);
  graphics.drawLine(offsetX + inset, offsetY + edge - w, offsetX + edge, offsetY + edge - w);
  graphics.drawLine(offsetX + inset, offsetY + edge - w - 1, offsetX + edge, offsetY + edge - w - 1);
  graphics.drawLine(offsetX + halfLength, offsetY + mapsize, offsetX + inset, offsetY + inset + w);
  graphics.drawLine(offsetX + halfLength + 1, offsetY + mapsize, offsetX + inset + 1, offsetY + inset + w);
  graphics.drawLine(offsetX + halfLength, offsetY + mapsize, offsetX + edge, offsetY + inset + w);
  graphics.drawLine(offsetX + halfLength - 1, offsetY + mapsize, offsetX + edge - 1, offsetY + inset + w);
  graphics.drawLine(offsetX + inset, offsetY + inset + w, offsetX + edge, offsetY + inset + w);
  graphics.drawLine(offsetX + inset, offsetY + inset + w + 1, offsetX + edge, offsetY + inset + w + 1);
  graphics.drawArc(offsetX, offsetY, mapsize, mapsize, 0, 360);
  graphics.drawArc(offsetX + 1, offsetY + 1, mapsize - 2, mapsize - 2, 0, 360);
  if(mapId == 17) {
   drawGauges(offsetX, offsetY, mapsize);
  }
 }

 private void drawGauges(int offsetX, int offsetY, int mapsize) {
  drawGauge(offsetX, offsetY, 0);
  drawGauge(offsetX + mapsize - 9, offsetY, 1);
  drawGauge(offsetX + mapsize - 9, offsetY + mapsize - 10, 2);
  drawGauge(offsetX, offsetY + mapsize - 10, 3);
 }

 /**
  * A switch that is on shrinks its fill by one pixel per frame to 0; one that is off grows it back
  * to 10. The clip is restored to the full screen afterwards.
  */
 private void drawGauge(int offsetX, int offsetY, int srcIndex) {
  if(switchFlags[srcIndex] == 1 && gaugeLengths[srcIndex] > 0) {
   gaugeLengths[srcIndex]--;
  } else if(switchFlags[srcIndex] != 1 && gaugeLengths[srcIndex] < 10) {
   gaugeLengths[srcIndex]++;
  }
  graphics.drawImage(gaugeFrames[srcIndex], offsetX, offsetY, 0);
  graphics.setClip(offsetX, offsetY, 9, gaugeLengths[srcIndex]);
  graphics.drawImage(gaugeFills[srcIndex], offsetX, offsetY, 0);
  graphics.setClip(0, 0, 240, 320);
 }

 void drawGaugeCorners() {
  graphics.drawImage(gaugeFrames[0], offsetX + 260 + 5, offsetY + 60 + 12, Graphics.TOP | Graphics.LEFT);
  graphics.drawImage(gaugeFrames[1], offsetX + 420 + 5, offsetY + 60 + 12, Graphics.TOP | Graphics.LEFT);
  graphics.drawImage(gaugeFrames[2], offsetX + 420 + 5, offsetY + 200 + 12, Graphics.TOP | Graphics.LEFT);
  graphics.drawImage(gaugeFrames[3], offsetX + 260 + 5, offsetY + 200 + 12, Graphics.TOP | Graphics.LEFT);
 }

 /**
  * Cuts six 16x16 tab icons; the last is taken from column 6, skipping column 5.
  */
 private void loadCursorImages() {
  if(null == tabIcons) {
   Image image1 = battle.loadImage(2, 3);
   tabIcons = new Image[6];
   for(byte row = 0; row < tabIcons.length; row++) {
    tabIcons[row] = battle.cropImage(image1, (row == tabIcons.length - 1 ? row + 1 : row) * 16, 0, 16, 16, 0);
   }
  }
  if(null == battle.fingerIcon) {
   battle.fingerIcon = battle.host.loadImage("/other/finger.png");
  }
 }

 /**
  * System menu: the ring in style 0, the save/load panel in styles 1 and 5.
  */
 private void drawMenuPanels() {
  switch(styleIndex) {
   case 0:
    drawSystemMenu(battle.texts[6]);
    battle.drawButtons(true, true);
    break;
   case 1:
   case 5:
    battle.host.drawProgressPanel(graphics, pendingAction, styleIndex == 1);
    battle.drawButtons(true, true);
    break;
   default:
    break;
  }
 }

 /**
  * Draws the game-menu screen for styleIndex: 0 tab bar, 1 item lists, 2 equipment, 3 skills, 4
  * status, 5 text page, 6 party target, 14 crystal picker.
  */
 private void drawMenu() {
  switch(styleIndex) {
   case 0:
    drawTabs(280);
    battle.drawInfoBar(127, 2, 110, getLineHeight() + 8);
    battle.drawButtons(true, true);
    break;
   case 1: {
    String[] titles = {"道     具", "武     器", "头     甲 ", "胸     甲", "饰     品"};
    battle.drawTitleBar(titles[battle.itemTab], battle.itemTab < 2 ? tabIcons[battle.itemTab] : battle.itemIcons[battle.itemTab + 2],
      7, 2, 224, getLineHeight() + 8);
    battle.drawArrow(graphics, 15 + (arrowOffset < 0 ? arrowOffset : 0), (getLineHeight() + 8) >> 1, 3, -3);
    battle.drawArrow(graphics, 221 + (arrowOffset > 0 ? arrowOffset : 0), (getLineHeight() + 8) >> 1, 3, -4);
    if(arrowOffset != 0) {
     arrowOffset = 0;
    }
    if(battle.itemTab == 0) {
     battle.drawItemList(7, 11 + getLineHeight(), 320 - getLineHeight() * 3 - 18 - 6, listScroll, listCursor, 9,
       (byte) (getLineHeight() * 2 + 4), (byte) 0, true);
    } else {
     battle.drawBox(7, 11 + getLineHeight(), 224, 320 - getLineHeight() * 3 - 18 - 6, 3330799, 676726, 1287);
     battle.drawBox(7, 320 - getLineHeight() * 2 - 15, 224, getLineHeight() * 2 + 12, 3330799, 676726, 1287);
     if(battle.inventory[battle.itemTab].size() == 0) {
      return;
     }
     byte item = (byte) ((int[]) battle.inventory[battle.itemTab].elementAt(listCursor))[0];
     for(byte hero = 0; hero < battle.partySize; hero++) {
      if(battle.canEquip((byte) (battle.itemTab - 1), hero, item)) {
       graphics.drawImage(battle.portraits[hero], 38 + hero * 50, 272, Graphics.HCENTER | Graphics.TOP);
      }
     }
     battle.drawEquipList(7, 11 + getLineHeight(), 224, 320 - getLineHeight() * 3 - 18 - 6, battle.itemTab, 9,
       (byte) listScroll, (byte) listCursor);
    }
    battle.drawButtons(true, true);
    break;
   }
   case 2: {
    int iconW = 50;
    byte top = (byte) (getLineHeight() * 2 + 4);
    short bottom = (short) (320 - getLineHeight() * 5 - 4);
    short split = (short) (getCharWidth() * 3 + 45 + 8);
    battle.drawBox(2, top + 1, 236, bottom - top + 1, 3330799, 676726, 1287);
    if(!subMenuOpen) {
     for(byte slot = 0; slot < 5; slot++) {
      drawEquipSlot(top + 4, bottom - top - 4, slot, heroIndex, slot == rowIndex);
     }
    } else {
     drawSelectList(top + 4, bottom - top - 4, listScroll, 5);
    }
    battle.drawBox(2, bottom, split, getLineHeight() * 5, 3330799, 676726, 1287);
    battle.drawBox(1 + split, bottom, 237 - split, getLineHeight() * 5, 3330799, 676726, 1287);
    drawStatPairs(10, bottom + 8, getLineHeight() + 2, 3, leftStats, statDelta, (byte) 0);
    drawStatPairs(split + 3, bottom + 8, getLineHeight() + 2, 4, rightStats, statDelta, (byte) 4);
    drawHeroPanel(2, 2, (byte) iconW, top, (byte) (getCharWidth() + 8), heroIndex, (byte) 0);
    battle.drawButtons(true, true);
    break;
   }
   case 3: {
    int iconW = 50;
    byte top = (byte) (getLineHeight() * 2 + 4);
    drawHeroPanel(2, 2, (byte) iconW, top, (byte) (getCharWidth() + 8), menuPage, (byte) 0);
    battle.drawSkillList(battle.skillNames, 12, top + 15, 216, (byte) 7, menuPage, true, true);
    battle.drawSkillInfo(2, 320 - (getLineHeight() * 2 + 13), 235, getLineHeight() * 2 + 8, battle.skillCursor, menuPage);
    battle.drawButtons(true, true);
    break;
   }
   case 4:
    if(battle.panelFrames > 0) {
     battle.panelFrames--;
     drawStatus();
     battle.drawButtons(false, true);
     break;
    }
    // The status screen is redrawn only while panelFrames is above 0, so the last drawn frame
    // stays on screen.
    return;
   case 5:
    battle.drawTextPage(battle.host.menuItems[battle.counters[1]], (byte) 0);
    battle.drawButtons(false, true);
    break;
   case 6: {
    int iconW = 50;
    byte rowH = (byte) (getLineHeight() * 2 + 4);
    for(byte n = (byte) (battle.partySize - 1); n >= 0; n--) {
     battle.drawPartyStatusRow(24 + n * (rowH + 8), n, battle.heroStats, false, (byte) (getLineHeight() + 2), true);
     drawHeroPanel(0, 24 + n * (rowH + 8), (byte) iconW, rowH, (byte) (getCharWidth() + 8), n, (byte) 2);
     if(menuPage == 3) {
      if(n == 1 || n == 3) {
       graphics.drawImage(battle.fingerIcon, 12 + battle.abs(battle.arrowBob), (rowH >> 1) + 24 + n * (rowH + 8),
         Graphics.LEFT | Graphics.VCENTER);
      }
     } else if(n == rowIndex || areaSpell) {
      graphics.drawImage(battle.fingerIcon, 12 + battle.abs(battle.arrowBob), (rowH >> 1) + 24 + n * (rowH + 8),
        Graphics.LEFT | Graphics.VCENTER);
     }
    }
    // Floating result text rises as battle.progress counts down from 4 and is cleared on the last
    // frame.
    if(battle.progress > 0) {
     int color = 13955327;
     if(effectResult == 1) {
      color = 65280;// 绿色
     } else if(effectResult == 2) {
      color = 47871;// 蓝色
     }
     for(byte n = (byte) (battle.partySize - 1); n >= 0; n--) {
      battle.drawOutlinedText(rowTexts[n], (iconW >> 1) + getCharWidth(), 20 + rowH + n * (rowH + 8) + battle.progress,
        Graphics.HCENTER | Graphics.BOTTOM, color, 13056);
      if(battle.progress == 1) {
       rowTexts[n] = "";
      }
     }
    }
    battle.drawButtons(true, true);
    break;
   }
   case 14:// 浮石传送
    actionState = 16;
    battle.drawBox(0, 0, getCharWidth() * 8, getLineHeight() + 4, 3330799, 676726, 1287);
    if(teleportIndex > -1) {
     String[] towns = {"塔法之城", "可可亚村", "精 灵 村", "美杜莎城堡", "矮人城堡", "大海之脉", "旅行营地", "浮石洞",
       "黄沙半岛"};
     graphics.setColor(13955327);
     graphics.drawString(towns[teleportIndex], getCharWidth() * 4, 4, Graphics.HCENTER | Graphics.TOP);
     battle.drawArrow(graphics, 6 + (arrowOffset < 0 ? arrowOffset : 0), getLineHeight() >> 1, 3, -3, 13955327);
     battle.drawArrow(graphics, getCharWidth() * 8 - 8 + (arrowOffset > 0 ? arrowOffset : 0),
       getLineHeight() >> 1, 3, -4, 13955327);
     if(arrowOffset != 0) {
      arrowOffset = 0;
     }
    } else {
     graphics.setColor(8947848);
     graphics.drawString("没有开启水晶", getCharWidth() * 4, 2, Graphics.HCENTER | Graphics.TOP);
    }
    battle.drawButtons(true, true);
    break;
   default:
    break;
  }
 }

 /**
  * Draws the status page for hero rowIndex: HP, the second resource and experience as current/max,
  * the stat pairs, and an icon for each active timed effect in heroStatus slots 3..7.
  */
 private void drawStatus() {
  int iconW = 50;
  byte top = (byte) (getLineHeight() * 2 + 4);
  int left = 14;
  byte panelH = (byte) (8 + 4 * getLineHeight());
  int valueX = 48;
  battle.drawBox(6, top + 4, 228, panelH, 3330799, 676726, 1287);
  battle.drawText("血", left, top + 10, 0, 4);
  battle.drawText("" + battle.heroStats[rowIndex][0] + "/" + battle.heroStats[rowIndex][1], left + valueX, top + 10, 0, 2);
  if(rowIndex != 1 && rowIndex != 3) {
   battle.drawText("力", left, top + 10 + 30, 0, 4);
  } else {
   battle.drawText("魔", left, top + 10 + 30, 0, 4);
  }
  battle.drawText("" + battle.heroStats[rowIndex][2] + "/" + battle.heroStats[rowIndex][3], left + valueX, top + 10 + 30, 0, 2);
  battle.drawText("经验", left, top + 10 + 60, 0, 4);
  battle.drawText("" + battle.heroStats[rowIndex][11] + "/" + battle.heroStats[rowIndex][12], left + valueX, top + 10 + 60, 0, 2);
  battle.drawBox(6, top + 5 + panelH, 228, (getLineHeight() + 4) * 5 + 8, 3330799, 676726, 1287);
  drawStatPairs(left - 4, top + 16 + panelH, getLineHeight() + 8, 4, leftStats, null, (byte) 0);
  drawStatPairs(120 + left + 4, top + 16 + panelH + (getLineHeight() + 8), getLineHeight() + 8, 3, rightStats, null, (byte) 0);
  for(byte buff = 0; buff < 5; buff++) {
   if(battle.heroStatus[rowIndex][buff + 3] > 0) {
    graphics.drawImage(battle.buffIcons[buff], 120 + left - 4 + buff * 12, top + 23 + panelH + (getLineHeight() + 8) * 3, 0);
   }
  }
  drawHeroPanel(6, 5, (byte) iconW, top, (byte) (getLineHeight() + 4), rowIndex, (byte) 0);
 }

 // 成对绘画 名称 数值
 public void drawStatPairs(int x, int y, int lineH, int valueCol, StringBuffer[] buffers, short[] deltas, byte deltaBase) {
  byte n = 0;
  byte line = 0;
  while(n < buffers.length) {
   int color = 2;
   if(deltas == null && deltaBase == 1) {
    color = buffers[n + 1].toString().equals(" 0") ? 2 : 3;
   } else if(deltas != null) {
    color = deltas[line + deltaBase] == 0 ? 2 : deltas[line + deltaBase] > 0 ? 3 : 1;
   }
   battle.drawText(buffers[n + 1].toString(), x + getCharWidth() * valueCol + 4, y + line * lineH, 0, color);
   battle.drawText(buffers[n].toString(), x + 4, y + line * lineH, 0, 4);
   n += 2;
   line++;
  }
 }

 /**
  * Draws a name box (first char, then the rest), a mirrored portrait and, in mode 0, the level
  * box. Modes other than 2 add the hero-switch arrows, hiding the left one for the first hero and
  * the right one for the last.
  */
 private void drawHeroPanel(int x, int y, byte w, byte h, byte nameW, byte hero, byte mode) {
  battle.drawBox(x, y, nameW, h, 3330799, 676726, 1287);
  battle.drawText(battle.texts[5][hero].substring(0, 1), x + 4, y + 4, 0, 4);
  battle.drawText(battle.texts[5][hero].substring(1), x + 4, y + 4 + getLineHeight(), 0, 4);
  battle.drawBox(x + nameW - 1, y, w, h, 3330799, 676726, 1287);
  directGraphics.drawImage(battle.portraits[hero], x + nameW + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER,
    DirectGraphics.FLIP_HORIZONTAL);
  if(mode == 0) {
   battle.drawBox(x + nameW + w - 2, y, 4 * getCharWidth(), h, 3330799, 676726, 1287);
   battle.drawText(battle.texts[3][hero], x + nameW + w + 6, y + 4, 0, 4);
   battle.drawText("级", x + nameW + w + 6, y + h - 4, Graphics.LEFT | Graphics.BOTTOM, 4);
   battle.drawText("" + battle.heroStatus[hero][0], x + nameW + w + 10 + getCharWidth(), y + h - 4,
     Graphics.LEFT | Graphics.BOTTOM, 2);
  }
  if(mode != 2) {
   if(hero != 0) {
    battle.drawArrow(graphics, x + nameW + 3 + (arrowOffset < 0 ? arrowOffset : 0), y + (h >> 1), 3, -3); // 左
   }
   if(hero != battle.partySize - 1) {
    battle.drawArrow(graphics, x + nameW + w - 4 + (arrowOffset > 0 ? arrowOffset : 0), y + (h >> 1), 3, -4); // 右
   }
   if(arrowOffset != 0) {
    arrowOffset = 0;
   }
  }
 }

 private void drawEquipSlot(int y, int height, byte slot, int hero, boolean selected) {
  byte[] categories = {1, 1, 2, 3, 4};
  if(selected) {
   battle.drawPulseCursor(graphics, 6, y + slot * height / 5, 228, getLineHeight());
  }
  graphics.setColor(7895160);
  String[] names = {"--主手--", "--副手--", "--头甲--", "--胸甲--", "--饰品--"};
  if(battle.equipment[hero][slot] != -1) {
   setRarityColor(categories[slot] - 1, battle.equipment[hero][slot]);
   names[slot] = battle.itemNames[categories[slot]][battle.equipment[hero][slot]];
   byte icon = battle.itemIconIndex[battle.equipment[hero][slot]];
   // Non-hand slots use fixed icons at slot + 2.
   if(slot >= 2) {
    icon = (byte) (slot + 2);
   }
   graphics.drawImage(battle.itemIcons[icon], 120 - getCharWidth() * 3 - 7, y + (getLineHeight() >> 1) + slot * height / 5,
     Graphics.RIGHT | Graphics.VCENTER);
  }
  graphics.drawString(names[slot], 120, y + 2 + slot * height / 5, Graphics.HCENTER | Graphics.TOP);
 }

 // 按装备品质设置颜色
 public void setRarityColor(int category, int item) {
  graphics.setColor(13955327);
  byte rarity = (byte) battle.equipStats[category][item][9];
  if(rarity == 1) {
   graphics.setColor(3731542);
  } else if(rarity == 2) {
   graphics.setColor(5614335);
  } else if(rarity == 3) {
   graphics.setColor(14509823);
  } else if(rarity == 4) {
   graphics.setColor(16761600);
  }
 }

 /**
  * Draws up to `visible` rows starting at scroll, with the pulse cursor on listCursor, icon, name
  * and count, and arrows when the cursor can still move.
  */
 private void drawSelectList(int top, int height, int scroll, int visible) {
  if(filteredIndices == null) {
   graphics.setColor(7895160);
   graphics.drawString("没有装备", 120, top + (height >> 1), Graphics.HCENTER | Graphics.BOTTOM);
   return;
  }
  int entryH = height / visible;
  byte linesToDraw = (byte) (filteredIndices.length > visible ? visible : filteredIndices.length);
  for(int n = scroll; n < scroll + linesToDraw; n++) {
   if(n == listCursor) {
    battle.drawPulseCursor(graphics, 10, top + (n - scroll) * entryH, 215, getLineHeight());
   }
   int itemIdx = ((int[]) battle.inventory[categoryIndex].elementAt(filteredIndices[n]))[0];
   setRarityColor(categoryIndex - 1, itemIdx);
   byte img = battle.itemIconIndex[itemIdx];
   if(categoryIndex >= 2) {
    img = (byte) (categoryIndex + 2);
   }
   graphics.drawImage(battle.itemIcons[img], 30, top + (getLineHeight() >> 1) + (n - scroll) * entryH,
     Graphics.RIGHT | Graphics.VCENTER);
   graphics.drawString(battle.itemNames[categoryIndex][itemIdx], 34, top + 2 + (n - scroll) * entryH,
     Graphics.LEFT | Graphics.TOP);
   graphics.setColor(16761600);
   graphics.drawString("x", 176, top + (n - scroll) * entryH, Graphics.RIGHT | Graphics.TOP);
   battle.drawText("" + ((int[]) battle.inventory[categoryIndex].elementAt(filteredIndices[n]))[1], 179,
     top + (n - scroll) * entryH, 0, 2);
  }
  if(listCursor != 0) {
   battle.drawArrow(graphics, 232, top + 1 + (arrowDir < 0 ? arrowDir : 0), 3, -1); // 上
  }
  if(listCursor != filteredIndices.length - 1) {
   battle.drawArrow(graphics, 232, top + height - 2 + (arrowDir > 0 ? arrowDir : 0), 3, -2); // 下
  }
  if(arrowDir != 0) {
   arrowDir = 0;
  }
 }

 // 列出该角色该栏位可用的装备
 private void buildFilteredList(int hero, int hand, int category) {
  if(battle.inventory[category].size() == 0) {
   filteredIndices = null;
   return;
  }
  byte[] matches = new byte[battle.inventory[category].size()];
  byte itemCount = 0;
  for(byte n = (byte) (matches.length - 1); n >= 0; n--) {
   byte item = (byte) ((int[]) battle.inventory[category].elementAt(n))[0];
   byte wearer = (byte) battle.equipStats[category - 1][item][0];
   // equipStats[..][0] gives who may wear the item: that hero, -1 for anyone, or a value above 3
   // for heroes of the same parity (5 fits heroes 1 and 3). Weapons must also match the hand in
   // [12] to the slot (0 or 1). Matches are collected from the end of the inventory.
   if(wearer == hero || wearer == -1 || wearer % 2 == hero % 2 && wearer > 3) {
    if(category == 1) {
     if(battle.equipStats[category - 1][item][12] == hand) {
      matches[itemCount++] = n;
     }
    } else {
     matches[itemCount++] = n;
    }
   }
  }
  if(itemCount != 0) {
   filteredIndices = new byte[itemCount];
   for(byte n = 0; n < filteredIndices.length; n++) {
    filteredIndices[n] = matches[n];
   }
  } else {
   filteredIndices = null;
  }
 }

 /**
  * Adds the previewed deltas to the hero's stats, swaps the item with the equipped one in the
  * inventory, and clamps current HP and the second resource to their new maximums.
  */
 private void applyItemSelection(int equipped, int[] entry, int category) {
  if(equipped == entry[0]) {// 相同则退后
   subMenuOpen = false;
   return;
  }
  battle.heroStats[heroIndex][1] += statDelta[0];
  battle.heroStats[heroIndex][3] += statDelta[1];
  battle.heroStats[heroIndex][8] += statDelta[2];
  battle.heroStats[heroIndex][10] += statDelta[3];
  battle.heroStats[heroIndex][4] += statDelta[4];
  battle.heroStats[heroIndex][5] += statDelta[5];
  battle.heroStats[heroIndex][6] += statDelta[6];
  battle.heroStats[heroIndex][7] += statDelta[7];
  battle.removeItem(category, entry[0], 1);
  if(equipped != -1) {// 卸下的装备放回背包
   battle.addItem(category, equipped, 1);
  }
  battle.equipment[heroIndex][rowIndex] = (byte) entry[0];
  if(battle.heroStats[heroIndex][0] > battle.heroStats[heroIndex][1]) {
   battle.heroStats[heroIndex][0] = battle.heroStats[heroIndex][1];
  }
  if(battle.heroStats[heroIndex][2] > battle.heroStats[heroIndex][3]) {
   battle.heroStats[heroIndex][2] = battle.heroStats[heroIndex][3];
  }
  subMenuOpen = false;
  for(byte n = 0; n < statDelta.length; n++) {
   statDelta[n] = 0;
  }
 }

 /**
  * Items 0..2 raise HP, 3..5 raise the second resource for heroes 1 and 3 only, 8 and 9 raise it
  * for heroes 0 and 2, 6 revives a downed hero at max HP * (50 + randomInt(10)) / 100, and 10..12
  * start timed effects in heroStatus slots 3..5. A failed use shows the no-effect text and keeps
  * the item.
  */
 private void applyItemEffect(int itemIdx, int slot) {// 道具效果
  rowTexts[slot] = "";
  switch(itemIdx) {
   case 0:
   case 1:
   case 2:
    if(applyStatBoost(battle.skillTable[4][itemIdx][1], slot, 0)) {
     battle.removeItem(0, itemIdx, 1);
     effectResult = 1;
     return;
    }
    rowTexts[slot] = "没有效果";
    battle.progress = 4;
    return;
   case 3:
   case 4:
   case 5:
    if(slot != 1 && slot != 3 || !applyStatBoost(battle.skillTable[4][itemIdx][1], slot, 2)) {
     rowTexts[slot] = "没有效果";
     battle.progress = 4;
     return;
    }
    battle.removeItem(0, itemIdx, 1);
    effectResult = 2;
    return;
   case 6:
    if(battle.heroStats[slot][0] <= 0) {
     battle.heroStats[slot][0] = (short) (battle.heroStats[slot][1] * (50 + BattleScreen.randomInt(10)) / 100);
     rowTexts[slot] = "" + battle.heroStats[slot][0];
     effectResult = 1;
     battle.removeItem(0, itemIdx, 1);
    } else {
     rowTexts[slot] = "没有效果";
    }
    battle.progress = 4;
    return;
   case 8:
   case 9:
    if(slot != 0 && slot != 2 || !applyStatBoost(battle.skillTable[4][itemIdx][1], slot, 2)) {
     rowTexts[slot] = "没有效果";
     battle.progress = 4;
     return;
    }
    battle.removeItem(0, itemIdx, 1);
    effectResult = 2;
    return;
   case 10:
   case 12:
    break;
   case 11:
    if(slot != 0 && slot != 2) {
     break;
    }
    effectResult = 0;
    rowTexts[slot] = "没有效果";
    battle.progress = 4;
    return;
   default:
    return;
  }
  // 持续效果
  effectResult = 0;
  if(battle.heroStatus[slot][itemIdx - 7] <= 0) {
   battle.heroStatus[slot][itemIdx - 7] = battle.buffDurations[4][itemIdx][2];
   if(itemIdx == 10) {
    rowTexts[slot] = "力量增加";
   } else if(itemIdx == 11) {
    rowTexts[slot] = "智慧增加";
   } else if(itemIdx == 12) {
    rowTexts[slot] = "速度增加";
   }
   battle.removeItem(0, itemIdx, 1);
  } else {
   rowTexts[slot] = "没有效果";
  }
  battle.progress = 4;
 }

 /**
  * Targetable items go to the party-target screen. Item 14 opens the crystal picker only with
  * sprite set 0, off map 2, with a nonzero count in the first consumable slot; teleportIndex
  * starts at 0 only if some crystal is unlocked.
  */
 private void useItem(int index) {
  areaSpell = false;
  effectResult = 0;
  switch(index) {
   case 0:
   case 1:
   case 2:
   case 3:
   case 4:
   case 5:
   case 6:
   case 8:
   case 9:
   case 10:
   case 11:
   case 12:
    setState(2);
    rowIndex = 0;
    styleIndex = 6;
    battle.progress = 0;
    magicMode = 0;
    break;
   case 14:// 浮石
    if(battle.counters[0] == 0 && mapId != 2 && ((int[]) battle.inventory[0].elementAt(0))[1] != 0) {
     setState(2);
     styleIndex = 14;
     actionState = 10;
     teleportIndex = -1;
     for(byte n = (byte) (spellUnlocked.length - 1); n >= 0; n--) {
      if(spellUnlocked[n] == 1) {
       teleportIndex = 0;
       return;
      }
     }
     return;
    }
    if(mapId == 2) {
     battle.showText("这里无法使用浮石。", 0);
     break;
    }
    battle.showText("已经没有可以使用的浮石。", 0);
    break;
   default:
    battle.showText("不能使用。", 0);
    break;
  }
 }

 /**
  * Spells 3, 4 and 13 fall through to the same setup with areaSpell set, so the pointer marks
  * every hero.
  */
 private void castSpell(int spell) {
  areaSpell = false;
  effectResult = 0;
  switch(spell) {
   case 3:
   case 4:
   case 13:
    areaSpell = true;
   case 0:
   case 2:
   case 7:
   case 12:
    setState(2);
    styleIndex = 6;
    battle.progress = 0;
    magicMode = 1;
    rowIndex = 0;
    break;
   default:
    break;
  }
 }

 /**
  * Page 3 is hero 3's buff: it needs enough of hero 3's resource and hero 3 alive, and it raises
  * the max of heroes 1 and 3 by a percentage kept in [14] while refreshing the duration. Other
  * pages cast hero 1's spells: heals, revive, party heal and a party max-HP buff kept in [13].
  */
 private void castEffectOnParty(int spell, int target) {
  if(menuPage == 3) {
   if(battle.heroStats[3][2] - battle.skillTable[3][spell][0] >= 0 && battle.heroStats[3][0] > 0) {
    effectResult = 0;
    battle.progress = 4;
    for(byte n = 1; n < battle.partySize; n += 2) {
     if(battle.heroStatus[n][7] == 0) {
      battle.heroStats[n][14] = (short) (battle.heroStats[n][3] * battle.skillTable[3][2][2] / 100);
      battle.heroStats[n][3] += battle.heroStats[n][14];
     }
     battle.heroStatus[n][7] = battle.buffDurations[3][2][2];
     rowTexts[n] = "获得聪慧";
    }
    battle.heroStats[3][2] -= battle.skillTable[3][spell][0];
   } else if(battle.heroStats[3][0] > 0) {
    battle.showText("法力值不足！", 0);
   } else {
    battle.showText("我没法这么做！", 0);
   }
  } else if(battle.heroStats[1][2] - battle.skillTable[1][spell][0] >= 0 && battle.heroStats[1][0] > 0) {
   effectResult = 0;
   switch(spell) {
    case 0:
    case 7:
    case 12:
     effectResult = 1;
     battle.progress = 4;
     if(!applyStatBoost(battle.skillTable[1][spell][1] + battle.heroStats[1][6], target, 0)) {
      rowTexts[target] = "+0";
     }
     battle.heroStats[1][2] -= battle.skillTable[1][spell][0];
     break;
    case 2:
     if(battle.heroStats[target][0] <= 0) {
      battle.heroStats[target][0] = (short) (battle.heroStats[target][1] * (50 + BattleScreen.randomInt(10)) / 100);
      rowTexts[target] = "" + battle.heroStats[target][0];
      effectResult = 1;
      battle.heroStats[1][2] -= battle.skillTable[1][spell][0];
     } else {
      rowTexts[target] = "没有效果";
     }
     battle.progress = 4;
     break;
    case 3:
    case 13:
     for(byte n = 0; n < battle.partySize; n++) {
      if(!applyStatBoost(battle.skillTable[1][spell][1] + battle.heroStats[1][6], n, 0)) {
       rowTexts[n] = "+0";
      }
     }
     effectResult = 1;
     battle.progress = 4;
     battle.heroStats[1][2] -= battle.skillTable[1][spell][0];
     break;
    case 4:
     effectResult = 0;
     battle.progress = 4;
     for(byte n = 0; n < battle.partySize; n++) {
      if(battle.heroStatus[n][6] == 0) {
       battle.heroStats[n][13] = (short) (battle.heroStats[n][1] * battle.skillTable[1][4][2] / 100);
       battle.heroStats[n][1] += battle.heroStats[n][13];
      }
      battle.heroStatus[n][6] = battle.buffDurations[1][4][2];
      rowTexts[n] = "获得坚韧";
     }
     battle.heroStats[1][2] -= battle.skillTable[1][spell][0];
     break;
    default:
     break;
   }
  } else if(battle.heroStats[1][0] > 0) {
   battle.showText("法力值不足！", 0);
  } else {
   battle.showText("我没法这么做！", 0);
  }
 }

 /**
  * stat and stat + 1 are a current/max pair. Only a living hero below the maximum is raised,
  * clamped at the maximum: at 90 of 100, +25 gives 100.
  */
 private boolean applyStatBoost(int delta, int hero, int stat) {
  if(battle.heroStats[hero][0] > 0 && battle.heroStats[hero][stat] < battle.heroStats[hero][stat + 1]) {
   battle.heroStats[hero][stat] += delta;
   rowTexts[hero] = "+" + delta;
   battle.progress = 4;
   if(battle.heroStats[hero][stat] > battle.heroStats[hero][stat + 1]) {
    battle.heroStats[hero][stat] = battle.heroStats[hero][stat + 1];
   }
   return true;
  }
  return false;
 }

 private void initSystemMenu() {
  if(null == ringOffsets) {
   ringOffsets = new byte[][]{{-52, -1}, {3, -48}, {33, -23}, {51, 2}, {33, 27}, {4, 52}};
   ringDeltas = new short[ringOffsets.length][2];
  }
 }

 /**
  * Labels rotate with ringText starting at mainIndex, so the box in slot 0 always shows the
  * selected entry. During a turn each box is drawn at delta * ringTurn / 4 from its slot, for
  * example 55 * 3 / 4 = 41.
  */
 private void drawSystemMenu(String[] texts) {
  int basePosX = 82;
  int basePosY = 140;
  battle.drawBox(6, basePosY - 60, 228, 150, 3330799, 676726, 1287);
  if(ringTurn > 0) {
   ringTurn--;
  }
  if(battle.host.musicOn) {
   texts[texts.length - 2] = "声音 开";
  } else {
   texts[texts.length - 2] = "声音 关";
  }
  for(int n = 0; n < ringOffsets.length; n++) {
   short offx = (short) (ringDeltas[n][0] * ringTurn / 4);
   short offy = (short) (ringDeltas[n][1] * ringTurn / 4);
   if(ringTurn == 0) {
    offy = 0;
    offx = 0;
   }
   battle.drawBox(basePosX + ringOffsets[n][0] + offx, basePosY + ringOffsets[n][1] + offy,
     getCharWidth() * 4 + 6, getCharWidth() + 10, 3330799, 676726, 1287);
   if(ringTurn == 0 && n == 0) {
    battle.drawText(texts[ringText], basePosX + ringOffsets[n][0] + offx + 3,
      basePosY + ringOffsets[n][1] + offy + 4, 0, 4);
   } else {
    graphics.setColor(8947848);
    graphics.drawString(texts[ringText], basePosX + ringOffsets[n][0] + offx + 3,
      basePosY + ringOffsets[n][1] + offy + 3, 0);
   }
   if(++ringText > ringOffsets.length - 1) {
    ringText = 0;
   }
  }
 }

 /**
  * Spaces the six icons evenly across the bar and draws the selected tab's name above its right
  * end.
  */
 private void drawTabs(int y) {
  int width = 233;
  battle.drawBox(3, y, width, 32, 3330799, 676726, 1287);
  for(byte row = 0; row < tabIcons.length; row++) {
   if(row == mainIndex) {
    battle.drawPulseCursor(graphics, width / tabIcons.length * (row + 1) - 10 - 10, y + 16 - 10, 20, 20);
   }
   graphics.drawImage(tabIcons[row], width / tabIcons.length * (row + 1) - 10, y + 16, Graphics.HCENTER | Graphics.VCENTER);
  }
  battle.drawBox(188, y - 31, 48, 32, 3330799, 676726, 1287);
  graphics.setColor(13955327);
  battle.drawText(battle.texts[0][mainIndex], 190, y + 8 - 31, 0, 4);
 }

 // 传送门所需的水晶是否已开启
 private boolean isPortalOpen(int map, byte npc) {
  switch(map) {
   case 3:
    if(spellUnlocked[0] == 0) {
     return false;
    }
    break;
   case 5:
    if(spellUnlocked[1] == 0 && npc == 0) {
     return false;
    }
    if(spellUnlocked[2] == 0 && npc == 1) {
     return false;
    }
    break;
   case 6:
    if(spellUnlocked[3] == 0) {
     return false;
    }
    break;
   case 7:
    if(spellUnlocked[4] == 0 && npc == 0) {
     return false;
    }
    if(spellUnlocked[5] == 0 && npc == 4) {
     return false;
    }
    break;
   case 8:
    if(spellUnlocked[6] == 0) {
     return false;
    }
    break;
   case 31:
    if(spellUnlocked[7] == 0 && npc == 0) {
     return false;
    }
    if(spellUnlocked[8] == 0 && npc == 1) {
     return false;
    }
    break;
   default:
    break;
  }
  return true;
 }

 Image getItemIcon(int iconIndexInCfg, int listType) {
  // For list type 0 the icon index is shifted by 7.
  return battle.loadImage(5, listType == 0 ? iconIndexInCfg + 7 : iconIndexInCfg);
 }

 private void drawObjects(int mapId) {
  switch(mapId) {
   case 17:
    drawCompass(offsetX + 300 + 10, offsetY + 100 + 10);
    break;
   case 29:
    drawCompass(offsetX + 160 + 10, offsetY + 80 + 10);
    break;
   default:
    break;
  }
  for(byte row = 0; objectTable != null && row < objectTable.length; row++) {
   if(objectTable[row][2] == 1 && isOnScreen(objectTable, row)) {
    if(null == itemImage) {
     itemImage = battle.host.loadImage("/other/item.png");
    }
    graphics.drawImage(itemImage, offsetX + objectTable[row][0] * 20 + 10, offsetY + objectTable[row][1] * 20 + 20,
      Graphics.HCENTER | Graphics.BOTTOM);
   }
  }
 }

 private void maybeDrawCorners(int mapId) {
  if(mapId == 17) {
   drawGaugeCorners();
  }
 }

 /**
  * Only map 17 uses the switch gauges; other maps drop their images and state.
  */
 void loadMapAssets(int mapId) {
  if(mapId == 17) {
   loadGaugeImages();
   switchFlags = new byte[4];
   gaugeLengths = new byte[4];
  } else {
   gaugeFrames = null;
   gaugeFills = null;
   switchFlags = null;
   gaugeLengths = null;
  }
 }

 /**
  * Repaints once with menuState 0 and waits in serviceRepaints, so the map is drawn before the new
  * menu state takes effect.
  */
 void setState(int newState) {
  menuState = 0;
  battle.host.repaint();
  battle.host.serviceRepaints();
  menuState = (byte) newState;
 }

 /**
  * Draws the visible window of the ground layer and of the object tiles that sit below sprites;
  * object types drawn above sprites are left to drawUpperLayer. With offsetX -90, firstCol is 4
  * and startX is -90 + 80 + 10 = 0, the centre of the first partly visible tile, and the loops go
  * past the screen edge to cover partial tiles.
  */
 private void drawTerrain(Graphics g) {
  if(shaking) {// 震动
   shakeOffset ^= 1;
   // The translation stays in force until paint resets it after the upper layer.
   g.translate(shakeOffset, shakeOffset);
  }
  g.setColor(0);
  g.fillRect(0, 0, 240, 320);
  int startX;
  if(offsetX >= 0) {
   firstCol = 0;
   startX = offsetX + 10;
  } else {
   firstCol = (byte) (-offsetX / 20);
   startX = offsetX + firstCol * 20 + 10;
  }
  int startY;
  if(offsetY >= 0) {
   firstRow = 0;
   startY = offsetY + 20 - 1;
  } else {
   firstRow = (byte) (-offsetY / 20);
   startY = offsetY + firstRow * 20 + 20 - 1;
  }
  int nowY = startY;
  for(int row = firstRow; nowY < 340 && row < mapRows; row++, nowY += 20) {
   int nowX = startX;
   for(int column = firstCol; nowX < 250 && column < mapCols; column++, nowX += 20) {
    if(terrainGrid[column][row] != -1) {
     g.drawImage(terrainDecoder.tiles[terrainGrid[column][row]], nowX, nowY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    if(objectGrid[column][row] != -1) {
     byte obj = objectDecoder.types[objectGrid[column][row]];
     if(!isTransparent(obj)) {
      byte wave = getWaveValue(obj);
      if(obj > 5 && wave != 0 && !isTransparent(obj)) {
       drawRotatedTile(obj, wave, nowX, nowY, battle.tileTransforms[objectGrid[column][row]]);
      } else {
       g.drawImage(objectDecoder.tiles[objectGrid[column][row]], nowX, nowY, Graphics.HCENTER | Graphics.BOTTOM);
      }
     }
    }
   }
  }
 }

 // 绘画在角色之上的图层
 private void drawUpperLayer(Graphics g) {
  int startX;
  if(offsetX >= 0) {
   firstCol = 0;
   startX = offsetX + 10;
  } else {
   firstCol = (byte) (-offsetX / 20);
   startX = offsetX + firstCol * 20 + 10;
  }
  int startY;
  if(offsetY >= 0) {
   firstRow = 0;
   startY = offsetY + 20 - 1;
  } else {
   firstRow = (byte) (-offsetY / 20);
   startY = offsetY + firstRow * 20 + 20 - 1;
  }
  int nowY = startY;
  for(int row = firstRow; nowY < 340 && row < mapRows; row++, nowY += 20) {
   int nowX = startX;
   for(int column = firstCol; nowX < 250 && column < mapCols; column++, nowX += 20) {
    if(objectGrid[column][row] != -1) {
     byte obj = objectDecoder.types[objectGrid[column][row]];
     if(isTransparent(obj)) {
      byte wave = getWaveValue(obj);
      if(obj > 5 && wave != 0) {
       drawRotatedTile(obj, wave, nowX, nowY, battle.tileTransforms[objectGrid[column][row]]);
      } else {
       g.drawImage(objectDecoder.tiles[objectGrid[column][row]], nowX, nowY, Graphics.HCENTER | Graphics.BOTTOM);
      }
     }
    }
   }
  }
 }

 /**
  * Object types drawn in the pass above the player and NPCs; these never block movement in
  * getTerrainEvent.
  */
 private boolean isTransparent(byte obj) {
  return obj == 2 || obj == 10 || obj == 11 || obj == 14 || obj == 16 || obj == 20;
 }

 /**
  * Types below 28 use frame obj - 6. Types from 28 pick a frame pair by the wave's absolute value:
  * type 28 with wave -1 gives 0 + 1 - 1 + 22 = 22, and with -2 gives 23.
  */
 private void drawRotatedTile(byte obj, byte wave, int x, int y, byte transform) {
  if(obj < 28) {
   byte frame = (byte) (obj - 6);
   directGraphics.drawImage(rotatedTiles[frame], x, y, Graphics.HCENTER | Graphics.BOTTOM, rotations[transform]);
  } else {
   byte frame = (byte) (((byte) (obj - 28) << 1) + battle.abs(wave) - 1 + 28 - 6);
   directGraphics.drawImage(rotatedTiles[frame], x, y, Graphics.HCENTER | Graphics.BOTTOM, rotations[transform]);
  }
 }

 /**
  * Advances the five wave groups on different schedules of waveTick, some every tick and some only
  * in parts of a 20- or 30-tick cycle.
  */
 private void updateWave() {
  if(waveTick % 1 == 0) {
   stepWave(2, 1);
  }
  if(waveTick % 2 == 0) {
   stepWave(4, 2);
  }
  if(waveTick % 20 > -1 && waveTick % 20 < 10 && waveTick % 2 == 0) {
   stepWave(0, 1);
  }
  if(waveTick % 30 > 3 && waveTick % 30 < 24 && waveTick % 2 == 0) {
   stepWave(1, 1);
  }
  if(waveTick % 30 > -1 && waveTick % 30 < 9 && waveTick % 1 == 0) {
   stepWave(3, 1);
  }
  if(++waveTick > 127) {
   waveTick = -127;
  }
 }

 /**
  * Groups object types: index below 4, 4..13, 14..20, the rest below 28, and types from 28 share
  * the last phase.
  */
 private byte getWaveValue(byte obj) {
  byte index = (byte) (obj - 6);
  if(obj < 28) {
   if(index < 4) {
    return waveValues[0];
   }
   if(index < 14) {
    return waveValues[1];
   }
   if(index < 21) {
    return waveValues[2];
   }
   return waveValues[3];
  }
  return waveValues[4];
 }

 /**
  * Group 4 cycles -1, -2, 0; the others cycle between -amplitude and amplitude, for amplitude 1
  * giving -1, 1, 0.
  */
 private void stepWave(int index, int amplitude) {
  if(index == 4) {
   if(--waveValues[index] < -amplitude) {
    waveValues[index] = 0;
   }
  } else if(--waveValues[index] < -amplitude) {
   waveValues[index] = (byte) amplitude;
  }
 }

 private void loadRotatedTiles() {
  if(null == rotatedTiles) {
   rotatedTiles = new Image[28];
   Image rotatedImg = battle.loadTileImage(8);
   for(byte row = (byte) (rotatedTiles.length - 1); row > -1; row--) {
    rotatedTiles[row] = battle.sliceFrame(rotatedImg, row, 20, 20, 0);
   }
  }
 }

 /**
  * Draws a shadow only for sprite set 0 and mirrors the sprite when facing right (moveMode 4).
  */
 private void drawPlayer(Graphics g) {
  int lift = -2;
  if(battle.counters[0] == 0) {
   g.setColor(0);
   g.fillArc(offsetX + playerX + 10 - 7, offsetY + playerY + 19 + lift - 3, 14, 4, 0, 360);
  }
  if(battle.counters[0] < 2) {
   int flip;
   if(moveMode == 4) {
    flip = DirectGraphics.FLIP_HORIZONTAL;
   } else {
    flip = 0;
   }
   directGraphics.drawImage(unitSprites[unitFrame], offsetX + playerX + 10, offsetY + playerY + 19 + lift,
     Graphics.HCENTER | Graphics.BOTTOM, flip);
  }
 }

 private int getCharWidth() {
  return battle.host.cjkCharWidth;
 }

 private int getLineHeight() {
  return battle.host.lineHeight;
 }

 /**
  * For five frames the NPC draws normally, then for four frames as four 4-pixel strips whose
  * visible height grows from 1 to 4; after that its mode is set to 0, which hides it.
  */
 private void drawBlinkNpc(int row) {
  byte delay = 4;
  if(blinkTick > 4) {
   for(byte n = 0; n < 4; n++) {
    graphics.setClip(offsetX + npcTable[row][0] * 20, offsetY + npcTable[row][1] * 20 + n * 4, 16, blinkTick - delay);
    graphics.drawImage(npcImages[row][0], offsetX + npcTable[row][0] * 20 + 10, offsetY + npcTable[row][1] * 20 + 20 - 2,
      Graphics.HCENTER | Graphics.BOTTOM);
    graphics.setClip(0, 0, 240, 320);
   }
  } else {
   graphics.drawImage(npcImages[row][0], offsetX + npcTable[row][0] * 20 + 10, offsetY + npcTable[row][1] * 20 + 20 - 2,
     Graphics.HCENTER | Graphics.BOTTOM);
  }
  blinkTick++;
  if(blinkTick > 4 + delay) {
   blinkTick = 0;
   npcTable[row][4] = 0;
  }
 }

 // 转场百叶窗
 private void drawBlinds(Graphics g, byte dimension, byte width) {
  byte size = (byte) (240 / dimension);
  g.setColor(0);
  for(byte row = dimension; row > -1; row--) {
   g.fillRect(row * size, 0, battle.abs(row - dimension) + width, 320);
  }
 }

 private void openShop() {
  if(battle.itemTab == 0) {
   battle.loadItemIcons();
  } else {
   battle.loadEquipIcons();
  }
  battle.host.loadIcon();
  loadCursorImages();
  battle.state = BattleScreen.STATE_SHOP;
 }

 /**
  * Steps horizontally first, then vertically, one move per finished step, and returns true only
  * while the player is idle on the target tile.
  */
 boolean tryStepTo(int tx, int ty) {
  if(playerX / 20 == tx && playerY / 20 == ty) {
   if(moveProgress >= moveTicks) {
    return true;
   }
  } else if(moveProgress >= moveTicks) {
   byte x = (byte) (playerX / 20 - tx);
   byte y = (byte) (playerY / 20 - ty);
   if(x != 0) {
    moveDir = x > 0 ? (byte) 3 : (byte) 4;
   } else if(y != 0) {
    moveDir = y > 0 ? (byte) 1 : (byte) 2;
   }
   dispatchMove();
  }
  return false;
 }

 StringBuffer setText(StringBuffer stb, String st) {
  stb.delete(0, stb.length());
  stb.append(st);
  return stb;
 }

 void setBubble(int timer, byte icon) {
  bubbleTimer = (byte) timer;
  bubbleIcon = icon;
 }
}
