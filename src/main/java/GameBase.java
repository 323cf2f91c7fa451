import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameBase {

    public static final int saveSize = 256;
    public static final int localCount = 60;
    public static final int entryCount = 64;
    public static int cellW = 16;
    public static int cellH = 16;

    public static int nextSprite;
    public static int currentSprite;
    public static int stepCount;
    public static int fpsStep;

    public static boolean ioBusy;
    public static boolean showProgressBar;
    public static boolean showLoadingAnimation;
    public static boolean fillLoadingBackground;
    public static boolean busy;
    public static int animFirstFrame;
    public static int animSteps;
    public static int animLayers;
    public static boolean animLooping;
    public static int animX;
    public static int animY;
    public static int backgroundRed;
    public static int backgroundGreen;
    public static int backgroundBlue;

    public static int viewW;
    public static int viewH;
    public static int cameraX;
    public static int cameraY;
    public static int originX;
    public static int originY;
    public static int targetX;
    public static int targetY;
    public static int lastX;
    public static int lastY;
    public static int velX;
    public static int velY;
    public static int slackX;
    public static int slackY;
    public static int cameraMode;
    public static boolean moved;
    public static boolean drawn;

    public static short[] mapCells;
    public static int cellCount;
    public static int mapCols;
    public static int mapRows;
    public static int startCol;
    public static int startRow;
    public static Image levelImage;
    public static int levelCols;
    public static Image overlayImage;
    public static int overlayCols;
    public static int overlayTileCount;
    /** The map cells around the camera, drawn into tileGraphics; bufferCell is its first column and row. */
    public static Image tileBuffer;
    public static Graphics tileGraphics;
    public static int[] bufferCell;
    /** Tiles cut from overlayImage and levelImage. */
    public static Image[] overlayTileCache;
    public static Image[] levelTileCache;
    public static boolean mapDirty;
    public static boolean noLevelName;

    public static byte[] textBytes;
    public static char[] charBuf;
    public static int[] strStart;
    public static int[] stringWidths;

    public static int bgRed;
    public static int bgGreen;
    public static int bgBlue;
    public static int clearColor = 0xffff;
    private static Vector[] lists = {new Vector(), new Vector(), new Vector()};
    private static int layer = 1;
    private static int shown;

    public static boolean exclusiveMode;
    public static int exclusiveSprite;
    public static int argValue;
    public static int soundMode;

    public static void resetState() {
        cellW = 16;
        cellH = 16;
        mapCols = mapRows = startCol = startRow = 0;
        initLayers();
        velX = velY = 0;
        slackX = slackY = 8;
        cameraMode = 0;
        moved = false;
        drawn = false;
        bgRed = bgGreen = bgBlue = 0;
        exclusiveMode = false;
        clearScene(0xffff);
        layer = 1;
    }

    public static Image loadImage(String name, String fallback) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
        }
        if (fallback != null) {
            try {
                return Image.createImage(fallback);
            } catch (Exception e) {
            }
        }
        return Image.createImage(1, 1);
    }

    private static int readN(InputStream in, int bytes) throws IOException {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException();
            }
            v |= b << (i << 3);
        }
        return v;
    }

    private static void writeN(OutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write(v >> (i << 3));
        }
    }

    public static int readInt(InputStream in) throws IOException {
        return readN(in, 4);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        writeN(out, v, 4);
    }

    public static void writePackedString(OutputStream out, String s, int lengthBytes, int charBytes) throws IOException {
        writeN(out, s.length(), lengthBytes);
        for (int i = 0; i < s.length(); i++) {
            writeN(out, s.charAt(i), charBytes);
        }
    }

    public static String readPackedString(InputStream in, int lengthBytes, int charBytes) throws IOException {
        int n = readN(in, lengthBytes);
        StringBuffer buf = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            buf.append((char) readN(in, charBytes));
        }
        return buf.toString();
    }

    public static void setLayer(int n) {
        layer = n;
        lists[n].removeAllElements();
    }

    public static void showLayer(int n) {
        shown = n;
    }

    public static void clearScene(int color) {
        for (int i = 0; i < lists.length; i++) {
            lists[i].removeAllElements();
        }
        clearColor = color;
    }

    public static void emit(boolean screen, int frame, int x, int y) {
        emit(screen, 0, x, y, frame, 0, 0, 0);
    }

    public static void emit(boolean screen, int type, int x, int y, int w, int h) {
        emit(screen, type, x, y, w, h, 0, 0);
    }

    public static void emit(boolean screen, int cmd, int x, int y, int a1, int a2, int a3, int a4) {
        int[] c = {screen ? 1 : 0, cmd, x, y, a1, a2, a3, a4, bgRed << 16 | bgGreen << 8 | bgBlue};
        lists[layer].addElement(c);
    }

    public static void renderScene(Graphics g, Sprite tileMap) {
        g.setClip(0, 0, viewW, viewH);
        if (clearColor != 0xffff) {
            g.setColor(clearColor);
            g.fillRect(0, 0, viewW, viewH);
        }
        if (tileBuffer != null && moved) {
            if (mapDirty || bufferCell[0] != cameraX / cellW || bufferCell[1] != cameraY / cellH) {
                refreshMap();
            }
            g.drawImage(tileBuffer, bufferCell[0] * cellW - cameraX, bufferCell[1] * cellH - cameraY, 0);
        }
        Vector list = lists[shown];
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.size(); i++) {
                int[] c = (int[]) list.elementAt(i);
                if (c[0] == pass) {
                    drawCommand(g, tileMap, c);
                }
            }
        }
    }

    private static void drawCommand(Graphics g, Sprite tileMap, int[] c) {
        int x = c[2];
        int y = c[3];
        if (c[1] == 0) {
            if (tileMap != null) {
                tileMap.drawFrame(g, c[4], x, y);
            }
            return;
        }
        g.setClip(0, 0, viewW, viewH);
        g.setColor(c[8]);
        if (c[1] == 6) {
            g.drawRect(x, y, c[4] - 1, c[5] - 1);
        } else if (c[1] == 7) {
            g.fillRect(x, y, c[4], c[5]);
        } else if (c[1] == 5) {
            x -= align(c[4], cellW);
            y -= align(c[5], cellH);
            if (c[7] != 0) {
                drawTile(g, overlayImage, overlayCols, overlayTileCache, c[6], x, y);
            } else {
                drawTile(g, levelImage, levelCols, levelTileCache, c[6], x, y);
            }
        } else if (c[1] == 3 || c[1] == 4) {
            String s = stringAt(c[6]);
            if (c[7] >= 0 && c[7] < s.length()) {
                s = s.substring(0, c[7]);
            }
            Font f = Font.getDefaultFont();
            g.setFont(f);
            y -= align(c[5], lineCount(s) * f.getHeight());
            int start = 0;
            while (start <= s.length()) {
                int end = s.indexOf('|', start);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(start, end);
                g.drawString(line, x - align(c[4], f.stringWidth(line)), y, Graphics.TOP | Graphics.LEFT);
                y += f.getHeight();
                start = end + 1;
            }
        }
    }

    private static int align(int mode, int size) {
        return mode == 1 ? size >> 1 : mode == 2 ? size : 0;
    }

    private static int lineCount(String s) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|') {
                n++;
            }
        }
        return n;
    }

    private static void drawTile(Graphics g, Image src, int cols, Image[] cache, int i, int x, int y) {
        if (src == null || cols <= 0 || i < 0 || (i / cols + 1) * cellH > src.getHeight()) {
            return;
        }
        int sx = i % cols * cellW;
        int sy = i / cols * cellH;
        if (cache != null && i < cache.length) {
            if (cache[i] == null) {
                cache[i] = Image.createImage(src, sx, sy, cellW, cellH, 0);
            }
            g.drawImage(cache[i], x, y, 0);
        } else {
            g.drawRegion(src, sx, sy, cellW, cellH, 0, x, y, 0);
        }
    }

    public static void clearKeyEdges(int first, int end) {
        for (int i = first; i < end; i++) {
            if (i != 31 && i != 32) {
                GameScreen.pressedKeys[i] = 0;
                GameScreen.releasedKeys[i] = 0;
            }
        }
    }

    public static void clampCamera() {
        int maxX = (mapCols * cellW - viewW << 7) + originX;
        int maxY = (mapRows * cellH - viewH << 7) + originY;
        if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetX < originX) {
            targetX = originX;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }
        if (targetY < originY) {
            targetY = originY;
        }
    }

    public static boolean loadLayer(String name, int n) {
        try {
            InputStream in = Engine.openResource("/" + name + ".lay");
            int w = in.read();
            int h = in.read();
            int cols = Engine.readUnsigned(in);
            int rows = Engine.readUnsigned(in);
            int startX = Engine.readUnsigned(in);
            int startY = Engine.readUnsigned(in);
            byte[] cells = new byte[cols * rows];
            for (int i = 0; i <= n; i++) {
                Engine.readBytes(in, cells, 0, cells.length);
            }
            in.close();
            cellW = w;
            cellH = h;
            mapCols = cols;
            mapRows = rows;
            startCol = startX;
            startRow = startY;
            mapCells = new short[cells.length];
            for (int i = 0; i < cells.length; i++) {
                mapCells[i] = (short) (cells[i] & 0xff);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void initLayers() {
        cellCount = mapCols * mapRows;
        if (mapCells == null || mapCells.length != cellCount) {
            mapCells = new short[cellCount];
        }
        originX = viewW << 6;
        originY = viewH << 6;
        targetX = lastX = originX;
        targetY = lastY = originY;
        cameraX = 0;
        cameraY = 0;
    }

    public static void initMapBuffers() {
        tileBuffer = Image.createImage((viewW / cellW + 2) * cellW, (viewH / cellH + 2) * cellH);
        tileGraphics = tileBuffer.getGraphics();
        bufferCell = new int[2];
        levelTileCache = levelImage == null ? null : new Image[levelCols * (levelImage.getHeight() / cellH)];
        overlayTileCache = overlayImage == null ? null : new Image[overlayTileCount];
        mapDirty = true;
    }

    public static void refreshMap() {
        if (tileBuffer == null) {
            return;
        }
        bufferCell[0] = cameraX / cellW;
        bufferCell[1] = cameraY / cellH;
        tileGraphics.setColor(clearColor == 0xffff ? 0 : clearColor);
        tileGraphics.fillRect(0, 0, tileBuffer.getWidth(), tileBuffer.getHeight());
        for (int row = 0; row < tileBuffer.getHeight() / cellH; row++) {
            for (int col = 0; col < tileBuffer.getWidth() / cellW; col++) {
                int mapCol = bufferCell[0] + col;
                int mapRow = bufferCell[1] + row;
                if (mapCol >= 0 && mapCol < mapCols && mapRow >= 0 && mapRow < mapRows) {
                    drawTile(tileGraphics, levelImage, levelCols, levelTileCache, mapCells[mapRow * mapCols + mapCol], col * cellW, row * cellH);
                }
            }
        }
        mapDirty = false;
    }

    public static void loadTextFile(String name) {
        try {
            InputStream in = Engine.openResource("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            textBytes = out.toByteArray();
            String text = new String(textBytes, "UTF-8");
            StringBuffer chars = new StringBuffer();
            Vector starts = new Vector();
            starts.addElement(new Integer(0));
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    starts.addElement(new Integer(chars.length()));
                } else if (c != '\r') {
                    chars.append(c);
                }
            }
            if (!text.endsWith("\n")) {
                starts.addElement(new Integer(chars.length()));
            }
            charBuf = new char[chars.length()];
            chars.getChars(0, charBuf.length, charBuf, 0);
            strStart = new int[starts.size()];
            for (int i = 0; i < strStart.length; i++) {
                strStart[i] = ((Integer) starts.elementAt(i)).intValue();
            }
            stringWidths = new int[strStart.length - 1];
            for (int i = 0; i < stringWidths.length; i++) {
                stringWidths[i] = -1;
            }
        } catch (Exception e) {
        }
    }

    public static String stringAt(int i) {
        int end = strStart[i];
        while (end < strStart[i + 1] && charBuf[end] != '\u0000') {
            end++;
        }
        return new String(charBuf, strStart[i], end - strStart[i]);
    }

    public static int stringLength(int i) {
        return stringAt(i).length();
    }

    public static void setString(int i, String s) {
        int k = strStart[i];
        for (int j = 0; j < s.length() && k < strStart[i + 1]; j++) {
            charBuf[k++] = s.charAt(j);
        }
        if (k < strStart[i + 1]) {
            charBuf[k] = '\u0000';
        }
        stringWidths[i] = -1;
    }

    public static void setString(int i, int pos, char c) {
        if (pos >= 0 && strStart[i] + pos < strStart[i + 1]) {
            charBuf[strStart[i] + pos] = c;
        }
        stringWidths[i] = -1;
    }

    public static int stringWidth(int i) {
        if (stringWidths[i] < 0) {
            String s = stringAt(i);
            Font f = Font.getDefaultFont();
            int w = 0;
            int start = 0;
            while (start <= s.length()) {
                int end = s.indexOf('|', start);
                if (end < 0) {
                    end = s.length();
                }
                w = Math.max(w, f.substringWidth(s, start, end - start));
                start = end + 1;
            }
            stringWidths[i] = w;
        }
        return stringWidths[i];
    }

    public static int stringHeight(int i) {
        return lineCount(stringAt(i)) * Font.getDefaultFont().getHeight();
    }

    public static int wrapLine(int line, int dest, int src, int width) {
        String s = stringAt(src);
        Font f = Font.getDefaultFont();
        int pos = 0;
        int n = 0;
        while (pos < s.length()) {
            int end = pos;
            int cut = -1;
            while (end < s.length() && s.charAt(end) != '|') {
                if (s.charAt(end) == ' ') {
                    cut = end;
                }
                if (end > pos && f.substringWidth(s, pos, end + 1 - pos) > width) {
                    if (cut > pos) {
                        end = cut;
                    }
                    break;
                }
                end++;
            }
            if (n == line) {
                setString(dest, s.substring(pos, end));
                return 1;
            }
            n++;
            pos = end;
            if (pos < s.length() && (s.charAt(pos) == '|' || s.charAt(pos) == ' ')) {
                pos++;
            }
        }
        return 0;
    }
}
