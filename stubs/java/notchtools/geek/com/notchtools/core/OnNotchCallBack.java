/*
 * Stand-in for the NotchTools library (see NotchTools): receives the notch's properties.
 */
package notchtools.geek.com.notchtools.core;

public interface OnNotchCallBack {
    void onNotchPropertyCallback(NotchProperty notchProperty);
}
