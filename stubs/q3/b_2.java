package q3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's rewarded ad, under its shrunk name: b(...) loads one, c(callback)
 * sets its full screen callback, d(activity, listener) shows it. The ad loads at once; showing it
 * runs through shown, impression, reward and dismissed on the main thread, with no ad content.
 */
public class b_2 {
    private y2.k_2 callback = new y2.k_2();

    private b_2() {
    }

    public static void b(Context context, String adUnitId, y2.f_2 request, final c_2 loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.b(new b_2());
            }
        });
    }

    public void c(y2.k_2 callback) {
        this.callback = callback;
    }

    public void d(Activity activity, final y2.q_2 rewardListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.e();
                callback.d();
                rewardListener.a(new a_2(1, "reward"));
                callback.b();
            }
        });
    }
}
