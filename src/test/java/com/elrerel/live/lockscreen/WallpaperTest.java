/*
 * Checks WallpaperOnScreenActivity. It must open its ViewPager at the position given in the
 * intent, and its pages must receive their wallpapers through Glide. The set-as button must save
 * the current wallpaper to a file and offer it to other apps through a chooser, with a content uri
 * from the app's provider. Glide is torn down after each test so its static instance does not
 * carry from one test to the next.
 */
package com.elrerel.live.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private static WallpaperOnScreenActivity open(int position) {
		// The page comes in the POSITION extra; setup runs the full activity start so that the
		// pager exists.
		return Robolectric.buildActivity(WallpaperOnScreenActivity.class, new Intent().putExtra("POSITION", position)).setup().get();
	}

	@After
	public void resetGlide() {
		// Clears Glide's static instance so the next test's activity sets it up again.
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
	}

	@Test
	public void galleryOpensAtThePositionAndEachPageGetsItsWallpaper() throws Exception {
		ViewPager pager = (ViewPager) open(4).findViewById(R.id.viewPager);
		assertEquals(4, pager.getCurrentItem());
		// Pixel (5, 5) of the decoded wallpaper_5 identifies that image. Position n shows
		// wallpaper_(n+1): 4 gives wallpaper_5 here, and 1 gives wallpaper_2 below.
		int wallpaper5 = BitmapFactory.decodeResource(Host.app().getResources(), R.drawable.wallpaper_5).getPixel(5, 5);

		boolean shown = false;
		// Glide decodes off the main thread, so each round both idles the looper and sleeps. Up to
		// 250 rounds of 20 ms, about 5 seconds, run until some page shows the image.
		for (int wait = 0; wait < 250 && !shown; wait++) {
			Host.idle(20);
			Thread.sleep(20);
			for (int i = 0; i < pager.getChildCount(); i++) {
				// Every page the pager holds is checked, and a match on any of them is enough,
				// since neighbouring pages are kept as children too.
				ImageView wall = (ImageView) ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.wall);
				shown |= wall.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) wall.getDrawable()).getBitmap().getPixel(5, 5) == wallpaper5;
			}
		}
		assertTrue(shown);
	}

	@Test
	public void setAsSavesThePageAndOffersItsUriAndBackCloses() {
		WallpaperOnScreenActivity gallery = open(1);
		// API 24 is the first to refuse file uris, so it gets the provider's uri as well.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 24 only for the click and restored in finally, so later tests see
		// the real value even if the click throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
		try {
			gallery.findViewById(R.id.image_wallpaper).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}

		// The saved copy is named file_ plus the drawable's resource id plus .jpg, in the app's
		// external image folder; position 1 gives wallpaper_2's id.
		File saved = new File(gallery.getExternalFilesDir("image"), "file_" + R.drawable.wallpaper_2 + ".jpg");
		assertTrue(saved.length() > 0);
		// The chooser wraps an ATTACH_DATA intent for an image, with read access granted on a
		// content uri from the app's provider.
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
		assertEquals("image/*", attach.getType());
		assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = attach.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("com.elrerel.live.lockscreen.provider", uri.getAuthority());

		gallery.findViewById(R.id.back_btn).performClick();
		// The back button finishes the activity.
		assertTrue(gallery.isFinishing());
	}
}
