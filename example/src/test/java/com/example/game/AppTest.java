package com.example.game;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mellario.pay.PayStartupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startTimeIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        PayStartupHelper.saveStartTime(context, 1234L);
        assertEquals("1234", context.getSharedPreferences("APP_START_TIMER_INFO", Context.MODE_PRIVATE)
                .getString("Time", null));
    }
}
