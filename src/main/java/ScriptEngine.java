import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class ScriptEngine extends GameBase {
    private static int opcode;
    /** Per-operand flags; a set bit marks the next operand as a variable code. */
    private static int argMode;
    private static byte[] script;
    private static int spriteCount;
    private static ScriptEngine[] sprites;
    private static int activeCount;
    private static short[] order;
    private static int[] sortKeys;
    private static short pendingWake;
    private static int sortIndex;

    public static Sprite tileMap;
    /** Sprite loaded from sceneFile while a level loads. */
    public static Sprite scene;
    private static boolean loading;
    private static int fallbackValue = 0x60;
    /** Name of the text resource. */
    private static String textFileName = "text.txt";
    /** Base name of the level image. */
    private static String levelName;
    /** Base name of the overlay image. */
    private static String overlayName;
    /** Name of the map sprite file. */
    private static String mapName;
    /** Sprite file loaded into scene by the next level load. */
    private static String sceneFile;
    /** Layer file name; null or "*" falls back to levelName. */
    private static String layerName;
    private static int[] lastIds;
    private short tileWidth;
    private short tileHeight;
    private static int readyList;
    private static int fillList;
    private static int shownList;
    private static UpdateThread thread;
    /** Global script variables. */
    private static int[] registers = new int[63];

    private static byte[] saveData = new byte[GameBase.saveSize];
    private static Random random = new Random();

    /** Set when the camera position was reset during this frame. */
    public static boolean dirty;
    /** First string slot written to the save. */
    private static int saveBase = 0;
    /** Number of strings written to the save. */
    private static int saveCount = 0;
    private int pc;
    private int callPc;
    private int flag;
    /** Current frame offset within the animation cycle. */
    private short cycleIndex;
    /** Ticks left before the animation advances. */
    private byte repeatCount;
    private byte visible;
    /** Display mode; non-zero places the sprite relative to the screen. */
    private byte anchorMode;
    private byte runMargin;
    private short lastBaseFrame;
    private int jumpTarget;
    private short frameIndex;
    private short x;
    private short y;
    /** Draw ordering key. */
    private int priority;
    private short top;
    private short right;
    private short left;
    private short bottom;
    private short screenX;
    private short screenY;
    private int xFixed;
    private int yFixed;
    /** Local position inside the current movement cell. */
    private short subX;
    private short subY;
    private short cellX;
    private short cellY;
    private int[] locals = new int[GameBase.localCount];
    /** Slot of the sprite whose locals are addressed by variable codes 128 and up. */
    private short target;
    /** Slot index in sprites[]. */
    private short id;
    private boolean reversed;
    /** Screen offset for the current display mode. */
    private short offsetX;
    private short offsetY;
    /** Round-robin start for the overlap scan. */
    private short scanIndex;
    private byte[] stack;
    private int stackTop;
    public static boolean init() {
        sprites = new ScriptEngine[1];
        sprites[0] = new ScriptEngine(0, (short) 0);
        loadScript(0);

        cameraX = 0;
        cameraY = 0;
        initArrays();
        lastIds = new int[10];
        for (int i = 0; i < lastIds.length; i++) {
            lastIds[i] = -1;
        }
        GameBase.resetState();
        readyList = 0;
        fillList = 1;
        shownList = 2;
        GameScreen.repaintPending = true;
        return true;
    }
    private static boolean loadScript(int scriptId) {
        InputStream strm = Engine.openResource("/allscripts1.bin");
        try {
            strm.read();
            strm.read();

            strm.skip((long) (scriptId) * 3L);
            int first = (strm.read() & 0xFF);
            int second = (strm.read() & 0xFF);
            int third = (strm.read() & 0xFF);
            int data_pos = first | second << 8 | third << 16;
            strm.skip(data_pos - 3 - (scriptId * 3) + (scriptId << 1));
            showProgress(10);
            int length = GameBase.readInt(strm);
            strm.skip(1);
            script = new byte[length];
            Engine.readBytes(strm, script, 0, length);
            strm.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    private static void initArrays() {
        order = new short[GameBase.entryCount];
        sortKeys = new int[order.length];
        activeCount = 1;
        spriteCount = 1;
        sprites = new ScriptEngine[GameBase.entryCount];
        sprites[0] = new ScriptEngine(0, (short) 0);
        order[0] = 0;
    }

    public static void showProgress(int progressVal) {
        if (!GameBase.showLoadingAnimation && !GameBase.showProgressBar) {
            return;
        }

        Engine.progress = progressVal;
        if (progressVal == 0) {
            thread = new UpdateThread();
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else if (progressVal == 100) {
            if (thread != null) {
                thread.stopRequested = true;
                thread = null;
            }

            GameBase.busy = false;
            GameBase.showProgressBar = false;
            GameBase.showLoadingAnimation = false;
            GameBase.fillLoadingBackground = false;
        }

        try {
            long stopTime = System.currentTimeMillis() + 30L;

            while (System.currentTimeMillis() <= stopTime) {
                Thread.yield();
                Thread.sleep(15L);
            }
        } catch (Exception ex) {
        }
    }
    private static void loadLevel(int scriptId) {
        stepCount = 1;
        fpsStep = 0;
        noLevelName = false;
        GameBase.ioBusy = true;
        if (sceneFile != null) {
            scene = null;

            boolean keepProgressBar = GameBase.showProgressBar;
            boolean keepAnimation = GameBase.showLoadingAnimation;
            boolean keepBackground = GameBase.fillLoadingBackground;
            scene = new Sprite(sceneFile, true);
            GameBase.showProgressBar = keepProgressBar;
            GameBase.showLoadingAnimation = keepAnimation;
            GameBase.fillLoadingBackground = keepBackground;
            sceneFile = null;
        }

        showProgress(0);
        showProgress(5);

        if (!loadScript(scriptId)) {
            return;
        }

        lastIds[7] = scriptId;
        showProgress(20);
        spriteCount = 0;
        sprites = new ScriptEngine[1];
        sprites[0] = new ScriptEngine(0, (short) 0);
        order = null;
        GameBase.bufferCell = null;
        GameBase.overlayTileCache = null;

        if (mapName != null) {
            int mapId = mapName.hashCode();
            int textId = textFileName.hashCode();

            if ((mapId != lastIds[2]) || (textId != lastIds[9])) {
                tileMap = null;
                tileMap = new Sprite(mapName, mapId == lastIds[2]);
                if (!CGame.running) {
                    return;
                }

                showProgress(40);
                if (GameBase.textBytes != null && GameBase.textBytes.length > 0) {
                    GameBase.loadTextFile(textFileName);
                }

                lastIds[2] = mapId;
                lastIds[9] = textId;
            } else {
                tileMap.loadImages();
            }
        }

        showProgress(80);
        loading = true;
        GameBase.levelTileCache = null;
        lastIds[5] = -1;
        lastIds[6] = -1;
        showProgress(85);

        int levelId = -1;
        int overlayId = -1;
        String layerFileName = (ScriptEngine.layerName != null
                && !ScriptEngine.layerName.equals("*")) ? ScriptEngine.layerName : levelName;

        if (levelName != null && !levelName.equals("*")) {
            levelId = levelName.hashCode();
            noLevelName = false;
        } else {
            noLevelName = true;
        }

        if (overlayName != null) {
            overlayId = overlayName.hashCode();
        }

        boolean layerChanged = false;

        if (levelId != lastIds[0] || (-1 != lastIds[8])) {
            levelImage = null;

            if (!noLevelName) {
                levelImage = loadImage("/" + levelName + ".png", null);
            }

            lastIds[0] = levelId;
            lastIds[8] = -1;
            layerChanged = true;
        }

        showProgress(90);

        if (!noLevelName) {
            if (loadLayer(layerFileName, 0)) {
                initLayers();
                levelCols = (levelImage.getWidth() / cellW);
            }
        } else {
            cellW = 16;
            cellH = 16;
            mapRows = mapCols = startCol = startRow = 100;
            initLayers();
        }

        if (overlayName != null && !overlayName.equals("*")) {
            if (overlayId != lastIds[1] || layerChanged) {
                String canvasFile = null;

                if (levelName != null && !levelName.equals("*")) {
                    canvasFile = "/" + levelName + ".png";
                }

                overlayImage = loadImage("/" + overlayName + ".png", canvasFile);
                overlayCols = overlayImage.getWidth() / cellW;
                overlayTileCount = overlayCols * overlayImage.getHeight() / cellH;
            }
        } else {
            overlayCols = overlayTileCount = 0;
        }

        lastIds[1] = overlayId;

        if (levelImage != null && levelImage.getWidth() == 1) {
            levelImage = null;
        }

        showProgress(95);

        if (!noLevelName) {
            GameBase.initMapBuffers();
        } else {
            GameBase.tileBuffer = null;
            GameBase.tileGraphics = null;
            GameBase.bufferCell = null;
        }

        showProgress(97);
        initArrays();
        sprites[0].runMargin = -1;
        moved = false;
        drawn = false;
        GameBase.clearColor = 0xffff;
        showProgress(100);

        scene = null;

        levelName = null;
        GameBase.ioBusy = false;
        GameBase.showProgressBar = false;
        GameBase.busy = false;
        GameScreen.keyIgnoreUntil = System.currentTimeMillis() + 200L;
        GameScreen.clearKeys(false);
    }
    private ScriptEngine(int entryPoint, short id) {
        pc = entryPoint;
        tileWidth = (short) cellW;
        tileHeight = (short) cellH;
        target = -1;
        this.id = id;
        stack = new byte[100];
        stackTop = 0;
    }
    /** Sort the draw-order entries by their sort keys. */
    private static void sortByKey(int lo, int hi) {
        int i = lo;
        int j = hi;
        int key = sortKeys[(lo + hi) / 2];

        while (i <= j) {
            while (sortKeys[i] < key) {
                i++;
            }
            while (sortKeys[j] > key) {
                j--;
            }
            if (i <= j) {
                if (sortKeys[i] != sortKeys[j]) {
                    short tmpOrd = order[i];
                    order[i] = order[j];
                    order[j] = tmpOrd;
                    int tmpKey = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = tmpKey;
                }

                i++;
                j--;
            }
        }

        if (lo < j) {
            sortByKey(lo, j);
        }
        if (i < hi) {
            sortByKey(i, hi);
        }
    }
    public static void runFrame() {
        pendingWake = 0;
        dirty = false;
        GameScreen.tickCounter++;
        sortIndex = 0;
        while (sortIndex < activeCount) {
            short spriteId;
            if ((spriteId = order[sortIndex]) == -9999
                    || (GameBase.exclusiveMode && spriteId != GameBase.exclusiveSprite)) {
                sortIndex++;
                continue;
            }

            if (!CGame.running) {
                return;
            }

            if (sprites[spriteId] != null) {
                byte margin;
                if ((margin = sprites[spriteId].runMargin) == -3) {
                    if (stepCount == 0) {
                        sortIndex++;
                        continue;
                    }
                    margin = -1;
                }

                if (!((margin != -1
                        && sprites[spriteId].x != -1
                        && sprites[spriteId].frameIndex != -1)
                        && (sprites[spriteId].right < cameraX - (margin > 0 ? margin * cellW : 0)
                        || sprites[spriteId].left > cameraX + viewW + (margin > 0 ? margin * cellW : 0)
                        || sprites[spriteId].top > cameraY + viewH + (margin > 0 ? margin * cellH : 0)
                        || sprites[spriteId].bottom < cameraY - (margin > 0 ? margin * cellH : 0)))) {
                    nextSprite = spriteId;
                    currentSprite = spriteId;
                    do {
                        boolean wasDeleted = sprites[nextSprite].execute(nextSprite);
                        if (!CGame.running) {
                            return;
                        }

                        if (wasDeleted) {
                            sprites[spriteId] = null;
                            pendingWake = 100;
                        }
                    } while (nextSprite != -1);
                }
            }

            sortIndex++;
        }
        if (pendingWake > 0) {
            for (int i = 0; i < activeCount; i++) {
                int key = Integer.MAX_VALUE;
                short spriteId;
                if (((spriteId = order[i]) >= 0)
                        && (sprites[spriteId] != null)
                        && (sprites[spriteId].id != -1)) {
                    key = sprites[spriteId].priority + sprites[spriteId].y;
                }
                sortKeys[i] = key;
            }
            sortByKey(0, activeCount - 1);
        }

        if (!noLevelName && dirty) {
            loading = false;
            GameBase.refreshMap();
        }

        int swap = readyList;
        readyList = fillList;
        fillList = swap;
        GameBase.clearKeyEdges(0, 0x1f);
        GameBase.setLayer(fillList);
    }
    private String readString() {
        StringBuffer buf = new StringBuffer();
        while (script[pc] != 0) {
            buf.append((char) script[pc++]);
        }

        pc++;
        return buf.toString();
    }

    private int readByte() {
        int v = script[pc++];
        if ((argMode & 1) != 0) {
            v = resolveArg(v);
        }
        argMode >>= 1;
        return v;
    }

    private int readShort() {
        int v = script[pc + 1] << 8 | script[pc] & 0xff;
        pc += 2;
        if ((argMode & 1) != 0) {
            v = resolveArg(v);
        }
        argMode >>= 1;
        return v;
    }

    private int readInt() {
        int v = ((script[pc + 3] << 8 | script[pc + 2] & 0xff) << 8 | script[pc + 1] & 0xff) << 8
                | script[pc] & 0xff;
        pc += 4;
        if ((argMode & 1) != 0) {
            v = resolveArg(v);
        }
        argMode >>= 1;
        return v;
    }

    /** Reads a 24-bit little-endian script address. */
    private int readOffset() {
        int v = (script[pc + 2] << 8 | script[pc + 1] & 0xff) << 8 | script[pc] & 0xff;
        pc += 3;
        if ((argMode & 1) != 0) {
            v = resolveArg(v);
        }
        argMode >>= 1;
        return v;
    }
    private int resolveArg(int code) {
        int bank;
        if ((bank = code & 0xFF) < 60) {
            return registers[bank];
        } else if (bank < 120) {
            return locals[bank - 60];
        } else if (bank < 128) {
            return registers[bank - 120 + 0x37];
        } else {
            try {
                return sprites[target].locals[bank - 128];
            } catch (Exception ex) {
                return 0;
            }
        }
    }
    private void setVar(int code, int value) {
        int bank;
        if ((bank = code & 0xFF) < 60) {
            registers[bank] = value;
        } else if (bank < 120) {
            locals[bank - 60] = value;
        } else if (bank < 128) {
            registers[bank - 120 + 0x37] = value;
        } else {
            try {
                sprites[target].locals[bank - 128] = value;
            } catch (Exception ex) {
            }
        }
    }
    private int scaleX(int v) {
        return v * tileWidth << 1;
    }
    private int scaleY(int v) {
        return v * tileHeight << 1;
    }
    private int toCellY(int fp) {
        return (fp >> 1) / tileHeight;
    }
    private int toCellX(int fp) {
        return (fp >> 1) / tileWidth;
    }
    /**
     * Set the animation frame and derive bounds from current position and
     * frame metadata.
     */
    private void updateBounds(short frame) {
        frameIndex = frame;
        left = (short) (x + tileMap.getOffsetX(frameIndex));
        top = (short) (y + tileMap.getOffsetY(frameIndex));
        right = (short) (left + tileMap.getFrameWidth(frameIndex));
        bottom = (short) (top + tileMap.getFrameHeight(frameIndex));
    }
    /**
     * Set the animation frame and align the position to the frame's anchor.
     */
    private void placeSprite(short frame, short alignX, short alignY) {
        frameIndex = frame;
        int w = tileMap.getFrameWidth(frameIndex);
        int h = tileMap.getFrameHeight(frameIndex);
        int offX = tileMap.getOffsetX(frameIndex);
        int offY = tileMap.getOffsetY(frameIndex);

        x -= offX;
        y -= offY;
        if (alignX == 1) {
            x -= w >> 1;
        } else if (alignX == 2) {
            x -= w;
        }
        if (alignY == 1) {
            y -= h >> 1;
        } else if (alignY == 2) {
            y -= h;
        }

        left = (short) (x - (w >> 1));
        top = (short) (y - (h >> 1));
        right = (short) (left + tileMap.getFrameWidth(frameIndex));
        bottom = (short) (top + tileMap.getFrameHeight(frameIndex));
    }
    private boolean isOnScreen() {
        visible = 0;
        if (!moved) {
            return false;
        } else if (anchorMode == 0) {
            short posX = x;
            short boundLeft = left;
            screenX = (short) (posX - cameraX);
            screenY = (short) (y - cameraY);
            if (boundLeft > cameraX + viewW) {
                return false;
            } else if (top > cameraY + viewH) {
                return false;
            } else if (boundLeft < cameraX && right < cameraX) {
                return false;
            } else if (top < cameraY && bottom < cameraY) {
                return false;
            }
        } else {
            screenX = (short) (x + offsetX);
            screenY = (short) (y + offsetY);
        }
        visible = 1;
        return true;
    }
    private void drawSprite() {
        if (!isOnScreen()) {
            return;
        }

        GameBase.emit(anchorMode != 0, frameIndex, screenX, screenY);
        drawn = true;
    }
    private void drawCommand(int cmd, int offX, int offY, int a3, int a4) {
        left = right = x;
        top = bottom = y;
        if (cmd == 4 || cmd == 3) {
            int w = GameBase.stringWidth(a3);
            switch (offX) {
                case 0:
                    right += w;
                case 1:
                    left -= w >> 1;
                    right += w >> 1;
                    break;
                case 2:
                    left -= w;
                    break;
            }

            int h = GameBase.stringHeight(a3);
            switch (offY) {
                case 0:
                    bottom += h;
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;
                case 1:
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;
                case 2:
                    top -= h;
                    break;
            }
        }

        if (!isOnScreen()) {
            return;
        }

        GameBase.emit(anchorMode != 0, cmd, screenX, screenY, offX, offY, a3, a4);
        drawn = true;
    }
    private void drawRect(short type, short w, short h, short alignX, short alignY) {
        short xSaved = x;
        short ySaved = y;

        left = right = x;
        top = bottom = y;
        if (alignX == 1) {
            left -= w >> 1;
        } else if (alignX == 2) {
            left -= w;
        }
        right = (short) (left + w);

        if (alignY == 1) {
            top -= h >> 1;
        } else if (alignY == 2) {
            top -= h;
        }
        bottom = (short) (top + h);

        x = left;
        y = top;
        if (!isOnScreen() && type != 13) {
            x = xSaved;
            y = ySaved;
            return;
        }

        x = xSaved;
        y = ySaved;
        GameBase.emit(anchorMode != 0, type, screenX, screenY, w, h);
        drawn = true;
    }
    public static void render(Graphics g, boolean forceScene) {
        int swap = shownList;
        shownList = readyList;
        readyList = swap;
        GameBase.showLayer(shownList);
        GameBase.renderScene(g, tileMap);
    }
    private void moveBy(int dx, int dy) {
        if (dx != 0) {
            xFixed += scaleX(dx);
        }
        if (dy != 0) {
            yFixed += scaleY(dy);
        }
        short oldX = x;
        x = (short) (xFixed >> 7);
        short dxInt = (short) (oldX - x);
        short oldY = y;
        y = (short) (yFixed >> 7);
        short dyInt = (short) (oldY - y);

        left -= dxInt;
        right -= dxInt;
        top -= dyInt;
        bottom -= dyInt;
        subX -= dxInt;
        while (subX < 0) {
            subX = (short) (subX + tileWidth);
            cellX--;
        }
        while (subX >= tileWidth) {
            subX = (short) (subX - tileWidth);
            cellX++;
        }
        subY -= dyInt;
        while (subY < 0) {
            subY = (short) (subY + tileHeight);
            cellY--;
        }
        while (subY >= tileHeight) {
            subY = (short) (subY - tileHeight);
            cellY++;
        }
    }
    private static boolean loadGame(String name) {
        GameBase.ioBusy = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);

        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }

        if (name.length() == 0) {
            name = "C4M" + 0;
        }

        RecordStore store = null;
        int rsCount = 0;
        try {
            store = RecordStore.openRecordStore(name, false);
            rsCount = store.getNumRecords();
        } catch (Exception e) {
            GameBase.ioBusy = false;
            return false;
        }
        if (rsCount == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }

            GameBase.ioBusy = false;
            return false;
        }

        try {
            byte[] save = store.getRecord(1);
            int dataPart = GameBase.saveSize;
            ByteArrayInputStream bais = new ByteArrayInputStream(save);

            if (GameBase.readInt(bais) != 0xdeadbeef) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }

                GameBase.ioBusy = false;
                return false;
            }
            bais.read(saveData, 0, dataPart);

            if (saveCount != 0) {
                for (int i = 0; i < saveCount; i++) {
                    String text = GameBase.readPackedString(bais, 2, 1);
                    GameBase.setString(saveBase + i, text);

                    if (i % (saveCount / 5 + 1) == 0) {
                        showProgress(50);
                    }
                }
            }

            showProgress(80);
        } catch (Exception ex) {
            GameBase.ioBusy = false;
            return false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            GameBase.ioBusy = false;
            return false;
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        GameBase.ioBusy = false;
        GameBase.showProgressBar = false;
        GameBase.showLoadingAnimation = false;
        GameBase.fillLoadingBackground = false;
        return true;
    }
    private static boolean saveGame(String name) {
        boolean result = false;
        RecordStore store = null;

        GameBase.ioBusy = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);

        if (name.length() == 0) {
            name = "C4M" + 0;
        }

        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
            store = RecordStore.openRecordStore(name, true);
            int rsCount = store.getNumRecords();

            int dataPart = GameBase.saveSize;
            int size = 0;

            for (int i = 0; i < saveCount; i++) {
                size += GameBase.stringAt(saveBase + i).length();
            }
            size += saveCount << 1;
            int ba_size = dataPart + size + 4;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(ba_size);
            GameBase.writeInt(baos, 0xdeadbeef);
            baos.write(saveData, 0, dataPart);

            for (int i = 0; i < saveCount; i++) {
                String text = GameBase.stringAt(saveBase + i);
                GameBase.writePackedString(baos, text, 2, 1);
                if (i % (saveCount / 5 + 1) == 0) {
                    showProgress(50);
                }
            }

            byte[] saveData = baos.toByteArray();

            if (rsCount > 0) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                store.addRecord(saveData, 0, saveData.length);
            }
            result = true;
            showProgress(80);
        } catch (Exception e) {
            result = false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        GameBase.ioBusy = false;
        GameBase.showProgressBar = false;
        GameBase.showLoadingAnimation = false;
        GameBase.fillLoadingBackground = false;
        return result;
    }
    private void initPosX() {
        frameIndex = -1;
        subX = (short) (tileWidth >> 1);
        x = (short) (cellX * tileWidth + subX);
        xFixed = x << 7;
    }
    private void initPosY() {
        frameIndex = -1;
        subY = (short) (tileHeight >> 1);
        y = (short) (cellY * tileHeight + subY);
        yFixed = y << 7;
    }
    private boolean popCall(int self) {
        if (currentSprite != id) {
            return sprites[currentSprite].popCall(self);
        }
        int pops = stack[--stackTop] & 0xFF;
        pops |= (stack[--stackTop] & 0xFF) << 8;
        pops |= (stack[--stackTop] & 0xFF) << 16;

        int caller = stack[--stackTop] & 0xFF;
        caller |= (stack[--stackTop] & 0xFF) << 8;

        sprites[self].pc = pops & 0xffffff;
        if (caller == self) {
            return false;
        } else {
            nextSprite = caller;
            return true;
        }
    }
    private boolean pushCall(int caller, int target) {
        if (currentSprite != id) {
            return sprites[currentSprite].pushCall(caller, target);
        }
        stack[stackTop++] = (byte) (target >> 8);
        stack[stackTop++] = (byte) (target);

        int pos = sprites[caller].pc;
        stack[stackTop++] = (byte) (pos >> 16);
        stack[stackTop++] = (byte) (pos >> 8);
        stack[stackTop++] = (byte) (pos);
        sprites[caller].pc = sprites[target].jumpTarget;

        if (caller == target) {
            return false;
        } else {
            nextSprite = caller;
            return true;
        }
    }
    private void spawnSprite(int pc, int priority) {
        //Raum im Array finden
        this.target = -1;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                this.target = (short) i;
            }
        }

        if (this.target == -1) {
            if (spriteCount >= GameBase.entryCount - 1) {
                return;
            } else {
                this.target = (short) spriteCount;
                order[this.target] = this.target;
                spriteCount++;
            }
        }
        sprites[this.target] = new ScriptEngine(pc, this.target);
        sprites[this.target].x = -1;
        sprites[this.target].priority = priority;
        //In order einsortieren
        int nextSpriteIndex = this.target;
        int oldCount;
        for (int i = 0; i < activeCount; i++) {
            short cursor;
            if ((cursor = order[i]) == nextSpriteIndex
                    || cursor >= 0 && sprites[cursor] == null) {
                oldCount = activeCount - i - 1;
                System.arraycopy(order, i + 1, order, i, oldCount);
                order[--activeCount] = 0;
                if (sortIndex > i) {
                    sortIndex--;
                }
                i--;
            }
        }

        order[activeCount++] = (short) nextSpriteIndex;
    }
    private void setFrameOrigin(int baseX, int baseY, int anchor) {
        switch (anchor & 3) {
            case 1:
                baseX += viewW >> 1;
                break;
            case 2:
            case 3:
                baseX += viewW;
                break;
        }
        switch (anchor & 0xc) {
            case 4:
                baseY += viewH >> 1;
                break;
            case 8:
            case 12:
                baseY += viewH;
                break;
        }
        if (anchorMode == 0) {
            baseX += cameraX;
            baseY += cameraY;
        }
        int offX = baseX - offsetX;
        int offY = baseY - offsetY;
        x = (short) offX;
        y = (short) offY;
        xFixed = x << 7;
        yFixed = y << 7;
        if (tileWidth > 0 && tileHeight > 0) {
            cellX = (short) (x / tileWidth);
            cellY = (short) (y / tileHeight);
            subX = (short) (x % tileWidth);
            subY = (short) (y % tileHeight);
        }
    }
    /** Animate the running sprite through a range of frames. */
    private void runAnimation() {
        short boundLeft = 0;
        short boundRight = 0;
        short boundTop = 0;
        short boundBottom = 0;
        short baseFrame = (short) readByte();
        short frameCount = (short) readByte();
        short frameStep = (short) readByte();
        boolean firstFrame = false;
        boolean currentReversed = false;
        int speed;
        if ((speed = readByte()) < 0) {
            currentReversed = true;
            speed = -speed;
        }
        if (baseFrame != lastBaseFrame || reversed != currentReversed || repeatCount <= 0) {
            repeatCount = (byte) speed;
            if (baseFrame != lastBaseFrame || reversed != currentReversed) {
                cycleIndex = currentReversed ? (short) ((frameCount - 1) * frameStep) : 0;
            }
        }
        reversed = currentReversed;

        int flags = readByte();
        lastBaseFrame = baseFrame;
        short f = (short) (cycleIndex + baseFrame);
        repeatCount--;
        if (repeatCount == 0) {
            if (currentReversed) {
                cycleIndex = (short) (cycleIndex - frameStep);
            } else {
                cycleIndex = (short) (cycleIndex + frameStep);
            }
        }
        if (cycleIndex >= frameCount * frameStep) {
            cycleIndex = 0;
        }
        if (cycleIndex < 0) {
            cycleIndex = (short) ((frameCount - 1) * frameStep);
        }
        for (int i = 0; i < frameStep; i++) {
            if ((flags & 1) == 1) {
                updateBounds(f);
                drawSprite();
                if (!firstFrame) {
                    boundLeft = left;
                    boundRight = right;
                    boundTop = top;
                    boundBottom = bottom;
                    firstFrame = true;
                } else {
                    if (boundLeft > left) {
                        boundLeft = left;
                    }
                    if (boundRight < right) {
                        boundRight = right;
                    }
                    if (boundTop > top) {
                        boundTop = top;
                    }
                    if (boundBottom < bottom) {
                        boundBottom = bottom;
                    }
                }
            }
            f++;
            flags >>>= 1;
        }
        left = boundLeft;
        right = boundRight;
        top = boundTop;
        bottom = boundBottom;
    }
    private boolean execute(int self) {
        try {
            short savedW = tileWidth;
            short savedH = tileHeight;

            nextSprite = -1;
            while (true) {
                opcode = script[pc++];
                argMode = (opcode & 0xc0) >> 6;
                opcode &= 0x3f;
                if (argMode == 1) {
                    argMode = -1;
                } else if (argMode == 2) {
                    argMode = script[pc++] & 0xff;
                }
                switch (opcode) {

                    case 0x00: {
                        setVar(script[pc++], argMode != 0 ? resolveArg(script[pc++]) : script[pc++]);
                        break;
                    }
                    case 0x01: {
                        int cond = script[pc++];
                        if (argMode != 0) {
                            cond = resolveArg(cond);
                        }

                        int offset = script[pc];
                        if (flag == cond) {
                            pc += offset;
                            jumpTarget = pc;
                        } else {
                            pc++;
                        }
                        break;
                    }
                    case 0x02: {
                        int cond = script[pc++];
                        if (argMode != 0) {
                            cond = resolveArg(cond);
                        }

                        int offset = script[pc];
                        if (flag != cond) {
                            pc += offset;
                            jumpTarget = pc;
                        } else {
                            pc++;
                        }
                        break;
                    }
                    case 0x03: {
                        setVar(script[pc++], readShort());
                        break;
                    }
                    case 0x04: {
                        int off = script[pc] & 0xff;
                        if (argMode != 0) {
                            off = -off;
                        }
                        pc += off;
                        jumpTarget = pc;
                        break;
                    }
                    case 0x05: {
                        jumpTarget = readOffset();
                        pc = jumpTarget;
                        break;
                    }
                    case 0x06: {
                        if (resolveArg(script[pc++]) == (argMode != 0
                                ? resolveArg(script[pc++]) : script[pc++])) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        break;
                    }
                    case 0x07: {
                        jumpTarget = readOffset();
                        pushCall(id, id);
                        break;
                    }
                    case 0x08: {
                        flag = script[pc++];
                        if (argMode != 0) {
                            flag = resolveArg(flag);
                        }
                        break;
                    }
                    case 0x09: {
                        moveBy(readByte(), readByte());
                        break;
                    }
                    case 0x0a: {
                        int idx = script[pc++];
                        int src = argMode != 0 ? resolveArg(script[pc++]) : script[pc++];
                        flag = resolveArg(idx) + src;
                        setVar(idx, flag);
                        break;
                    }
                    case 0x0b: {
                        int n;
                        setVar(n = script[pc++], flag = resolveArg(n) + 1);
                        break;
                    }
                    case 0x0c: {
                        int idx = script[pc++];
                        int src = argMode != 0 ? resolveArg(script[pc++]) : script[pc++];
                        flag = resolveArg(idx) - src;
                        setVar(idx, flag);
                        break;
                    }
                    case 0x0d: {
                        pc = callPc;
                        break;
                    }
                    case 0x0e: {
                        if (resolveArg(script[pc++]) < (argMode != 0
                                ? resolveArg(script[pc++]) : script[pc++])) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        break;
                    }
                    case 0x0f: {
                        if (popCall(id)) {
                            return false;
                        }
                        break;
                    }
                    case 0x10: {
                        if (resolveArg(script[pc++]) > (argMode != 0
                                ? resolveArg(script[pc++]) : script[pc++])) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        break;
                    }
                    case 0x11: //Ende des Scripts
                    {
                        return false;
                    }
                    case 0x12: {
                        int x = readByte();
                        int y = readByte();
                        int mode = readByte();

                        setFrameOrigin(x, y, mode & 0xFF);
                        break;
                    }
                    case 0x13: {
                        int key = readByte();
                        jumpTarget = readOffset();
                        if (key < 0) {
                            if (GameScreen.pressedKeys[-key] == 0) {
                                pc = jumpTarget;
                            }
                        } else if (GameScreen.pressedKeys[key] != 0) {
                            pc = jumpTarget;
                            GameScreen.pressedKeys[key] = 0;
                        }
                        break;
                    }
                    case 0x14: {
                        int n;
                        setVar(n = script[pc++], flag = resolveArg(n) - 1);
                        break;
                    }
                    case 0x15: {
                        setVar(script[pc++], flag);
                        break;
                    }
                    case 0x16: {
                        callPc = pc;
                        break;
                    }
                    case 0x17: {
                        int j = script[pc++];
                        setVar(j, resolveArg(j) * (argMode != 0 ? resolveArg(script[pc++]) : script[pc++]));
                        break;
                    }
                    case 0x18: {
                        int j = script[pc++];
                        int k = script[pc++];
                        if (argMode != 0) {
                            k = resolveArg(k);
                        }
                        if (k != 0) {
                            setVar(j, resolveArg(j) / k);
                        }
                        break;
                    }
                    case 0x19: {
                        updateBounds((short) (argMode != 0 ? resolveArg(script[pc++]) : script[pc++]));
                        drawSprite();
                        break;
                    }
                    case 0x1b: {
                        int text = readByte() - 2;
                        int arg1 = readByte();
                        int arg2 = readByte();

                        drawCommand(3, arg1, arg2, text, 0xffff8000);
                        break;
                    }
                    case 0x1c: {
                        int dest = script[pc++];
                        int offset = readOffset();
                        int idx = readByte() << 1;
                        int val = script[offset + idx] & 0xFF;
                        val += script[offset + idx + 1] << 8;
                        setVar(dest, val);
                        break;
                    }
                    case 0x1e: {
                        int i;
                        setVar(i = script[pc++], resolveArg(i) << (argMode != 0
                                ? resolveArg(script[pc++]) : script[pc++]));
                        break;
                    }
                    case 0x1f: {
                        int i;
                        setVar(i = script[pc++], resolveArg(i) >> (argMode != 0
                                ? resolveArg(script[pc++]) : script[pc++]));
                        break;
                    }
                    case 0x20: {
                        GameBase.bgRed = readByte() & 0xFF;
                        GameBase.bgGreen = readByte() & 0xFF;
                        GameBase.bgBlue = readByte() & 0xFF;
                        break;
                    }
                    case 0x21: {
                        int type = readShort();
                        int rawW = readShort();
                        int w = scaleX(rawW) >> 7;
                        if (w == 0 && rawW > 0) {
                            w = 1;
                        }

                        int rawH = readShort();
                        int h = scaleY(rawH) >> 7;
                        if (h == 0 && rawH > 0) {
                            h = 1;
                        }

                        int alignX = readShort();
                        int alignY = readShort();

                        type = type == 0 ? 7 : 6;
                        if (h > 0 && w > 0) {
                            drawRect((short) type, (short) w, (short) h, (short) alignX, (short) alignY);
                        }
                        break;
                    }
                    case 0x23: {
                        frameIndex = -1;
                        xFixed = scaleX(readShort());
                        yFixed = scaleY(readShort());
                        x = (short) (xFixed >> 7);
                        y = (short) (yFixed >> 7);
                        cellX = (short) (x / savedW);
                        cellY = (short) (y / savedH);
                        subX = (short) (x - (cellX * savedW));
                        subY = (short) (y - (cellY * savedH));
                        break;
                    }
                    case 0x25: {
                        int val = readByte();
                        int start = readShort();
                        int end = readShort();
                        int savePc = pc;
                        if (val >= start && val <= end) {
                            pc += ((val - start) << 1) + 2;
                            pc = savePc + readShort();
                            jumpTarget = pc;
                        } else {
                            pc = savePc + readShort();
                        }
                        break;
                    }
                    case 0x27: {
                        int val = readByte();
                        int offset = readOffset();
                        int idx = readByte() << 1;

                        script[offset + idx] = (byte) val;
                        script[offset + idx + 1] = (byte) (val >> 8);
                        break;
                    }
                    case 0x28: {
                        setVar(script[pc++], (readByte() << 6) / tileHeight);
                        break;
                    }
                    case 0x29: {
                        setVar(script[pc++], (readByte() << 6) / tileWidth);
                        break;
                    }
                    case 0x2a: {
                        setVar(script[pc++], (script[pc++] & 0xFF
                                | (script[pc++] & 0xFF) << 8
                                | (script[pc++] & 0xFF) << 16
                                | (script[pc++] & 0xFF) << 24)
                                + pc - 1);
                        break;
                    }
                    case 0x2b: {
                        runAnimation();
                        return false;
                    }
                    case 0x2c: {
                        // Reads the map cell at a point relative to the sprite; the
                        // fourth operand picks the reference point of its bounds.
                        short xMove = (short) (scaleX(readByte()) >> 7);
                        short yMove = (short) (scaleY(readByte()) >> 7);
                        int spr = readByte();
                        int edge = readByte();
                        if (spr != -1 && edge != 5) {
                            updateBounds((short) spr);
                        }
                        short px;
                        short py;
                        switch (edge) {
                            case 0:
                                px = (short) ((left + right >> 1) + xMove);
                                py = (short) ((top + bottom >> 1) + yMove);
                                break;
                            case 1:
                                px = (short) (xMove + left);
                                py = (short) (yMove + bottom);
                                break;
                            case 2:
                                px = (short) (xMove + right);
                                py = (short) (yMove + bottom);
                                break;
                            case 3:
                                px = (short) ((left + right >> 1) + xMove);
                                py = (short) (yMove + top);
                                break;
                            case 4:
                                px = (short) ((left + right >> 1) + xMove);
                                py = (short) (yMove + bottom);
                                break;
                            case 5:
                                px = (short) (xMove + this.x);
                                py = (short) (yMove + this.y);
                                break;
                            default:
                                px = this.x;
                                py = this.y;
                                break;
                        }
                        if (anchorMode != 0) {
                            px += cameraX + offsetX;
                            py += cameraY + offsetY;
                        }
                        int offset = (short) (px / savedW) + (short) (py / savedH) * mapCols;
                        if (offset < cellCount && offset >= 0) {
                            flag = GameBase.mapCells[offset];
                        } else {
                            flag = fallbackValue;
                        }
                        break;
                    }
                    case 0x2d: {
                        target = (short) resolveArg(script[pc++]);
                        break;
                    }
                    case 0x2e: {
                        int key = readByte();
                        jumpTarget = readOffset();
                        if (key < 0) {
                            if (GameScreen.releasedKeys[-key] == 0
                                    || GameScreen.releasedKeys[-key] > GameScreen.tickCounter) {
                                pc = jumpTarget;
                            }
                        } else if (GameScreen.releasedKeys[key] != 0) {
                            pc = jumpTarget;
                            GameScreen.releasedKeys[key] = 0;
                        }
                        break;
                    }
                    case 0x2f: {
                        int raw = readByte();
                        jumpTarget = readOffset();
                        int wanted = 1;
                        if (raw < 0) {
                            wanted = 0;
                            raw = -raw;
                        }
                        if (GameScreen.heldKeys[raw] == wanted) {
                            pc = jumpTarget;
                        }
                        break;
                    }
                    case 0x30: {
                        layerName = readString();
                        break;
                    }
                    case 0x31: {
                        int frm = readByte();
                        int addr = readOffset();
                        spawnSprite(addr, frm << 16);
                        pendingWake = 1000;
                        break;
                    }
                    case 0x32: {
                        return true;
                    }
                    case 0x33: {
                        levelName = readString();
                        mapDirty = true;
                        break;
                    }
                    case 0x34: {
                        GameScreen.clearKeys(false);
                        break;
                    }
                    case 0x35: {
                        spawnSprite(readOffset(), 0);
                        break;
                    }
                    case 0x3f: {
                        switch (opcode = (short) (script[pc++] & 0xff)) {

                            case 0x00: {
                                overlayName = readString();
                                mapDirty = true;
                                break;
                            }
                            case 0x01: {
                                anchorMode = (byte) readByte();
                                if (anchorMode != 0) {
                                    runMargin = -1;
                                }
                                switch (anchorMode) {

                                    case 0:
                                        savedW = (short) cellW;
                                        savedH = (short) cellH;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        savedW = (short) (viewW >> 3);
                                        savedH = (short) (viewH >> 3);
                                        offsetX = (short) (viewW - (savedW << 3) >> 1);
                                        offsetY = (short) (viewH - (savedH << 3) >> 1);
                                        break;
                                    case 2:
                                        savedW = (short) (viewW >> 4);
                                        savedH = (short) (viewH >> 4);
                                        offsetX = (short) (viewW - (savedW << 4) >> 1);
                                        offsetY = (short) (viewH - (savedH << 4) >> 1);
                                        break;
                                    case 3:
                                        savedW = (short) (viewW / 15);
                                        savedH = (short) (viewH / 15);
                                        offsetX = (short) (viewW - savedW * 15 >> 1);
                                        offsetY = (short) (viewH - savedH * 15 >> 1);
                                        break;
                                    case 4:
                                        savedW = (short) cellW;
                                        savedH = (short) cellH;
                                        offsetX = (short) (viewW - cellW >> 1);
                                        offsetY = (short) (-cellH >> 1);
                                        break;
                                    case 5:
                                        savedW = (short) cellW;
                                        savedH = (short) cellH;
                                        offsetX = (short) (viewW - cellW >> 1);
                                        offsetY = (short) (viewH - cellH >> 1);
                                        break;
                                    case 6:
                                        savedW = (short) cellW;
                                        savedH = (short) cellH;
                                        offsetX = (short) (viewW - cellW >> 1);
                                        offsetY = (short) (viewH - (cellH >> 1));
                                        break;
                                    default:
                                        break;
                                }
                                tileWidth = savedW;
                                tileHeight = savedH;
                                break;
                            }
                            case 0x02: {
                                // Store a 16-bit value in the save data
                                int val = readByte();
                                int idx = readByte() << 1;
                                saveData[idx++] = (byte) val;
                                saveData[idx] = (byte) (val >> 8);
                                break;
                            }
                            case 0x03: {
                                int dest = script[pc++];
                                int idx = readByte() << 1;
                                setVar(dest, (saveData[idx] & 0xff) + (saveData[idx + 1] << 8));
                                break;
                            }
                            case 0x04: {
                                runMargin = (byte) readByte();
                                break;
                            }
                            case 0x06: {
                                // Logical OR of the variable and the operand
                                int idx = script[pc++];
                                int logBool2 = (argMode != 0 ? resolveArg(script[pc++]) : script[pc++]);
                                int logBool1 = resolveArg(idx);
                                flag = (logBool1 != 0 || logBool2 != 0) ? 1 : 0;

                                setVar(idx, flag);
                                break;
                            }
                            case 0x07: {
                                int idx = script[pc++];
                                flag = resolveArg(idx) == 0 ? 1 : 0;
                                setVar(idx, flag);
                                break;
                            }
                            case 0x08: {
                                int i = script[pc++];
                                int boolA = (argMode != 0 ? resolveArg(script[pc++]) : script[pc++]);
                                int boolB = resolveArg(i);
                                flag = (boolA != 0 && boolB != 0) ? 1 : 0;
                                setVar(i, flag);
                                break;
                            }
                            case 0x09: {
                                setVar(script[pc++], ((random.nextInt() & 0x7fffffff) % readByte()));
                                break;
                            }
                            case 0x0b: {
                                loadLevel(readByte());
                                return false;
                            }
                            case 0x0d: {
                                int sIdx = readByte() - 2;
                                int sIdx2 = readByte() - 2;
                                StringBuffer sb = new StringBuffer(GameBase.stringAt(sIdx));
                                String second = GameBase.stringAt(sIdx2);
                                if (!second.equals("|")) {
                                    second += "|";
                                }
                                sb.append(second);
                                GameBase.setString(sIdx, sb.toString());
                                break;
                            }
                            case 0x0f: {
                                targetX = x << 7;
                                targetY = y << 7;
                                clampCamera();

                                if (GameBase.cameraMode == 1 || GameBase.cameraMode == 5) {
                                    boolean changed = false;
                                    if (Math.abs(lastX - targetX) > (slackX << 7)
                                            || Math.abs(lastY - targetY) > (slackY << 7)) {
                                        changed = true;
                                    }
                                    if (changed) {
                                        mapDirty = true;
                                    }
                                    if (loading) {
                                        cameraX = (targetX - originX) >> 7;
                                        cameraY = (targetY - originY) >> 7;
                                        dirty = true;
                                        loading = false;

                                    }

                                    lastX = targetX;
                                    lastY = targetY;
                                }
                                moved = true;
                                break;
                            }
                            case 0x10: {
                                mapName = readString();
                                break;
                            }
                            case 0x11: {
                                int idx = readByte() - 2;
                                int destX = script[pc++];
                                int destY = script[pc++];
                                setVar(destX, toCellX(GameBase.stringWidth(idx) << 7));
                                setVar(destY, toCellY(GameBase.stringHeight(idx) << 7));
                                break;
                            }
                            case 0x12: {
                                int i = readByte();
                                int m = readOffset();
                                if (flag == i) {
                                    pc = m;
                                    jumpTarget = pc;
                                }
                                break;
                            }
                            case 0x13: {
                                int i = readByte();
                                int m = readOffset();
                                if (flag != i) {
                                    pc = m;
                                    jumpTarget = pc;
                                }
                                break;
                            }
                            case 0x14: {
                                int val = readByte();
                                int n = readShort();
                                int before = pc;
                                for (int i = 0; i < n; i++) {
                                    if (val == readShort()) {
                                        pc = before + readShort();
                                        jumpTarget = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                break;
                            }
                            case 0x16: {
                                int l = (script[pc++] & 0xff) | script[pc] << 8;
                                pc += l;
                                jumpTarget = pc;
                                break;
                            }
                            case 0x18: {
                                clearScene(0);
                                CGame.running = false;
                                return true;
                            }
                            case 0x1c: {
                                setVar(script[pc++], toCellX(xFixed));
                                break;
                            }
                            case 0x1d: {
                                setVar(script[pc++], toCellY(yFixed));
                                break;
                            }
                            case 0x1e: {
                                cameraMode = script[pc++];
                                break;
                            }
                            case 0x1f: {
                                int k = readByte() - 2;
                                int l = readByte();
                                int m = readByte();
                                int n = readByte();
                                drawCommand(4, m, n, k, l);
                                break;
                            }
                            case 0x20: {
                                int k = readByte();
                                int l = readByte();
                                int m = l | readByte() << 4;
                                int alignX = readByte();
                                int alignY = readByte();
                                drawCommand(5, alignX, alignY, m, k);
                                break;
                            }
                            case 0x21: {
                                flag = cellX;
                                setVar(script[pc++], flag);
                                break;
                            }
                            case 0x22: {
                                flag = cellY;
                                setVar(script[pc++], flag);
                                break;
                            }
                            case 0x24: {
                                setVar(script[pc++], target);
                                break;
                            }
                            case 0x26: {
                                byte sub = script[pc++];
                                opcode = (opcode << 8) + sub;
                                switch (sub) {

                                    case 0: // save
                                    {
                                        String name = "";
                                        flag = saveGame(name) ? 1 : 0;
                                        break;
                                    }
                                    case 1: // load
                                    {
                                        String name = "";
                                        flag = loadGame(name) ? 1 : 0;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0x2d: {
                                int fixedPointX = script[pc++];
                                int fixedPointY = script[pc++];
                                int fx = Engine.pointerX;
                                int fy = Engine.pointerY;
                                if (anchorMode == 0) {
                                    fx += cameraX;
                                    fy += cameraY;
                                }
                                fx -= offsetX;
                                fy -= offsetY;
                                setVar(fixedPointX, toCellX(fx << 7));
                                setVar(fixedPointY, toCellY(fy << 7));
                                break;
                            }
                            case 0x31: {
                                GameBase.argValue = readByte();
                                break;
                            }
                            case 0x32: {
                                int sub = script[pc++] & 0xff;
                                opcode = (opcode << 8) + sub;
                                switch (sub) {

                                    case 0: // strings included in the save
                                    {
                                        saveBase = readByte() - 2;
                                        saveCount = readByte();
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0x34: {
                                int j = script[pc++];
                                int l = readByte() - 2;
                                int m = readByte();

                                int l1;
                                if ((l1 = GameBase.stringLength(l)) > m && m >= 0) {
                                    l1 = GameBase.charBuf[GameBase.strStart[l] + m];
                                } else {
                                    l1 = 0;
                                }
                                setVar(j, l1);
                                break;
                            }
                            case 0x35: {
                                char uc = (char) readByte();
                                int si = readByte();
                                int ci = readByte();
                                GameBase.setString(si - 2, ci, uc);
                                break;
                            }
                            case 0x38: {
                                initPosX();
                                break;
                            }
                            case 0x3e:
                            case 0xB2: {
                                int tileCol = readByte();
                                int tileRow = readByte();
                                int bits = 7;
                                if (opcode == 0xB2) {
                                    bits = 1;
                                }
                                targetX = tileCol * cellW << bits;
                                targetY = tileRow * cellH << bits;
                                clampCamera();
                                lastX = targetX;
                                lastY = targetY;
                                velX = 0;
                                velY = 0;
                                cameraX = (lastX - originX) >> 7;
                                cameraY = (lastY - originY) >> 7;
                                moved = true;
                                dirty = true;
                                break;
                            }
                            case 0x49: {
                                int delay = script[pc++] & 0xff;
                                pendingWake += delay;
                                break;
                            }
                            case 0x4b: {
                                flag = visible;
                                break;
                            }
                            case 0x4c: {
                                int idx;
                                setVar(idx = script[pc++], Math.abs(resolveArg(idx)));
                                break;
                            }
                            case 0x4f: {
                                int idx = readByte() - 2;
                                int k = GameBase.strStart[idx];
                                GameBase.charBuf[k++] = '|';
                                if (k < GameBase.strStart[idx + 1]) {
                                    GameBase.charBuf[k] = '\u0000';
                                }
                                GameBase.stringWidths[idx] = -1;
                                break;
                            }
                            case 0x50: {
                                int index = readByte() - 2;
                                int index2 = readByte() - 2;

                                int max = GameBase.strStart[index2 + 1];
                                int srcIndex = GameBase.strStart[index2];
                                int destIndex = GameBase.strStart[index];

                                while (srcIndex < max && GameBase.charBuf[srcIndex] != '\u0000') {
                                    GameBase.charBuf[destIndex] = GameBase.charBuf[srcIndex];
                                    destIndex++;
                                    srcIndex++;
                                }
                                if (destIndex < GameBase.strStart[index + 1]) {
                                    GameBase.charBuf[destIndex] = '\u0000';
                                }
                                GameBase.stringWidths[index] = -1;
                                break;
                            }
                            case 0x53: {
                                setVar(script[pc++], toCellX(GameBase.stringWidth(readByte() - 2) << 7));
                                break;
                            }
                            case 0x54: {
                                setVar(script[pc++], flag = GameScreen.lastSlot);
                                break;
                            }
                            case 0x55: {
                                int idx = readByte();
                                jumpTarget = readOffset();
                                if (pushCall(idx, id)) {
                                    return false;
                                }
                                break;
                            }
                            case 0x56: {
                                priority = readByte() << 16;
                                break;
                            }
                            case 0x57: {
                                setVar(script[pc++], startCol);
                                setVar(script[pc++], startRow);
                                break;
                            }
                            case 0x59: {
                                try {
                                    setVar(script[pc++], toCellX(sprites[target].xFixed));
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                            case 0x5a: {
                                try {
                                    setVar(script[pc++], toCellY(sprites[target].yFixed));
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                            case 0x5b: {
                                setVar(script[pc++], self);
                                break;
                            }
                            case 0x5f: {
                                setVar(script[pc++], viewW);
                                setVar(script[pc++], viewH);
                                break;
                            }
                            case 0x60: {
                                readByte();
                                break;
                            }
                            case 0x61: {
                                int j = script[pc++];
                                int k;
                                if ((k = readByte()) != 0) {
                                    setVar(j, (resolveArg(j) % k));
                                }
                                break;
                            }
                            case 0x64: {
                                int sub = script[pc++] & 0xff;
                                opcode = (opcode << 8) + sub;
                                switch (sub) {

                                    case 6: {
                                        //Anchor at position
                                        int frameId = readByte();
                                        int alignX = readByte();
                                        int alignY = readByte();

                                        short px = this.x;
                                        short py = this.y;
                                        placeSprite((short) frameId, (short) alignX, (short) alignY);
                                        drawSprite();
                                        this.x = px;
                                        this.y = py;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0x6d: {
                                initPosY();
                                break;
                            }
                            case 0x76: {
                                cycleIndex = (short) readByte();
                                break;
                            }
                            case 0x7b: {
                                runAnimation();
                                break;
                            }
                            case 0x7c: {
                                textFileName = readString();
                                GameBase.loadTextFile(textFileName);
                                break;
                            }
                            case 0x89: {
                                pc++;
                                break;
                            }
                            case 0x8e: {
                                switch (script[pc++] & 0xff) {

                                    case 0: {
                                        int idx = readByte() - 2;
                                        String txt = Integer.toString(readByte());
                                        GameBase.setString(idx, txt);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0x92: {
                                int txt = readShort() - 2;
                                GameBase.stringWidths[txt] = -1;
                                break;
                            }
                            case 0x93: {
                                switch (script[pc++] & 0xff) {

                                    case 0: {
                                        int idx = readByte();
                                        int first = readByte() - 2;
                                        int second = readByte() - 2;
                                        int offset = readByte() * tileWidth;
                                        flag = GameBase.wrapLine(idx, first, second, offset);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0x9c: {
                                int x1 = scaleX(readByte()) >> 7;
                                int x2 = scaleX(readByte()) >> 7;
                                int y1 = scaleY(readByte()) >> 7;
                                int y2 = scaleY(readByte()) >> 7;
                                x1 += x;
                                x2 += x;
                                y1 += y;
                                y2 += y;
                                flag = 0;
                                target = -1;
                                for (int i = 0; i < spriteCount; i++) {
                                    scanIndex++;
                                    if (scanIndex >= spriteCount) {
                                        scanIndex = 0;
                                    }
                                    if (sprites[scanIndex] != null) {
                                        if (!(sprites[scanIndex] == this)) {
                                            if (sprites[scanIndex].left <= x2
                                                    && sprites[scanIndex].right >= x1
                                                    && sprites[scanIndex].top <= y2
                                                    && sprites[scanIndex].bottom >= y1) {
                                                flag = 1;
                                                target = (short) scanIndex;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 0xaa: {
                                setVar(script[pc++], readByte() * this.tileWidth >> 6);
                                break;
                            }
                            case 0xbb: {
                                switch (script[pc++] & 0xff) {

                                    case 0:
                                        GameBase.showProgressBar = true;
                                        break;
                                    case 1: {
                                        GameBase.showLoadingAnimation = true;
                                        sceneFile = readString();
                                        GameBase.animFirstFrame = readByte();
                                        GameBase.animSteps = readByte();
                                        GameBase.animLayers = readByte();
                                        GameBase.animLooping = readByte() != 0;

                                        if (isOnScreen()) {
                                            GameBase.animX = screenX;
                                            GameBase.animY = screenY;
                                        } else {
                                            GameBase.animX = viewW >> 1;
                                            GameBase.animY = viewH >> 1;
                                        }
                                        break;
                                    }
                                    case 2:
                                        GameBase.fillLoadingBackground = true;
                                        GameBase.backgroundRed = (short) readByte();
                                        GameBase.backgroundGreen = (short) readByte();
                                        GameBase.backgroundBlue = (short) readByte();
                                        break;
                                }
                                break;
                            }
                            case 0xbd: {
                                pc++;
                                break;
                            }
                            case 0xbe: {
                                pc++;
                                break;
                            }
                            case 0xc3: {
                                pc++;
                                break;
                            }
                            case 0xc6: {
                                int sub = script[pc++] & 0xff;
                                opcode = (opcode << 8) + sub;
                                switch (sub) {

                                    case 0: {
                                        int sfx = readByte();
                                        if (CGame.soundOn) {
                                            if (CGame.sound == null) {
                                                CGame.initSound();
                                            }
                                            CGame.sound.play(sfx);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        int volume;
                                        soundMode = volume = readByte();
                                        if (CGame.sound != null) {
                                            if (volume == 0) {
                                                volume = 1;
                                            }
                                            if (volume != 1) {
                                                volume = -1;
                                            }
                                            SoundPlayer.setVolume(volume);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (readByte() == 0) {
                                            if (CGame.sound != null) {
                                                CGame.sound.stop();
                                            }
                                            CGame.soundOn = false;
                                        } else {
                                            CGame.soundOn = true;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0xe5: {
                                GameBase.clearColor = readInt();
                                break;
                            }
                            case 0xf0: {
                                pc++;
                                break;
                            }
                            case 0xff: {
                                switch (script[pc++] & 0xff) {

                                    case 2: {
                                        readString();
                                        break;
                                    }
                                    case 3: {
                                        readByte();
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                System.err.println("Debug-Info: Unknown command: 0x3f" + Integer.toHexString(opcode));
                            }
                        }
                        break;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }
}
