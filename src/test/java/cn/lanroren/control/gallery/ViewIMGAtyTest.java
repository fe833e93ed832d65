/*
 * Opens ViewIMGAty on three file names and checks, against StandInServer, that the image pages
 * load their pictures from the server and that the PDF page downloads its file and starts a
 * viewer. pdfPage and loadedWidth find a page and wait for its image, and both drive the main
 * looper while the image loads in the background. The storage roots are reset first, so every file
 * has to come from the server. The final intent must point at a content URI carrying read
 * permission.
 */
package cn.lanroren.control.gallery;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.util.Constant;
import cn.lanroren.control.R;
import cn.lanroren.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewIMGAtyTest {

	/**
	 * Starts the server once for the whole class, before the activity is created.
	 */
	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	/** The PDF page: the one offering the read button. */
	private static View pdfPage(ViewPager pager) {
		// Returns the first child that shows the read button, or null when no child does.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.txtRead).getVisibility() == View.VISIBLE)
				return pager.getChildAt(i);
		}
		return null;
	}

	/** Waits (up to 10 s) until the page's image has come from the server: 16 px wide. */
	private static int loadedWidth(View page) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 s.
		ZoomImageView image = (ZoomImageView) page.findViewById(R.id.zoom_image_view);
		for (int i = 0; i < 200; i++) {
			// Runs main-thread deliveries first, so an image that has finished loading is applied
			// before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (image.getDrawable() instanceof BitmapDrawable
					&& page.findViewById(R.id.loading).getVisibility() == View.GONE)
				return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
			Thread.sleep(50);
		}
		// -1 on timeout, so the width assertion fails instead of hanging.
		return -1;
	}

	@Test
	public void pagesThroughServerImagesAndOpensThePdf() throws Exception {
		// Starts from empty storage roots, so no file left from an earlier run can count as a
		// download.
		ServerTest.freshStorageRoots();
		Intent intent = new Intent().putExtra("Guid", "G1001").putExtra("LocalPath", "/nonexistent/")
				.putExtra("FileName", new String[] { "M1", "R1001.png", "R1001.pdf" });
		ViewIMGAty activity = Robolectric.buildActivity(ViewIMGAty.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		TextView counter = (TextView) activity.findViewById(R.id.page_text);
		assertEquals("1/3", counter.getText().toString());

		// Page 1 is a media image by id, page 2 a body-check image: both fetched, 16 px (not the 48 px fallback).
		assertEquals(16, loadedWidth(pager.getChildAt(0)));
		assertEquals(16, loadedWidth(pager.getChildAt(1)));

		// Moving to the last page creates the PDF page; idling lets the counter update to "3/3".
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/3", counter.getText().toString());
		View pdfPage = pdfPage(pager);
		assertNotNull(((ZoomImageView) pdfPage.findViewById(R.id.zoom_image_view)).getDrawable());

		// Reading the PDF downloads it into the cache, then hands it to a viewer.
		pdfPage.findViewById(R.id.txtRead).performClick();
		Intent view = null;
		// Polls about 10 s for the viewer intent, because the PDF has to download before it is
		// started.
		for (int i = 0; i < 200 && view == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			view = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// A content URI with the read grant lets another app open the cached file.
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The PDF file itself is in the cache directory and is not empty.
		assertTrue(new File(Constant.CacheData + "R1001.pdf").length() > 0);
	}
}
