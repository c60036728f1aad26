/*
 * Shows a full-screen banner ad. onCreate calls ShowBannerFullAds, which inflates the layout into
 * the content view and routes taps on either image view to the callback's OnClickBannerFullAds.
 * The close button goes to onBackPressed. The method then reads a ';'-separated "data" extra to
 * choose the image source. A link containing "http" is fetched by DownloadImage and shown through
 * the static setImage; any other link is read as a local file and shown either as a GIF or as a
 * decoded bitmap. The link fields and image views are static, so they outlive a single instance,
 * and setImage updates whichever views were inflated last.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class InHouseBannerFullActivity extends Activity implements OnClickListener{
    private Button buttonClose;
    private float timeDelayButtonClose = 0;
    private View view = null;
    private Window mDialogWindow;
    private FrameLayout bannerLayout;
    private int _top, _bottom, _right, _left;
    Context mContext;
    private static ImageView bannerImageView;  
    private static GifImageView bannerGifImageView;
    private static Bundle savedInstanceState;
    private static String storeLink = "", videoLink = "", iconLink = "",closestatus = "", showAdsType="", badgeType = "", imageLink="";
    public static AmaActionCallback amaActionCallback;
    private SimpleExoPlayer player;
    long currentPos = 0;
    
    /**
     * When nothing has been assigned to the public static field, this falls back to
     * InHouseAdsPlugin.getInstance(). A callback assigned before the first call takes precedence
     * and is kept.
     */
    public static AmaActionCallback getAmaActionCallback() {
		if (amaActionCallback == null) {
			amaActionCallback = InHouseAdsPlugin.getInstance();
		}

		return amaActionCallback;
	}
	
	/**
	 * This is only a case-sensitive substring test, so "a.gif.png" counts as a GIF but "a.GIF"
	 * does not. The path must be non-null, or contains throws.
	 */
	public static boolean accept( String path ) {
        if( path.contains( ".gif" )) {
            return true;
        }
        return false;
    }
    public void OnClickStore() {
		
		getAmaActionCallback().OnClickBannerFullAds();
		
    }
    /**
     * Closing goes through onBackPressed, which by default finishes the activity; any exception it
     * throws is dropped.
     */
    public void OnCloseUI() {
        try {
            onBackPressed();
        } catch (Exception ignored) {}
    }

    public void ShowBannerFullAds(){
        final Activity currentActivity = this;
        // View inflation and listener setup run on this activity's UI thread, after onCreate.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout root = currentActivity.findViewById(android.R.id.content);
                LayoutInflater inflater = LayoutInflater.from(currentActivity);
                // Inflating with the root as parent attaches the layout to this activity's content
                // view, so closing the activity takes the banner away, and returns the root, so
                // later lookups search the whole content tree.
                view = inflater.inflate(R.layout.banner_full_layout,root);
                
                bannerGifImageView = view.findViewById(R.id.bannerFull);
                bannerImageView = view.findViewById(R.id.bannerFullImageView);
                bannerImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						OnClickStore();
						
					}
				});
                
                bannerGifImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						OnClickStore();
						
					}
				});

                buttonClose = view.findViewById(R.id.buttonClose);
                buttonClose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnCloseUI();
                    }
                });

                // Both views start hidden, and only a branch that loads an image makes one
                // visible. If no link is usable, both image views stay hidden.
                bannerImageView.setVisibility(View.INVISIBLE);
                bannerGifImageView.setVisibility(View.INVISIBLE);
                // This tests the static savedInstanceState field, not the Bundle that onCreate
                // receives.
                if (savedInstanceState == null) {
                    final Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        String dataString = extras.getString("data");
                        if (dataString != null && dataString.length()>0) {
                            // For example, "s;v;img.png;i;1;a;b;c;d;e;f;g" splits into twelve
                            // fields, giving storeLink "s", imageLink "img.png" and closestatus
                            // "1". split drops trailing empty strings, so empty fields at the end
                            // do not count toward the twelve.
                            String[] data = dataString.split(";");
                            // The string needs at least twelve ';'-separated fields even though
                            // only the first five are read; a shorter string leaves every link
                            // field unchanged.
                            if (data != null && data.length>11) {
                                storeLink = data[0];
                                videoLink = data[1];
                                imageLink = data[2];
                                iconLink = data[3];
                                closestatus = data[4];
                            }
                        }
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int height = displayMetrics.heightPixels;
                        int width = displayMetrics.widthPixels;

                        // Because the link fields are static, a short or missing data string
                        // leaves the imageLink from an earlier launch in place, and that link is
                        // loaded again. Links of five characters or fewer are skipped entirely.
                        if (imageLink.length()>5) {
                            // A link containing "http" anywhere, https included, is downloaded;
                            // anything else is treated as a local file path.
                            if (imageLink.contains("http")) {
                                new DownloadImage().execute(imageLink, "banner");
                            } else {
                                try {
                                    // throws if the local file is missing
                                    new FileInputStream(new File(imageLink)).close();
                                    if (accept(imageLink)) {
                                        bannerGifImageView.setVisibility(View.VISIBLE);
                                        InputStream inputStream = new FileInputStream(imageLink);
                                        // The GIF is sized to the full display in pixels, measured
                                        // from this activity's default display.
                                        bannerGifImageView.setGifImageResource(inputStream, width, height, 1);
                                        inputStream.close();
                                    } else {
                                        bannerImageView.setVisibility(View.VISIBLE);
                                        // decodeFile returns null for a file it cannot decode, so
                                        // the view becomes visible but shows nothing.
                                        Bitmap bitmap = BitmapFactory.decodeFile(imageLink);
                                        bannerImageView.setImageBitmap(bitmap);
                                    }
                                } catch (Exception e) {
                                    // This catches a missing file and any error while reading the
                                    // GIF stream. A view that was made visible before the failure
                                    // stays visible.
                                    Log.w("Cpro", "Cpro Loading Image:" + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ShowBannerFullAds();
    }
    /**
     * Static so it holds no reference to the activity; the downloaded drawable is handed to the
     * static setImage, which shows it in the banner image view.
     */
    public static class DownloadImage extends AsyncTask<String, Integer, Drawable> {
        private String type = "";
        /**
         * The type is stored on the task so onPostExecute can pass it on. An exception while
         * opening or decoding yields a null drawable, which setImage still applies to the view.
         */
        private Drawable downloadImage(String urlString, String type){
            Drawable drawable;
            this.type = type;
            try (InputStream is = new URL(urlString).openStream()) {
                BufferedInputStream bis = new BufferedInputStream(is);
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                if (is != null) is.close();
                if (bis != null) bis.close();
                drawable = new BitmapDrawable(bitmap);
            } catch (Exception theException) {
                Log.e("Error reading file", theException.toString());
                drawable = null;
            }
            return drawable;
        }
        @Override
        protected Drawable doInBackground(String... params) {
            // params must hold the URL first and the type second; the one caller passes both.
            return downloadImage(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // This runs on the UI thread, so it can update the static view, even if the activity
            // that started the task has since closed.
            setImage(result, type);
        }
    }
    /**
     * The result goes into the static bannerImageView, so it lands in the banner inflated most
     * recently, whichever instance started the download.
     */
    private static void setImage(Drawable drawable, String type) {
        bannerImageView.setImageDrawable(drawable);
        bannerImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released only when it has been set; otherwise destroy does nothing extra.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a player exists, playback resumes from the saved currentPos rather than from the
        // start.
        if (player != null) {
            player.setPlayWhenReady(true);
            player.seekTo(currentPos);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Every stop reports OnBackKey to the callback: the one after the close button and also
        // one caused by another screen coming to the front.
        getAmaActionCallback().OnBackKey();
        
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
