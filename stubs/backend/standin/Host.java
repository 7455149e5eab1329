package standin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dornefen.dnhoffix.Splash;
import com.dornefen.dnhoffix.Utils.GlobalClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Stand-in for the device that hosts the app (the README's start command): starts the stand-in
 * backend, points the app's URL file at it, opens the launcher as a user would under Robolectric
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0);
        try {
            new GlobalClass(RuntimeEnvironment.getApplication()).updateurlfile(backend.url());
            Activity launcher = Robolectric.buildActivity(Splash.class).setup().get();
            Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Backend stand-in at " + backend.url());
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView(), "  ");
        } finally {
            backend.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
