/*
 * Runs a shop menu over the rows of MapScene.expreStats. filterItems loads the frame images,
 * collects into indexList the rows whose first stat fits a filter mode and selects the first.
 * onKey moves a four-row window (topIndex plus cursorRow) over that list, buys with GameMenu.gold
 * and rewraps the selected description into listItems. render draws the frame, names, cursor, gold
 * and the scrolling description, and indexes menuImages, so filterItems has to run first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static shop panel – no instance needed
public final class ShopPanel {
    
    /**
     * Row index into MapScene.expreStats and expreNames for the entry under the cursor; its stat
     * [1] is the price.
     */
    public static int selectedItem = 0;
    /**
     * Pixel scroll of the description; it restarts at -20 and render treats negatives as 0, so the
     * text holds still for 20 frames before moving.
     */
    public static int scrollOffset = 0;
    
    public static Vector listItems = new Vector();
    public static int topIndex = 0;
    /**
     * Row of the cursor within the four visible rows; the selected list position is topIndex +
     * cursorRow.
     */
    public static int cursorRow = 0;
    public static int visibleCount = 0;
    public static byte[] indexList = null;
    
    public static Image[] menuImages = null;
    public static boolean messageShown = false;
    public static String message = "";
    
    /**
     * Counted only in mode 0 and passed to drawProgressBar in render; the other modes leave it at
     * 0.
     */
    private static int rareCount = 0;
    
    public static void filterItems(int filterMode) {
        int i;
        int j = 0;
        menuImages = new Image[3];
        menuImages[0] = GraphicsUtil.loadImage("/gamemenu/gamemenu0.png");
        menuImages[1] = GraphicsUtil.loadImage("/gamemenu/gamemenu1.png");
        menuImages[2] = GraphicsUtil.loadImage("/gamemenu/gamemenu9.png");
        visibleCount = 0;
        rareCount = 0;
        indexList = null;
        indexList = new byte[10];
        
        for (i = 0; i < MapScene.expreStats.length; i++) {
            boolean include = false;
            
            switch (filterMode) {
                case 0:
                    // Mode 0 keeps entries whose first stat has any bit set above the low 8 bits;
                    // each match also bumps rareCount.
                    j = MapScene.expreStats[i][0] >> 8;
                    // For example a first stat of 0x0105 gives 1 and is kept, while 0x00FF gives 0
                    // and is dropped.
                    if (j != 0) {
                        include = true;
                        rareCount++;
                    }
                    break;
                case 1:
                    j = MapScene.expreStats[i][0];
                    if (j >= 0 && j <= 3) {
                        include = true;
                    }
                    break;
                case 2:
                    j = MapScene.expreStats[i][0];
                    if (j == 4 || j == 5 || j == 6) {
                        include = true;
                    }
                    break;
                case 3:
                    j = MapScene.expreStats[i][0];
                    if (j == 7) {
                        include = true;
                    }
                    break;
            }
            
            if (include) {
                // The list grows by 10 when full, so the eleventh match copies ten bytes into a
                // 20-byte array.
                if (visibleCount >= indexList.length) {
                    byte[] newArr = new byte[visibleCount + 10];
                    System.arraycopy(indexList, 0, newArr, 0, visibleCount);
                    indexList = newArr;
                }
                indexList[visibleCount] = (byte) i;
                visibleCount++;
            }
        }
        
        // With no match, indexList[0] is still 0 from the fresh array; item 0 is then neither
        // described here nor offered by onKey.
        selectedItem = indexList[0];
        scrollOffset = -20;
        listItems.removeAllElements();
        if (visibleCount > 0) {
            GraphicsUtil.wrapTextMode(
                    listItems,
                    MapScene.expreNames[selectedItem][1],
                    160, 0);
        }
    }
    
    public static void reset() {
        if (menuImages != null) {
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = null;
            }
            menuImages = null;
        }
        cursorRow = 0;
        topIndex = 0;
        messageShown = false;
        message = "";
        indexList = null;
        listItems.removeAllElements();
    }

    public static void onKey(int key) {
        key = KeyState.normalize(key);
        
        // Any key, back included, only dismisses an open message.
        if (messageShown) {
            messageShown = false;
            return;
        }
        
        if (key == -7) {
            // Back: close the shop
            reset();
            MapScene.state = 0;
            return;
        }
        
        // An empty list has nothing to browse or buy.
        if (visibleCount == 0) {
            return;
        }
        
        if (key == -5) {
            // Center key = buy item
            if (GameMenu.gold >= MapScene.expreStats[selectedItem][1]) {
                // The price is stat [1] of the selected row; the result message stays until the
                // next key.
                GameMenu.gold -= MapScene.expreStats[selectedItem][1];
                GameMenu.addItem(
                        selectedItem, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                message = "\u591F\u4E70\u6210\u529F!";
            } else {
                message = "\u91D1\u94B1\u4E0D\u8DB3!";
            }
            messageShown = true;
            return;
        }
        
        if (key == -1) {
            // Up
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = 0;
                if (topIndex > 0) {
                    topIndex--;
                }
            }
        } else if (key == -2) {
            // Down: the cursor stops on row 3 or on the last entry, whichever comes first.
            cursorRow++;
            // Example with 6 entries: from cursorRow 3 and topIndex 0, each Down keeps the cursor
            // on row 3 and moves topIndex to 1, then 2, where 2 + 4 = 6 stops it, showing entries
            // 2 to 5.
            if (cursorRow > 3 || cursorRow >= visibleCount) {
                cursorRow--;
                if (topIndex + 4 < visibleCount) {
                    topIndex++;
                }
            }
        }
        
        // Every key that reaches here, including ones not handled above, restarts the description
        // scroll and re-reads the selection.
        scrollOffset = -20;
        listItems.removeAllElements();
        selectedItem = indexList[topIndex + cursorRow];
        GraphicsUtil.wrapTextMode(
                listItems,
                MapScene.expreNames[selectedItem][1],
                160, 0);
    }
    
    public static void render(Graphics g) {
        int y = 0;
        int i = 0;
        
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        
        //上
        g.setColor(0x000000);
        g.fillRect(2, 2, 187, 218);
        g.setColor(0xffba6e);
        g.drawRect(3, 3, 182, 214);
        g.drawRect(4, 4, 180, 212);
        g.setColor(0x392634);
        g.fillRect(7, 7, 176, 208);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(menuImages[0], 0, 0, 20);
        
        GraphicsUtil.drawRegion(g, menuImages[1],
                0, 0, 11, 13, 177, 0, 3);
        
        //下
        g.drawImage(menuImages[1], 1, 206, 20);
        GraphicsUtil.drawRegion(g, menuImages[1],
                0, 0, 11, 13, 177, 206, 2);
        GraphicsUtil.drawFrameLeft(g, menuImages[2],
                0, 21, 94, 148, 1);
        GraphicsUtil.drawFrameLeft(g, menuImages[2],
                0, 21, 120, 148, 1);
        
        // 物品列表
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (indexList != null) {
            for (i = 0; i < 4 && i < visibleCount; i++) {
                g.setColor(0xffffff);
                g.drawString(
                        MapScene.expreNames[indexList[topIndex + i]][0],
                        15, 10 + i * 20, 0);
            }
        }
        
        // The cursor box sits 2 pixels above its row's text, which starts at y 10 and steps by 20.
        GraphicsUtil.drawTripleBorder(g, 0x6e3612, 0xf7e55a, 0x994e35, 10, 8 + cursorRow * 20, 140, 24);
        
        GraphicsUtil.drawProgressBar(g, 160, 20,
                rareCount, 60, topIndex, 3);
        
        g.setColor(0xf7e55a);
        // The label is anchored TOP | RIGHT (24) and the amount TOP | LEFT (20) at the same x, so
        // they meet at x 88.
        g.drawString("\u91D1\u94B1:", 88, 95, 24);
        g.drawString(Integer.toString(GameMenu.gold), 88, 95, 20);
        
        g.setColor(0xbdb9a4);
        int lines = listItems.size();
        // The 80-pixel clip shows four 20-pixel lines; longer descriptions scroll.
        g.setClip(0, 123, 188, 80);
        for (i = 0; i < lines; i++) {
            g.drawString(
                    (String) listItems.elementAt(i),
                    15, 123 + i * 20 - (scrollOffset < 0 ? 0 : scrollOffset), 20);
        }
        // Scrolling runs only when the text is taller than the clip: 6 lines are 120 pixels, so
        // scrollOffset climbs one per frame until it passes 120, then restarts at -20.
        if (lines * 20 > 80) {
            if (++scrollOffset > lines * 20) {
                scrollOffset = -20;
            }
        }
        
        if (messageShown) {
            // Drawn last, so the box covers the gold line at y 95.
            GraphicsUtil.drawInsetBox(g, 0x8d5c1e, 0, 0xf7e55a, 6, 95, 176, 30);
            g.setColor(0xf7e55a);
            g.drawString(message, 94, 100, 17);
        }
    }
    
}
