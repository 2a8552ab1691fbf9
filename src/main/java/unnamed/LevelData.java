package unnamed;

import javax.microedition.lcdui.Image;

/**动画数据, 由同名的 Animation 共用*/
public final class LevelData
{
    /**引用计数*/
    public int refCount = 0;

    /**标题*/
    public String title = "";

    /**文本*/
    public String[] labels = null;

    /**图片*/
    public Image[] images = null;

    /**图片区域: x, y, 宽, 高, 图片序号*/
    public short[][] regions = null;
    /**部件: 区域, x 偏移, y 偏移, 变换*/
    public short[][] parts = null;
    /**帧: 部件列表*/
    public short[][] frames = null;
    /**动作: 帧列表*/
    public short[][] sequences = null;

    /**释放图片*/
    public final void releaseImages()
    {
        // Only drops this reference; the images are freed only if nothing else still holds them.
        images = null;
        System.gc();
    }
}
