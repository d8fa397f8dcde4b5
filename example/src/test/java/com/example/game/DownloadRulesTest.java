/*
 * Tests the download rules. It covers the error codes verifyFile gives for a missing file, a wrong
 * size and a wrong MD5, and writing a downloaded stream into internal storage. It also covers
 * fetchVersionInfo, which returns null unless the answer has every field with a value and a
 * numeric versionCode. A local HttpServer, reached through TestGame.useProxy, answers every
 * request with whatever body the test has set.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.mellario.pay.DownloadUtil;
import com.mellario.pay.HttpDownloader;
import com.mellario.pay.PayException;
import com.mellario.pay.PayUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Asserts that check throws PayException and returns its code, so each case needs only one
     * assertEquals.
     */
    static int code(ThrowingRunnable check) {
        return assertThrows(PayException.class, check).getErrorCode();
    }

    @Test
    public void verifyFileChecksPresenceSizeAndMd5() throws Exception {
        File file = File.createTempFile("plugin", ".apk");
        Files.write(file.toPath(), "abc".getBytes());
        String md5 = PayUtil.md5OfFile(file.getPath());
        DownloadUtil.verifyFile(file.getPath(), 3, md5);
        // An expected size of 0 is accepted for the 3-byte file, so 0 skips the size comparison.
        DownloadUtil.verifyFile(file.getPath(), 0, md5);
        // The codes are 5 for a missing file, 6 for a size of 4 against 3 real bytes, and 7 for an
        // MD5 mismatch.
        assertEquals(5, code(() -> DownloadUtil.verifyFile(file.getPath() + ".gone", 3, md5)));
        assertEquals(6, code(() -> DownloadUtil.verifyFile(file.getPath(), 4, md5)));
        assertEquals(7, code(() -> DownloadUtil.verifyFile(file.getPath(), 3, "00")));
    }

    @Test
    public void internalStorageDownloadWorksOnNewerPlatforms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The target SDK is raised to 24 before the call, so the internal-storage write runs under
        // a newer platform level.
        context.getApplicationInfo().targetSdkVersion = 24;
        String dir = context.getFilesDir() + File.separator;
        DownloadUtil.downloadFile(context, dir, true, "p.apk", new ByteArrayInputStream("abc".getBytes()), 3, null);
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "p.apk").toPath())));
    }

    @Test
    public void versionInfoNeedsEveryFieldInPairs() throws Exception {
        // A one-element array lets the server lambda read whichever body the test set last.
        String[] answer = { "" };
        // Port 0 lets the system choose a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Sends the downloader's requests to this local server by its port.
        TestGame.useProxy(server.getAddress().getPort());
        HttpDownloader downloader = new HttpDownloader(RuntimeEnvironment.getApplication());
        String full = "md5=AB&size=3&versionCode=2&url=http%3A%2F%2Fpay.example%2Fa.apk&packageName=p";
        try {
            // Only the full set with signatures=S parses. Each later answer removes or spoils one
            // thing: no signatures, signatures without a value, no url, and a versionCode of x.
            // Every one of them gives null.
            answer[0] = full + "&signatures=S";
            assertNotNull(downloader.fetchVersionInfo(RuntimeEnvironment.getApplication()));
            answer[0] = full;
            assertNull(downloader.fetchVersionInfo(RuntimeEnvironment.getApplication()));
            answer[0] = full + "&signatures";
            assertNull(downloader.fetchVersionInfo(RuntimeEnvironment.getApplication()));
            answer[0] = full.replace("&url=http%3A%2F%2Fpay.example%2Fa.apk", "") + "&signatures=S";
            assertNull(downloader.fetchVersionInfo(RuntimeEnvironment.getApplication()));
            answer[0] = full.replace("versionCode=2", "versionCode=x") + "&signatures=S";
            assertNull(downloader.fetchVersionInfo(RuntimeEnvironment.getApplication()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
