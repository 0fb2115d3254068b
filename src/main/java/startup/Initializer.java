package startup;

import android.app.Application;

/** One start-up step, run once the application is ready. */
public interface Initializer {
    void initialize(Application application) throws InitializerException;
}
