package unnamed;

import javax.microedition.lcdui.Image;

/**关卡数据*/
public final class LevelData
{
    /**关卡*/
    public int level = 0;

    /**标题*/
    public String title = "";

    /**文本*/
    public String[] labels = null;

    /**图片*/
    public Image[] images = null;

    /**图层数据*/
    public short[][] layer1 = null;
    /**
     * Further layers, stored in the same form as layer1.
     */
    public short[][] layer2 = null;
    public short[][] layer3 = null;
    public short[][] layer4 = null;

    /**释放图片*/
    public final void releaseImages()
    {
        // Only drops this reference; the images are freed only if nothing else still holds them.
        images = null;
        System.gc();
    }
}
