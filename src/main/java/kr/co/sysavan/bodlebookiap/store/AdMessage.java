/*
 * Holds one text message and an integer style as a list entry; AdMessageAdapter passes both to an
 * AlignedLabelView label.
 */
package kr.co.sysavan.bodlebookiap.store;

import kr.co.sysavan.bodlebookiap.widget.ViewItem;

public class AdMessage implements ViewItem
{
    private String message;
    private int style;

    public AdMessage(String message, int style)
    {
        this.message = message;
        this.style = style;
    }

    @Override
    public int getViewType()
    {
        return 8;
    }

    public String getMessage()
    {
        return message;
    }

    public int getStyle()
    {
        return style;
    }
}
