/*
 * Shows a swipeable full-screen pager of files listed in the launching Intent, one page per entry,
 * with an "n/total" counter kept in step by onPageSelected. onCreate reads the extras Guid,
 * LocalPath, the optional LocalPathSecond, FileName and ImageIndex, then builds the adapter and
 * the shared ImageLoader options. For each page, instantiateItem inspects the entry string to
 * choose a source. Report-download URLs go straight to ImageLoader, and non-image names containing
 * "pdf" get a placeholder that opens an external viewer on tap. With an http localPath the image
 * comes from a query URL; otherwise it is decoded from disk, or fetched through SFAccessQueue when
 * no cached copy exists.
 */
package cn.lanroren.control.gallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.FileProviderAPI24;
import cn.lanroren.base.util.SFBitMapUtil;
import cn.lanroren.control.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

/**
 * Implements the page-change listener only so the counter text can follow the visible page.
 */
public class ViewIMGAty extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private TextView pageText;
	private String guid;
	/**
	 * Either a base URL, when it contains "http", or a directory prefix joined directly to file
	 * names, so as a directory it must end with a separator.
	 */
	String localPath;
	String localPathSecond;
	/**
	 * One entry per page; getCount returns its length, and onCreate dereferences it, so a missing
	 * FileName extra fails at startup.
	 */
	String[] fileNames;
	DisplayImageOptions displayOptions;
	Handler handler = new Handler();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Overwritten by every page decoded from disk, including neighbour pages the pager builds
	 * ahead of time, so it need not belong to the visible page.
	 */
	private Bitmap currentBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewimg);

		if (Build.VERSION.SDK_INT >= 19) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		guid = getIntent().getStringExtra("Guid");
		localPath = getIntent().getStringExtra("LocalPath");
		// Without the extra it stays null; later code tests it with TextUtils.isEmpty, which
		// accepts null.
		if (getIntent().hasExtra("LocalPathSecond"))
			localPathSecond = getIntent().getStringExtra("LocalPathSecond");
		fileNames = getIntent().getStringArrayExtra("FileName");

		pageText = (TextView) findViewById(R.id.page_text);
		viewPager = (ViewPager) findViewById(R.id.view_pager);

		ImagePagerAdapter adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		// The listener is attached after this call, so onPageSelected does not fire for the
		// starting page and the counter is set by hand below; ImageIndex 2 with five files shows
		// "3/5".
		viewPager.setCurrentItem(getIntent().getIntExtra("ImageIndex", 0));
		viewPager.setOnPageChangeListener(this);

		pageText.setText((getIntent().getIntExtra("ImageIndex", 0) + 1) + "/"
				+ fileNames.length);
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving decoded image memory;
		// images are cached both in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.image_error)
				.showImageOnFail(R.mipmap.image_no).cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型//
				.build();
	}

	/**
	 * Inflates a fresh page for every position; nothing is recycled between pages.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the page view returned by instantiateItem, so it can be removed directly.
			container.removeView((View) object);

		}

		@Override
		public int getCount() {
			return fileNames.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(ViewIMGAty.this).inflate(
					R.layout.zoomimg, null);
			final ZoomImageView zoomImageView = (ZoomImageView) view
					.findViewById(R.id.zoom_image_view);
			final TextView txtRead = (TextView) view.findViewById(R.id.txtRead);
			final ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.loading);

			// Entries containing this handler query are treated as complete URLs and passed to
			// ImageLoader unchanged.
			if (fileNames[position].indexOf("rptdl.ashx?") != -1) {
				txtRead.setVisibility(View.GONE);
				imageLoader.displayImage(fileNames[position], zoomImageView,
						displayOptions, new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The spinner is shown on start and hidden on completion or
								// failure; a cancelled load leaves it as it was.
								progressBar
										.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								progressBar
										.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								progressBar
										.setVisibility(View.VISIBLE);
							}
						});
			} else {
				// A name with an extension that IsImage rejects reaches this branch; only names
				// containing "pdf" get any content, and other file types leave the image view
				// empty.
				if (fileNames[position].contains(".")
						&& !SFBitMapUtil.IsImage(fileNames[position])) {
					// 非图片文件只处理pdf
					if (fileNames[position].contains("pdf")) {
						txtRead.setVisibility(View.VISIBLE);
						txtRead.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The PDF is cached as CacheData + name and downloaded only when
								// that file is absent. Both paths then open it with ACTION_VIEW, as
								// a content URI of the app's FileProvider that the viewer may read.
								// If no app handles PDFs, the tap does nothing.
								if (!new File(Constant.CacheData
										+ fileNames[position]).exists()) {
									// With guid "g1" and name "a.pdf" this gives BodyCheck_URL +
									// "?act=down&guid=g1&sFile=a.pdf".
									String url = Constant.BodyCheck_URL
											+ "?act=down&guid=" + guid + "&sFile="
											+ fileNames[position];
									// The download is stored under CacheData with the same name,
									// so a later tap finds the file and takes the direct-open
									// branch.
									SFAccessQueue.getInstance().setOnGetFile(
											ViewIMGAty.this, Constant.CacheData,
											fileNames[position], url, true, true,
											new ISFDataListener<Object>() {
												@Override
												public void onFailure(int id,
														String description) {
													Toast.makeText(
															ViewIMGAty.this,
															description,
															Toast.LENGTH_SHORT)
															.show();
												}

												@Override
												public void onSuccess(Object obj) {
													Uri path = FileProviderAPI24.getUriForFile(
															ViewIMGAty.this, new File(Constant.CacheData
																	+ fileNames[position]), getPackageName());
													Intent pdfIntent = new Intent(
															Intent.ACTION_VIEW);
													pdfIntent
															.setDataAndType(path,
																	"application/pdf");
													// setFlags replaces all flags; the read grant lets
													// the viewer open the content URI.
													pdfIntent
															.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
													try {
														startActivity(pdfIntent);
													} catch (ActivityNotFoundException e) {
													}
												}
											});
								} else {
									Uri path = FileProviderAPI24.getUriForFile(ViewIMGAty.this,
											new File(Constant.CacheData + fileNames[position]), getPackageName());
									Intent pdfIntent = new Intent(
											Intent.ACTION_VIEW);
									pdfIntent.setDataAndType(path,
											"application/pdf");
									pdfIntent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
									try {
										startActivity(pdfIntent);
									} catch (ActivityNotFoundException e) {

									} catch (Exception e) {
										e.getMessage();
									}
								}
							}
						});
						// The PDF itself is never rendered here; the page only shows a placeholder
						// image from assets.
						Bitmap pdfBitmap = SFBitMapUtil.getImageFromAssetsFile(
								getBaseContext(), "img_pdf.jpg");
						zoomImageView.setImageBitmap(pdfBitmap);
					}

				} else {

					txtRead.setVisibility(View.GONE);
					// With localPath L and name "x.jpg" the requested URL is L +
					// "?id=x.jpg&type=image".
					if (localPath.contains("http")) {
						imageLoader.displayImage(localPath + "?id="
								+ fileNames[position] + "&type=image",
								zoomImageView, displayOptions,
								new ImageLoadingListener() {
									@Override
									public void onLoadingCancelled(
											String imageUri, View view) {
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										progressBar
												.setVisibility(View.GONE);
									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
										progressBar
												.setVisibility(View.GONE);
									}

									@Override
									public void onLoadingStarted(
											String imageUri, View view) {
										progressBar
												.setVisibility(View.VISIBLE);
									}
								});
					} else {
						// A name with "/" is used as a full path; if no file exists there, the
						// page stays without an image and no download is attempted.
						if (fileNames[position].contains("/")) {
							if (new File(fileNames[position]).exists()) {
								// A null decode falls back to the image_no.png asset, so the view
								// always gets a bitmap here.
								currentBitmap = SFBitMapUtil.GetSafeBitmap(
										fileNames[position], 640000);
								if (currentBitmap == null)
									currentBitmap = SFBitMapUtil
											.getImageFromAssetsFile(
													getBaseContext(),
													"image_no.png");
								zoomImageView.setImageBitmap(currentBitmap);
							}
						} else {
							// A bare name with an extension is looked for under localPath, then
							// under localPathSecond, and downloaded only if neither copy exists.
							if (fileNames[position].contains(".")) {
								File file = new File(localPath
										+ fileNames[position]);
								if (file.exists()) {
									currentBitmap = SFBitMapUtil
											.GetSafeBitmap(localPath
													+ fileNames[position],
													640000);
									if (currentBitmap == null)
										currentBitmap = SFBitMapUtil
												.getImageFromAssetsFile(
														getBaseContext(),
														"image_no.png");
									zoomImageView.setImageBitmap(currentBitmap);
								} else {
									// Starts as the localPath file already known to be missing, so
									// with no second path the code always falls through to the
									// download.
									File fileSecond = new File(localPath
											+ fileNames[position]);
									if (!TextUtils.isEmpty(localPathSecond)) {
										fileSecond = new File(localPathSecond
												+ fileNames[position]);
									}
									if (!fileSecond.exists()) {
										progressBar
												.setVisibility(View.VISIBLE);
										SFAccessQueue
												.getInstance()
												.setOnGetBodyCheck(
														ViewIMGAty.this,
														"image",
														guid,
														fileNames[position],
														true,
														true,
														new ISFDataListener() {
															// Not an interface method; onSuccess casts its
															// result and calls it. A null bitmap shows the
															// placeholder; a real one is saved as JPEG under
															// "Image/" and then shown.
															public void setBitmap(
																	Bitmap responeData) {
																if (responeData == null) {
																	zoomImageView
																			.setImageBitmap(SFBitMapUtil
																					.getImageFromAssetsFile(
																							getBaseContext(),
																							"image_no.png"));
																} else {
																	try {
																		if (!TextUtils
																				.isEmpty(fileNames[position])) {
																			SFBitMapUtil
																					.savaCacheBitmap(
																							fileNames[position],
																							Bitmap.CompressFormat.JPEG,
																							responeData,
																							"Image/");
																		}
																	} catch (IOException e1) {
																		// A failed save is only logged; the downloaded image
																		// is still displayed.
																		e1.printStackTrace();
																	}
																	zoomImageView
																			.setImageBitmap(responeData);

																}
																progressBar
																		.setVisibility(View.GONE);
															}

															public void onFailure(
																	int id,
																	String description) {
																// On failure only the spinner is hidden; the page
																// keeps no image rather than the placeholder.
																progressBar
																		.setVisibility(View.GONE);
															}

															@Override
															public void onSuccess(
																	Object obj) {
																setBitmap((Bitmap) obj);
															}
														});
									} else {
										// Reached only when localPathSecond is non-empty, because
										// otherwise fileSecond is the missing localPath file and
										// the download branch runs.
										currentBitmap = SFBitMapUtil
												.GetSafeBitmap(localPathSecond
														+ fileNames[position],
														640000);
										if (currentBitmap == null) {
											currentBitmap = SFBitMapUtil
													.getImageFromAssetsFile(
															getBaseContext(),
															"image_no.png");
										}
										zoomImageView
												.setImageBitmap(currentBitmap);
									}
								}
							} else {
								// A name with neither "." nor "/" is treated as an image id and
								// fetched as png through the queue.
								progressBar
										.setVisibility(View.VISIBLE);
								SFAccessQueue.getInstance().setOnGetImage(
										ViewIMGAty.this, "image",
										fileNames[position], "png", true, true,
										new ISFDataListener() {
											public void setBitmap(
													Bitmap responeData) {
												if (responeData != null) {
													zoomImageView
															.setImageBitmap(responeData);
												} else {
													// 默认图片
													zoomImageView
															.setImageBitmap(SFBitMapUtil
																	.getImageFromAssetsFile(
																			getBaseContext(),
																			"image_no.png"));
												}
												progressBar
														.setVisibility(View.GONE);
											}

											@Override
											public void onFailure(int id,
													String description) {
												progressBar
														.setVisibility(View.GONE);
											}

											@Override
											public void onSuccess(Object obj) {
												setBitmap((Bitmap) obj);
											}
										});
							}
						}
					}
				}
			}
			// The page view is both added to the container and returned, which is what
			// isViewFromObject compares by identity.
			container.addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	// 标题赋值
	@Override
	public void onPageSelected(int position) {
		// position is zero-based, so the first page reads "1/total".
		this.pageText.setText((position + 1) + "/" + fileNames.length);
	}

	/**
	 * Required by the listener interface; scrolling needs no handling here.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
