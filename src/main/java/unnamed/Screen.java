package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for each scene. The subclass sets canvas, and stage counts load progress from 0.
 */
public abstract class Screen {
	public GameCanvas canvas = null;
	public int stage = 0;        /** 当前画面进度**/
	
	public abstract void paint(Graphics g);
	
	public abstract void update();  // 每帧调用

	/**
	 * 接受按键事件
	 * 
	 * @param keyEvent 数字键或方向键
	 */

	public abstract void keyPressed(int keyEvent);

	public abstract void keyReleased(int keyEvent);

	public abstract void resume();   // 暂停后恢复时调用

	public abstract void dispose();   // 回收资源、优化内存占用

	/**
	 * 按进度加载画面内容，完成时返回 true
	 * 
	 */

	public abstract boolean load();
}
