package kr.co.sysavan.bodlebookiap;

/**
 * Holds the selection, loading and seen-slot state.
 */

public class SelectionState
{
    /**
     * The slot constants cover 0 and 1, but the seen array has three entries. markSeen, isSeen and
     * clearSeen accept 0..2 and throw ArrayIndexOutOfBoundsException outside that range.
     */
    public static final int SLOT_FIRST = 0;
    public static final int SLOT_SECOND = 1;
    
    /**
     * Lazily created single instance; its state lasts for the whole process.
     */
    private static SelectionState instance;
    
    /**
     * Stays -1 until a selection is set.
     */
    private int selectedIndex = -1;
    private boolean enabled;
    private int level = 0;
    private boolean loading = false;
    private int progress = 0;
    private boolean mIsSeen[] = new boolean[3];
    
    private SelectionState()
    {
        mIsSeen[0] = false;
        mIsSeen[1] = false;
        mIsSeen[2] = false;
    }

    public static SelectionState getInstance()
    {
        if(instance == null)
        {
            instance = new SelectionState();
        }
        return instance;
    }
    
    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public int getSelectedIndex()
    {
        return selectedIndex;
    }
    
    public void setLevel(int level)
    {
        this.level = level;
    }
    
    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }
    
    public void markSeen(int slot)
    {
        mIsSeen[slot] = true;
    }
    
    public boolean getEnabled()
    {
        return enabled;
    }
    
    public int getLevel()
    {
        return level;
    }
    
    public boolean isSeen(int slot)
    {
        return mIsSeen[slot];
    }
    
    public void clearSeen(int slot)
    {
        mIsSeen[slot] = false;
    }
    
    public boolean getLoading()
    {
        return loading;
    }
    
    public int getProgress()
    {
        return progress;
    }
    
    public void setProgress(int progress)
    {
        this.progress = progress;
    }
}
