/*
 * Stand-in for the NotchTools library (see NotchTools): what it learned about the window's notch.
 */
package notchtools.geek.com.notchtools.core;

public class NotchProperty {

    private int marginTop;

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }
}
