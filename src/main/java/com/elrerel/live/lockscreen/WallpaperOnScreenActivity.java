/*
 * Shows the bundled wallpapers in a swipeable pager that opens at the index passed in the POSITION
 * extra, and lets the user hand the current page's image to another app through a "Set as..."
 * chooser. onCreate wires the pager, its adapter and the two buttons. The pager's current item is
 * the only link between what is on screen and which entry of wallpaper is offered. The static
 * adapter loads each page's drawable with Glide, and decodes the raw resource itself if that load
 * fails.
 */
package com.elrerel.live.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elrerel.live.lockscreen.saveuriImage.Wallpaper;

public class WallpaperOnScreenActivity extends AdChamberActivity {
	
	private ViewPager mpager;
	private WallPaperPagerAdapter pagerAdapter;
	/**
	 * Array order is page order; the pager position indexes straight into it.
	 */
	public static final int wallpaper[] = {R.drawable.wallpaper_1,R.drawable.wallpaper_2,R.drawable.wallpaper_3,
											R.drawable.wallpaper_4,R.drawable.wallpaper_5,R.drawable.wallpaper_6,
											R.drawable.wallpaper_7,R.drawable.wallpaper_8,R.drawable.wallpaper_9
											,R.drawable.wallpaper_10};
	/**
	 * Starting page taken from the POSITION extra, 0 when the extra is absent; ViewPager clamps it
	 * into 0..wallpaper.length-1 when it is set as the current item.
	 */
	private int imagePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper);
		
		inIt();
		permanentShowAd();
		
		final Button wallpaperButton=(Button) findViewById(R.id.image_wallpaper);
		ImageButton backButton=(ImageButton) findViewById(R.id.back_btn);
		
		Intent intent = getIntent();
		
		imagePosition = intent.getIntExtra("POSITION", 0);
		
		
		mpager=(ViewPager) findViewById(R.id.viewPager);
		
		pagerAdapter=new WallPaperPagerAdapter(this);
		
		mpager.setAdapter(pagerAdapter);
		
		// Set before the listener is added, so jumping to the starting page does not count as a
		// page selection and does not call shouldShowAd.
		mpager.setCurrentItem(imagePosition);
		mpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				shouldShowAd();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		wallpaperButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{	
				
				// The current pager item picks the drawable id, e.g. item 3 gives wallpaper_4;
				// when getSavedUri returns null no chooser is launched.
				Uri uri=Wallpaper.getSavedUri(WallpaperOnScreenActivity.this,wallpaper[mpager.getCurrentItem()]);
			    if(uri!=null)
			    {
				    try
				    {
					    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.setDataAndType(uri, "image/*");
					    // Lets the app picked in the chooser read the uri it receives.
					    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					    intent.putExtra("mimeType", "image/*");
					    startActivity(Intent.createChooser(intent, "Set as..."));
				    } 
				    catch (Exception err) 
				    {
					
				    }
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
	}
	
	@Override
	Activity getmyactivity() 
	{
		return this;
	}


	/**
	 * Pager over the fixed wallpaper array; each page is an inflated pager_row whose root must be
	 * a RelativeLayout, because destroyItem's cast relies on it.
	 */
	public static class WallPaperPagerAdapter extends PagerAdapter
	{
		
		private Context mContext;

		public WallPaperPagerAdapter(Context context) 
		{
		    mContext = context;
		    
		}
		
		public void reset()
		{
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
		    // The page count follows the array length, so adding a drawable to wallpaper adds a
		    // page with no other change here.
		    return wallpaper.length;
		    
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
		    return view == object;
		    
		}

		/**
		 * Returns the inflated page itself as the key object, which is why isViewFromObject can
		 * compare by identity and destroyItem can remove the object directly.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
		    View view = LayoutInflater.from(mContext).inflate(R.layout.pager_row, container, false);
		    
		    final ImageView wallImage=(ImageView) view.findViewById(R.id.wall);
		    
		    Glide.with(mContext).fromResource().asBitmap().load(wallpaper[position]).into(new SimpleTarget<Bitmap>() 
		    {
		    	@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) 
		    	{
		    		wallImage.setImageBitmap(bitmap);
				}
		    	
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) 
				{
					super.onLoadFailed(e, errorDrawable);
					
					// Fallback when Glide reports a failure: the same resource id is decoded
					// straight from its raw stream with BitmapFactory.
					wallImage.setImageBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(wallpaper[position])));
				}
			});
		    // The adapter must add the page to the container here; ViewPager does not add the
		    // returned object itself.
		    container.addView(view);
		    return view;
		    
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
		    container.removeView((RelativeLayout) object);
		    
		}
	    
	    
	}

}
