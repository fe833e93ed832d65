/*
 * Covers binary transfers through SFAccessQueue against the server. Fetched photos and images go
 * into the memory cache SFBitMapCache and the file cache SFFileBitMapCache. Uploaded images are
 * read back to compare pixels, and a downloaded file is written to a folder and later served from
 * disk. Repeating calls while offline shows that the caches answer without the network.
 */
package cn.lanroren.base.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.cache.file.SFFileBitMapCache;
import cn.lanroren.base.cache.memory.SFBitMapCache;
import cn.lanroren.base.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Job 3: image download with memory and file cache, image upload, file download. */
public class FileCallTest extends ServerTest {

    /**
     * Fetches the photo for id as png and returns the finished Reply.
     */
    Reply photo(String id) throws Exception {
        Reply r = new Reply();
        SFAccessQueue.getInstance().setOnGetPhoto(context, id, "png", true, true, r);
        return r.get();
    }

    @Test
    public void imagesComeFromServerThenFromTheCaches() throws Exception {
        Bitmap doctor = (Bitmap) photo("D1001").data;
        // The memory cache holds the same Bitmap instance under the id plus ".image", and the file
        // cache has a copy under that key.
        assertSame(doctor, SFBitMapCache.getInstance().getCache("D1001.image"));
        assertNotNull(SFFileBitMapCache.getInstance(context, Constant.FORMAT_IMAGE).getCache("D1001.image"));
        Reply media = new Reply();
        SFAccessQueue.getInstance().setOnGetImage(context, "image", "M1", ".png", true, true, media);
        assertTrue(media.get().data instanceof Bitmap);
        Reply report = new Reply();
        SFAccessQueue.getInstance().setOnGetBodyCheck(context, "image", "g", "R1001.png", true, true, report);
        // Body-check images are cached under their file name, R1001.png here.
        assertSame(report.get().data, SFBitMapCache.getInstance().getCache("R1001.png"));

        // offline, the cached copy answers
        offline();
        // Offline, the second fetch returns the very same Bitmap from memory.
        assertSame(doctor, photo("D1001").data);
    }

    @Test
    public void uploadedImageIsServedBack() throws Exception {
        // A 4x3 all-red PNG, so width and one pixel can be checked after the round trip. Decoding
        // it relies on the native graphics mode set in ServerTest.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);

        Reply saved = new Reply();
        SFAccessQueue.getInstance().setOnSaveImage(context, "guid=g&ext=png&imageId=M9", true, true, png.toByteArray(), saved);
        // The upload reply's Value echoes the imageId M9. The body-check upload below answers with
        // the file name, R9.png.
        assertEquals("M9", ((JSONObject) saved.get().data).getString("Value"));
        Reply back = new Reply();
        SFAccessQueue.getInstance().setOnGetImage(context, "png", "M9", "png", true, true, back);
        Bitmap got = (Bitmap) back.get().data;
        assertEquals(4, got.getWidth());
        assertEquals(Color.RED, got.getPixel(1, 1));

        Reply report = new Reply();
        SFAccessQueue.getInstance().setOnSaveBodyCheck(context, "guid=g&ext=png&imageId=R9", true, true, png.toByteArray(), report);
        assertEquals("R9.png", ((JSONObject) report.get().data).getString("Value"));
        // the avatar needs a signed-in guid
        Reply avatar = new Reply();
        SFAccessQueue.getInstance().setOnSavePhoto(context, "guid=nobody&ext=jpg", true, true, png.toByteArray(), avatar);
        // The server refuses the unknown guid with code 1003, which reaches the listener through
        // onFailure.
        assertEquals(Integer.valueOf(1003), avatar.get().code);
    }

    @Test
    public void fileIsSavedOnceAndThenReadLocally() throws Exception {
        String dir = context.getCacheDir() + "/Report/";
        Reply r = new Reply();
        SFAccessQueue.getInstance().setOnGetFile(context, dir, "R1001.pdf", Constant.BodyCheck_URL + "?act=down&sFile=R1001.pdf",
                true, true, r);
        assertEquals(dir + "R1001.pdf", r.get().data);
        byte[] pdf = Files.readAllBytes(new File(dir, "R1001.pdf").toPath());
        // The bytes are decoded as ISO-8859-1, so each byte maps to one char and the first four
        // must read "%PDF".
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));

        offline();
        Reply again = new Reply();
        // The device is offline and the URL is unreachable. The file already in dir answers, and
        // its bytes are unchanged, so nothing was rewritten.
        SFAccessQueue.getInstance().setOnGetFile(context, dir, "R1001.pdf", "http://127.0.0.1:9/", true, true, again);
        assertEquals(dir + "R1001.pdf", again.get().data);
        assertArrayEquals(pdf, Files.readAllBytes(new File(dir, "R1001.pdf").toPath()));
    }
}
