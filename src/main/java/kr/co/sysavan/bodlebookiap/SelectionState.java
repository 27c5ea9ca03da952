/*
 * Lazily created shared holder for UI state: the selected index, select mode, level, loading flag,
 * progress and three new-content flags. Setters store values as given with no range checks, and
 * getters return them unchanged.
 */
package kr.co.sysavan.bodlebookiap;

/**
 * Holds the selection, loading and new-content mark state.
 */

public class SelectionState
{
    /**
     * The slot constants cover 0 and 1, but the mark array has three entries. markNew, hasNew and
     * clearNew accept 0..2 and throw ArrayIndexOutOfBoundsException outside that range.
     */
    public static final int SLOT_FIRST = 0;
    public static final int SLOT_SECOND = 1;
    
    private static SelectionState instance;
    
    /**
     * Starts at -1 before any index is set.
     */
    private int selectedIndex = -1;
    private boolean selectMode;
    private int level = 0;
    private boolean loading = false;
    /**
     * No range is enforced; callers decide what a progress value means.
     */
    private int progress = 0;
    /**
     * One flag per slot, all starting false.
     */
    private boolean mHasNew[] = new boolean[3];
    
    private SelectionState()
    {
        mHasNew[0] = false;
        mHasNew[1] = false;
        mHasNew[2] = false;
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
    
    public void setSelectMode(boolean selectMode)
    {
        this.selectMode = selectMode;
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
    
    public void markNew(int slot)
    {
        // The slot is used directly as the array index.
        mHasNew[slot] = true;
    }
    
    public boolean isSelectMode()
    {
        return selectMode;
    }
    
    public int getLevel()
    {
        return level;
    }
    
    public boolean hasNew(int slot)
    {
        return mHasNew[slot];
    }
    
    public void clearNew(int slot)
    {
        mHasNew[slot] = false;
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
