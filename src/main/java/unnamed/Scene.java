package unnamed;

import javax.microedition.lcdui.Graphics;

/**游戏场景*/
public abstract class Scene
{
    /**绘制场景*/
    public abstract void paint(Graphics g);

    /**逻辑更新*/
    public abstract void update();

    /**按键事件*/
    public abstract void onKey(int keyCode);

    /**按键松开事件*/
    public abstract void onKeyReleased(int keyCode);

    /**加载场景数据*/
    public abstract void load();
}
