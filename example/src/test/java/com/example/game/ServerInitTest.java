/*
 * A single test covers the SkyPayServer singleton's lifecycle. init stores a handler and returns
 * success, while a null handler fails without replacing it. uninit drops the instance, so
 * getInstance builds a new one with no handler and an idle status.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import com.mellario.pay.sdk.SkyPayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerInitTest {

    @Test
    public void initKeepsHandlerRefusesNullAndUninitResets() {
        SkyPayServer server = SkyPayServer.getInstance();
        Handler handler = new Handler(Looper.getMainLooper());
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.init(handler));
        assertEquals(SkyPayServer.PAY_RETURN_FAILED, server.init(null));
        assertSame(handler, server.getmCallbackHandler());

        // Setting a non-idle status first shows that the fresh instance's idle status comes from
        // the reset.
        server.setmPayStatus(SkyPayServer.PAY_STATUS_IS_PAYING);
        server.uninit();
        SkyPayServer fresh = SkyPayServer.getInstance();
        assertNotSame(server, fresh);
        assertNull(fresh.getmCallbackHandler());
        assertEquals(SkyPayServer.PAY_STATUS_IDLE, fresh.getmPayStatus());
    }
}
