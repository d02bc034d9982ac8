/*
 * Stand-in for the NotchTools library, which no registry serves. It makes an activity full screen
 * and reports the window's top cut-out margin (0 where there is no cut-out) to the callback.
 */
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import notchtools.geek.com.notchtools.core.NotchProperty;
import notchtools.geek.com.notchtools.core.OnNotchCallBack;

public class NotchTools {

    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    public void fullScreenUseStatusForActivityOnCreate(final Activity activity, final OnNotchCallBack callBack) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullScreenUseStatusForOnWindowFocusChanged(activity);
        final View decorView = activity.getWindow().getDecorView();
        // The insets are known once the decor view is attached.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                NotchProperty property = new NotchProperty();
                WindowInsets insets = decorView.getRootWindowInsets();
                if (Build.VERSION.SDK_INT >= 28 && insets != null && insets.getDisplayCutout() != null) {
                    property.setMarginTop(insets.getDisplayCutout().getSafeInsetTop());
                }
                if (callBack != null && !activity.isFinishing()) {
                    callBack.onNotchPropertyCallback(property);
                }
            }
        });
    }

    public void fullScreenUseStatusForOnWindowFocusChanged(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
