package startup;

import android.app.Activity;
import android.os.Build;

/**
 * The start-up screen step from Android S on: the platform splash screen of the activity stays until its
 * listener is handed the Initializer that removes it.
 */
public class ProviderTask {
    /** Receives the Initializer that ends the start-up screen. */
    public interface Listener {
        void onReady(Initializer initializer);
    }

    private final Activity activity;

    private ProviderTask(Activity activity) {
        this.activity = activity;
    }

    public static ProviderTask install(Activity activity) {
        return new ProviderTask(activity);
    }

    public void setListener(final Listener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;
        activity.getSplashScreen().setOnExitAnimationListener(view -> listener.onReady(application -> {
            try {
                view.remove();
            } catch (RuntimeException e) {
                throw new InitializerException(e.getMessage());
            }
        }));
    }
}
