package unnamed;

/**进度数据*/
public final class Progress
{
    /**分数*/
    public int score = 0;

    /**计数*/
    public int[] counts = null;

    /**是否解锁*/
    public boolean unlocked = false;
}
