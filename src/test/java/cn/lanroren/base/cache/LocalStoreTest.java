/*
 * Exercises local storage helpers with the application context: the db string cache and ext-user
 * table, the text file cache, parsing of the update XML fetched from the server's update URL, and
 * the URL helpers of SFUrlUtil. Only updateXmlFromTheServer needs the server; the other tests read
 * and write local state only.
 */
package cn.lanroren.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.cache.db.SFDbCacheHelper;
import cn.lanroren.base.cache.db.SFStringCache;
import cn.lanroren.base.cache.file.SFFileTextCache;
import cn.lanroren.base.update.SFUpdateFileItem;
import cn.lanroren.base.update.SFUpdateParser;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFUrlUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Job 5: string cache and ext-user table, text file cache, update XML, URL helpers. */
public class LocalStoreTest extends ServerTest {

    @Test
    public void stringCacheAndExtUsers() {
        SFStringCache.addCache(context, "k1", "U1", "{\"a\":1}", "2030-01-01 00:00:00");
        // A second add under the same key replaces the row, so getCache returns only the U2
        // values.
        SFStringCache.addCache(context, "k1", "U2", "{\"a\":2}", "2030-01-02 00:00:00");
        HashMap<String, String> row = SFStringCache.getCache(context, "k1");
        assertEquals("U2", row.get("UpdateKey"));
        assertEquals("{\"a\":2}", row.get("Data"));
        assertEquals("2030-01-02 00:00:00", row.get("ExpTime"));
        // Deletion goes by UpdateKey, not by cache key: deleting "U2" removes the row stored under
        // "k1".
        SFStringCache.deleteCacheByKey(context, "U2");
        assertNull(SFStringCache.getCache(context, "k1"));

        SFDbCacheHelper db = SFDbCacheHelper.getInstance(context);
        db.addExt_User(context, "u7", "小王", "P7");
        db.addExt_User(context, "u7", "老王", "P8"); // an existing user is kept as it is
        assertEquals("小王", db.getExt_User(context, "u7").get("NiceName"));
        assertEquals("P7", db.getExt_User(context, "u7").get("PHOTO"));
        // An unknown user gives null, not an empty map.
        assertNull(db.getExt_User(context, "u8"));
    }

    @Test
    public void textFileCache() {
        SFFileTextCache.addCache(context, "第一版", "note");
        // The later add overwrites the earlier text. After clearCache, getCache gives an empty
        // string rather than null.
        SFFileTextCache.addCache(context, "第二版", "note");
        assertEquals("第二版", SFFileTextCache.getCache(context, "note"));
        SFFileTextCache.clearCache(context, "note");
        assertEquals("", SFFileTextCache.getCache(context, "note"));
    }

    @Test
    public void updateXmlFromTheServer() {
        // The raw XML comes from UPDATE_CHECKURL, and readXML and readXMLDOM must each find the
        // same single entry.
        String xml = SFUrlUtil.getJsonDataFromURL(Constant.UPDATE_CHECKURL);
        List<SFUpdateFileItem> pull = SFUpdateParser.readXML(xml);
        assertEquals(1, pull.size());
        assertEquals("CareDoc", pull.get(0).getName());
        assertEquals(1, SFUpdateParser.readXMLDOM(xml).size());
    }

    @Test
    public void urlHelpers() {
        // A path is prefixed with ROOT and given ?guid=G. Text after ';' becomes further query
        // parameters. Input starting with "url=" goes to MT/login.aspx, with the guid placed
        // first.
        assertEquals(ROOT + "MT/reg.html?guid=G&css=phone", SFUrlUtil.DisposeURLParam("MT/reg.html;css=phone", "G"));
        assertEquals(ROOT + "MT/reg.html?guid=G", SFUrlUtil.DisposeURLParam("MT/reg.html", "G"));
        assertEquals(ROOT + "/MT/login.aspx?guid=G&url=a.html", SFUrlUtil.DisposeURLParam("url=a.html", "G"));
        assertEquals("42", SFUrlUtil.getQueryString("guid=G1&id=42", "id"));
        // An empty value gives "", not null.
        assertEquals("", SFUrlUtil.getQueryString("guid=&id=42", "guid"));

        // URL is everything before the last path segment. A last segment such as 2086 becomes
        // IFID, while "page" gives none. A parameter with no '=', such as flag, maps to "".
        HashMap<String, String> map = SFUrlUtil.parseString("http://h/app/2086?guid=g&sFile=r.pdf");
        assertEquals("http://h/app", map.get("URL"));
        assertEquals("2086", map.get("IFID"));
        assertEquals("r.pdf", map.get("sFile"));
        assertNull(SFUrlUtil.parseString("http://h/app/page?x=1").get("IFID"));
        assertEquals("", SFUrlUtil.parseString("http://h/app/2086?guid=&flag").get("flag"));
    }
}
