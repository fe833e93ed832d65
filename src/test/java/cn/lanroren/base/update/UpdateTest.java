/*
 * Drives SFUpdateManager through check, download and install. The callback appends each event to a
 * string, so tests wait for an event and then compare the whole sequence. Each test first rebuilds
 * the storage roots, so the apk lands in this test's external storage and the FileProvider
 * resolves it there. Installation is checked through the shadow application's started activity, a
 * preference entry and the shadow process.
 */
package cn.lanroren.base.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFDateUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Job 6: version check against 2350, package download from the stand-in, install through the FileProvider. */
public class UpdateTest extends ServerTest {
    final StringBuilder events = new StringBuilder();

    /**
     * desc is logged only as a non-null flag. progress is logged once, at the first positive
     * value, so the log does not depend on how many progress steps arrive.
     */
    final SFUpdateCallback callback = new SFUpdateCallback() {
        public void checkUpdateError() { events.append("error;"); }
        public void checkUpdateCompleted(Boolean hasNew, String ver, String desc) {
            events.append("checked ").append(hasNew).append(' ').append(ver).append(' ').append(desc != null).append(';');
        }
        public void downloadProgressChanged(int progress) {
            if (progress > 0 && events.indexOf("progress") < 0) events.append("progress;");
        }
        public void downloadCompleted(Boolean success, CharSequence error) { events.append("done ").append(success).append(';'); }
        public void downloadCanceled() { events.append("canceled;"); }
        public void noInternet() { events.append("offline;"); }
    };

    @Before
    public void storageOfThisTest() throws Exception {
        // Runs after ServerTest's @Before, which JUnit runs first, and before any SFUpdateManager
        // reads Constant.RootDir.
        freshStorageRoots();
    }

    /**
     * Waits until the event text appears in the log, then returns the whole log.
     */
    String await(String event) throws Exception {
        return ServerTest.await(() -> events.indexOf(event) >= 0 ? events.toString() : null);
    }

    @Test
    public void checkDownloadAndInstall() throws Exception {
        SFUpdateManager manager = new SFUpdateManager(context, callback, "SFDoc.apk", "cn.lanroren.doc");
        // The app reports 1.0, which is below the server's 2.0.0, so the check finds a new
        // version.
        assertEquals("1.0", manager.getCurrentVersionName());
        manager.checkUpdate("19");
        assertEquals("checked true 2.0.0 true;", await("checked"));

        manager.downloadPackage();
        assertEquals("checked true 2.0.0 true;progress;done true;", await("done"));
        File apk = new File(Constant.RootDir, "SFDoc.apk");
        // The saved apk must match the server's DOWN/CareDoc.apk byte for byte.
        try (InputStream in = new URL(ROOT + "DOWN/CareDoc.apk").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }

        manager.update();
        // update() starts a view activity for the apk through a FileProvider content URI with read
        // permission; reading through that URI must give the same bytes.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("cn.lanroren.doc.fileProviderAPI24", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        String today = SFDateUtil.getStringByFormat(new Date(), "yyyyMMdd");
        // After update, the preference file SFDoc holds "2" under today's yyyyMMdd key.
        assertEquals("2", context.getSharedPreferences("SFDoc", Context.MODE_PRIVATE).getString(today, null));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sameVersionIsNoUpdateAndUnknownAppIsAToast() throws Exception {
        // The installed version is raised to the server's 2.0.0, so the check reports no new
        // version and no description.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0.0";
        new SFUpdateManager(context, callback, "SFDoc.apk", "cn.lanroren.doc").checkUpdate("19");
        assertEquals("checked false 2.0.0 false;", await("checked"));

        // The server has no version for app 7. Its message is shown as a toast and
        // checkUpdateError fires; the log still holds the first manager's line because both share
        // one callback.
        new SFUpdateManager(context, callback, "SFDoc.apk", "cn.lanroren.doc").checkUpdate("7");
        assertEquals("没有该应用的版本信息", ServerTest.await(ShadowToast::getTextOfLatestToast));
        assertEquals("checked false 2.0.0 false;error;", await("error"));
    }
}
