/*
 * Holds one pane's position, size and four padding values as package-visible fields that other
 * classes in this package read directly. Three constructors fill them: from position and size with
 * padding 5 on every side, from all eight values, or by copying another PaneRect. equals and
 * hashCode both use all eight fields, so equal objects get equal hashes.
 */
package com.htc.app.mf;

@Deprecated public class PaneRect {
    int x;
    int y;
    int width;
    int height;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    public PaneRect(int x1, int y1, int width1, int height1) {
        x = x1;
        y = y1;
        width = width1;
        height = height1;
        paddingLeft = 5;
        paddingTop = 5;
        paddingRight = 5;
        paddingBottom = 5;
    }

    public PaneRect(int x1, int y1, int width1, int height1,
                    int paddingLeft1, int paddingTop1, int paddingRight1, int paddingBottom1) {
        x = x1;
        y = y1;
        width = width1;
        height = height1;
        paddingLeft = paddingLeft1;
        paddingTop = paddingTop1;
        paddingRight = paddingRight1;
        paddingBottom = paddingBottom1;
    }

    /**
     * Copies field by field, so later changes to either object leave the other unchanged; a null
     * argument throws NullPointerException.
     */
    public PaneRect(PaneRect paneRect) {
        x = paneRect.x;
        y = paneRect.y;
        width = paneRect.width;
        height = paneRect.height;
        paddingLeft = paneRect.paddingLeft;
        paddingTop = paneRect.paddingTop;
        paddingRight = paneRect.paddingRight;
        paddingBottom = paneRect.paddingBottom;
    }

    /**
     * A subclass instance with equal fields also counts as equal, because the type check uses
     * instanceof.
     */
    public boolean equals(Object o) {
        if(o == this) return true;
        if(!(o instanceof PaneRect)) return false;
        PaneRect r = (PaneRect)o;
        if((x != r.x) || (y != r.y) || (width != r.width) || (height != r.height)
            || (paddingLeft != r.paddingLeft) || (paddingTop != r.paddingTop)
            || (paddingRight != r.paddingRight) || (paddingBottom != r.paddingBottom))
            return false;
        return true;
    }

    /**
     * Weights position and size by primes and shifts each padding by a different amount. For
     * example, (0,0,480,-1,5,0,0,5) gives 13*480 - 17 = 6223, plus 5<<3 = 40 and 5<<9 = 2560, for
     * 8823. Large values wrap around in int arithmetic without error.
     */
    public int hashCode() {
        int ret = 7*x + 11*y + 13*width + 17*height;
        ret = ((ret + (paddingLeft << 3)) + (paddingTop << 5) + (paddingRight << 7) + (paddingBottom << 9));
        return ret;
    }
}
