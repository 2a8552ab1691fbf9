/*
 * Runs the crafting screen as static state shared by three entry points: handleKey applies one key
 * press, update advances timers once per frame, and paint draws whatever menuState and craftPhase
 * currently select. menuState picks the page (profession list, crafting menu, profession details,
 * the furnace, recipe records, help), and craftPhase picks the furnace's sub-step; a normal craft
 * goes 0 → 1 → 0 → 2 → 3 → 0. Each recipe is a row of MapScene.smeltList: columns 0, 2 and 4 hold
 * material ids, 1, 3 and 5 their required counts, 6 the product id and 7 the title level that
 * unlocks the row. titleLevel packs profession and rank, and refreshRecipes turns it into
 * knownRecipes. Each finished craft raises score, which can promote titleLevel through
 * checkTitleUnlock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftScreen {
    /**
     * Grows by 317 per finished craft and is capped at 9999, so it reads as 0.00 to 99.99;
     * checkTitleUnlock compares it against 2500, 6000 and 9900.
     */
    public static int score = 0;                   // 熟练度（×100）
    /**
     * Rebuilt from score only when a craft finishes, with the remainder padded to two digits, e.g.
     * 2536 becomes "25.36".
     */
    public static String scoreText = "0.00";               // 熟练度显示文本
    public static int craftPhase = 0;                   // 合成阶段：0-展示 1-配方列表 2-炼化 3-结果
    /**
     * -1 means nothing is chosen. When a craft finishes, update overwrites it with
     * GameMenu.addItem's return value, which phase 3 uses as the result icon until it is reset to
     * -1.
     */
    public static int selectedRecipe = 0;                   // 选择的配方，指的是smeltList的一维index
    /**
     * Packs profession * 4 + rank: titleLevel >> 2 is the profession (0 to 2, the order of the
     * profession page) and titleLevel % 4 is the rank 0 to 3, so it indexes professionNames
     * directly; e.g. 6 is the third rank of the second profession.
     */
    public static int titleLevel = -1;              // 当前称号，-1 表示未选择职业
    /**
     * Twelve entries indexed by titleLevel, so entry profession << 2 is each profession's starting
     * title.
     */
    public static String[] professionNames = {"\u836f\u5242\u5e08", "\u6d4e\u4e16", "\u9752\u56ca", "\u795e\u533b",
            "\u953b\u9020\u5e08", "\u7cbe\u5175", "\u70bc\u5668", "\u795e\u5320", "\u88c1\u7f1d", "\u9713\u88f3",
            "\u94c1\u8863", "\u795e\u9488"};    // 职业称号名称，每个职业四级
    /**
     * Only the first recipeCount entries of knownRecipes are valid; refreshRecipes zeroes it
     * before refilling.
     */
    public static int recipeCount = 0;                   // 可合成的配方数量
    /**
     * Holds smeltList row indices as bytes, so a row index must not exceed 127 to read back
     * unchanged; addRecipe enlarges it five slots at a time and never shrinks it.
     */
    public static byte[] knownRecipes = new byte[5];           // 可合成的配方数组
    public static int menuState = 0;                   // 菜单状态：0-主菜单 1-职业介绍 2-合成菜单 3-职业详情 4-炼化合成 5-配方记录 6-合成说明
    /**
     * Shared by every page: 0 to 2 on the two three-item menus, and the highlighted row inside the
     * visible window on list pages. The profession detail page reads it as the chosen profession.
     */
    public static int cursor = 0;                   // 菜单光标位置
    /**
     * Allocated with five slots on entering the furnace page, but only slots 0 to 3 are loaded;
     * releaseImages clears it only when the screen is left for menuState 0.
     */
    public static Image[] images = null;              // 当前图片数组
    public static Image panelImage = null;             // 底部按钮图片
    /**
     * Holds the wrapped lines of whichever page is showing; every page entry and every list move
     * clears and refills it.
     */
    public static Vector textLines = new Vector();    // 多行文本Vector
    /**
     * Copied from recipeCount when a list opens, and bounds how far it can scroll.
     */
    public static int listSize = 0;                   // 列表项数量
    /**
     * Index of the first visible list row, so scrollOffset + cursor indexes knownRecipes.
     */
    public static int scrollOffset = 0;                   // 列表滚动偏移量
    /**
     * Scratch buffer for recipe formulas, emptied after each use so the next formula does not
     * append to the last.
     */
    public static StringBuffer textBuffer = new StringBuffer(); // 文本构建缓冲区
    public static int page = 0;                   // 当前页码
    public static int pageCount = 0;                   // 总页数
    public static String message = "";              // 提示信息
    /**
     * While true, the next key press only dismisses it. The furnace page draws message over the
     * scene, or "材料不足!" in the recipe list.
     */
    public static boolean messageShown = false;               // 消息显示标志
    /**
     * Counts frames in update; phase 2 uses it as the progress-bar length and phase 3 as a display
     * timer.
     */
    public static int tick = 0;                   // 动画定时器
    public static String[] helpTexts = {"\u6bb5\u6c0f\u4e00\u8109\u76f8\u4f20\u7684\u201c\u4e91\u6816\u9f0e\u201d\u5177\u6709\u5316\u4e07\u7269\u4e3a\u65b0\u5f62\u7684\u529f\u7528\uff0c\u4eba\u95f4\u754c\u5171\u6709\u4e09\u5c5e\u5341\u79d1\u4e00\u767e\u4f59\u5404\u79cd\u6750\u6599\uff0c\u53ea\u8981\u9009\u62e9\u4e86\u81ea\u5df1\u4e13\u5c5e\u7684\u804c\u4e1a\uff08\u53c2\u89c1\u6e38\u620f\u4e2d\u63091\u952e\u7684\u804c\u4e1a\u4ecb\u7ecd\u548c7\u952e\u7684\u652f\u7ebf\u4efb\u52a1\u4ecb\u7ecd\uff09\uff0c\u65e2\u53ef\u4ee5\u5728\u201c\u4e91\u6816\u9f0e\u201d\u4e2d\u70bc\u5316\u5408\u6210\u8be5\u804c\u4e1a\u7684\u5404\u79cd\u9053\u5177\u3002",
            "\u5982\u679c\u80fd\u591f\u77e5\u9053\u914d\u65b9\u7684\u8bdd\uff0c\u5c31\u53ef\u4ee5\u4ee5\u6700\u5c0f\u7684\u4ee3\u4ef7\u70bc\u5316\u6700\u9ad8\u7ea7\u522b\u7684\u7269\u54c1\u3002 \u914d\u65b9\u4f1a\u6709\u8f83\u5c0f\u51e0\u7387\u5728\u5168\u4eba\u95f4\u754c\u602a\u7269\u8eab\u4e0a\u6389\u843d\uff0c\u666e\u901a\u7ea7\u522b\u7684\u914d\u65b9\u53ef\u4ee5\u5728\u76f8\u5e94\u804c\u4e1a\u8bad\u7ec3\u5e08\u5904\u5b66\u4e60\uff0c\u6700\u9ad8\u7ea7\u914d\u65b9\u9700\u8981\u5728\u5927\u91cf\u70bc\u5236\u7684\u8fc7\u7a0b\u4e2d\u81ea\u884c\u9886\u609f\u3002",
            "\u5408\u6210\u51fa\u7684\u540c\u4e00\u79cd\u9053\u5177\u4e5f\u4f1a\u6709\u767d\u7eff\u84dd\u7d2b\u6a59\u4e94\u54c1\u4ee5\u53ca\u5341\u9636\u4e0d\u540c\u5c5e\u6027\u52a0\u6210\u4e4b\u5206\uff0c\u5982\u679c\u60f3\u70bc\u5236\u51fa\u7edd\u4e16\u795e\u5175\uff0c\u8fd8\u9700\u8981\u5b8c\u6210\u76f8\u5e94\u7684\u795e\u5de5\u8003\u9a8c\uff0c\u4ee5\u53d6\u5f97\u795e\u7ea7\u7684\u201c\u79f0\u53f7\u201d\uff0c\u4fbf\u53ef\u4ee5\u65e0\u89c6\u804c\u4e1a\u5206\u7c7b\uff0c\u5f3a\u884c\u5408\u6210\u5404\u79cd\u6781\u54c1\u9053\u5177\u3002"};          // 合成说明文本
    public static String[] professionDescriptions = {"\u836f\u5242\u5e08\uff1a\u6e38\u620f\u4e2d\u6700\u4e3a\u5b9e\u7528\u7684\u804c\u4e1a\uff0c\u53ef\u4ee5\u5c06\u591a\u79cd\u52a8\u690d\u7269\u836f\u6750\u70bc\u5316\u6210\u4e3a\u6218\u6597\u6240\u9700\u7684\u5404\u79cd\u836f\u54c1\uff0c\u540e\u671f\u53ef\u6210\u4e3a\u795e\u533b\uff0c\u70bc\u5316\u4e0d\u6d88\u8017\u56de\u5408\u7684\u7279\u7ea7\u836f\u54c1\u3002\u804c\u79f0\uff1a\uff080~25\uff09\u836f\u5242\u5e08\uff0825~60\uff09\u6d4e\u4e16\u8863\uff0860~99\uff09\u9752\u56ca\u624b\uff08100\uff09\u795e\u533b",
            "\u953b\u9020\u5e08\uff1a\u6e38\u620f\u4e2d\u6700\u5f3a\u608d\u7684\u804c\u4e1a\uff0c\u53ef\u4ee5\u6253\u9020\u4e03\u7c7b\u5171\u8ba1100\u4f59\u79cd\u5404\u7c7b\u6b66\u5668\u53ca\u9970\u54c1\uff0c\u540e\u671f\u53ef\u6210\u4e3a\u795e\u5320\uff0c\u53ef\u6253\u9020\u6a59\u8272\u7edd\u4e16\u795e\u5175\u3002\u804c\u79f0\uff1a\uff080~25\uff09\u953b\u9020\u5e08\uff0825~60\uff09\u7cbe\u5175\u5e08\uff0860~99\uff09\u70bc\u5668\u8fbe\u4eba\uff08100\uff09\u795e\u5320",
            "\u88c1\u7f1d\uff1a\u53ef\u4ee5\u5de7\u5999\u7cc5\u5408\u5929\u5730\u7075\u6c14\u548c\u52a8\u7269\u76ae\u9769\u800c\u5236\u51fa\u5177\u6709\u60ca\u4eba\u5c5e\u6027\u7684\u8863\u7532\uff0c\u540e\u671f\u53ef\u6210\u4e3a\u795e\u9488\uff0c\u53ef\u7f1d\u5236\u6a59\u8272\u6781\u54c1\u9632\u5177\u3002\u804c\u79f0\uff1a\uff080~25\uff09\u88c1\u7f1d\uff0825~60\uff09\u9713\u88f3\u70bc\uff0860~99\uff09\u94c1\u8863\u88c1\u7f1d\uff08100\uff09\u795e\u9488"};          // 职业说明文本

    /**
     * Called only when the screen is left for menuState 0; the furnace page reloads its images
     * each time it is entered.
     */
    private static void releaseImages() {
        panelImage = null;
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
    }

    /**
     * Applies one key press to the current page. The case labels use -1 up, -2 down, -3 left, -4
     * right, -5 and -6 select, and -7 back. Most transitions also reset cursor, scrollOffset or
     * textLines so the destination page starts from a known state.
     */
    public static void handleKey(int keyCode) {
        int slot;
        // A shown message swallows the key. After a craft (phase 3) the key first lets
        // checkTitleUnlock run: on a promotion the new-title message stays up for another press;
        // otherwise the furnace returns to phase 0 with nothing selected.
        if (messageShown) {
            if (craftPhase == 3) {
                if (checkTitleUnlock()) {
                    return;
                }
                selectedRecipe = -1;
                craftPhase = 0;
            }

            messageShown = false;
            return;
        }

        switch (menuState) {
            case 1:  // 职业介绍页
            case 2:  // 合成菜单页
                switch (keyCode) {
                    case -5:
                    case -6:  // FIRE / OK 键
                        if (menuState == 1) {
                            // 跳转到职业详情页（显示职业说明）
                            menuState = 3;
                            textLines.removeAllElements();
                            // Here cursor is the profession highlighted on the list; the text is
                            // wrapped at a width of 160, as on every page of this class.
                            GraphicsUtil.wrapTextMode(textLines, professionDescriptions[cursor], 160, 0);
                            page = 1;
                            // Six lines per page; size / 6 + 1 gives e.g. 8 lines → 2 pages and 5
                            // lines → 1 page.
                            pageCount = textLines.size() / 6 + 1;
                        } else {
                            // 合成菜单页：根据选择进入不同功能
                            if (cursor == 0) {
                                // 跳转到炼化合成页
                                menuState = 4;
                                // Five slots, only 0 to 3 filled: paint uses slot 0 for slot
                                // frames, 1 for arrows, 2 as the digit strip for counts and 3 for
                                // item icons; the button strip goes into panelImage.
                                images = new Image[5];
                                images[0] = GraphicsUtil.loadImage("/gamemenu/border.png");
                                images[1] = GraphicsUtil.loadImage("/gamemenu/arrow.png");
                                images[2] = GraphicsUtil.loadImage("/gamemenu/yellowNum.png");
                                images[3] = GraphicsUtil.loadImage("/gamemenu/goodsIcon.png");
                                panelImage = GraphicsUtil.loadImage("/gamemenu/button.png");
                                // Always opens in phase 0 with nothing selected, so the first
                                // select press opens the recipe list.
                                craftPhase = 0;
                                selectedRecipe = -1;
                            } else if (cursor == 1) {
                                // 跳转到配方记录页
                                if (recipeCount != 0) {
                                    // 初始化配方显示：显示第一个可用配方
                                    menuState = 5;
                                    scrollOffset = 0;
                                    cursor = 0;
                                    listSize = recipeCount;
                                    // Builds the first recipe's formula for the detail area: the
                                    // product name, "=", then each used material's name followed
                                    // by "x", joined by "+".
                                    byte recipeId = knownRecipes[0];
                                    textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][6]][0]);
                                    textBuffer.append("=");

                                    // Walks material columns 0, 2 and 4; a zero id marks an empty
                                    // slot, and "+" is written before every material except one in
                                    // column 0.
                                    for (slot = 0; slot < 6; slot += 2) {
                                        if (MapScene.smeltList[recipeId][slot] != 0) {
                                            if (slot != 0) {
                                                textBuffer.append("+");
                                            }

                                            textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][slot]][0]);
                                            textBuffer.append("x");
                                        }
                                    }

                                    textLines.removeAllElements();
                                    GraphicsUtil.wrapTextMode(textLines, textBuffer.toString(), 160, 0);
                                    textBuffer.delete(0, textBuffer.length());
                                } else {
                                    // 无配方时仍进入配方记录页
                                    menuState = 5;
                                }
                            } else if (cursor == 2) {
                                // 跳转到合成说明页
                                menuState = 6;
                                textLines.removeAllElements();

                                // All help paragraphs go into one line list, so paging runs across
                                // paragraph boundaries.
                                for (slot = 0; slot < helpTexts.length; slot++) {
                                    GraphicsUtil.wrapTextMode(textLines, helpTexts[slot], 160, 0);
                                }

                                page = 1;
                                // The help pages hold seven lines each.
                                pageCount = (textLines.size() + 6) / 7;
                            }
                        }
                        break;

                    case -1:  // UP 键
                        // Wraps: up from 0 goes to 2 and down from 2 goes to 0, matching the three
                        // rows of both menus.
                        cursor = --cursor < 0 ? 2 : cursor;
                        break;

                    case -2:  // DOWN 键
                        cursor = ++cursor > 2 ? 0 : cursor;
                        break;

                    case -7:  // RIGHT 软键 —— 返回主菜单
                        // Leaves the screen: handleKey and paint have no case for menuState 0, and
                        // MapScene.state is reset to 0 as well.
                        menuState = 0;
                        releaseImages();
                        MapScene.state = 0;
                }
                break;

            case 3:  // 职业详情页
                switch (keyCode) {
                    default:
                        break;
                    case -3:  // LEFT 键 —— 上一页
                        // Decrements, then snaps back to 1 if the page went below the first.
                        page = --page < 1 ? 1 : page;
                        break;
                    case -4:  // RIGHT 键 —— 下一页
                        page = ++page > pageCount ? pageCount : page;
                        break;
                    case -5:
                    case -6:  // FIRE 键 —— 选择该职业（换职业时从第一级称号开始），进入合成菜单
                        // -1 >> 2 is still -1, so the first choice always differs. Choosing the
                        // profession already held keeps its rank; switching resets titleLevel to
                        // rank 0 of the new one (cursor << 2, e.g. cursor 2 → 8) and rebuilds the
                        // recipe list.
                        if (titleLevel >> 2 != cursor) {
                            titleLevel = cursor << 2;
                            refreshRecipes();
                        }
                        // Lands on the crafting menu with its first item highlighted.
                        menuState = 2;
                        cursor = 0;
                        break;
                    case -7:  // RIGHT 软键 —— 返回职业介绍页
                        menuState = 1;
                }
                break;

            case 4:  // 炼化合成页
                switch (craftPhase) {
                    case 0:  // 主界面阶段
                        switch (keyCode) {
                            case -6:
                            case -5:  // FIRE 键 —— 开始炼化或选择配方
                                if (selectedRecipe >= 0) {
                                    // 已选择配方，开始炼化
                                    craftPhase = 2;
                                    // Starts the craft animation from zero; update finishes the
                                    // craft once tick reaches 80.
                                    tick = 0;
                                } else {
                                    // 未选择配方：进入配方选择列表
                                    if (recipeCount == 0) {
                                        // 无配方：停留在当前页
                                        break;
                                    }

                                    // Opens the list at the top and shows the first recipe's
                                    // formula, built as on the record page.
                                    cursor = 0;
                                    craftPhase = 1;
                                    scrollOffset = 0;
                                    listSize = recipeCount;
                                    byte recipeId = knownRecipes[0];
                                    textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][6]][0]);
                                    textBuffer.append("=");

                                    for (slot = 0; slot < 6; slot += 2) {
                                        if (MapScene.smeltList[recipeId][slot] != 0) {
                                            if (slot != 0) {
                                                textBuffer.append("+");
                                            }

                                            textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][slot]][0]);
                                            textBuffer.append("x");
                                        }
                                    }

                                    textLines.removeAllElements();
                                    GraphicsUtil.wrapTextMode(textLines, textBuffer.toString(), 160, 0);
                                    textBuffer.delete(0, textBuffer.length());
                                }
                                break;

                            case -7:  // RIGHT 软键 —— 返回合成菜单
                                menuState = 2;
                                cursor = 0;
                        }
                        break;

                    case 1:  // 配方选择阶段
                        if (keyCode == -7) {
                            // Back returns to phase 0 and leaves any earlier selection unchanged.
                            craftPhase = 0;
                        } else if (keyCode != -5 && keyCode != -6) {
                            // Up moves the highlight within the four-row window, or scrolls the
                            // window once the highlight is on row 0; at the top of the list it
                            // returns without rebuilding the formula.
                            if (keyCode == -1) {
                                if (cursor > 0) {
                                    --cursor;
                                } else {
                                    if (scrollOffset <= 0) {
                                        return;
                                    }

                                    scrollOffset = scrollOffset - 1;
                                }
                            } else if (keyCode == -2) {
                                // Down moves the highlight to row 3 at most and never past the
                                // last recipe, then scrolls until scrollOffset + cursor reaches
                                // listSize - 1. With 6 recipes, cursor stops at 3 and scrollOffset
                                // at 2, pointing at entry 5.
                                if (cursor < 3 && cursor < recipeCount - 1) {
                                    ++cursor;
                                } else {
                                    if (scrollOffset + cursor >= listSize - 1) {
                                        return;
                                    }

                                    scrollOffset = scrollOffset + 1;
                                }
                            }

                            // Any key other than up and down has no effect in the list.
                            if (keyCode != -1 && keyCode != -2) {
                                return;
                            }

                            // Rebuilds the formula for the newly highlighted recipe.
                            byte recipeId = knownRecipes[scrollOffset + cursor];
                            textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][6]][0]);
                            textBuffer.append("=");

                            for (slot = 0; slot < 6; slot += 2) {
                                if (MapScene.smeltList[recipeId][slot] != 0) {
                                    if (slot != 0) {
                                        textBuffer.append("+");
                                    }

                                    textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][slot]][0]);
                                    textBuffer.append("x");
                                }
                            }

                            textLines.removeAllElements();
                            GraphicsUtil.wrapTextMode(textLines, textBuffer.toString(), 160, 0);
                            textBuffer.delete(0, textBuffer.length());
                        } else {
                            // Select: for each material column with a positive id, compares
                            // GameMenu.countItem with the count in the next column. One shortfall
                            // sets messageShown and keeps the list open.
                            byte recipeId = knownRecipes[scrollOffset + cursor];

                            for (slot = 0; slot < 6; slot += 2) {
                                if (MapScene.smeltList[recipeId][slot] > 0 && GameMenu.countItem(MapScene.smeltList[recipeId][slot]) < MapScene.smeltList[recipeId][slot + 1]) {
                                    messageShown = true;
                                    return;
                                }
                            }

                            // All materials are present: back to phase 0 with this smeltList row
                            // selected. Nothing is consumed until update finishes the craft.
                            craftPhase = 0;
                            selectedRecipe = recipeId;
                        }
                }
                break;

            case 5:  // 配方记录页
                // Back to the crafting menu, with the record item highlighted.
                if (keyCode == -7) {
                    // 返回合成菜单
                    cursor = 1;  // 聚焦"配方记录"选项
                    menuState = 2;
                } else if (recipeCount != 0) {
                    if (keyCode == -1) {
                        if (cursor > 0) {
                            --cursor;
                        } else {
                            if (scrollOffset <= 0) {
                                return;
                            }

                            scrollOffset = scrollOffset - 1;
                        }
                    } else if (keyCode == -2) {
                        // Same scrolling as the furnace list, but with a three-row window, so
                        // cursor stops at 2.
                        if (cursor < 2 && cursor < recipeCount - 1) {
                            ++cursor;
                        } else {
                            if (scrollOffset + cursor >= listSize - 1) {
                                return;
                            }

                            scrollOffset = scrollOffset + 1;
                        }
                    }

                    if (keyCode != -1 && keyCode != -2) {
                        return;
                    }

                    // Rebuilds the formula for the newly highlighted recipe.
                    byte recipeId = knownRecipes[scrollOffset + cursor];
                    textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][6]][0]);
                    textBuffer.append("=");

                    for (slot = 0; slot < 6; slot += 2) {
                        if (MapScene.smeltList[recipeId][slot] != 0) {
                            if (slot != 0) {
                                textBuffer.append("+");
                            }

                            textBuffer.append(MapScene.expreNames[MapScene.smeltList[recipeId][slot]][0]);
                            textBuffer.append("x");
                        }
                    }

                    textLines.removeAllElements();
                    GraphicsUtil.wrapTextMode(textLines, textBuffer.toString(), 160, 0);
                    textBuffer.delete(0, textBuffer.length());
                }
                break;

            case 6:  // 合成说明页
                switch (keyCode) {
                    default:
                        break;
                    case -3:  // LEFT 键 —— 上一页
                        // Decrements, then snaps back to 1 if the page went below the first.
                        page = --page < 1 ? 1 : page;
                        break;
                    case -4:  // RIGHT 键 —— 下一页
                        page = ++page > pageCount ? pageCount : page;
                        break;
                    case -7:  // RIGHT 软键 —— 返回合成菜单
                        // Back to the crafting menu, with the help item highlighted (cursor 2).
                        menuState = 2;
                        cursor = 2;
                }
        }
    }

    /**
     * Draws the page selected by menuState in a 176 × 208 area, using the text, list and image
     * state that handleKey and update prepared; menuState 0 draws nothing here. Colours are passed
     * as decimal RGB values.
     */
    public static void paint(Graphics graphics) {
        int row;
        int size;
        // 根据菜单状态绘制不同界面
        switch (menuState) {
            case 1:  // 职业介绍界面
            case 2:  // 合成菜单界面
                GraphicsUtil.drawInsetBox(graphics, 3552563, 2499363, 14531413, 0, 42, 176, 30);
                graphics.setColor(2499363);
                graphics.drawRect(2, 44, 171, 35);
                GraphicsUtil.drawInsetBox(graphics, 3552563, 0, 12433828, 0, 69, 176, 68);
                // The highlight moves 20 pixels per cursor step from y 71, framing the rows drawn
                // at y 73, 93 and 113.
                GraphicsUtil.drawTripleBorder(graphics, 7222802, 16246106, 10047029, 18, 71 + cursor * 20, 140, 24);
                if (menuState == 1) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(16771763);
                    graphics.drawString("职业介绍", 88, 49, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("炼丹师", 88, 73, 17);
                    graphics.drawString("锻造师", 88, 93, 17);
                    graphics.drawString("裁缝", 88, 113, 17);
                } else if (menuState == 2) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(16771763);
                    graphics.drawString("云栖鼎炼化", 88, 49, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("炼化合成", 88, 73, 17);
                    graphics.drawString("配方记录", 88, 93, 17);
                    graphics.drawString("合成说明", 88, 113, 17);
                }
                break;

            case 3:  // 职业详情页（纵向多行）
                GraphicsUtil.drawInsetBox(graphics, 3552563, 12433828, 7222802, 0, 0, 176, 208);
                graphics.setColor(16777215);
                // cursor << 2 picks the profession's first-rank title, e.g. cursor 1 → entry 4.
                graphics.drawString(professionNames[cursor << 2], 88, 15, 17);

                size = textLines.size();
                // Page p shows lines from (p - 1) * 6 onward, up to six rows 20 pixels apart,
                // stopping early at the end of the text.
                for (row = 0; row < 6 && (page - 1) * 6 + row < size; ++row) {
                    graphics.drawString((String) textLines.elementAt((page - 1) * 6 + row), 10, 40 + row * 20, 20);
                }

                // 绘制分页提示
                graphics.drawString((new StringBuffer()).append(page).append("/").append(pageCount).toString(), 88, 184, 17);
                break;

            case 4:  // 炼化合成界面
                GraphicsUtil.drawInsetBox(graphics, 2499363, 2499363, 14531413, 0, 0, 176, 208);
                switch (craftPhase) {
                    case 0:  // 展示配方信息阶段
                    case 2:  // 炼化中阶段
                    case 3:  // 结果展示阶段
                        // recipeCount becomes nonzero only after a profession is chosen, so in
                        // this branch titleLevel is a valid professionNames index.
                        if (recipeCount != 0) {
                            graphics.setColor(16776960);
                            graphics.drawString(professionNames[titleLevel], 5, 25, 20);
                            graphics.drawImage(images[0], 113, 51, 20);
                            // Four frame positions as x, y pairs. Material columns 0, 2 and 4
                            // reuse the same index, so material column n is drawn at pair n / 2,
                            // and the fourth pair never holds a material.
                            short[] slotPos = new short[]{86, 24, 140, 24, 86, 78, 140, 78};
                            int slot;

                            for (slot = 0; slot < 8; slot += 2) {
                                graphics.drawImage(images[0], slotPos[slot], slotPos[slot + 1], 20);
                            }

                            // Four arrows around the centre frame at 113, 51, each drawn from the
                            // same 11 × 11 region with a different transform.
                            GraphicsUtil.drawRegionCopy(graphics, images[1], 0, 0, 11, 11, 104, 42, 2);
                            graphics.drawImage(images[1], 131, 42, 20);
                            GraphicsUtil.drawRegionCopy(graphics, images[1], 0, 0, 11, 11, 104, 69, 3);
                            GraphicsUtil.drawRegionCopy(graphics, images[1], 0, 0, 11, 11, 131, 69, 5);

                            graphics.drawString("熟练度:", 5, 60, 20);
                            graphics.drawString(scoreText, 5, 80, 20);

                            if (craftPhase == 0 || craftPhase == 2) {
                                if (selectedRecipe >= 0) {
                                    // 绘制已选择的材料需求
                                    for (slot = 0; slot < 6; slot += 2) {
                                        if (MapScene.smeltList[selectedRecipe][slot] != 0) {
                                            GraphicsUtil.drawFrameLeft(graphics, images[3], 5, slotPos[slot] + 2, slotPos[slot + 1] + 2, 16, 16);
                                            GraphicsUtil.drawNumber(graphics, images[2], MapScene.smeltList[selectedRecipe][slot + 1], slotPos[slot] + 12, slotPos[slot + 1] + 11, 5, 7, false);
                                        }
                                    }
                                }
                            } else if (craftPhase == 3) {
                                // 结果界面绘制获得物品的图标
                                GraphicsUtil.drawFrameLeft(graphics, images[3], selectedRecipe, 115, 53, 16, 16);
                            }

                            graphics.setClip(0, 0, 176, 208);
                            if (craftPhase == 0) {
                                if (selectedRecipe == -1) {
                                    graphics.setColor(16246106);
                                    graphics.drawRect(28, 113, 120, 24);
                                    graphics.setColor(16777215);
                                    graphics.drawString("选择配方", 88, 115, 17);
                                } else {
                                    graphics.setColor(16776960);
                                    graphics.drawString(MapScene.expreNames[MapScene.smeltList[selectedRecipe][6]][0], 88, 115, 17);
                                }
                            } else if (craftPhase == 2) {
                                graphics.setColor(16777215);
                                graphics.drawString("炼化中...", 88, 115, 17);
                                graphics.setColor(0);
                                graphics.drawRect(47, 150, 82, 4);

                                // 进度条，终点纵坐标取自上面材料循环结束时的 slot
                                graphics.setColor(16769877);
                                // After the material loop above, slot is 6 (phase 2 always has a
                                // selection), so the end y is 61 + 90 = 151, equal to the start y.
                                // The three lines are therefore horizontal and tick pixels long,
                                // and grow to about 80 pixels inside the 82-wide frame before the
                                // craft ends.
                                graphics.drawLine(48, 151, 48 + tick, 61 + slot * 15);
                                graphics.setColor(11042304);
                                graphics.drawLine(48, 152, 48 + tick, 62 + slot * 15);
                                graphics.setColor(13080320);
                                graphics.drawLine(48, 153, 48 + tick, 63 + slot * 15);
                            }
                        } else {
                            GraphicsUtil.drawInsetBox(graphics, 9264158, 0, 16246106, 0, 89, 176, 30);
                            graphics.setColor(16246106);
                            graphics.drawString("请选择职业", 88, 94, 17);
                        }

                        // The left button frame depends on whether a recipe is selected (10 for
                        // none, 9 otherwise); the right button always uses frame 8.
                        GraphicsUtil.drawFrameUp(graphics, panelImage, selectedRecipe < 0 ? 10 : 9, 2, 193, 25, 13);
                        GraphicsUtil.drawFrameUp(graphics, panelImage, 8, 149, 193, 25, 13);
                        // Drawn after everything else so the message box covers the scene.
                        if (messageShown) {
                            GraphicsUtil.drawInsetBox(graphics, 9264158, 0, 16246106, 0, 89, 176, 30);
                            graphics.setColor(16246106);
                            graphics.drawString(message, 88, 94, 17);
                        }
                        break;

                    case 1:  // 配方选择列表阶段
                        graphics.setColor(14531413);
                        graphics.drawLine(0, 104, 176, 104);
                        graphics.setColor(16777215);

                        // Up to four names from scrollOffset, matching the four-row window that
                        // the key handler's cursor limit of 3 allows.
                        for (row = 0; row < 4 && scrollOffset + row < recipeCount; ++row) {
                            graphics.drawString(MapScene.expreNames[MapScene.smeltList[knownRecipes[scrollOffset + row]][6]][0], 10, 10 + row * 20, 20);
                        }

                        // Scroll indicator for listSize entries over 80 pixels at scrollOffset;
                        // the last argument is one less than the window's row count here and on
                        // the record page.
                        GraphicsUtil.drawProgressBar(graphics, 160, 10, listSize, 80, scrollOffset, 3);
                        GraphicsUtil.drawTripleBorder(graphics, 7222802, 16246106, 10047029, 5, 7 + cursor * 20, 140, 24);
                        // From here on drawing is clipped to the lower half (y 104 to 208), so
                        // long formulas cannot spill into the list.
                        graphics.setClip(0, 104, 176, 104);
                        graphics.setColor(16777215);
                        size = textLines.size();

                        for (row = 0; row < size; ++row) {
                            graphics.drawString((String) textLines.elementAt(row), 10, 108 + row * 20, 20);
                        }

                        if (messageShown) {
                            GraphicsUtil.drawInsetBox(graphics, 9264158, 0, 16246106, 0, 89, 176, 30);
                            graphics.setColor(16246106);
                            graphics.drawString("材料不足!", 88, 94, 17);
                        }

                        // Button frames 7 and 8 for the list phase.
                        GraphicsUtil.drawFrameUp(graphics, panelImage, 7, 2, 193, 25, 13);
                        GraphicsUtil.drawFrameUp(graphics, panelImage, 8, 149, 193, 25, 13);
                        break;
                }
                break;

            case 5:  // 配方记录界面（与合成界面格式相同）
            case 6:  // 合成说明界面（与职业详情界面相同）
                // Header shared by the record and help pages; only its title differs.
                GraphicsUtil.drawInsetBox(graphics, 3552563, 2499363, 14531413, 0, 0, 176, 30);
                graphics.setColor(2499363);
                graphics.drawRect(2, 2, 171, 35);
                graphics.setColor(16777215);
                switch (menuState) {
                    case 5:
                        graphics.drawString("配方记录", 88, 4, 17);
                        break;
                    case 6:
                        graphics.drawString("合成说明", 88, 4, 17);
                }

                GraphicsUtil.drawInsetBox(graphics, 2499363, 2499363, 14531413, 0, 27, 176, 180);
                switch (menuState) {
                    case 5:  // 配方记录界面（与合成界面格式相同）
                        if (recipeCount != 0) {
                            graphics.setColor(14531413);
                            graphics.drawLine(0, 104, 176, 104);
                            graphics.setColor(16777215);

                            // Up to three names from scrollOffset, matching the three-row window
                            // on this page.
                            for (row = 0; row < 3 && scrollOffset + row < recipeCount; ++row) {
                                graphics.drawString(MapScene.expreNames[MapScene.smeltList[knownRecipes[scrollOffset + row]][6]][0], 10, 34 + row * 20, 20);
                            }

                            GraphicsUtil.drawProgressBar(graphics, 160, 39, listSize, 58, scrollOffset, 2);
                            GraphicsUtil.drawTripleBorder(graphics, 7222802, 16246106, 10047029, 5, 31 + cursor * 20, 140, 24);
                            // Clips the formula to the lower half, as in the furnace list.
                            graphics.setClip(0, 104, 176, 104);
                            graphics.setColor(16777215);
                            size = textLines.size();

                            for (row = 0; row < size; ++row) {
                                graphics.drawString((String) textLines.elementAt(row), 8, 108 + row * 20, 20);
                            }
                        } else {
                            GraphicsUtil.drawInsetBox(graphics, 9264158, 0, 16246106, 0, 89, 176, 30);
                            graphics.setColor(16246106);
                            graphics.drawString("无合成配方", 88, 94, 17);
                        }
                        break;

                    case 6:  // 合成说明界面（与职业详情界面相同，支持多页）
                        graphics.setColor(16777215);

                        size = textLines.size();
                        // Each page starts seven lines after the previous one, the same stride
                        // used for pageCount, and draws up to seven rows.
                        for (row = 0; row < 7 && (page - 1) * 7 + row < size; ++row) {
                            graphics.drawString((String) textLines.elementAt((page - 1) * 7 + row), 8, 34 + row * 20, 20);
                        }

                        // 绘制分页提示
                        graphics.drawString((new StringBuffer()).append(page).append("/").append(pageCount).toString(), 88, 184, 17);
                        break;
                }
                break;
        }
    }

    /**
     * Advances the screen once per frame. tick rises by 1 on every call and wraps to 0 past
     * 100000; only the furnace's crafting and result phases act on it.
     */
    public static void update() {
        if (++tick > 100000) {
            tick = 0;
        }

        switch (menuState) {
            case 4:  // 炼化合成界面
                switch (craftPhase) {
                    case 2:  // 炼化中阶段
                        // Together with the base increment this makes 3 per frame, so from 0 the
                        // craft completes on the 27th frame (27 * 3 = 81 ≥ 80).
                        tick += 2;  // 加速动画
                        if (tick >= 80) {
                            short[] bonus = new short[4];

                            // Consumes each positive material column's required count. Each
                            // material separately gets a roll of GraphicsUtil.randomInt(100) below
                            // 30 to add its expreStats columns 2 to 5 to the four bonus totals.
                            for (int slot = 0; slot < 6; slot += 2) {
                                if (MapScene.smeltList[selectedRecipe][slot] > 0) {
                                    GameMenu.removeItems(MapScene.smeltList[selectedRecipe][slot], MapScene.smeltList[selectedRecipe][slot + 1]);
                                    if (GraphicsUtil.randomInt(100) < 30) {
                                        bonus[0] += MapScene.expreStats[MapScene.smeltList[selectedRecipe][slot]][2];
                                        bonus[1] += MapScene.expreStats[MapScene.smeltList[selectedRecipe][slot]][3];
                                        bonus[2] += MapScene.expreStats[MapScene.smeltList[selectedRecipe][slot]][4];
                                        bonus[3] += MapScene.expreStats[MapScene.smeltList[selectedRecipe][slot]][5];
                                    }
                                }
                            }

                            // Counts how many of the four totals ended up nonzero, e.g. {3, 0, 5,
                            // 2} gives 3.
                            int bonusCount = 0;

                            for (int k = 0; k < 4; ++k) {
                                if (bonus[k] != 0) {
                                    ++bonusCount;
                                }
                            }

                            // Built before the next line because that line overwrites
                            // selectedRecipe, which this lookup still needs.
                            message = (new StringBuffer()).append("获得:").append(MapScene.expreNames[MapScene.smeltList[selectedRecipe][6]][0]).toString();
                            // The four totals are packed two per int, high byte first: {3, 0, 5,
                            // 2} becomes 3 << 8 | 0 = 768 and 5 << 8 | 2 = 1282.
                            selectedRecipe = GameMenu.addItem(MapScene.smeltList[selectedRecipe][6], bonusCount, bonus[0] << 8 | bonus[1], bonus[2] << 8 | bonus[3], 0, 0, 0, 0, 0, 0, 0, 0);
                            // Eight crafts give 2536, past the first threshold of 2500; the cap of
                            // 9999 still clears the last threshold of 9900.
                            score += 317;
                            if (score > 9999) {
                                score = 9999;
                            }

                            // Two decimals from the ×100 value: 2536 → "25" + "." + "36", and 905
                            // → "9" + "." + "0" + "5" = "9.05".
                            scoreText = (new StringBuffer()).append(Integer.toString(score / 100)).append(".").append(score % 100 < 10 ? "0" : "").append(Integer.toString(score % 100)).toString();
                            tick = 0;
                            messageShown = true;
                            // Enters the result phase with the message shown; tick restarts, so
                            // the message stays up for 30 frames unless a key dismisses it first.
                            craftPhase = 3;
                        }
                        break;

                    case 3:  // 结果展示阶段
                        // After 30 frames: on a promotion checkTitleUnlock replaces the message
                        // and the phase stays at 3 for another 30 frames; otherwise the furnace
                        // resets to phase 0 with nothing selected.
                        if (tick >= 30) {
                            tick = 0;
                            if (!checkTitleUnlock()) {
                                selectedRecipe = -1;
                                craftPhase = 0;
                                messageShown = false;
                            }
                        }
                }
        }
    }

    /**
     * Promotes titleLevel by one rank when score passes the current rank's threshold: above 2500
     * from rank 0, 6000 from rank 1, 9900 from rank 2; rank 3 has none. rank doubles as a flag set
     * to -2 on promotion. With titleLevel -1, Java's -1 % 4 is -1, so nothing matches. Each call
     * promotes at most once, e.g. titleLevel 4 with score 2536 becomes 5; a score of 9999 at rank
     * 1 needs two calls to reach rank 3.
     */
    private static boolean checkTitleUnlock() {
        int rank;
        if ((rank = titleLevel % 4) == 0 && score > 2500 || rank == 1 && score > 6000 || rank == 2 && score > 9900) {
            rank = -2;
            ++titleLevel;
        }

        if (rank == -2) {
            message = "获得新称号";
            refreshRecipes();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds knownRecipes for the current titleLevel, in smeltList order. A row qualifies when
     * its column 7 lies between the profession's first level (titleLevel - rank) and titleLevel.
     * For titleLevel 6 (rank 2) that is levels 4, 5 and 6, so recipes of earlier ranks stay
     * available and other professions' recipes do not. Does nothing while titleLevel is -1.
     */
    private static void refreshRecipes() {
        if (titleLevel != -1) {
            int rank = titleLevel % 4;

            recipeCount = 0;

            for (int index = 0; index < MapScene.smeltList.length; ++index) {
                if (titleLevel - MapScene.smeltList[index][7] >= 0 && titleLevel - MapScene.smeltList[index][7] <= rank) {
                    addRecipe(index);
                }
            }
        }

    }

    /**
     * Appends one smeltList row index. When the array is full it first enlarges it by five,
     * copying only the recipeCount entries in use.
     */
    private static void addRecipe(int recipeId) {
        if (recipeCount >= knownRecipes.length) {
            byte[] grown = new byte[knownRecipes.length + 5];
            System.arraycopy(knownRecipes, 0, grown, 0, recipeCount);
            knownRecipes = grown;
        }

        knownRecipes[recipeCount] = (byte) recipeId;
        ++recipeCount;
    }
}
