/*
 * Robolectric tests of application start-up. They check that creating the manifest's application
 * marks the SDK initialized and leaves both native libraries as files in the app's files
 * directory. They also check that PayStartupHelper stores a start time as text under the key Time
 * in the APP_START_TIMER_INFO preferences.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mellario.pay.PayStartupHelper;
import com.mellario.pay.app.PayApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationLoadsTheNativeLibrariesAndMarksTheSdkReady() {
        // Robolectric has run the manifest's PayApplication.onCreate for this test
        PayApplication application = (PayApplication) RuntimeEnvironment.getApplication();
        assertTrue(PayApplication.initialized);
        // isFile is used rather than exists, so a directory with this name would not pass.
        assertTrue(new File(application.getFilesDir(), "liblocal.so").isFile());
        assertTrue(new File(application.getFilesDir(), "libmylib.so").isFile());
    }

    @Test
    public void startTimeIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // The long 1234 is read back with getString as "1234", so the helper stores it as a
        // string, not a long.
        PayStartupHelper.saveStartTime(context, 1234L);
        assertEquals("1234", context.getSharedPreferences("APP_START_TIMER_INFO", Context.MODE_PRIVATE)
                .getString("Time", null));
    }
}
