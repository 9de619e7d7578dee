/*
 * Runs every game screen except map walking: battles, shops, the pause and about screens, and the
 * SMS purchase offer. It also provides record-store saving and loading, resource loading, shared
 * drawing helpers, popups, and the party and inventory tables that MapScreen reads and writes.
 * GameCanvas drives it through updateState, paintScreen and handleKey, and each switches on the
 * state byte; the map state hands work to the MapScreen held in mapScreen. A battle runs as a
 * loop. startBattle builds the foes, newRound sorts a turn order, and nextTurn either lets a foe
 * strike or waits for command keys. execute or castSkill then applies the action, and act arms a
 * timer that updateBattle counts down before the next turn. saveGame and loadGame do one step per
 * call, so callers must keep calling them until they finish.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏引擎：地图之外的战斗、菜单、商店、记录、资源与文字
 */

public class BattleScreen {

 // 存档记录的基准编号：+11 角色状态，+12 存档数据，+13 计数器，+14 角色属性，+15 装备，+16 背包，+17 水晶
 static final int SAVE_BASE = 40;
 // 引擎状态
 static final byte STATE_ABOUT = 0;
 static final byte STATE_BATTLE = 20;
 static final byte STATE_MAP = 50;
 static final byte STATE_SHOP = -67;
 static final byte STATE_PAUSED = 99;
 static final byte STATE_OFFER = 126;
 static final byte STATE_SENDING = 127;
 // 战斗阶段
 private static final byte PHASE_COMMAND = 0;
 /**
  * Phase numbers are compared as ranges: paintBattle tests phase <= PHASE_TARGET and the
  * SKILL..TARGET span, so SKILL, ITEM and TARGET must stay numbered between COMMAND and ACTION.
  */
 private static final byte PHASE_SKILL = 1;
 private static final byte PHASE_ITEM = 2;
 private static final byte PHASE_TARGET = 3;
 private static final byte PHASE_ACTION = 4;
 private static final byte PHASE_WON = 5;
 private static final byte PHASE_LOST = 6;
 // 按键
 private static final int KEY_UP = -1;
 /**
  * The four direction codes run from -4 to -1 with no gaps; the target phase of battleKey relies
  * on this when it tests key >= KEY_RIGHT && key <= KEY_UP.
  */
 private static final int KEY_DOWN = -2;
 private static final int KEY_LEFT = -3;
 private static final int KEY_RIGHT = -4;
 private static final int KEY_OK = -6;
 private static final int KEY_BACK = -7;
 private static final int KEY_FIVE = 53;
 // 文字颜色：0 白 1 损失 2 数值 3 增益 4 标签
 private static final int[] PALETTE = {0xFFFFFF, 0xFF5050, 0xFFC300, 0x50FF50, 0xD4F0FF};
 /**
  * Box colours used by drawBox: an outer border, an inner fill and a one-pixel shadow ring just
  * inside the border.
  */
 private static final int BORDER = 0x32D2EF, FILL = 0x0A5376, SHADOW = 0x000507;
 // 装备属性变化对应的角色属性
 private static final byte[] EQUIP_STATS = {1, 3, 8, 10, 4, 5, 6, 7};
 /**
  * One generator is shared by randomInt, so damage rolls, enemy target picks and revive amounts
  * all draw from the same sequence.
  */
 private static final Random random = new Random();

 GameCanvas host;
 MapScreen mapScreen;
 Graphics graphics;
 byte state = STATE_MAP;
 /**
  * The state that was current the last time updateState finished; a mismatch means the screen
  * changed during this frame.
  */
 private byte shownState = STATE_MAP;
 /**
  * Read cursor into a data byte array; parseTextPages starts at it and leaves it just past the
  * pages it consumed, so callers set it before each parse.
  */
 int readPos;
 private RecordStore store;
 /**
  * Lazily filled cache of /data/0.bin and /data/1.bin, read by readDataFile.
  */
 private byte[][] dataFiles = new byte[2][];

 // 标题
 byte selectedIndex;
 byte menuTop;
 int pulseTick;
 byte lastAction = -1;
 Image[] hudImages;
 byte progress;
 byte loadProgress;
 byte loadDelay;

 // 文字
 String[] infoPages;
 byte infoPage;
 /**
  * Popup handshake with map code: 1 while a timed popup shows, -1 while waiting for a confirm key,
  * -2 once confirmed, 2 while an item award shows, and 0 once a timed or award popup has closed on
  * its own.
  */
 byte dialogResult;
 private String popupText;
 private byte popupTimer;
 /**
  * The dialogResult value the current popup was opened with; drawPopup compares against it to
  * decide how the popup closes and whether it may reset dialogResult.
  */
 private byte popupKind;

 // 存档
 byte[] defaultRecord = new byte[8];
 /**
  * [2] holds the party size while saving and loading.
  */
 byte[] counters = new byte[3];
 int gold;
 byte heroCount;
 Image[] iconImages;
 Image[] portraits;
 byte flagBit;

 // 队伍
 byte partySize = 1;
 /**
  * Per-hero columns follow baseStats (0 HP, 1 max HP, 2 MP, 3 max MP, 4 attack, 5 defence, 6
  * intelligence, 7 agility, 8 hit, 10 evade, 11 experience, 12 experience needed). Columns 13 and
  * 14 hold the max HP and max MP bonus granted by a skill buff, so endRound can take it back.
  */
 short[][] heroStats = new short[4][15];
 /**
  * [0] is the level. Slots 3..5 count remaining turns of the fruit buffs from items 10..12, and
  * slots 6 and 7 count remaining turns of the max HP and max MP skill buffs.
  */
 byte[][] heroStatus = new byte[4][8];
 /**
  * Five slots per hero, with -1 for empty. Slots 0 and 1 both take weapons (equipStats category
  * 0), and slots 2..4 use categories 1..3.
  */
 byte[][] equipment = new byte[4][5];
 /**
  * One Vector per category: 0 consumables, 1 weapons, 2 helmets, 3 body armour, 4 accessories.
  * Each element is int[]{id, count}, and an id appears at most once because addItem merges into an
  * existing entry.
  */
 Vector[] inventory = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};

 // 菜单
 byte itemTab;
 byte shopCursor;
 byte skillCursor;
 byte skillScroll;
 byte panelFrames;
 byte tabAnim;
 byte arrowBob;
 Image[] itemIcons;
 Image[] equipImages;
 Image[] statusImages;
 Image[] skillImages;
 Image[] buffIcons;
 Image fingerIcon;

 // 地图效果
 byte[] tileTransforms;
 byte effectFrame;
 byte mapEffect = -2;
 byte effectX;
 byte effectY;
 private Image[] effectImages = new Image[14];

 // 战斗
 byte encounterSize = 2;
 /**
  * Per-foe index into mapEnemies for the current map, not an enemy id.
  */
 byte[] encounter;
 /**
  * 0 means the foe slot holds a living enemy; 1 means dead or unused.
  */
 byte[] enemyFlags = new byte[4];
 boolean challenge;
 byte battleScene;
 byte returnMap;
 /**
  * Scales foe HP, attack and defence in tenths, so 10 leaves them unchanged; with 15 a slime's 30
  * HP becomes 30 * 15 / 10 = 45.
  */
 byte rateScale = 10;
 byte encounterLock;
 private boolean bossBattle;
 private boolean autoMode;
 private byte enemyCount;
 private byte[] foeIds = new byte[4];
 /**
  * Each foe row holds the six enemyTable columns after scaling, plus [6] as its starting HP for
  * the health bar.
  */
 private short[][] foes = new short[4][];
 private Image[] foeImages = new Image[4];
 /**
  * Combatant ids in acting order: 0..3 are heroes and 4..7 are foe slots 0..3.
  */
 private byte[] turnOrder;
 private byte turnIndex;
 private byte actor;
 private byte phase;
 private byte menuRow;
 /**
  * 0 attack, 1 skill, 2 item; the auto entry of the command menu is handled without being stored
  * here.
  */
 private byte command;
 /**
  * Skill index for command 1, item id for command 2, and -1 during auto attacks.
  */
 private byte chosen;
 /**
  * Foe slot when targetFoes is true, otherwise a hero index.
  */
 private byte target;
 private boolean targetFoes;
 private byte itemCursor;
 private byte actionTimer;
 private byte actionEffect = -1;
 private String battleLine = "";
 private String[] rewardLines;
 /**
  * These three arrays are indexed by combatant id 0..7 and hold the floating number drawn by
  * drawHit, its palette colour, and the frames it has left.
  */
 private short[] hitValues = new short[8];
 private byte[] hitTimers = new byte[8];
 private byte[] hitColors = new byte[8];

 // 短信购买
 private byte purchaseId;
 private boolean purchaseFromScript;

 /**
  * Row 1 matches the battle command numbers, row 2 is indexed by itemTab for shop titles, row 3
  * gives hero names by hero index, and row 4 supplies the stat labels used in the shop.
  */
 String[][] texts = {
   {"道具", "装备", "魔法", "状态", "提示", "商城"},
   {"攻击", "魔法", "道具", "自动"},
   {"道具店", "武器店", "头甲店", "胸甲店", "饰品店"},
   {"艾萨克", "洛丽塔", "雷纳德", "劳恩"},
   {"攻击", "防御", "生命", "魔法", "智力", "敏捷", "经验", "命中", "闪避"},
   {"剑士", "法师", "战士", "术士"},
   {"返回游戏", "记录", "读取", "帮助", "声音 开", "关于"}};

 /**
  * Indexed by map id, so the 34 names line up with the 34 rows of mapEnemies; drawOverlay shows
  * the entry for the map just entered.
  */
 String[] hintLines = {"旧港", "北方雪原", "地下迷宫", "塔法之城", "塔法平原", "可可亚村", "精灵村", "美杜莎城堡",
   "矮人城堡", "迷雾森林", "古代遗迹", "火山口", "冰晶洞", "沉没神殿", "沙漠商道", "黄沙半岛", "海边小屋", "星象塔",
   "魔王城", "天空之桥", "废弃矿坑", "龙之谷", "幽灵船", "海底隧道", "矮人矿道", "月光湖", "浮空岛", "暗影回廊",
   "大海之脉", "风之祭坛", "混沌之门", "浮石洞", "战场", "擂台"};

 /**
  * Row 0 ids are shared with itemPrices, skillTable[4] and descriptions[4]. Rows 1..4 match
  * inventory categories, and equipStats row cat - 1.
  */
 String[][] itemNames = {
   {"药草", "治疗药水", "圣水", "魔法药", "魔力药水", "魔法圣水", "复活草", "火焰瓶", "体力药", "体力药水", "力量之果",
     "智慧之果", "速度之果", "烟雾弹", "浮石"},
   {"铁剑", "法杖", "战斧", "木盾", "钢剑", "魔晶杖"},
   {"皮帽", "铁盔"},
   {"布衣", "锁子甲", "法袍"},
   {"护身符", "力量戒指"}};
 // 武器的图标（itemIcons 0-3）
 byte[] itemIconIndex = {0, 1, 2, 3, 0, 1};
 // 道具价格，0 不出售
 private short[] itemPrices = {10, 40, 120, 20, 60, 150, 80, 50, 20, 60, 300, 300, 300, 100, 200};
 // 装备：[0] 可装备者 [1..8] 属性变化 [9] 品质 [10] 价格 [12] 手
 short[][][] equipStats = {
   {{0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 100, 0, 0}, {5, 0, 10, 0, 0, 2, 0, 6, 0, 0, 100, 0, 0},
     {2, 0, 0, 0, 0, 10, 0, 0, -1, 0, 150, 0, 0}, {-1, 0, 0, 0, 3, 0, 4, 0, 0, 0, 80, 0, 1},
     {4, 0, 0, 5, 0, 15, 0, 0, 0, 1, 400, 0, 0}, {5, 0, 20, 0, 0, 3, 0, 12, 0, 2, 600, 0, 0}},
   {{-1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 50, 0, 0}, {4, 10, 0, 0, 0, 0, 5, 0, -1, 1, 200, 0, 0}},
   {{-1, 10, 0, 0, 0, 0, 3, 0, 0, 0, 60, 0, 0}, {4, 30, 0, 0, -2, 0, 8, 0, -1, 1, 300, 0, 0},
     {5, 0, 20, 0, 2, 0, 4, 2, 0, 1, 300, 0, 0}},
   {{-1, 0, 0, 0, 5, 0, 0, 0, 1, 0, 150, 0, 0}, {-1, 0, 0, 0, 0, 5, 0, 0, 0, 2, 500, 0, 0}}};

 /**
  * Each hero's skills are listed in rising learn level, which learnedSkills needs because it
  * counts only the leading run of skills the hero's level reaches.
  */
 String[][] skillNames = {
   {"重击", "旋风斩", "破甲斩", "剑气"},
   {"治愈术", "火球术", "复活术", "群体治愈", "坚韧术", "冰锥术", "雷击术", "高级治愈", "烈焰术", "暴风雪", "雷霆万钧",
     "圣光", "神圣治愈", "神圣祝福"},
   {"猛击", "横扫", "怒斩", "震地"},
   {"风刃", "地裂", "聪慧术", "陨石术"}};
 // 技能：[0] 消耗 [1] 威力 [2] 百分比 [3] 习得等级 [4] 种类：0 单体攻击 1 全体攻击 2 单体治疗 3 全体治疗 4 复活 5 坚韧 6 聪慧
 // 第4类为道具：[1] 效果值
 short[][][] skillTable = {
   {{4, 20, 0, 1, 0}, {8, 15, 0, 1, 1}, {10, 40, 0, 4, 0}, {16, 35, 0, 7, 1}},
   {{4, 40, 0, 1, 2}, {5, 25, 0, 1, 0}, {15, 0, 50, 1, 4}, {10, 30, 0, 1, 3}, {12, 0, 20, 1, 5}, {8, 45, 0, 3, 0},
     {12, 35, 0, 4, 1}, {10, 120, 0, 6, 2}, {14, 80, 0, 8, 0}, {20, 60, 0, 10, 1}, {26, 90, 0, 12, 1},
     {22, 140, 0, 14, 0}, {20, 300, 0, 16, 2}, {32, 200, 0, 18, 3}},
   {{4, 25, 0, 1, 0}, {8, 18, 0, 1, 1}, {12, 50, 0, 4, 0}, {18, 40, 0, 7, 1}},
   {{4, 22, 0, 1, 0}, {9, 30, 0, 1, 1}, {10, 0, 20, 1, 6}, {20, 70, 0, 5, 1}},
   {{0, 50}, {0, 150}, {0, 400}, {0, 30}, {0, 80}, {0, 200}, {0, 0}, {0, 60}, {0, 30}, {0, 80}, {0, 0}, {0, 0},
     {0, 0}, {0, 0}, {0, 0}}};
 // 持续效果：[0] 提升的属性 [1] 百分比 [2] 回合数
 byte[][][] buffDurations = new byte[5][15][];

 /**
  * Row 4 is indexed by consumable id and is shown as the item text in the shop.
  */
 String[][] descriptions = {
   {"全力一击，对一个敌人造成伤害。", "挥剑横扫，攻击全部敌人。", "破开敌人的护甲，造成重创。", "剑气纵横，重创全部敌人。"},
   {"恢复一名同伴的生命。", "火球攻击一个敌人。", "复活一名倒下的同伴。", "恢复全体同伴的生命。", "全体同伴的生命上限提升，持续数回合。",
     "冰锥攻击一个敌人。", "雷击全部敌人。", "大量恢复一名同伴的生命。", "烈焰攻击一个敌人。", "暴风雪攻击全部敌人。",
     "雷霆攻击全部敌人。", "圣光重创一个敌人。", "完全恢复一名同伴的生命。", "大量恢复全体同伴的生命。"},
   {"猛力一击，对一个敌人造成伤害。", "横扫全部敌人。", "愤怒一斩，造成重创。", "震动大地，攻击全部敌人。"},
   {"风刃攻击一个敌人。", "大地裂开，攻击全部敌人。", "法师同伴的魔法上限提升，持续数回合。", "陨石攻击全部敌人。"},
   {"恢复50点生命。", "恢复150点生命。", "恢复400点生命。", "法师恢复30点魔法。", "法师恢复80点魔法。", "法师恢复200点魔法。",
     "复活一名倒下的同伴。", "战斗中投向一个敌人，造成伤害。", "剑士与战士恢复30点体力。", "剑士与战士恢复80点体力。",
     "战斗中攻击提升，持续数回合。", "法师在战斗中智力提升，持续数回合。", "战斗中敏捷提升，持续数回合。", "从非头目的战斗中逃走。",
     "传送到已开启水晶的城镇。城镇的水晶要先由守护者开启，浮石用过一次就会消失，在地下迷宫中无法使用。"}};

 // 角色的初始属性：血 上限 魔 上限 攻击 防御 智力 敏捷 命中 - 闪避 经验 下一级
 private short[][] baseStats = {
   {120, 120, 30, 30, 18, 10, 5, 10, 90, 0, 5, 0, 30},
   {80, 80, 60, 60, 8, 6, 20, 12, 90, 0, 8, 0, 30},
   {150, 150, 20, 20, 20, 14, 3, 8, 90, 0, 3, 0, 30},
   {90, 90, 70, 70, 9, 7, 18, 11, 90, 0, 6, 0, 30}};

 // 敌人：血 攻击 防御 敏捷 经验 金钱
 private String[] enemyNames = {"史莱姆", "野狼", "毒蜂", "哥布林", "狼王", "剑客"};
 private short[][] enemyTable = {{30, 14, 3, 5, 6, 10}, {45, 18, 4, 12, 9, 14}, {25, 16, 2, 16, 7, 12},
   {60, 20, 6, 8, 12, 20}, {300, 28, 10, 10, 80, 200}, {150, 24, 8, 12, 40, 100}};
 /**
  * Enemy id pool per map id; the constructor fills map 4 with four enemies and maps 32 and 33 with
  * one each, and leaves every other map empty.
  */
 byte[][] mapEnemies = new byte[34][];

 // NPC动画：帧数 宽 高 动画(-1循环 0静止 n每50n帧) 帧序列...
 byte[][] spriteFrames = new byte[15][];

 // 短信购买：金钱 道具 数量
 private short[][] purchaseGoods = {{3000, -1, 0}, {10000, -1, 0}, {0, 1, 10}, {0, 4, 10}, {0, 14, 5}, {0, 6, 5},
   {0, 10, 3}};

 /**
  * Fills the sparse tables: buff entries as {stat, percent, turns}, map enemy pools (empty arrays
  * rather than null for maps without enemies), and frame tables for a few sprites.
  */
 public BattleScreen(GameCanvas gameCanvas) {
  host = gameCanvas;
  buffDurations[1][4] = new byte[]{1, 20, 5};
  buffDurations[3][2] = new byte[]{3, 20, 5};
  buffDurations[4][10] = new byte[]{4, 30, 5};
  buffDurations[4][11] = new byte[]{6, 30, 5};
  buffDurations[4][12] = new byte[]{7, 30, 5};
  for(int i = 0; i < mapEnemies.length; i++) {
   mapEnemies[i] = new byte[0];
  }
  mapEnemies[4] = new byte[]{0, 1, 2, 3};
  mapEnemies[32] = new byte[]{4};
  mapEnemies[33] = new byte[]{5};
  spriteFrames[0] = new byte[]{2, 16, 24, -1, 0, 1};
  spriteFrames[1] = new byte[]{1, 16, 24, 0, 0};
  spriteFrames[2] = new byte[]{2, 16, 24, 2, 0, 1};
  spriteFrames[3] = new byte[]{2, 16, 24, -1, 0, 1};
  spriteFrames[14] = new byte[]{2, 20, 30, -1, 0, 1};
 }

 // ---------------------------------------------------------------- 主循环

 void updateState() {
  // Only the map, battle and SMS-sending states do work every frame; the shop, pause, offer and
  // about screens change only on key presses.
  switch(state) {
   case STATE_MAP:
    // Copied every map frame, so panels that read heroCount follow party changes made while
    // walking.
    heroCount = partySize;
    mapScreen.update();
    break;
   case STATE_BATTLE:
    updateBattle();
    break;
   case STATE_SENDING:
    sendPurchase();
    break;
   default:
    break;
  }
  if(state != shownState) {// 换了画面：按住的键不带到新画面
   shownState = state;
   resetGlobalFlag();
  }
 }

 void paintScreen(Graphics g) {
  // The drawing helpers below paint through this field rather than through a parameter, so it must
  // be set before any of them runs this frame.
  graphics = g;
  switch(state) {
   case STATE_MAP:
    mapScreen.paint(g);
    // On the map, the shared popup is drawn only while mapScreen.menuState is nonzero.
    if(mapScreen.menuState != 0) {
     drawPopup();
    }
    break;
   case STATE_BATTLE:
    paintBattle();
    break;
   case STATE_SHOP:
    paintShop();
    break;
   case STATE_OFFER:
   case STATE_SENDING:
    paintPurchase();
    break;
   case STATE_PAUSED:
    host.clearScreen(0);
    drawBox(40, 130, 160, host.lineHeight * 2 + 16, BORDER, FILL, SHADOW);
    drawText("游戏暂停", 120, 138, Graphics.HCENTER | Graphics.TOP, 4);
    drawText("按任意键继续", 120, 142 + host.lineHeight, Graphics.HCENTER | Graphics.TOP, 2);
    break;
   case STATE_ABOUT:
    drawBox(0, 0, 240, 320, BORDER, FILL, SHADOW);
    // The first infoPages line is drawn in the label colour and the rest in the number colour, one
    // line height plus 4 pixels apart.
    for(int i = 0; i < infoPages.length; i++) {
     drawText(infoPages[i], 120, 100 + i * (host.lineHeight + 4), Graphics.HCENTER | Graphics.TOP, i == 0 ? 4 : 2);
    }
    drawText("更多游戏", 2, 318, Graphics.LEFT | Graphics.BOTTOM, 4);
    drawText("返回", 238, 318, Graphics.RIGHT | Graphics.BOTTOM, 4);
    break;
   default:
    break;
  }
 }

 void handleKey(int key) {
  switch(state) {
   case STATE_MAP:
    // While a confirm-type popup waits, it swallows every key: only a confirm key closes it and
    // reports -2, and the map never sees the press.
    if(popupText != null && dialogResult == -1) {
     if(isConfirm(key)) {
      popupText = null;
      dialogResult = -2;
     }
     resetGlobalFlag();
     return;
    }
    mapScreen.keyPressed(key);
    break;
   case STATE_BATTLE:
    battleKey(key);
    // Clearing the held-key flag after each handled press stops one press from acting again on the
    // next frame.
    resetGlobalFlag();
    break;
   case STATE_SHOP:
    shopKey(key);
    resetGlobalFlag();
    break;
   case STATE_OFFER:
    offerKey(key);
    resetGlobalFlag();
    break;
   case STATE_PAUSED:
    // Any key leaves the pause screen, returning to the state the host saved when pausing and
    // restarting the last music track if one was playing.
    state = host.stateBeforePause;
    if(host.music != null && host.music.lastTrack >= 0) {
     host.playTrack(host.music.lastTrack, true);
    }
    resetGlobalFlag();
    break;
   case STATE_ABOUT:
    if(key == KEY_OK) {
     host.midlet.openPromotion();
    } else if(key == KEY_BACK) {
     state = STATE_MAP;
    }
    resetGlobalFlag();
    break;
   default:
    break;
  }
 }

 private boolean isConfirm(int key) {
  // Accepts the OK soft key or the digit key 5, whose key code is its character code 53.
  return key == KEY_OK || key == KEY_FIVE;
 }

 void resetGlobalFlag() {
  GameCanvas.keyDown = false;
 }

 // 切换地图的一步：百叶窗的宽度
 void setLoadStep(int step) {
  progress = (byte) step;
  host.repaint();
  host.serviceRepaints();
 }

 // ---------------------------------------------------------------- 标题与新游戏

 void loadAll() {
  // Also reads the save header into defaultRecord; when no save exists recordIO returns its
  // placeholder, so defaultRecord[0] becomes -1.
  dataFiles[0] = readStream("/data/0.bin");
  dataFiles[1] = readStream("/data/1.bin");
  loadBytes(defaultRecord, SAVE_BASE + 12);
 }

 void releaseLevel() {
  if(mapScreen != null) {
   mapScreen.releaseImages();
  }
  // Replacing the array drops every cached effect strip; drawNextEffectFrame reloads them on
  // demand.
  effectImages = new Image[effectImages.length];
  System.gc();
 }

 void leaveLevel() {
  mapScreen = null;
  state = STATE_MAP;
  selectedIndex = 0;
  menuTop = 0;
  pulseTick = 0;
  host.savedTrack = 0;
  host.playTrack(0, false);
  host.showMainMenu();
 }

 /**
  * Wraps to the last entry when moving above the first, and sets the window top to count - 2 so
  * the last two rows show; with 6 entries that selects 5 with top 4.
  */
 void moveUp(byte count) {
  if(--selectedIndex < 0) {
   selectedIndex = (byte) (count - 1);
   menuTop = (byte) (count - 2);
  } else if(selectedIndex < menuTop) {
   menuTop = selectedIndex;
  }
 }

 void moveDown(byte count, int visible) {
  // Wraps to the top when moving past the end; otherwise it scrolls only when the cursor drops
  // below the window. For example, with 3 visible rows and top 0, moving to row 3 sets top to 1.
  if(++selectedIndex >= count) {
   selectedIndex = 0;
   menuTop = 0;
  } else if(selectedIndex >= menuTop + visible) {
   menuTop = (byte) (selectedIndex - visible + 1);
  }
 }

 // 新游戏：清空地图记录与队伍，MapScreen.init 将读不到存档头
 void startNewGame() {
  mapScreen = null;
  // Writes empty arrays to record ids 1 through 39; the save records from SAVE_BASE + 11 upward
  // are left as they are.
  for(int id = 1; id < 8 + 32; id++) {
   recordIO(id, new byte[0], 2);
  }
  for(int hero = 0; hero < 4; hero++) {
   for(int i = 0; i < heroStats[hero].length; i++) {
    heroStats[hero][i] = i < baseStats[hero].length ? baseStats[hero][i] : 0;
   }
   // heroStatus has 8 columns and equipment 5, so i % 5 reaches every equipment slot.
   for(int i = 0; i < heroStatus[hero].length; i++) {
    heroStatus[hero][i] = 0;
    equipment[hero][i % 5] = -1;
   }
   // Every hero starts at level 1 with no buff counters running.
   heroStatus[hero][0] = 1;
  }
  for(int cat = 0; cat < inventory.length; cat++) {
   inventory[cat].removeAllElements();
  }
  partySize = 1;
  heroCount = 1;
  counters[0] = 0;
  counters[1] = 0;
  // counters[2] mirrors partySize, which saveGame and loadGame rely on.
  counters[2] = 1;
  gold = 0;
  // Takes the foe scale from whatever header loadAll or the last save left in defaultRecord.
  rateScale = defaultRecord[5];
  state = STATE_MAP;
 }

 void loadIcons() {
  // Portraits are loaded once and then reused by every later call.
  if(portraits == null) {
   portraits = new Image[4];
   for(int i = 0; i < portraits.length; i++) {
    portraits[i] = loadImage(4, i);
   }
  }
  iconImages = portraits;
 }

 // 存档询问之前：面板显示当前队伍
 void loadSaveIcons() {
  heroCount = partySize;
  loadIcons();
 }

 void createMap() {
  mapScreen = new MapScreen(this);
 }

 // 进入地图
 void enterMap() {
  state = STATE_MAP;
  // drawOverlay shows the map name for the next 10 painted frames.
  loadDelay = 10;
  host.state = GameCanvas.STATE_GAME;
  mapScreen.checkBelowBlocked();
  mapScreen.playMapMusic();
 }

 // 初始装备（连同其属性）与道具
 void addInitialItems() {
  // start[hero][slot] holds the equipment id per slot, or -1. Hero 0, for example, gets weapon 0
  // in slot 0, helmet 0 in slot 2 and body armour 0 in slot 3.
  byte[][] start = {{0, -1, 0, 0, -1}, {1, -1, -1, 0, -1}, {2, -1, -1, 0, -1}, {1, -1, -1, 0, -1}};
  for(int hero = 0; hero < 4; hero++) {
   for(int slot = 0; slot < 5; slot++) {
    equipment[hero][slot] = start[hero][slot];
    if(start[hero][slot] != -1) {
     // Slot-to-category mapping as for equipment: slots 0 and 1 are weapons, so equipStats[0];
     // slot s of 2..4 uses category s - 1.
     short[] stats = equipStats[slot < 2 ? 0 : slot - 1][start[hero][slot]];
     for(int n = 0; n < EQUIP_STATS.length; n++) {
      // Adds each stat column through EQUIP_STATS; hero 0's starting sword has 8 in column 5,
      // which goes to attack, so 18 becomes 26.
      heroStats[hero][EQUIP_STATS[n]] += stats[n + 1];
     }
    }
   }
   // Refills HP and MP to the maximums just raised by equipment.
   heroStats[hero][0] = heroStats[hero][1];
   heroStats[hero][2] = heroStats[hero][3];
  }
  addItem(0, 0, 5);
  addItem(0, 3, 3);
  addItem(0, 6, 1);
  addItem(0, 14, 2);
  // Spare equipment goes into inventory categories 1..4, which line up with itemNames rows 1..4.
  addItem(1, 3, 1);
  addItem(1, 4, 1);
  addItem(2, 1, 1);
  addItem(3, 2, 1);
  addItem(4, 0, 1);
 }

 void showAbout() {
  state = STATE_ABOUT;
  infoPages = new String[]{"游戏名：幻境传说", "版本号：1.0", "游戏提供商", "星辰互动", "www.studio.example"};
  infoPage = 0;
 }

 // ---------------------------------------------------------------- 记录

 // mode 1 读 2 写 4 关闭 5 检查空间（有空间时返回 null）
 byte[] recordIO(int id, byte[] data, int mode) {
  try {
   if(mode == 4) {
    if(store != null) {
     store.closeRecordStore();
    }
    store = null;
    return null;
   }
   if(store == null) {
    store = RecordStore.openRecordStore("huanjing", true);
    // Pads the store with empty records until ids 1..57 all exist, because setRecord and getRecord
    // throw for record ids that were never added.
    while(store.getNextRecordID() <= SAVE_BASE + 17) {
     store.addRecord(null, 0, 0);
    }
   }
   if(mode == 5) {
    // Returns null when more than 8192 bytes are free and an empty array otherwise, so callers
    // test for null to mean there is room.
    return store.getSizeAvailable() > 8192 ? null : new byte[0];
   }
   if(mode == 2) {
    // Replaces the whole record, so its new length is exactly data.length.
    store.setRecord(id, data, 0, data.length);
    return data;
   }
   byte[] record = store.getRecord(id);
   if(record != null && record.length > 0) {
    return record;
   }
  } catch(Exception e) {
   e.printStackTrace();
   if(mode != 1) {
    return new byte[0];
   }
  }
  byte[] absent = new byte[64];
  absent[0] = -1;
  return absent;
 }

 void saveBytes(byte[] a, int id) {
  recordIO(id, a, 2);
 }

 void loadBytes(byte[] a, int id) {
  byte[] record = recordIO(id, null, 1);
  // Copies only as many bytes as both arrays hold; a short record leaves the tail of a unchanged.
  System.arraycopy(record, 0, a, 0, Math.min(a.length, record.length));
 }

 void loadByteGrid(byte[][] grid, int id) {
  byte[] record = recordIO(id, null, 1);
  // The record is read as the grid rows laid end to end; pos is the offset where each row starts.
  // The Math.max keeps rows past the end of a short record untouched instead of passing a negative
  // length. For example, a 4×8 grid and the 64-byte placeholder fill all 32 bytes.
  for(int row = 0, pos = 0; row < grid.length; pos += grid[row].length, row++) {
   System.arraycopy(record, pos, grid[row], 0, Math.max(0, Math.min(grid[row].length, record.length - pos)));
  }
 }

 private void saveByteGrid(byte[][] grid, int id) {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  for(int row = 0; row < grid.length; row++) {
   // Writes rows one after another, so the record can be read back only into a grid with the same
   // row lengths.
   out.write(grid[row], 0, grid[row].length);
  }
  saveBytes(out.toByteArray(), id);
 }

 // 返回现有数组的副本，并把存档读入现有数组
 byte[] copyBytes(byte[] a, int id) {
  // The caller gets the old contents, while the array passed in is refilled from record id.
  byte[] copy = new byte[a.length];
  System.arraycopy(a, 0, copy, 0, a.length);
  loadBytes(a, id);
  return copy;
 }

 byte[][] copyTable(byte[][] grid, int id) {
  byte[][] copy = new byte[grid.length][];
  for(int row = 0; row < grid.length; row++) {
   // Each row is snapshotted before loadByteGrid refills the live rows from record id.
   copy[row] = copyBytes(grid[row], -1);
  }
  loadByteGrid(grid, id);
  return copy;
 }

 // 分步存档，进度到10为止
 void saveGame() {
  // Each call does one step and advances progress: 0 map state, 1 header, 2 heroStatus, 3
  // counters, 4 stats, 5 equipment, 6 inventory, 7 crystals, and any later step closes the store.
  // loadProgress copies progress for the progress bar.
  switch(progress) {
   case 0:
    mapScreen.saveState();
    break;
   case 1:
    defaultRecord[0] = mapScreen.mapId;
    for(int i = 0; i < 4; i++) {
     // Stores gold low byte first in [1..4]; 300 (0x12C) becomes 0x2C, 0x01, 0, 0.
     defaultRecord[1 + i] = (byte) (gold >> i * 8);
    }
    defaultRecord[5] = rateScale;
    saveBytes(defaultRecord, SAVE_BASE + 12);
    break;
   case 2:
    saveByteGrid(heroStatus, SAVE_BASE + 11);
    break;
   case 3:
    // Writes the party size into the counters so loadGame can restore partySize from counters[2].
    counters[2] = partySize;
    saveBytes(counters, SAVE_BASE + 13);
    break;
   case 4: {
    byte[][] stats = new byte[4][heroStats[0].length * 2];
    for(int hero = 0; hero < 4; hero++) {
     for(int i = 0; i < heroStats[hero].length; i++) {
      // Each short becomes two bytes, low then high, in a row twice as long as the stats row.
      stats[hero][i * 2] = (byte) heroStats[hero][i];
      stats[hero][i * 2 + 1] = (byte) (heroStats[hero][i] >> 8);
     }
    }
    saveByteGrid(stats, SAVE_BASE + 14);
    break;
   }
   case 5:
    saveByteGrid(equipment, SAVE_BASE + 15);
    break;
   case 6: {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int cat = 0; cat < inventory.length; cat++) {
     // Inventory record layout: for each category, a count byte, then one id byte and one count
     // byte per entry.
     out.write(inventory[cat].size());
     for(int i = 0; i < inventory[cat].size(); i++) {
      int[] entry = (int[]) inventory[cat].elementAt(i);
      out.write(entry[0]);
      out.write(entry[1]);
     }
    }
    saveBytes(out.toByteArray(), SAVE_BASE + 16);
    break;
   }
   case 7:
    saveBytes(mapScreen.spellUnlocked, SAVE_BASE + 17);
    break;
   default:
    recordIO(0, null, 4);
    break;
  }
  // loadProgress carries the step count to the progress display; loadGame first resets it to 0
  // once it has reached 10.
  loadProgress = ++progress;
 }

 // 分步读档，读完时进入存档的地图并返回 false
 boolean loadGame() {
  if(loadProgress >= 10) {// 存档结束时进度条停在满格
   loadProgress = 0;
  }
  // Steps follow the saveGame order. The method returns true while steps remain and false after
  // the last one, at loadProgress 7, has entered the map, so the caller keeps calling until it
  // gets false.
  switch(loadProgress) {
   case 0:
    loadBytes(defaultRecord, SAVE_BASE + 12);
    // Reassembles gold from the four little-endian bytes, masking each with 255 so sign extension
    // cannot leak into the higher bytes.
    gold = (defaultRecord[4] & 255) << 24 | (defaultRecord[3] & 255) << 16 | (defaultRecord[2] & 255) << 8
      | defaultRecord[1] & 255;
    rateScale = defaultRecord[5];
    break;
   case 1:
    loadByteGrid(heroStatus, SAVE_BASE + 11);
    break;
   case 2:
    loadBytes(counters, SAVE_BASE + 13);
    partySize = counters[2];
    heroCount = partySize;
    break;
   case 3: {
    byte[][] stats = new byte[4][heroStats[0].length * 2];
    loadByteGrid(stats, SAVE_BASE + 14);
    for(int hero = 0; hero < 4; hero++) {
     for(int i = 0; i < heroStats[hero].length; i++) {
      // The low byte is masked and the high byte keeps its sign, so 0x2C, 0x01 gives 300 and
      // negative stats round-trip.
      heroStats[hero][i] = (short) (stats[hero][i * 2] & 255 | stats[hero][i * 2 + 1] << 8);
     }
    }
    break;
   }
   case 4:
    loadByteGrid(equipment, SAVE_BASE + 15);
    break;
   case 5: {
    byte[] data = recordIO(SAVE_BASE + 16, null, 1);
    int pos = 0;
    for(int cat = 0; cat < inventory.length; cat++) {
     inventory[cat].removeAllElements();
     // Counts and ids are read back as written, with counts masked to 0..255. With the placeholder
     // record the first count is -1 and the rest 0, so every category comes back empty.
     for(int n = data[pos++]; n > 0; n--, pos += 2) {
      inventory[cat].addElement(new int[]{data[pos], data[pos + 1] & 255});
     }
    }
    break;
   }
   case 6:
    loadIcons();
    break;
   default:// 在游戏中读档时，是旧地图的 update 在调用这里：新地图在最后一步才换上
    mapScreen = new MapScreen(this);
    loadBytes(mapScreen.spellUnlocked, SAVE_BASE + 17);
    loadProgress = 0;
    enterMap();
    return false;
  }
  loadProgress++;
  return true;
 }

 // ---------------------------------------------------------------- 资源

 private byte[] readStream(String path) {
  try {
   InputStream in = getClass().getResourceAsStream(path);
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   byte[] buffer = new byte[512];
   // Copies in 512-byte chunks until read reports end of stream. Any failure, including a missing
   // resource where getResourceAsStream gives null, is caught and yields null.
   for(int n = in.read(buffer); n > 0; n = in.read(buffer)) {
    out.write(buffer, 0, n);
   }
   in.close();
   return out.toByteArray();
  } catch(Exception e) {
   System.out.println("Resource error" + path + e);
   return null;
  }
 }

 Image loadImage(int kind, int index) {
  // Images are named by kind and index, such as /pic/7_3.png for kind 7, index 3.
  return host.loadImage("/pic/" + kind + "_" + index + ".png");
 }

 Image loadTileImage(int n) {
  return host.loadImage("/pic/tile" + n + ".png");
 }

 byte[] readDataFile(int n) {
  // Each data file is read once and then served from the cache.
  if(dataFiles[n] == null) {
   dataFiles[n] = readStream("/data/" + n + ".bin");
  }
  return dataFiles[n];
 }

 byte[] loadMapData(String name, int mapId) {
  return readStream("/map/" + name + "_" + mapId + ".bin");
 }

 byte[] loadResource(String name) {
  return readStream("/" + name);
 }

 Image cropImage(Image img, int x, int y, int w, int h, int transform) {
  return Image.createImage(img, x, y, w, h, transform);
 }

 Image sliceFrame(Image img, int index, int w, int h, int transform) {
  // Frames sit side by side in one strip, so frame i starts at x = i * w.
  return cropImage(img, index * w, 0, w, h, transform);
 }

 // 量槽的填充：外形同原图，颜色为填充色
 Image deriveImage(Image img, int mode) {
  int[] argb = new int[img.getWidth() * img.getHeight()];
  img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
  for(int i = 0; i < argb.length; i++) {
   // Fully transparent pixels are left alone; every other pixel keeps its alpha and takes
   // PALETTE[2 + mode % 3], so mode 0 gives the number colour, 1 the gain colour and 2 the label
   // colour.
   if((argb[i] & 0xFF000000) != 0) {
    argb[i] = argb[i] & 0xFF000000 | PALETTE[2 + mode % 3];
   }
  }
  return Image.createRGBImage(argb, img.getWidth(), img.getHeight(), true);
 }

 // 图层的图块：类型之后每块三个字节：图块图片 帧 摇摆时的旋转(0-7)
 Image[] createImages(byte[] src, int count, int pos, boolean transparent) {
  Image[] tiles = new Image[count];
  Image[] sets = new Image[8];
  tileTransforms = new byte[count];
  for(int i = 0; i < count; i++) {
   // The count bytes at pos are skipped, then each tile has three bytes; with pos 10 and count 4,
   // tile 0 reads bytes 14..16 and tile 1 reads 17..19.
   int at = pos + count + i * 3;
   // Up to eight tile sheets are each loaded once per call and shared by every tile cut from them.
   if(sets[src[at]] == null) {
    sets[src[at]] = loadTileImage(src[at]);
   }
   tiles[i] = sliceFrame(sets[src[at]], src[at + 1], 20, 20, 0);
   tileTransforms[i] = src[at + 2];
  }
  return tiles;
 }

 // len 个双字节字符
 String readText(byte[] b, int pos, int len) {
  char[] chars = new char[len];
  for(int i = 0; i < len; i++) {
   // Two bytes per char, high byte first; each byte is masked so values above 127 are not
   // sign-extended.
   chars[i] = (char) ((b[pos + i * 2] & 255) << 8 | b[pos + i * 2 + 1] & 255);
  }
  return new String(chars);
 }

 int stringWidth(String s) {
  return host.font.stringWidth(s);
 }

 static int randomInt(int n) {
  // Clearing the sign bit keeps the result in 0..n - 1; n must be positive, since zero makes the
  // modulo throw.
  return (random.nextInt() & 0x7FFFFFFF) % n;
 }

 int abs(int n) {
  return n < 0 ? -n : n;
 }

 // ---------------------------------------------------------------- 绘画

 void drawBox(int x, int y, int w, int h, int border, int fill, int shadow) {
  graphics.setColor(fill);
  // Fill first, then the shadow ring one pixel in, then the border on the outer edge, so the
  // border stays on top.
  graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
  graphics.setColor(shadow);
  graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
  graphics.setColor(border);
  graphics.drawRect(x, y, w - 1, h - 1);
 }

 void drawText(String s, int x, int y, int anchor, int color) {
  graphics.setColor(PALETTE[color]);
  // color is a PALETTE index here, unlike drawOutlinedText which takes RGB; anchor 0 is turned
  // into TOP | LEFT.
  graphics.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
 }

 void drawOutlinedText(String s, int x, int y, int anchor, int color, int outline) {
  graphics.setColor(outline);
  for(int i = 0; i < 4; i++) {
   // The outline colour is drawn four times, one pixel left, right, up and down (i = 0..3 gives
   // offsets -1,0 / +1,0 / 0,-1 / 0,+1), before the main text goes on top.
   graphics.drawString(s, x + (i < 2 ? i * 2 - 1 : 0), y + (i < 2 ? 0 : i * 2 - 5), anchor);
  }
  graphics.setColor(color);
  graphics.drawString(s, x, y, anchor);
 }

 // 软键的说明
 void drawButtons(boolean left, boolean right) {
  if(left) {
   drawOutlinedText("确定", 2, 318, Graphics.LEFT | Graphics.BOTTOM, PALETTE[4], SHADOW);
  }
  if(right) {
   drawOutlinedText("返回", 238, 318, Graphics.RIGHT | Graphics.BOTTOM, PALETTE[4], SHADOW);
  }
 }

 void drawArrow(Graphics g, int x, int y, int size, int dir) {
  drawArrow(g, x, y, size, dir, PALETTE[2]);
 }

 // 三角形，方向 -1 上 -2 下 -3 左 -4 右
 void drawArrow(Graphics g, int x, int y, int size, int dir, int color) {
  // Also sets the shared graphics field. For up (-1) the tip is at y - size with the base at y +
  // size; left (-3) puts the tip at x - size.
  graphics = g;
  g.setColor(color);
  int flip = dir == -1 || dir == -3 ? -1 : 1;
  if(dir == -1 || dir == -2) {
   g.fillTriangle(x, y + flip * size, x - size, y - flip * size, x + size, y - flip * size);
  } else {
   g.fillTriangle(x + flip * size, y, x - flip * size, y - size, x - flip * size, y + size);
  }
 }

 // 标题菜单的滚动箭头
 void drawScrollArrow(Graphics g, int x, int y, int size, int dir) {
  // A dark triangle one pixel larger is drawn first, so it shows as an outline around the lighter
  // arrow.
  drawArrow(g, x, y, size + 1, dir, SHADOW);
  drawArrow(g, x, y, size, dir, PALETTE[4]);
 }

 void drawPulseCursor(Graphics g, int x, int y, int w, int h) {
  graphics = g;
  // Triangle wave from 8 down to 0 and up to 7 over 16 calls. At 8 the fill is 0x105070 + 0x404040
  // = 0x5090B0. The counter advances on every call, so the pulse speeds up when several cursors
  // are drawn in one frame.
  int pulse = abs(pulseTick++ % 16 - 8);
  g.setColor(0x105070 + pulse * 0x080808);
  g.fillRect(x, y, w, h);
  g.setColor(BORDER);
  g.drawRect(x, y, w - 1, h - 1);
 }

 void drawTitleBar(String title, Image icon, int x, int y, int w, int h) {
  drawBox(x, y, w, h, BORDER, FILL, SHADOW);
  if(icon != null) {
   graphics.drawImage(icon, x + 24, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
  }
  drawText(title, x + w / 2, y + 4, Graphics.HCENTER | Graphics.TOP, 4);
 }

 // 金钱栏
 void drawInfoBar(int x, int y, int w, int h) {
  drawBox(x, y, w, h, BORDER, FILL, SHADOW);
  graphics.drawImage(host.icon, x + 6, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
  drawText("" + gold, x + w - 6, y + 4, Graphics.RIGHT | Graphics.TOP, 2);
 }

 void drawHud() {
  graphics.drawImage(hudImages[0], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
  graphics.drawImage(hudImages[1], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
 }

 // 换地图后显示地名
 void drawOverlay() {
  if(loadDelay > 0) {
   // Counts down once per painted frame; the box is the name width plus 16 and centred on x = 120.
   loadDelay--;
   int w = stringWidth(hintLines[mapScreen.mapId]) + 16;
   drawBox(120 - w / 2, 8, w, host.lineHeight + 8, BORDER, FILL, SHADOW);
   drawText(hintLines[mapScreen.mapId], 120, 12, Graphics.HCENTER | Graphics.TOP, 4);
  }
 }

 // 按像素宽度断行
 private String[] wrap(String text, int width) {
  Vector lines = new Vector();
  // Greedy per-character breaking: each line takes at least one character, then grows while the
  // next prefix still fits in width. A single character wider than width still gets its own line,
  // and an empty text gives no lines.
  for(int start = 0, end; start < text.length(); start = end) {
   end = start + 1;
   while(end < text.length() && host.font.substringWidth(text, start, end + 1 - start) <= width) {
    end++;
   }
   lines.addElement(text.substring(start, end));
  }
  String[] out = new String[lines.size()];
  lines.copyInto(out);
  return out;
 }

 void setInfoText(String text, int width) {
  infoPages = wrap(text, width);
 }

 void drawTextPage(String page, byte mode) {
  drawBox(0, 0, 240, 320, BORDER, FILL, SHADOW);
  drawText(texts[0][4], 120, 6, Graphics.HCENTER | Graphics.TOP, 4);
  // Leaves one full-width character of margin on each side; mode is passed straight through as the
  // text anchor.
  String[] lines = wrap(page, 240 - host.cjkCharWidth * 2);
  for(int i = 0; i < lines.length; i++) {
   drawText(lines[i], host.cjkCharWidth, 16 + host.lineHeight + i * (host.lineHeight + 4), mode, 2);
  }
 }

 // 提示页：页数，然后每页长度与双字节字符
 String[] parseTextPages(byte[] data) {
  // Layout at readPos: a page count, then each page's character count followed by its two-byte
  // chars. Counts are signed bytes, so up to 127 pages and 127 characters per page.
  String[] pages = new String[data[readPos++]];
  for(int i = 0; i < pages.length; i++) {
   int len = data[readPos++];
   pages[i] = readText(data, readPos, len);
   // Skips the two bytes per character just read; pages of 3 and 1 characters move readPos 1 + 1 +
   // 6 + 1 + 2 = 11 bytes in all.
   readPos += len * 2;
  }
  return pages;
 }

 // ---------------------------------------------------------------- 弹出文字

 // mode 0 定时消失，消失前 dialogResult 为 1；-1 等待确认键，之后 dialogResult 为 -2
 void showText(String msg, int mode) {
  popupText = msg;
  // Timed popups last 25 painted frames, because drawPopup decrements the timer only when it
  // draws.
  popupTimer = 25;
  dialogResult = (byte) (mode == 0 ? 1 : -1);
  popupKind = dialogResult;
 }

 // 拾取或脚本获得道具：dialogResult 为 2，定时消失或被地图的按键清零
 void awardItem(int code, int count) {
  // code is one-based, so code 1 names item 0. Only the popup is shown; the inventory is not
  // changed here.
  showText("获得 " + itemNames[0][code - 1] + " x" + count, 0);
  dialogResult = 2;
  popupKind = 2;
 }

 void drawPopup() {
  if(popupText == null) {
   return;
  }
  // A confirm popup (kind -1) stays until handleKey clears it. Timed and award popups close when
  // their timer runs out. An award popup also closes as soon as dialogResult is changed away from
  // 2.
  if(popupKind != -1 && --popupTimer <= 0 || popupKind == 2 && dialogResult != 2) {
   popupText = null;
   // dialogResult is reset only while it still holds this popup's kind, so a value set in the
   // meantime by other code is kept.
   if(dialogResult == popupKind) {
    dialogResult = 0;
   }
   return;
  }
  String[] lines = wrap(popupText, 200);
  // Height grows with the wrapped line count, and the box is centred on y = 160.
  int h = lines.length * (host.lineHeight + 2) + 12;
  drawBox(12, 160 - h / 2, 216, h, BORDER, FILL, SHADOW);
  for(int i = 0; i < lines.length; i++) {
   drawText(lines[i], 120, 166 - h / 2 + i * (host.lineHeight + 2), Graphics.HCENTER | Graphics.TOP, 4);
  }
 }

 // 特效播完时返回 true
 boolean drawNextEffectFrame(int effect, int x, int y) {
  if(effectImages[effect] == null) {
   effectImages[effect] = loadImage(6, effect);
  }
  Image strip = effectImages[effect];
  // Frames are squares as tall as the strip, so a 96×32 strip has three frames. Once effectFrame
  // passes the last frame the method returns true without drawing, until act resets effectFrame.
  int size = strip.getHeight();
  if(effectFrame >= strip.getWidth() / size) {
   return true;
  }
  graphics.drawRegion(strip, effectFrame * size, 0, size, size, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
  effectFrame++;
  return false;
 }

 // ---------------------------------------------------------------- 队伍、道具与技能

 void addItem(int cat, int id, int n) {
  // Merges into the existing entry for id when there is one, so each id keeps one row per
  // category.
  for(int i = 0; i < inventory[cat].size(); i++) {
   int[] entry = (int[]) inventory[cat].elementAt(i);
   if(entry[0] == id) {
    entry[1] += n;
    return;
   }
  }
  inventory[cat].addElement(new int[]{id, n});
 }

 void removeItem(int cat, int id, int n) {
  for(int i = 0; i < inventory[cat].size(); i++) {
   int[] entry = (int[]) inventory[cat].elementAt(i);
   if(entry[0] == id) {
    // A missing id changes nothing. A count reaching zero or below removes the row; for example,
    // with three rows and the cursor on the last, removing that row leaves the cursor on row 1.
    entry[1] -= n;
    if(entry[1] <= 0) {// 用完的物品离开列表，菜单的光标留在列表内
     inventory[cat].removeElementAt(i);
     if(mapScreen != null && mapScreen.listCursor > 0 && mapScreen.listCursor >= inventory[cat].size()) {
      mapScreen.listCursor--;
      mapScreen.listScroll = Math.min(mapScreen.listScroll, mapScreen.listCursor);
     }
    }
    return;
   }
  }
 }

 // cat 0-3：武器 头甲 胸甲 饰品
 boolean canEquip(byte cat, byte hero, byte item) {
  int who = equipStats[cat][item][0];
  // Value 5 allows heroes 1 and 3, value 4 allows heroes 0 and 2, and -1 allows anyone; any other
  // value 0..3 allows only that hero.
  return who == hero || who == -1 || who > 3 && who % 2 == hero % 2;
 }

 // 道具图标
 void loadItemIcons() {
  if(equipImages == null) {
   // One icon per consumable, loaded from kind-5 images 7 onward, so consumable id i uses image
   // 5_(i + 7).
   equipImages = new Image[itemNames[0].length];
   for(int i = 0; i < equipImages.length; i++) {
    equipImages[i] = loadImage(5, i + 7);
   }
  }
 }

 // 同伴一栏与技能列表的图标
 void loadPartyIcons() {
  if(statusImages == null) {
   Image strip = loadImage(2, 4);
   // Two 10×10 frames: index 0 marks the HP figure and index 1 the MP figure in
   // drawPartyStatusRow.
   statusImages = new Image[]{sliceFrame(strip, 0, 10, 10, 0), sliceFrame(strip, 1, 10, 10, 0)};
  }
  if(skillImages == null) {
   Image strip = loadImage(2, 6);
   // Seven 12×12 icons, one per skill kind, because drawSkillList picks them by skillTable kind.
   skillImages = new Image[7];
   for(int i = 0; i < skillImages.length; i++) {
    skillImages[i] = sliceFrame(strip, i, 12, 12, 0);
   }
  }
 }

 // 装备图标：武器种类 0-3，栏位 4-6
 void loadEquipIcons() {
  if(itemIcons == null) {
   itemIcons = new Image[7];
   for(int i = 0; i < itemIcons.length; i++) {
    itemIcons[i] = loadImage(5, i);
   }
  }
 }

 // 回收内存，载入持续效果的图标
 void loadBuffIcons() {
  System.gc();
  if(buffIcons == null) {
   Image strip = loadImage(2, 5);
   // One 10×10 icon per buff slot 3..7 of heroStatus, in the same order.
   buffIcons = new Image[5];
   for(int i = 0; i < buffIcons.length; i++) {
    buffIcons[i] = sliceFrame(strip, i, 10, 10, 0);
   }
  }
 }

 private int learnedSkills(byte[][] status, int hero) {
  int n = 0;
  // Counts the leading skills whose learn level is at most the hero's level. At level 4, hero 1
  // has levels 1,1,1,1,1,3,4,6..., so the count stops at 7.
  while(n < skillTable[hero].length && skillTable[hero][n][3] <= status[hero][0]) {
   n++;
  }
  return n;
 }

 void scrollSkillUp(int count) {
  if(skillCursor > 0 && skillCursor < count) {
   skillCursor--;
  }
  if(skillCursor < skillScroll) {
   skillScroll = skillCursor;
  }
 }

 void scrollSkillDown(byte[][] status, int hero, int visible) {
  // The cursor is bounded by the learned count, and the window then scrolls so the cursor is its
  // last row.
  if(skillCursor < learnedSkills(status, hero) - 1) {
   skillCursor++;
  }
  if(skillCursor >= skillScroll + visible) {
   skillScroll = (byte) (skillCursor - visible + 1);
  }
 }

 // 列表的行：图标 名称 数量或价格
 private void drawRows(int x, int y, int w, int rowH, int scroll, int cursor, int visible, int total, Image[] icons,
   byte[] iconOf, String[] names, int[] ids, int[] values, int cat) {
  // Draws only the visible slice of rows from scroll. Each row shows an icon taken from iconOf
  // when given, otherwise indexed by item id, then the name, then the value.
  for(int n = scroll; n < total && n < scroll + visible; n++) {
   int rowY = y + (n - scroll) * rowH;
   if(n == cursor) {
    drawPulseCursor(graphics, x + 4, rowY, w - 8, host.lineHeight + 2);
   }
   if(icons != null) {
    graphics.drawImage(icons[iconOf == null ? ids[n] : iconOf[n]], x + 22, rowY + 1, Graphics.RIGHT | Graphics.TOP);
   }
   graphics.setColor(PALETTE[0]);
   if(cat > 0) {
    // For equipment lists the name colour comes from the rarity column, 0..4, of that piece.
    int rarity = equipStats[cat - 1][ids[n]][9];
    graphics.setColor(new int[]{0xD4F0FF, 0x38F056, 0x55AAFF, 0xDD66FF, 0xFFC300}[rarity]);
   }
   graphics.drawString(names[ids[n]], x + 26, rowY + 1, Graphics.LEFT | Graphics.TOP);
   // A negative cat marks the shop, where the value is a plain price; otherwise it is a count
   // prefixed with "x".
   drawText((cat < 0 ? "" : "x") + values[n], x + w - 8, rowY + 1, Graphics.RIGHT | Graphics.TOP, 2);
  }
  // Arrows appear when rows are hidden above or below the window.
  if(scroll > 0) {
   drawArrow(graphics, x + w - 4, y - 2, 3, -1);
  }
  if(scroll + visible < total) {
   drawArrow(graphics, x + w - 4, y + visible * rowH - 2, 3, -2);
  }
 }

 private int[][] entries(int cat) {
  // Snapshot of a category: [0] holds the ids and [1] the counts, in list order.
  int[][] out = new int[2][inventory[cat].size()];
  for(int i = 0; i < out[0].length; i++) {
   int[] entry = (int[]) inventory[cat].elementAt(i);
   out[0][i] = entry[0];
   out[1][i] = entry[1];
  }
  return out;
 }

 // 道具列表与说明（说明每页两行，1 键翻页）
 void drawItemList(int x, int y, int h, int scroll, int cursor, int visible, byte infoH, byte mode, boolean showInfo) {
  drawBox(x, y, 240 - x * 2, h, BORDER, FILL, SHADOW);
  int[][] list = entries(0);
  // mode is passed to drawRows as cat; callers such as the battle item menu pass 0, which gives
  // count labels and no rarity colours.
  drawRows(x, y + 4, 240 - x * 2, (h - 8) / visible, scroll, cursor, visible, list[0].length, equipImages, null,
    itemNames[0], list[0], list[1], mode);
  if(showInfo) {
   drawBox(x, 320 - infoH - 11, 240 - x * 2, infoH + 8, BORDER, FILL, SHADOW);
   // Shows two lines of infoPages starting at infoPage, in a box fixed to the bottom of the
   // screen.
   for(int i = infoPage; infoPages != null && i < infoPages.length && i < infoPage + 2; i++) {
    drawText(infoPages[i], x + 6, 320 - infoH - 7 + (i - infoPage) * (host.lineHeight + 2), 0, 4);
   }
  }
 }

 // 装备列表（方框由地图画出）
 void drawEquipList(int x, int y, int w, int h, int cat, int visible, byte scroll, byte cursor) {
  int[][] list = entries(cat);
  byte[] iconOf = new byte[list[0].length];
  for(int i = 0; i < iconOf.length; i++) {
   // Weapons take their icon from itemIconIndex; categories 2..4 use itemIcons 4..6.
   iconOf[i] = cat == 1 ? itemIconIndex[list[0][i]] : (byte) (cat + 2);
  }
  drawRows(x, y + 4, w, (h - 8) / visible, scroll, cursor, visible, list[0].length, itemIcons, iconOf, itemNames[cat],
    list[0], list[1], cat);
 }

 void drawSkillList(String[][] names, int x, int y, int w, byte visible, int hero, boolean framed, boolean showCost) {
  int rowH = host.lineHeight + 6;
  if(framed) {
   drawBox(x - 6, y - 4, w + 12, visible * rowH + 8, BORDER, FILL, SHADOW);
  }
  int learned = learnedSkills(heroStatus, hero);
  for(int n = skillScroll; n < learned && n < skillScroll + visible; n++) {
   int rowY = y + (n - skillScroll) * rowH;
   if(n == skillCursor) {
    drawPulseCursor(graphics, x, rowY, w, host.lineHeight + 2);
   }
   if(skillImages != null) {
    graphics.drawImage(skillImages[skillTable[hero][n][4]], x + 4, rowY + 1, Graphics.LEFT | Graphics.TOP);
   }
   // The name is drawn in the label colour when current MP covers the cost and in the loss colour
   // when it does not.
   drawText(names[hero][n], x + 20, rowY + 1, 0, heroStats[hero][2] >= skillTable[hero][n][0] ? 4 : 1);
   if(showCost) {
    drawText("" + skillTable[hero][n][0], x + w - 4, rowY + 1, Graphics.RIGHT | Graphics.TOP, 2);
   }
  }
 }

 // 技能说明（1 键翻页）与消耗
 void drawSkillInfo(int x, int y, int w, int h, int cursor, int hero) {
  drawBox(x, y, w, h, BORDER, FILL, SHADOW);
  if(infoPages != null && infoPage < infoPages.length) {
   drawText(infoPages[infoPage], x + 6, y + 4, 0, 4);
  }
  drawText("消耗 " + skillTable[hero][cursor][0], x + 6, y + h - 4, Graphics.LEFT | Graphics.BOTTOM, 2);
 }

 // 同伴一栏：血与魔（力）及其量条，持续效果的图标
 void drawPartyStatusRow(int y, int hero, short[][] stats, boolean compact, byte lineH, boolean showMp) {
  // Compact rows are one line: name, then HP and MP 80 pixels apart. Full rows start at x = 66 and
  // stack HP above MP.
  int x = compact ? 4 : 66;
  int h = compact ? lineH + 4 : lineH * 2 + 4;
  drawBox(x, y, 236 - x, h, BORDER, FILL, SHADOW);
  int col = x + 4;
  if(compact) {
   drawText(texts[3][hero], col, y + 3, 0, stats[hero][0] > 0 ? 4 : 1);
   col += host.cjkCharWidth * 3 + 10;
  }
  for(int i = 0; i < (showMp ? 2 : 1); i++) {
   int rowX = compact ? col + i * 80 : col;
   int rowY = y + 3 + (compact ? 0 : i * lineH);
   if(statusImages != null) {
    graphics.drawImage(statusImages[i], rowX, rowY + 1, 0);
   }
   drawText(stats[hero][i * 2] + "/" + stats[hero][i * 2 + 1], rowX + 12, rowY, 0, stats[hero][i * 2] > 0 ? 2 : 1);
   graphics.setColor(i == 0 ? 0xD02020 : 0x2060E0);
   // Bar width is 60 * current / max, with current floored at 0 and max at least 1, so 45/120
   // gives 22 pixels.
   graphics.fillRect(rowX + 12, rowY + lineH - 3, 60 * Math.max(0, stats[hero][i * 2]) / Math.max(1, stats[hero][i * 2 + 1]), 2);
  }
  for(int buff = 0; buffIcons != null && buff < 5; buff++) {
   // Buff icons are right-aligned, one for each heroStatus slot 3..7 that still has turns left.
   if(heroStatus[hero][buff + 3] > 0) {
    graphics.drawImage(buffIcons[buff], 232 - (5 - buff) * 11, y + 3, 0);
   }
  }
 }

 // ---------------------------------------------------------------- 战斗

 // 头目战（脚本 -50）
 void prepareBattle() {
  // startBattle reads this flag (boss music, keeping returnMap) and battleKey reads it to refuse
  // escapes; endBattle clears it.
  bossBattle = true;
 }

 void clearAutoMode() {
  autoMode = false;
 }

 // 开始战斗：encounter 是 mapEnemies[地图] 的下标
 void startBattle() {
  // For boss and challenge fights returnMap is left at its earlier value, so endBattle goes back
  // to the map chosen before the fight.
  if(!bossBattle && !challenge) {
   returnMap = mapScreen.mapId;
  }
  enemyCount = encounterSize;
  for(int i = 0; i < 4; i++) {
   // Unused foe slots are marked dead so alive, the turn order and the win check ignore them.
   enemyFlags[i] = (byte) (i < enemyCount ? 0 : 1);
   hitTimers[i] = 0;
   hitTimers[i + 4] = 0;
   if(i < enemyCount) {
    foeIds[i] = mapEnemies[mapScreen.mapId][encounter[i]];
    foes[i] = new short[7];
    for(int n = 0; n < 6; n++) {// 敌人的血、攻击、防御按 rateScale/10 缩放
     foes[i][n] = (short) (n < 3 ? enemyTable[foeIds[i]][n] * rateScale / 10 : enemyTable[foeIds[i]][n]);
    }
    // The starting HP is kept so the health bar in paintBattle can show the fraction left.
    foes[i][6] = foes[i][0];
    foeImages[i] = loadImage(7, foeIds[i]);
   }
  }
  // Frees part of the map's images before battle icons and foe images are loaded.
  mapScreen.releaseSomeImages();
  loadPartyIcons();
  loadBuffIcons();
  loadItemIcons();
  state = STATE_BATTLE;
  rewardLines = null;
  battleLine = "遭遇敌人！";
  host.playTrack(bossBattle ? 3 : 2, true);
  newRound();
 }

 private boolean alive(int who) {
  // Heroes count only inside the party and with HP above 0; foe ids 4..7 check enemyFlags.
  return who < 4 ? who < partySize && heroStats[who][0] > 0 : enemyFlags[who - 4] == 0;
 }

 private int speedOf(int who) {
  // Heroes use effective agility, which includes the speed-fruit buff.
  return who < 4 ? effectiveStat(who, 7) : foes[who - 4][3];
 }

 // 属性连同力量、智慧、速度之果的效果
 int effectiveStat(int hero, int stat) {
  int value = heroStats[hero][stat];
  // Items 10..12 use buff slots 3..5 and raise attack, intelligence and agility by 30%; an attack
  // of 26 becomes 26 * 130 / 100 = 33 while slot 3 is active.
  for(int item = 10; item <= 12; item++) {
   if(heroStatus[hero][item - 7] > 0 && buffDurations[4][item][0] == stat) {
    value = value * (100 + buffDurations[4][item][1]) / 100;
   }
  }
  return value;
 }

 // 伤害：攻击减去一半防御，上下浮动一成，至少1
 static int damage(int attack, int defence) {
  int d = attack - defence / 2;
  // Attack 26 against defence 10 gives 21, and the roll moves it by at most 21 * 10 / 100 = 2, so
  // the hit is 19..23.
  d += d * (randomInt(21) - 10) / 100;
  return d < 1 ? 1 : d;
 }

 // 新的一回合：活着的按敏捷排序
 private void newRound() {
  byte[] order = new byte[8];
  int n = 0;
  for(byte who = 0; who < 8; who++) {
   if(alive(who)) {
    int at = n++;
    // Insertion sort by descending speed. The strict < keeps equal speeds in id order, so at equal
    // speed heroes act before foes.
    while(at > 0 && speedOf(order[at - 1]) < speedOf(who)) {
     order[at] = order[at - 1];
     at--;
    }
    order[at] = who;
   }
  }
  turnOrder = new byte[n];
  System.arraycopy(order, 0, turnOrder, 0, n);
  // Set to -1 because nextTurn pre-increments before reading.
  turnIndex = -1;
  nextTurn();
 }

 // 回合结束：持续效果减少，结束时收回加成
 void endRound() {
  for(int hero = 0; hero < partySize; hero++) {
   for(int slot = 3; slot < 8; slot++) {
    // Every live counter drops by one each round. Fruit buffs (3..5) simply lapse, since
    // effectiveStat checks the counter. Slots 6 and 7 take their stored bonus back off max HP or
    // max MP.
    if(heroStatus[hero][slot] > 0 && --heroStatus[hero][slot] == 0 && slot >= 6) {
     int stat = slot == 6 ? 1 : 3;
     heroStats[hero][stat] -= heroStats[hero][slot + 7];
     heroStats[hero][slot + 7] = 0;
     // Clamps current HP or MP to the reduced maximum; a max of 144 dropping back to 120 cuts 140
     // HP to 120.
     if(heroStats[hero][stat - 1] > heroStats[hero][stat]) {
      heroStats[hero][stat - 1] = heroStats[hero][stat];
     }
    }
   }
  }
 }

 private void nextTurn() {
  boolean foesLeft = false, heroesLeft = false;
  for(int who = 0; who < 8; who++) {
   foesLeft |= who >= 4 && alive(who);
   heroesLeft |= who < 4 && alive(who);
  }
  // Running out of foes is checked before running out of heroes, so a win takes precedence.
  if(!foesLeft) {
   win();
   return;
  }
  if(!heroesLeft) {
   phase = PHASE_LOST;
   battleLine = "全军覆没……";
   actionTimer = 20;
   host.playTrack(8, true);
   return;
  }
  do {
   // Passing the end of the order closes the round, and newRound re-sorts the living combatants
   // before calling back here.
   if(++turnIndex >= turnOrder.length) {
    endRound();
    newRound();
    return;
   }
  } while(!alive(turnOrder[turnIndex]));
  actor = turnOrder[turnIndex];
  if(actor >= 4) {
   int hero;
   // Terminates because the check above has found at least one living hero.
   do {
    hero = randomInt(partySize);
   } while(!alive(hero));
   // Foes hit with their attack against the hero's defence, including buffs.
   int dmg = damage(foes[actor - 4][1], effectiveStat(hero, 5));
   hurt(hero, dmg);
   act(enemyNames[foeIds[actor - 4]] + "攻击" + texts[3][hero] + "！", 0);
  } else if(autoMode) {
   autoAttack();
  } else {
   phase = PHASE_COMMAND;
   menuRow = 0;
   battleLine = texts[3][actor] + "的回合";
  }
 }

 // 自动战斗：攻击血最少的敌人
 private void autoAttack() {
  target = -1;
  for(byte i = 0; i < enemyCount; i++) {
   // Picks the living foe with the lowest current HP, keeping the lower slot on ties; nextTurn has
   // already confirmed that one is alive.
   if(alive(i + 4) && (target == -1 || foes[i][0] < foes[target][0])) {
    target = i;
   }
  }
  chosen = -1;
  command = 0;
  execute();
 }

 private void hurt(int who, int dmg) {
  if(who < 4) {
   heroStats[who][0] = (short) Math.max(0, heroStats[who][0] - dmg);
  } else {
   // A foe brought to 0 HP is flagged dead at once, so it drops out of targeting and later turn
   // checks.
   foes[who - 4][0] = (short) Math.max(0, foes[who - 4][0] - dmg);
   if(foes[who - 4][0] == 0) {
    enemyFlags[who - 4] = 1;
   }
  }
  showHit(who, dmg, 1);
 }

 private void heal(int hero, int stat, int amount) {
  // Dead heroes gain nothing; revival goes through revive instead.
  if(heroStats[hero][0] <= 0) {
   return;
  }
  int before = heroStats[hero][stat];
  // Capped by the matching maximum in the next column (HP by 1, MP by 3), and the popup shows the
  // actual gain, so 100/120 healed by 50 shows +20.
  heroStats[hero][stat] = (short) Math.min(heroStats[hero][stat + 1], before + amount);
  showHit(hero, heroStats[hero][stat] - before, 3);
 }

 private void showHit(int who, int value, int color) {
  hitValues[who] = (short) value;
  hitColors[who] = (byte) color;
  hitTimers[who] = 10;
 }

 private void act(String line, int effect) {
  battleLine = line;
  actionEffect = (byte) effect;
  effectFrame = 0;
  phase = PHASE_ACTION;
  // updateBattle counts this down once per update, then calls nextTurn.
  actionTimer = 10;
 }

 // 执行当前同伴选定的指令：command 0 攻击 1 技能 2 道具
 private void execute() {
  String name = texts[3][actor];
  if(command == 0) {
   hurt(target + 4, damage(effectiveStat(actor, 4), foes[target][2]));
   act(name + "攻击" + enemyNames[foeIds[target]] + "！", 0);
   return;
  }
  if(command == 1) {
   short[] skill = skillTable[actor][chosen];
   heroStats[actor][2] -= skill[0];
   castSkill(skill, skillNames[actor][chosen]);
   return;
  }
  // The item is consumed before its effect, so the removal also happens on the smoke-bomb escape
  // path.
  removeItem(0, chosen, 1);
  String line = name + "使用" + itemNames[0][chosen];
  int power = skillTable[4][chosen][1];
  // Item 7 damages a foe, 13 escapes, 6 revives, 3..5 and 8..9 restore MP, 10..12 start a fruit
  // buff in slot id - 7, and the rest restore HP by their power value.
  switch(chosen) {
   case 7:
    hurt(target + 4, damage(power, foes[target][2] / 2));
    break;
   case 13:
    battleLine = line;
    endBattle();
    return;
   case 6:
    revive(target);
    break;
   case 3:
   case 4:
   case 5:
   case 8:
   case 9:
    heal(target, 2, power);
    break;
   case 10:
   case 11:
   case 12:
    heroStatus[target][chosen - 7] = buffDurations[4][chosen][2];
    showHit(target, 0, 3);
    break;
   default:
    heal(target, 0, power);
    break;
  }
  act(line, 2);
 }

 private void castSkill(short[] skill, String skillName) {
  String line = texts[3][actor] + "使用" + skillName;
  // Intelligence, buffs included; odd-numbered heroes add it to attack skills, while the others
  // add their effective attack.
  int magic = effectiveStat(actor, 6);
  switch(skill[4]) {
   case 0:
    hurt(target + 4, damage(skill[1] + (actor % 2 == 1 ? magic : effectiveStat(actor, 4)), foes[target][2] / 2));
    break;
   case 1:
    // Each living foe gets its own damage roll.
    for(int i = 0; i < enemyCount; i++) {
     if(alive(i + 4)) {
      hurt(i + 4, damage(skill[1] + (actor % 2 == 1 ? magic : effectiveStat(actor, 4)) / 2, foes[i][2] / 2));
     }
    }
    break;
   case 2:
    heal(target, 0, skill[1] + magic);
    break;
   case 3:
    for(int hero = 0; hero < partySize; hero++) {
     if(heroStats[hero][0] > 0) {
      heal(hero, 0, skill[1] + magic);
     }
    }
    break;
   case 4:
    revive(target);
    break;
   default:// 5 坚韧：全体生命上限；6 聪慧：法师的魔法上限
    // Kind 5 visits every party member; kind 6 starts at hero 1 and steps by 2, so it reaches only
    // heroes 1 and 3.
    for(int hero = skill[4] == 5 ? 0 : 1; hero < partySize; hero += skill[4] == 5 ? 1 : 2) {
     int stat = skill[4] == 5 ? 1 : 3;
     // The bonus is added only when the buff is not already running, so recasting refreshes the
     // turn count without stacking. At 20%, 120 max HP gains 24.
     if(heroStatus[hero][stat == 1 ? 6 : 7] == 0) {
      heroStats[hero][stat == 1 ? 13 : 14] = (short) (heroStats[hero][stat] * skill[2] / 100);
      heroStats[hero][stat] += heroStats[hero][stat == 1 ? 13 : 14];
     }
     heroStatus[hero][stat == 1 ? 6 : 7] = buffDurations[actor][chosen][2];
     showHit(hero, 0, 3);
    }
    break;
  }
  // Attack kinds (0 and 1) use effect strip 1; healing and support kinds use strip 2.
  act(line, skill[4] >= 2 ? 2 : 1);
 }

 private void revive(int hero) {
  if(heroStats[hero][0] <= 0) {
   // Restores 50 to 59% of max HP; a 120 maximum gives 60 to 70.
   heroStats[hero][0] = (short) (heroStats[hero][1] * (50 + randomInt(10)) / 100);
   showHit(hero, heroStats[hero][0], 3);
  }
 }

 // 胜利：经验由活着的同伴平分，金钱归队伍
 private void win() {
  int exp = 0, money = 0, living = 0;
  // Experience and gold are summed over every foe in the encounter.
  for(int i = 0; i < enemyCount; i++) {
   exp += foes[i][4];
   money += foes[i][5];
  }
  for(int hero = 0; hero < partySize; hero++) {
   living += heroStats[hero][0] > 0 ? 1 : 0;
  }
  gold += money;
  Vector lines = new Vector();
  lines.addElement("获得经验 " + exp + "  金钱 " + money);
  for(int hero = 0; hero < partySize; hero++) {
   // Each living hero gets an equal share, with integer division and at least 1; 12 experience
   // split between two living heroes gives 6 each.
   if(heroStats[hero][0] > 0 && gainExperience(hero, Math.max(1, exp / living))) {
    lines.addElement(texts[3][hero] + "升到" + heroStatus[hero][0] + "级！");
   }
  }
  rewardLines = new String[lines.size()];
  lines.copyInto(rewardLines);
  phase = PHASE_WON;
  battleLine = "战斗胜利！";
  host.playTrack(7, true);
 }

 // 经验超过下一级所需时升级，返回是否升级
 boolean gainExperience(int hero, int exp) {
  boolean up = false;
  heroStats[hero][11] += exp;
  // Loops so a large gain can raise several levels. Leftover experience carries over and the
  // requirement grows by half each time: 30, 45, 67.
  while(heroStats[hero][11] >= heroStats[hero][12]) {
   heroStats[hero][11] -= heroStats[hero][12];
   heroStats[hero][12] += heroStats[hero][12] / 2;
   heroStatus[hero][0]++;
   heroStats[hero][1] += 10 + heroStats[hero][1] / 10;
   heroStats[hero][3] += 3 + heroStats[hero][3] / 10;
   heroStats[hero][4] += 2;
   heroStats[hero][5] += 2;
   heroStats[hero][6] += 2;
   heroStats[hero][7] += 1;
   // Each level-up refills HP and MP to the new maximums.
   heroStats[hero][0] = heroStats[hero][1];
   heroStats[hero][2] = heroStats[hero][3];
   up = true;
  }
  return up;
 }

 // 战斗结束（胜利或逃走）：回到原来的地图，脚本继续；被打败的挑战者（脚本 -29）离开
 private void endBattle() {
  mapScreen.mapId = returnMap;
  // Rebuilds the map for returnMap, whose sprites and layers may have been partly released when
  // the battle started.
  mapScreen.loadUnitSprites();
  mapScreen.loadMapLayers();
  mapScreen.checkBelowBlocked();
  if(challenge && phase == PHASE_WON) {
   mapScreen.releaseScript();
  }
  bossBattle = false;
  challenge = false;
  foeImages = new Image[4];
  if(host.music != null) {
   // Clears the remembered track before playMapMusic runs.
   host.music.lastTrack = -1;
  }
  mapScreen.playMapMusic();
  state = STATE_MAP;
 }

 private void updateBattle() {
  for(int who = 0; who < 8; who++) {
   // Floating numbers fade by one frame per update, whatever the phase.
   if(hitTimers[who] > 0) {
    hitTimers[who]--;
   }
  }
  if(phase == PHASE_ACTION && --actionTimer <= 0) {
   nextTurn();
  } else if(phase == PHASE_LOST && --actionTimer == 0) {// 游戏结束：画面停留，确定键回到标题
   loadBytes(defaultRecord, SAVE_BASE + 12);
   lastAction = 0;
   host.state = GameCanvas.STATE_START;
  }
 }

 private void chooseTarget(boolean foesSide) {
  targetFoes = foesSide;
  target = 0;
  // Foe targeting starts on the first living foe; hero targeting starts on hero 0, alive or not,
  // so revival can target the dead.
  while(foesSide && !alive(target + 4)) {
   target++;
  }
  phase = PHASE_TARGET;
 }

 // 道具对该同伴是否有效，规则同地图上使用道具
 private boolean itemWorks(int item, int hero) {
  boolean living = heroStats[hero][0] > 0, mage = hero % 2 == 1;
  switch(item) {
   case 6:
    return !living;
   case 3:
   case 4:
   case 5:
   case 8:
   case 9:
    // mage == (item < 8) sends items 3..5 to odd-numbered heroes and items 8..9 to even-numbered
    // ones, and only while MP is below its maximum.
    return living && mage == item < 8 && heroStats[hero][2] < heroStats[hero][3];
   case 10:
   case 11:
   case 12:
    // Fruit buffs need a living hero and no running buff in that slot; item 11 is further limited
    // to odd-numbered heroes.
    return living && (item != 11 || mage) && heroStatus[hero][item - 7] <= 0;
   default:
    return living && heroStats[hero][0] < heroStats[hero][1];
  }
 }

 private void battleKey(int key) {
  if(key == KEY_BACK && autoMode) {
   clearAutoMode();
   return;
  }
  switch(phase) {
   case PHASE_COMMAND:
    if(key == KEY_UP || key == KEY_LEFT) {
     // Adding 3 modulo 4 steps back one entry, so going up from row 0 wraps to row 3.
     menuRow = (byte) ((menuRow + 3) % 4);
    } else if(key == KEY_DOWN || key == KEY_RIGHT) {
     menuRow = (byte) ((menuRow + 1) % 4);
    } else if(isConfirm(key)) {
     command = menuRow;
     if(menuRow == 0) {
      chooseTarget(true);
     } else if(menuRow == 1) {
      skillCursor = 0;
      skillScroll = 0;
      phase = PHASE_SKILL;
     } else if(menuRow == 2 && inventory[0].size() > 0) {
      itemCursor = 0;
      phase = PHASE_ITEM;
     } else if(menuRow == 3) {
      autoMode = true;
      autoAttack();
     }
    }
    break;
   case PHASE_SKILL:
    if(key == KEY_UP) {
     scrollSkillUp(skillNames[actor].length);
    } else if(key == KEY_DOWN) {
     scrollSkillDown(heroStatus, actor, 5);
    } else if(key == KEY_BACK) {
     phase = PHASE_COMMAND;
    } else if(isConfirm(key)) {
     chosen = skillCursor;
     short[] skill = skillTable[actor][chosen];
     if(heroStats[actor][2] < skill[0]) {
      showText("法力值不足！", 0);
     } else if(skill[4] == 0 || skill[4] == 2 || skill[4] == 4) {
      chooseTarget(skill[4] == 0);
     } else {
      execute();
     }
    }
    break;
   case PHASE_ITEM:
    if(key == KEY_UP && itemCursor > 0) {
     itemCursor--;
    } else if(key == KEY_DOWN && itemCursor < inventory[0].size() - 1) {
     itemCursor++;
    } else if(key == KEY_BACK) {
     phase = PHASE_COMMAND;
    } else if(isConfirm(key)) {
     chosen = (byte) ((int[]) inventory[0].elementAt(itemCursor))[0];
     // Item 14 cannot be used in battle, and item 13 is refused in boss and challenge fights;
     // otherwise 13 runs at once, since escaping needs no target.
     if(chosen == 14 || chosen == 13 && (bossBattle || challenge)) {
      showText(chosen == 14 ? "不能使用。" : "无法逃走！", 0);
     } else if(chosen == 13) {
      execute();
     } else {
      chooseTarget(chosen == 7);
     }
    }
    break;
   case PHASE_TARGET: {
    int count = targetFoes ? enemyCount : partySize;
    if(key == KEY_BACK) {
     phase = PHASE_COMMAND;
    } else if(!targetFoes && command == 2 && isConfirm(key) && !itemWorks(chosen, target)) {
     showText("没有效果", 0);
    } else if(isConfirm(key)) {
     execute();
    } else if(key >= KEY_RIGHT && key <= KEY_UP) {
     // A step of count - 1 is -1 modulo count. Foe targeting skips dead slots, but hero targeting
     // visits every party member.
     int step = key == KEY_UP || key == KEY_LEFT ? count - 1 : 1;
     do {
      target = (byte) ((target + step) % count);
     } while(targetFoes && !alive(target + 4));
    }
    break;
   }
   case PHASE_WON:
    if(isConfirm(key)) {
     endBattle();
    }
    break;
   default:
    break;
  }
 }

 private void paintBattle() {
  int lh = host.lineHeight;
  graphics.setColor(new int[]{0x305020, 0x507030, 0x303050, 0x504030}[battleScene & 3]);
  graphics.fillRect(0, 0, 240, 320);
  drawBox(0, 0, 240, lh + 8, BORDER, FILL, SHADOW);
  drawText(battleLine, 120, 4, Graphics.HCENTER | Graphics.TOP, 4);
  for(int i = 0; i < enemyCount; i++) {
   // Foes are spaced evenly across 240 pixels, so two foes stand at x = 80 and x = 160.
   int x = 240 * (i + 1) / (enemyCount + 1);
   if(alive(i + 4)) {
    graphics.drawImage(foeImages[i], x, 120, Graphics.HCENTER | Graphics.BOTTOM);
    drawText(enemyNames[foeIds[i]], x, 124, Graphics.HCENTER | Graphics.TOP, 0);
    graphics.setColor(0xD02020);
    graphics.fillRect(x - 20, 126 + lh, 40 * foes[i][0] / Math.max(1, foes[i][6]), 3);
    if(phase == PHASE_TARGET && targetFoes && target == i) {
     drawArrow(graphics, x, 70, 5, -2, PALETTE[2]);
    }
   }
   // The effect strip plays only during a hero's action, over foes whose hit number is still
   // showing.
   if(phase == PHASE_ACTION && actor < 4 && actionEffect >= 0 && hitTimers[i + 4] > 0) {
    drawNextEffectFrame(actionEffect, x, 120);
   }
   drawHit(i + 4, x, 100);
  }
  int rowH = lh + 10;
  for(int hero = 0; hero < partySize; hero++) {
   int y = 170 + hero * rowH;
   drawPartyStatusRow(y, hero, heroStats, true, (byte) (lh + 2), true);
   // The arrow marks the acting hero during input phases and turns to the gain colour on the hero
   // being targeted.
   if(phase <= PHASE_TARGET && hero == actor || phase == PHASE_TARGET && !targetFoes && target == hero) {
    drawArrow(graphics, 236, y + rowH / 2 - 2, 4, -3, phase == PHASE_TARGET && target == hero ? PALETTE[3] : PALETTE[2]);
   }
   drawHit(hero, 160, y + lh);
  }
  int boxY = 320 - lh * 2 - 20;
  if(phase == PHASE_COMMAND) {
   drawBox(0, boxY, 240, lh * 2 + 20, BORDER, FILL, SHADOW);
   for(int i = 0; i < 4; i++) {
    if(i == menuRow) {
     drawPulseCursor(graphics, 8 + i * 56, boxY + 4, 54, lh + 2);
    }
    drawText(texts[1][i], 35 + i * 56, boxY + 5, Graphics.HCENTER | Graphics.TOP, autoMode && i == 3 ? 3 : 4);
   }
  } else if(phase == PHASE_SKILL) {
   drawSkillList(skillNames, 12, 150, 216, (byte) 5, actor, true, true);
  } else if(phase == PHASE_ITEM) {
   // Shows four rows and scrolls once the cursor passes row 3, keeping the cursor on the last
   // visible row.
   drawItemList(7, 150, 120, itemCursor < 4 ? 0 : itemCursor - 3, itemCursor, 4, (byte) 0, (byte) 0, false);
  } else if(phase == PHASE_WON || phase == PHASE_LOST) {
   String[] lines = phase == PHASE_WON ? rewardLines : new String[]{"游戏结束"};
   drawBox(10, 110, 220, (lines.length + 1) * (lh + 4) + 12, BORDER, FILL, SHADOW);
   drawText(battleLine, 120, 116, Graphics.HCENTER | Graphics.TOP, 2);
   for(int i = 0; i < lines.length; i++) {
    drawText(lines[i], 120, 120 + (i + 1) * (lh + 4), Graphics.HCENTER | Graphics.TOP, 4);
   }
  }
  if(autoMode) {
   drawText("自动", 2, 4 + lh + 8, 0, 3);
  }
  drawPopup();
  // The confirm label hides during actions; the back label shows while choosing a skill, item or
  // target, and during auto mode.
  drawButtons(phase != PHASE_ACTION, phase >= PHASE_SKILL && phase <= PHASE_TARGET || autoMode);
 }

 private void drawHit(int who, int x, int y) {
  if(hitTimers[who] > 0) {
   // The number rises 2 pixels per frame over its 10 frames; loss colour gets a minus sign and
   // anything else a plus.
   drawOutlinedText(hitColors[who] == 1 ? "-" + hitValues[who] : "+" + hitValues[who], x, y - (10 - hitTimers[who]) * 2,
     Graphics.HCENTER | Graphics.BOTTOM, PALETTE[hitColors[who]], 0);
  }
 }

 // ---------------------------------------------------------------- 商店

 // 当前商店出售的物品
 private byte[] shopGoods() {
  // Rebuilt on every key press and paint. It keeps only ids with a positive price, so shopCursor
  // indexes this filtered list rather than item ids.
  byte[] goods = new byte[itemNames[itemTab].length];
  int n = 0;
  for(byte id = 0; id < goods.length; id++) {
   if((itemTab == 0 ? itemPrices[id] : equipStats[itemTab - 1][id][10]) > 0) {
    goods[n++] = id;
   }
  }
  byte[] out = new byte[n];
  System.arraycopy(goods, 0, out, 0, n);
  return out;
 }

 private int priceOf(int id) {
  return itemTab == 0 ? itemPrices[id] : equipStats[itemTab - 1][id][10];
 }

 private void shopKey(int key) {
  byte[] goods = shopGoods();
  if(key == KEY_UP && shopCursor > 0) {
   shopCursor--;
  } else if(key == KEY_DOWN && shopCursor < goods.length - 1) {
   shopCursor++;
  } else if(key == KEY_BACK) {
   state = STATE_MAP;
  } else if(isConfirm(key)) {
   int id = goods[shopCursor];
   // Buying takes one unit at a time and adds it to the inventory category matching the tab.
   if(gold >= priceOf(id)) {
    gold -= priceOf(id);
    addItem(itemTab, id, 1);
    showText("购买了 " + itemNames[itemTab][id], 0);
   } else {
    showText("金钱不足！", 0);
   }
  }
 }

 // 脚本 -41：商店关闭后收回图标
 void leaveShop() {
  state = STATE_MAP;
  // Drops the shop's icons to free memory; the load methods reload them because they test for
  // null.
  host.icon = null;
  equipImages = null;
  itemIcons = null;
 }

 private void paintShop() {
  int lh = host.lineHeight;
  host.clearScreen(0);
  // Equipment tabs show an icon in the title bar: weapons use itemIcons 0 and the armour tabs use
  // tab + 2.
  drawTitleBar(texts[2][itemTab], itemTab == 0 ? null : itemIcons[itemTab == 1 ? 0 : itemTab + 2], 7, 2, 120, lh + 8);
  drawInfoBar(130, 2, 103, lh + 8);
  byte[] goods = shopGoods();
  int[] ids = new int[goods.length], prices = new int[goods.length];
  byte[] iconOf = new byte[goods.length];
  for(int i = 0; i < goods.length; i++) {
   ids[i] = goods[i];
   prices[i] = priceOf(goods[i]);
   iconOf[i] = itemTab == 0 ? goods[i] : itemTab == 1 ? itemIconIndex[goods[i]] : (byte) (itemTab + 2);
  }
  int top = 11 + lh;
  drawBox(7, top, 226, 200, BORDER, FILL, SHADOW);
  drawRows(7, top + 4, 226, lh + 8, shopCursor < 8 ? 0 : shopCursor - 7, shopCursor, 8, goods.length,
    itemTab == 0 ? equipImages : itemIcons, iconOf, itemNames[itemTab], ids, prices, -1);
  drawBox(7, top + 204, 226, lh * 2 + 12, BORDER, FILL, SHADOW);
  String info;
  if(itemTab == 0) {
   info = descriptions[4][goods[shopCursor]];
  } else {
   info = "";
   short[] stats = equipStats[itemTab - 1][goods[shopCursor]];
   // Labels follow the EQUIP_STATS column order. Weapon 4 in the weapon tab, for example, lists
   // hit +5 and attack +15.
   String[] names = {"血", "魔", texts[4][7], texts[4][8], texts[4][0], texts[4][1], texts[4][4], texts[4][5]};
   for(int n = 0; n < names.length; n++) {
    if(stats[n + 1] != 0) {
     info += names[n] + (stats[n + 1] > 0 ? "+" : "") + stats[n + 1] + " ";
    }
   }
  }
  String[] lines = wrap(info, 212);
  // At most two wrapped lines of the description fit in the info box.
  for(int i = 0; i < lines.length && i < 2; i++) {
   drawText(lines[i], 13, top + 210 + i * (lh + 2), 0, 4);
  }
  drawPopup();
  drawButtons(true, true);
 }

 // ---------------------------------------------------------------- 短信购买

 void openPurchase(int id, boolean fromScript) {
  purchaseId = (byte) id;
  // A purchase opened by a script is locked to its offer; left and right cycle offers only when
  // the shop opened it directly.
  purchaseFromScript = fromScript;
  state = STATE_OFFER;
 }

 private String purchaseText(int id) {
  short[] goods = purchaseGoods[id];
  // Gold offers show the amount; the others show the item name and count.
  return goods[0] > 0 ? goods[0] + "金币" : itemNames[0][goods[1]] + " x" + goods[2];
 }

 private void offerKey(int key) {
  if(!purchaseFromScript && (key == KEY_LEFT || key == KEY_RIGHT)) {
   // Cycles through all seven offers with wrap-around; left adds length - 1, which is one step
   // back.
   purchaseId = (byte) ((purchaseId + (key == KEY_LEFT ? purchaseGoods.length - 1 : 1)) % purchaseGoods.length);
  } else if(isConfirm(key)) {
   // The next updateState sends the order; the frame painted in between shows the sending text.
   state = STATE_SENDING;
  } else if(key == KEY_BACK) {
   state = STATE_MAP;
  }
 }

 // 发送购买短信；成功时给予物品并记下标志位（脚本 45 可查）
 private void sendPurchase() {
  if(SmsSender.getInstance().sendOrder(purchaseId)) {
   short[] goods = purchaseGoods[purchaseId];
   gold += goods[0];
   if(goods[1] >= 0) {
    addItem(0, goods[1], goods[2]);
   }
   // Sets bit purchaseId of the header's flag byte, so each of the seven offers has its own bit in
   // that byte.
   defaultRecord[7] |= 1 << purchaseId;
   showText("购买成功！获得" + purchaseText(purchaseId), 0);
  } else {
   showText("短信发送失败，购买未完成。", 0);
  }
  // Returns to the map on both success and failure, with the result in a timed popup.
  state = STATE_MAP;
 }

 private void paintPurchase() {
  int lh = host.lineHeight;
  host.clearScreen(0);
  drawBox(10, 90, 220, lh * 5 + 30, BORDER, FILL, SHADOW);
  drawText("商城", 120, 96, Graphics.HCENTER | Graphics.TOP, 4);
  if(state == STATE_SENDING) {
   drawText("正在发送短信……", 120, 100 + lh * 2, Graphics.HCENTER | Graphics.TOP, 2);
   return;
  }
  drawText(purchaseText(purchaseId), 120, 104 + lh, Graphics.HCENTER | Graphics.TOP, 2);
  drawText("发送一条短信即可购买，", 120, 112 + lh * 2, Graphics.HCENTER | Graphics.TOP, 4);
  drawText("是否确定？", 120, 116 + lh * 3, Graphics.HCENTER | Graphics.TOP, 4);
  // The side arrows appear only when left and right can switch offers.
  if(!purchaseFromScript) {
   drawArrow(graphics, 24, 110 + lh + lh / 2, 4, -3, PALETTE[2]);
   drawArrow(graphics, 216, 110 + lh + lh / 2, 4, -4, PALETTE[2]);
  }
  drawButtons(true, true);
 }
}
