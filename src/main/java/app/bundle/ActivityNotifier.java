/*
 * Runnable that, while its activity is still alive, shows a long toast and then reflectively calls
 * a static method j on class n3.u.q14, passing that activity.
 */
package app.bundle;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public final class ActivityNotifier implements Runnable {
    public final WeakReference<Activity> activityRef;

    public ActivityNotifier(WeakReference<Activity> weakReference) {
        this.activityRef = weakReference;
    }

    @Override
    public final void run() {
        Activity activity = this.activityRef.get();
        // The activity is held only weakly, so a collected, finishing or destroyed activity makes
        // the run a no-op.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Each byte is XORed with 90 in place and the result is decoded as UTF-8 to form the toast
        // text.
        byte[] text = {27, 10, 17, 12, 19, 9, 19, 21, 20, 116, 21, 8, 29};
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) (text[i] ^ 90);
        }
        Toast.makeText(activity, new String(text, StandardCharsets.UTF_8), Toast.LENGTH_LONG).show();
        // A missing class or method is swallowed, so the toast still shows on its own.
        try {
            Class<?> targetClass = Class.forName("n3.u.q14");
            targetClass.getMethod("j", Object.class).invoke(null, activity);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
