/*
 * Loads a tile map from resource files and draws it through a ring buffer image that scrolls by
 * 24-pixel tiles. loadMap reads the map, tile sheet and block types, then centerView places the
 * view around SceneManager's spawn cell and renderMap fills the buffer. Afterwards moveView shifts
 * offsetX/offsetY and, per full tile, redraws only the entering row or column while rotating
 * lastCol/lastRow, and drawMap copies the buffer to the screen in four pieces. isBlocked answers
 * collisions in map pixels and drawFrontTiles redraws upper-layer tiles over a sprite. All state
 * is static and shared.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapSystem {              // 定义游戏地图相关函数、渲染

	//定义游戏地图资源数据、图片、各图层数据存储数组、地图坐标、行列信息、滚动速度等变量/参数
	public static Graphics bufferGraphics = null;     // 地图缓冲图的画笔
	public static Image bufferImage = null;           // 地图缓冲图，用于画面滚动
	public static String mapImageName = "";           // 地图图片的文件名
	public static Image mapImage = null;
	public static int[] tileOriginX = null;    // 每块格子的左上角的横坐标
	public static int[] tileOriginY = null;    // 每块格子的左上角的纵坐标
	/**
	 * Per cell, indexed [row][col]: the high byte is the lower-layer tile id and the low byte the
	 * upper-layer id; 0 means no tile, and upper ids above 200 are never drawn but reported by
	 * isBlocked as the id minus 200.
	 */
	public static short[][] tileIds = null;     
	/**
	 * Per-cell transform codes passed to GraphicsUtil.drawRegionCopy: bits 0-1 for the lower
	 * layer, bits 2-3 for the upper layer; a code of 0 draws the tile with plain drawImage
	 * instead.
	 */
	public static byte[][] tileFlags = null;
	/**
	 * Indexed by tile id: in isBlocked bit 0 blocks a lower-layer tile and bit 1 an upper-layer
	 * tile; drawFrontTiles only redraws upper tiles whose value is below 2.
	 */
	public static byte[] blockTypes = null;     // 存储游戏地图的格子的类型，特殊效果
	public static int mapPixelWidth = 0;        // 地图的宽度
	public static int mapPixelHeight = 0;       // 地图的高度
	/**
	 * lastCol and lastRow are the buffer slots holding the right-most column and bottom row on
	 * screen; the slot after each, wrapping modulo viewCols/viewRows, holds the first one, so
	 * scrolling only rotates these indices.
	 */
	public static int lastCol = 0;              // 缓冲图环形滚动时的末列序号
	public static int lastRow = 0;              // 缓冲图环形滚动时的末行序号
	/**
	 * Screen position of the first visible buffer column and row; moveView changes them by
	 * scrollStep and turns each full 24-pixel shift into a change of viewCol or viewRow.
	 */
	public static int offsetX = 0;              // 地图在x方向上的偏移量
	public static int offsetY = 0;              // 地图在y方向上的偏移量
	public static int viewCol = 0;              // 地图上显示的第一列的号数 
	public static int viewRow = 0;              // 地图上显示的第一行的行号
	public static int viewCols = 0;             // 地图上可视可显示的列数
	public static int viewRows = 0;             // 地图上可视可显示的行数
	public static int bufferPixelWidth = 0;     // 缓冲图的宽度
	public static int bufferPixelHeight = 0;    // 缓冲图的高度
	/**
	 * Pixels per moveView call; with 8, three calls scroll exactly one tile.
	 */
	public static int scrollStep = 8;           // 地图的滚动步长
	public static int scrollSpeed = 8;          // 地图的滚动速度

	//定义碰撞检测和图层渲染的偏移量的数组
	private static byte[] probeOffsets = {-7, -16, 7, -16, -7, -1, 7, -1, 0, -16, 0, -1};  
	/**
	 * (column, row) offsets from the sprite's cell for drawFrontTiles, covering columns -1..1 and
	 * rows -3..0; they are visited rows -2, -1, 0 first and row -3 last.
	 */
	private static byte[] neighborOffsets = {-1, -2, 0, -2, 1, -2, -1, -1, 0, -1, 1, -1, -1, 0, 0, 0, 1, 0, -1, -3, 0, -3, 1, -3};


	// 释放地图相关的资源
	public static final void releaseMap() {

		// tileIds must be non-null here. tileFlags, blockTypes and the scroll buffer are kept, so
		// the next renderMap reuses the existing buffer.
		mapImage = null;               // 释放地图图像的资源
		tileOriginX = null;
		tileOriginY = null; 
		for (int i = 0; i < tileIds.length; i++) {
			tileIds[i] = null;
		}
		tileIds = null;
	}






	// 读取游戏地图数据，确定地图上每个格子的类型、层次信息
	public static final void loadMap() {
		// 加载地图数据
		try {
			// 从文件中读取地图数据
			loadMapData(new StringBuffer().append("/scene/map").append(SceneManager.mapId).append(".bin").toString());
			// centerView needs tileIds from loadMapData and the spawn cell from SceneManager, and
			// finishes by rendering the buffer.
			centerView();     // view map
		} 
		catch (Exception ex) {
			// Any failure is only printed; callers get no result and the static fields may be left
			// partly replaced.
			ex.printStackTrace();
			System.out.println("--------------------------------------------MapSystem readMap have a Error-------------------------------------------------------->>>Error");
		}
	}

	// 从指定文件中读取地图数据，将数据存储到相应的数据结构中，并确定格子属性、图片区域信息
	private static final void loadMapData(String filename) throws Exception {
		// Resource layout read in order: column count byte, row count byte, tile sheet name as
		// UTF, then rows×cols shorts for tileIds and rows×cols bytes for tileFlags, both row by
		// row. A sheet name x.png loads /scene/mapx.png.
		DataInputStream dInputStream;  
		// 打开输入流，读取地图相关信息
		dInputStream = new DataInputStream(" ".getClass().getResourceAsStream(filename));
		byte mapColsNum = dInputStream.readByte();     // 读取地图格子列数
		byte mapRowsNum = dInputStream.readByte();     // 读取地图格子行数

		tileIds = null;
		tileIds = new short[mapRowsNum][mapColsNum];
		mapImage = null;

		// 加载地图图片
		mapImageName = dInputStream.readUTF();
		mapImage = Image.createImage(new StringBuffer().append("/scene/map").append(mapImageName).toString());

		// Map size in pixels, e.g. 30 columns give 720.
		mapPixelWidth = mapColsNum * 24;
		mapPixelHeight = mapRowsNum * 24;

		// 初始化格子属性
		tileFlags = new byte[mapRowsNum][mapColsNum];

		for (int i = 0; i < tileIds.length; i++) {
			for (int i2 = 0; i2 < tileIds[0].length; i2++) {
				tileIds[i][i2] = dInputStream.readShort();
			}
		}

		for (int i = 0; i < tileIds.length; i++) {
			for (int i3 = 0; i3 < tileIds[0].length; i3++) {
				tileFlags[i][i3] = dInputStream.readByte();

			}
		}

		// 计算图片的格子行列数，以及各格子的左上角坐标
		int colNum = mapImage.getWidth() / 24;
		int rowNum = mapImage.getHeight() / 24;
		// Tile ids start at 1 and index 0 means no tile, hence the extra slot; a 96×48 sheet has
		// 4×2 tiles, arrays of 9, id 1 at (0,0) and id 5 at (0,24).
		tileOriginX = new int[colNum * rowNum + 1];
		tileOriginY = new int[colNum * rowNum + 1];
		int tileId = 1;

		// 遍历地图图片，计算每个格子的坐标，并将其存储在相应的数组中
		for (int i = 0; i < mapImage.getHeight(); i += 24) {
			// Ids run left to right, then top to bottom across the sheet.
			for (int i2 = 0; i2 < mapImage.getWidth(); i2 += 24) {
				tileOriginX[tileId] = i2;
				tileOriginY[tileId] = i;
				tileId++;
			}
		}
		// 调用函数，加载地图块数据
		loadBlockData(mapImageName.substring(0, mapImageName.indexOf(".")));
		dInputStream.close();

	}

	// loadBlockData()用于读取地图块数据，将数据存储到相应的数据结构中
	private static void loadBlockData(String blockfileName) throws Exception {
		// Path is /scene/ plus the sheet name up to its first dot plus Block.bin; the first byte,
		// read unsigned, gives at most 255 entries.
		DataInputStream dInputStream = new DataInputStream(" ".getClass().getResourceAsStream(new StringBuffer().append("/scene/").append(blockfileName).append("Block.bin").toString()));
		int count = (dInputStream.readByte() & 255);
		blockTypes = new byte[count];
		for (int i = 0; i < count; i++) {
			blockTypes[i] = dInputStream.readByte();
		}
		dInputStream.close();
	}

	/**
	 * Sizes the view, places it around SceneManager.spawnCol/spawnRow, pulls it back at map edges,
	 * then renders the buffer.
	 */
	private static void centerView() {

		try {
			// One column more than fits, plus another when the width is not a multiple of 24, so a
			// partly scrolled view stays covered; 240×320 gives 11 columns and 15 rows.
			viewCols = GameConfig.screenWidth / 24 + 1;
			viewRows = GameConfig.screenHeight / 24 + 1;
			// 屏幕宽高不是24的整数倍时，所显示的行列数再加一
			if (GameConfig.screenWidth % 24 != 0) {
				viewCols++;
			}
			if (GameConfig.screenHeight % 24 != 0) {
				viewRows++;
			}

			// Puts the spawn cell in the middle; 11 columns and spawnCol 20 give viewCol 15.
			viewCol = SceneManager.spawnCol - (viewCols >> 1);
			viewRow = SceneManager.spawnRow - (viewRows >> 1);

			//人物位于地图右边列 
			if (SceneManager.spawnCol + (viewCols >> 1) >= tileIds[0].length) {

				// Near the right edge the view is pulled left so the last map column ends at the
				// screen's right edge, with one buffer column hidden at x -24. With 30 columns, 11
				// visible and spawnCol 28: viewCol 23, minus (5 - 2) gives 20, minus 1 for the odd
				// count gives 19, so columns 19..29 fill the buffer.
				offsetX = -24;     
				viewCol -= (viewCols >> 1) - (tileIds[0].length - SceneManager.spawnCol);

				// 当地图可显示的列数是奇数时，需要向左滚动一列
				if (viewCols % 2 != 0) {
					viewCol--;
				}
			}
			// 人物位于地图左边列 
			if (viewCol <= 0) {

				// Runs after the right-edge step, so on a map narrower than the view this wins and
				// the view starts at column 0.
				viewCol = 0;
				offsetX = 0;
			}

			// 当人物靠近地图底部时
			if (SceneManager.spawnRow + (viewRows >> 1) >= tileIds.length) {

				// Same as the column case, for the bottom edge.
				offsetY = -24;
				viewRow -= (viewRows >> 1) - (tileIds.length - SceneManager.spawnRow);

				if (viewRows % 2 != 0) {
					viewRow--;
				}
			}
			// 人物位于地图顶部时
			if (viewRow <= 0) {

				viewRow = 0;
				offsetY = 0;
			}
			// Creates bufferImage only if it is still null, sized from the viewCols/viewRows just
			// computed.
			renderMap();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// renderMap()生成渲染地图背景图
	public static final void renderMap() {
		// 判断背景图是否存在，如果存在，直接刷新背景图
		if (bufferImage == null) {

			// The buffer is sized once; later calls reuse it even if viewCols or viewRows have
			// changed.
			bufferPixelWidth = 24 * viewCols;
			bufferPixelHeight = 24 * viewRows;

			// 创建地图背景图和背景图画笔
			bufferImage = Image.createImage(bufferPixelWidth, bufferPixelHeight);
			bufferGraphics = bufferImage.getGraphics();
		}
		// Black fill leaves cells with no tile, or beyond the map, black.
		bufferGraphics.setColor(0);

		// 设置地图背景图的绘制区域
		bufferGraphics.setClip(0, 0, bufferPixelWidth, bufferPixelHeight);

		// 填充地图背景
		bufferGraphics.fillRect(0, 0, bufferPixelWidth, bufferPixelHeight);

		// 设置基准行列号
		lastCol = viewCols - 1;
		// Resets the ring so slot 0 holds viewCol/viewRow again: drawMap starts at slot lastCol+1
		// modulo viewCols, which is then 0.
		lastRow = viewRows - 1; 

		// 循环遍历地图的每一行和每一列，依次绘制每个格子的图片，实现地图的渲染
		for (int i = 0; i < viewRows && i < tileIds.length && viewRow + i < tileIds.length; i++) {
			// Both loops also stop at the map's edge, leaving the remaining cells black.
			for (int j = 0; j < viewCols && j < tileIds[0].length && viewCol + j < tileIds[0].length; j++) {

				// 设置画笔区域
				bufferGraphics.setClip(j * 24, i * 24, 24, 24);

				int tileId = 0;

				// 画地图上较低的层
				if ((tileId = (tileIds[viewRow + i][viewCol + j] >> 8) & 255) != 0) {
					// Lower layer: the high byte of tileIds with transform bits 0-1. Drawing the
					// whole sheet shifted by the tile's origin under a 24×24 clip puts only that
					// tile into the cell.
					if ((tileFlags[viewRow + i][viewCol + j] & 3) == 0) {
						bufferGraphics.drawImage(mapImage, j * 24 - tileOriginX[tileId], i * 24 - tileOriginY[tileId], 20);
					}else {
						// 绘制带有转换效果的格子图片
						GraphicsUtil.drawRegionCopy(bufferGraphics, mapImage, tileOriginX[tileId], tileOriginY[tileId], 24, 24, j * 24, i * 24, tileFlags[viewRow + i][viewCol + j] & 3);
					}
				}

				// 画地图上较高的层
				if ((tileId = tileIds[viewRow + i][viewCol + j] & 255) != 0 && tileId <= 200) {
					// Upper layer: the low byte, ids 1..200 only, transform bits 2-3; drawn after
					// the lower layer so it sits on top.
					if ((tileFlags[viewRow + i][viewCol + j] >> 2 & 3) == 0) {
						bufferGraphics.drawImage(mapImage, j * 24 - tileOriginX[tileId], i * 24 - tileOriginY[tileId], 20);
					}else {
						// 绘制带有转换效果的格子图片
						GraphicsUtil.drawRegionCopy(bufferGraphics, mapImage, tileOriginX[tileId], tileOriginY[tileId], 24, 24, j * 24, i * 24, tileFlags[viewRow + i][viewCol + j] >> 2 & 3);
					}
				}
			}
		}
	}

	// drawMap()在游戏地图上绘制地图背景图的函数，负责将已生成的地图背景图缓冲区渲染到屏幕上的指定位置
	public static final void drawMap(Graphics graphics) {
		// xGap is the width of the slots after lastCol, which appear first on screen. With 11
		// columns (264 px) and lastCol 3, xGap = 264 - 96 = 168: slots 4..10 are drawn from
		// offsetX and slots 0..3 follow at offsetX + 168. Rows use yGap the same way.
		int xGap = bufferPixelWidth - (lastCol + 1) * 24;
		int yGap = bufferPixelHeight - (lastRow + 1) * 24;

		// 覆盖屏幕以防地图模糊
		graphics.setColor(-1);
		// Color -1 gives white, and the fill covers a fixed 240×320 area whatever the screen size.
		graphics.fillRect(0, 0, 240, 320);

		// 左上角
		graphics.setClip(offsetX, offsetY, xGap, yGap);
		// Each piece clips to its screen rectangle and draws the whole buffer shifted so the right
		// slots land inside it.
		graphics.drawImage(bufferImage, offsetX - (lastCol + 1) * 24, offsetY - (lastRow + 1) * 24, 20);

		// 右上角
		graphics.setClip(offsetX + xGap, offsetY, bufferPixelWidth - xGap, yGap);
		graphics.drawImage(bufferImage, offsetX + xGap, offsetY - (lastRow + 1) * 24, 20);

		// 左下角
		graphics.setClip(offsetX, offsetY + yGap, xGap, bufferPixelHeight - yGap);
		graphics.drawImage(bufferImage, offsetX - (lastCol + 1) * 24, offsetY + yGap, 20);

		// 右下角
		graphics.setClip(offsetX + xGap, offsetY + yGap, bufferPixelWidth - xGap, bufferPixelHeight - yGap);
		// The clip stays set to this last piece for the caller.
		graphics.drawImage(bufferImage, offsetX + xGap, offsetY + yGap, 20);

	}

	/**
	 * Map column at the middle of the view, e.g. viewCol 15 with 11 columns gives 20.
	 */
	public static final int getCenterCol() {
		return viewCol + (viewCols >> 1);
	}


	public static final int getCenterRow() {
		return viewRow + (viewRows >> 1);
	}

	/**
	 * Collision test at map pixel (mapX, mapY): returns 1 within 7 px of the map edge, otherwise
	 * tests six probes at x-7, x+7 and x, each 16 px and 1 px above the point, in order, and the
	 * first probe that hits decides the result.
	 */
	public static final int isBlocked(int mapX, int mapY) {
		// 边界检查,如果人物超出/靠近地图边界不足7个像素返回1，无法正常移动

		if (mapX < 7 || mapY < 7 || mapX > mapPixelWidth - 7 || mapY > mapPixelHeight - 7) {
			return 1;
		}
		// Results: 0 free, 1 blocked, and for an upper id above 200 the id minus 200 (203 gives
		// 3), checked before that probe's block bits. A lower id of 0 still looks up
		// blockTypes[0].
		int col;
		int row;

		// 使用探针数组 probeOffsets 确定要检测的格子，并遍历这些格子
		for (byte b = 0; b < 12; b += 2) {

			// 计算当前要检测的格子的行列号
			col = (mapX + probeOffsets[b]) / 24;
			// E.g. point (50, 60) probes (col,row) cells (1,1), (2,1), (1,2), (2,2), (2,1), (2,2).
			row = (mapY + probeOffsets[b + 1]) / 24;
			// 判断当前格子是否在有效范围内
			if (col >= 0 && col < tileIds[0].length && row >= 0 && row < tileIds.length){
				// 上层编号大于200的格子返回 (编号-200)，否则按格子类型判断是否阻挡
				// Ps：包括脚底下和人物头顶上都需要判断
				if ((tileIds[row][col] & 0x00FF) > 200)
					return (tileIds[row][col] & 0x00FF) - 200;    
				else if ((blockTypes[(tileIds[row][col] >> 8) & 0x00FF] & 0x01) != 0) 
					return 1;
				else if ((tileIds[row][col] & 0x00FF) <= 200 && (blockTypes[tileIds[row][col] & 0x00FF] & 0x02) != 0)
					return 1;
			}
		}
		// Reached only when no probe cell is special or blocking.
		return 0;
	}


	// drawFrontTiles()在特定的坐标点附近绘制前景图块，处理地图上的遮挡问题，用于实现上层图片遮挡角色的效果
	public static final void drawFrontTiles(Graphics graphics, int worldX, int worldY) {
		// worldX/worldY are used as screen coordinates: subtracting offsetX/offsetY and dividing
		// by 24 gives the view cell, and adding viewCol/viewRow gives the map cell.
		int realColIdx = 0, realRowIdx = 0;              
		int viewColIdx = 0, viewRowIdx = 0;     // 视口内的行列号

		// 遍历 neighborOffsets 中的12个相对格子（角色周围3列×4行）
		for (int i = 0; i < 24; i += 2) {
			
			// 计算当前要检测的格子在当前视口的行列号
			viewColIdx = (worldX - offsetX) / 24 + neighborOffsets[i];
			// E.g. worldY 100 with offsetY -8 gives view row 4, so the row offsets -3..0 cover
			// view rows 1..4.
			viewRowIdx = (worldY - offsetY) / 24 + neighborOffsets[i + 1];
			// 计算当前要检测的格子在整个地图的行列号
			realColIdx = viewCol + viewColIdx;
			realRowIdx = viewRow + viewRowIdx;

			// 判断当前格子是否在有效范围内
			if (realColIdx >= 0 && realColIdx < tileIds[0].length && realRowIdx >= 0 && realRowIdx < tileIds.length) {

				// 为了图像不和背景混淆，设置画笔区域
				graphics.setClip(viewColIdx * 24 + offsetX, viewRowIdx * 24 + offsetY, 24, 24);

				// 判断当前探针位置是否需要绘制
				int upperTile = 0;
				int belowTile = 0;
				// Only upper tiles with ids 1..200 and a block type below 2 are redrawn.
				if ((upperTile = (tileIds[realRowIdx][realColIdx] & 255)) != 0 && upperTile <= 200 && blockTypes[upperTile] < 2) {

					// 格子下边缘与角色纵坐标的差大于12时，该格子在角色前方
					if ((realRowIdx + 1) * 24 - (worldY - (offsetY - viewRow * 24) - 48) > 12) {

						// The test above turns worldY into map y (worldY - offsetY + viewRow*24)
						// and draws the tile when its bottom edge is lower than 36 px above that
						// point: map y 100 draws row 2 (bottom 72) but not row 1 (bottom 48).
						if ((tileFlags[realRowIdx][realColIdx] >> 2 & 3) == 0) {
							// 绘制遮挡角色的上层格子
							graphics.drawImage(mapImage, viewColIdx * 24 - tileOriginX[upperTile] + offsetX, viewRowIdx * 24 - tileOriginY[upperTile] + offsetY, 20);
						}else {
							// 绘制带有转换效果的格子图片
							GraphicsUtil.drawRegionCopy(graphics, mapImage, tileOriginX[upperTile], tileOriginY[upperTile], 24, 24, viewColIdx * 24 + offsetX, viewRowIdx * 24 + offsetY, tileFlags[realRowIdx][realColIdx] >> 2 & 3);
						}
					} else if (realRowIdx + 1 < tileIds.length && (belowTile = (tileIds[realRowIdx + 1][realColIdx] & 255)) != 0 && belowTile <= 200 && blockTypes[belowTile] < 2) {

						// Otherwise the tile is still drawn when the cell directly below holds an
						// upper tile that passes the same id and block-type test; the transform
						// bits come from this cell.
						if ((tileFlags[realRowIdx][realColIdx] >> 2 & 3) == 0) {
							// 绘制遮挡角色的上层格子
							graphics.drawImage(mapImage, viewColIdx * 24 - tileOriginX[upperTile] + offsetX, viewRowIdx * 24 - tileOriginY[upperTile] + offsetY, 20);
						}else {
							// 绘制带有转换效果的格子
							GraphicsUtil.drawRegionCopy(graphics, mapImage, tileOriginX[upperTile], tileOriginY[upperTile], 24, 24, viewColIdx * 24 + offsetX, viewRowIdx * 24 + offsetY, tileFlags[realRowIdx][realColIdx] >> 2 & 3);
						}
					}
				}
			}
		}
	}

	/**游戏角色移动时地图视窗滚动的核心方法 - 分为上下左右
	 * **/
	public static final boolean moveView(int moveDirection) {
		// Each call shifts the view by scrollStep. When a full tile has scrolled, only one ring
		// slot is redrawn with the entering row or column, not the whole buffer.
		int num3 = 0;
		int num4 = 0;

		switch (moveDirection) {
		case 0: // 上
			// Up keeps offsetY in -24..0: reaching 0 with rows left above resets it to -24 and
			// moves viewRow up one, the same picture with one more row ready above.
			offsetY += scrollStep;
			if (viewRow <= 0) {                         // 如果当前显示的是地图的顶行
				if (offsetY >= 0) {
					offsetY = 0;                        // 地图不滚动
				}
			}else {
				if (offsetY >= 0) {                           // 偏移满一格，需要画出新的一行
					offsetY = -24;
					viewRow--;                                // 视图顶行上移
					// The entering top row goes into slot lastRow, the bottom row that just left;
					// decrementing lastRow afterwards makes that slot the first one drawMap shows.
					for (int j = 0; j < viewCols; j++) {                   
						// Slot for map column viewCol+j in ring order from lastCol+1; with 11
						// columns and lastCol 3, j 0 goes to slot 4 and j 7 to slot 0.
						num3 = (j + lastCol + 1) % viewCols;
						
						bufferGraphics.setClip(num3 * 24, lastRow * 24, 24, 24);
						// Clears the cell first so an empty tile does not keep the old row's
						// pixels.
						bufferGraphics.setColor(0);
						bufferGraphics.fillRect(num3 * 24, lastRow * 24, 24, 24);
						
						// A slot index not below the map's column count leaves the cell black.
						if (num3 >= tileIds[0].length) {

	                    } else {
	                    	int num5 = 0;
	                    	if ((num5 = (tileIds[viewRow][viewCol + j] >> 8) & 255) != 0) {
                                if ((tileFlags[viewRow][viewCol + j] & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, num3 * 24 - tileOriginX[num5], lastRow * 24 - tileOriginY[num5], 20);
                                }else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics, mapImage, tileOriginX[num5], tileOriginY[num5], 24, 24, num3 * 24, lastRow * 24, tileFlags[viewRow][viewCol + j] & 3);
                                }
	                    	}
	                    	
	                    	if ((num5 = tileIds[viewRow][viewCol + j] & 255) != 0 && num5 <= 200) {
                                if ((tileFlags[viewRow][viewCol + j] >> 2 & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, num3 * 24 - tileOriginX[num5], lastRow * 24 - tileOriginY[num5], 20);
                                } else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics, mapImage, tileOriginX[num5], tileOriginY[num5], 24, 24, num3 * 24, lastRow * 24, tileFlags[viewRow][viewCol + j] >> 2 & 3);
                                }
                            }
	                    }
					}

					lastRow = --lastRow < 0 ? viewRows - 1 : lastRow;    // 环形缓冲的末行序号回绕
				}
			}
			break;
		case 1: // 下
			// Down: at the bottom offsetY is clamped so the screen's lower edge meets the map's;
			// viewRow 5, screen 320 and map 480 px give offsetY = 120 + 320 - 480 = -40.
			offsetY -= scrollStep;
			// 当地图底行已在显示区域内时
			if (viewRow + viewRows >= tileIds.length) {
				if (viewRow * 24 - offsetY + GameConfig.screenHeight >= mapPixelHeight) {
					offsetY = viewRow * 24 + GameConfig.screenHeight - mapPixelHeight;
				}
			}else {
				// With step 8 offsetY goes 0, -8, -16, then -24 resets to 0 while viewRow grows by
				// one, showing the same pixels.
				if (offsetY <= -24) {
					offsetY = 0;
					// Advance lastRow first: the slot that becomes the last is the old top row,
					// which receives map row viewRow+viewRows before viewRow is incremented.
					lastRow = ++lastRow >= viewRows ? 0 : lastRow;
					for (int j = 0; j < viewCols; j++) {
						num3 = (j + lastCol + 1) % viewCols;
						
						bufferGraphics.setClip(num3 * 24, lastRow * 24, 24, 24);
						bufferGraphics.setColor(0);
						bufferGraphics.fillRect(num3 * 24, lastRow * 24, 24, 24);
						if (num3 >= tileIds[0].length) {

	                    }
	                    else {
	                    	int num5 = 0;
	                    	if ((num5 = (tileIds[viewRow + viewRows][viewCol + j] >> 8) & 255) != 0) {
                                if ((tileFlags[viewRow + viewRows][viewCol + j] & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, num3 * 24 - tileOriginX[num5], lastRow * 24 - tileOriginY[num5], 20);
                                }else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics, mapImage, tileOriginX[num5], tileOriginY[num5], 24, 24, num3 * 24, lastRow * 24, tileFlags[viewRow + viewRows][viewCol + j] & 3);
                                }
	                    	}
	                    	
	                    	if ((num5 = tileIds[viewRow + viewRows][viewCol + j] & 255) != 0 && num5 <= 200) {
                                if ((tileFlags[viewRow + viewRows][viewCol + j] >> 2 & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, num3 * 24 - tileOriginX[num5], lastRow * 24 - tileOriginY[num5], 20);
                                }else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics, mapImage, tileOriginX[num5], tileOriginY[num5], 24, 24, num3 * 24, lastRow * 24, tileFlags[viewRow + viewRows][viewCol + j] >> 2 & 3);
                                }
	                    	}
	                    }
					}

					viewRow++;       // 视图顶行下移
				}
			}
			break;
		case 2: // 左
			// Left and right mirror up and down on columns, drawing into slot lastCol and walking
			// rows in ring order from lastRow+1.
			offsetX += scrollStep;        
			if (viewCol <= 0) {
				if (offsetX >= 0) {
					offsetX = 0;
				}
			}else {
				if (offsetX >= 0) {
					offsetX = -24;
					viewCol--;
					for (int k = 0; k < viewRows; k++) {
						num4 = (k + lastRow + 1) % viewRows;
						
						bufferGraphics.setClip(lastCol * 24, num4 * 24, 24, 24);
						bufferGraphics.setColor(0);
						bufferGraphics.fillRect(lastCol * 24, num4 * 24, 24, 24);
						
						if (num4 >= tileIds.length) {

	                    }
						else {
							int num6 = 0;
                            if ((num6 = (tileIds[viewRow + k][viewCol] >> 8)
                                    & 255) != 0) {
                                if ((tileFlags[viewRow + k][viewCol] & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, lastCol
                                            * 24 - tileOriginX[num6], num4 * 24
                                            - tileOriginY[num6], 20);
                                }
                                else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics,
                                            mapImage, tileOriginX[num6],
                                            tileOriginY[num6], 24, 24, lastCol
                                                    * 24, num4 * 24,
                                            tileFlags[viewRow + k][viewCol] & 3);
                                }
                            }

                            if ((num6 = tileIds[viewRow + k][viewCol] & 255) != 0
                                    && num6 <= 200) {
                                if ((tileFlags[viewRow + k][viewCol] >> 2 & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, lastCol
                                            * 24 - tileOriginX[num6], num4 * 24
                                            - tileOriginY[num6], 20);
                                }
                                else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics,
                                            mapImage, tileOriginX[num6],
                                            tileOriginY[num6], 24, 24, lastCol
                                                    * 24, num4 * 24,
                                            tileFlags[viewRow + k][viewCol] >> 2 & 3);
                                }
                            }
	                    }
					}

					lastCol = --lastCol < 0 ? viewCols - 1 : lastCol;
				}
			}              
			break;
		case 3: // 右
			offsetX -= scrollStep;
			// Mirrors the bottom clamp, using screenWidth and mapPixelWidth.
			if (viewCol + viewCols >= tileIds[0].length) {
				if (viewCol * 24 - offsetX + GameConfig.screenWidth >= mapPixelWidth) {
					offsetX = viewCol * 24 + GameConfig.screenWidth - mapPixelWidth;
				}
			}
			else {
				if (offsetX <= -24) {
					offsetX = 0;
					lastCol = ++lastCol >= viewCols ? 0 : lastCol;
					for (int l = 0; l < viewRows; l++) {
						num4 = (l + lastRow + 1) % viewRows;
						
						bufferGraphics.setClip(lastCol * 24, num4 * 24, 24, 24);
						bufferGraphics.setColor(0);
						bufferGraphics.fillRect(lastCol * 24, num4 * 24, 24, 24);
                        if (num4 >= tileIds.length) {

                        }
                        else {
                        	int num6 = 0;
                           
                            if ((num6 = (tileIds[viewRow + l][viewCol + viewCols] >> 8)
                                    & 255) != 0) {
                                if ((tileFlags[viewRow + l][viewCol + viewCols] & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, lastCol
                                            * 24 - tileOriginX[num6], num4 * 24
                                            - tileOriginY[num6], 20);
                                }
                                else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics,
                                            mapImage, tileOriginX[num6],
                                            tileOriginY[num6], 24, 24, lastCol
                                                    * 24, num4 * 24,
                                            tileFlags[viewRow + l][viewCol + viewCols] & 3);
                                }
                            }

                            if ((num6 = tileIds[viewRow + l][viewCol + viewCols] & 255) != 0
                                    && num6 <= 200) {
                                if ((tileFlags[viewRow + l][viewCol + viewCols] >> 2 & 3) == 0) {
                                    bufferGraphics.drawImage(mapImage, lastCol
                                            * 24 - tileOriginX[num6], num4 * 24
                                            - tileOriginY[num6], 20);
                                }
                                else {
                                    GraphicsUtil.drawRegionCopy(bufferGraphics,
                                            mapImage, tileOriginX[num6],
                                            tileOriginY[num6], 24, 24, lastCol
                                                    * 24, num4 * 24,
                                            tileFlags[viewRow + l][viewCol + viewCols] >> 2 & 3);
                                }
                            }
                        }
					}

					viewCol++;
				}
			}
			break;
		}
		// No path returns false.
		return true;
	}

}
