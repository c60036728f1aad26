/*
 * Shows an in-house banner ad as an overlay on the current Unity activity, and acts as a dialog
 * fragment whose lifecycle drives an optional video player and back-key reporting. ShowBannerAds
 * runs on the UI thread. It attaches the overlay layout, binds the shared static image views and
 * routes taps on either view to the callback's OnClickBannerAds. For a link containing "http" it
 * fetches the bitmap through DownloadImage, which hands it back through setImage. Otherwise it
 * treats the link as a local file and decodes it directly, as a GIF or as a plain bitmap. The
 * callback defaults to the InHouseAdsPlugin singleton the first time it is needed.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class InHouseBannerActivity extends DialogFragment implements View.OnClickListener {
    /**
     * Receives banner clicks and back-key events. It is static, so one callback serves every
     * instance, and getAmaActionCallback fills it when it is still null.
     */
    public static AmaActionCallback amaActionCallback;

    /**
     * Static, so onCreate, onViewCreated and onActivityCreated of any instance overwrite the same
     * bundle, and the last call wins.
     */
    static private Bundle savedInstanceState = null;

    private static String closestatus = "";
    private static String videoLink = "";
    private static String imageLink = "";
    private static String iconLink = "";
    private static String storeLink = "";
    private static String badgeType = "";
    private static String showAdsType = "";

    /**
     * Bound by ShowBannerAds. setImage writes into this view, so a DownloadImage result that
     * arrives before ShowBannerAds has run has nowhere to go.
     */
    static ImageView bannerImageView; //image
    private static GifImageView bannerGifImageView; //gif image

    private float timeDelayButtonClose = 0f;

    private int _top;
    private int _bottom;
    private int _left;
    private int _right;

    private SimpleExoPlayer player;
    private Window mDialogWindow;
    private FrameLayout bannerLayout;
    private View view = null;
    long currentPos = 0 ;
    Context mContext;
    /**
     * Lazily falls back to the plugin singleton, which works because InHouseAdsPlugin is
     * assignable to AmaActionCallback. A callback set earlier by outside code is kept.
     */
    static public AmaActionCallback getAmaActionCallback(){
        if (amaActionCallback == null) {
            amaActionCallback = InHouseAdsPlugin.getInstance();
        }

        return amaActionCallback;
    }

    /**
     * A plain substring test anywhere in the path. "a.gif" and "a.gif.png" both count as GIF,
     * while "a.GIF" does not.
     */
    static public boolean accept(String file)
    {
        if(file.contains(".gif") == true)
        {
            return true;
        }
        return false;
    }

    /**
     * Each call builds a new fragment and stores num in its arguments bundle.
     */
    public static InHouseBannerActivity getInstance(int num) {
        InHouseBannerActivity frag = new InHouseBannerActivity();
        Bundle args = new Bundle();
        args.putInt("num", num);
        frag.setArguments(args);
        return frag;
    }
    /**
     * The type argument is not used. A null drawable, as returned by a failed download, still
     * makes the view visible, just with no image.
     */
    static private void setImage(Drawable image, String type){
        bannerImageView.setImageDrawable(image);
        bannerImageView.setVisibility(View.VISIBLE);
    }
    public  void OnClickStore(){
        getAmaActionCallback().OnClickBannerAds();
    }
    public void ShowBannerAds(String finalImageLink) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        // View creation and changes must happen on the UI thread, and the Unity activity may call
        // this method from another thread.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout contentView = currentActivity.findViewById(android.R.id.content);
                // With a non-null root, inflate attaches the overlay to the content frame and
                // returns that frame, so the lookups below search the whole content tree.
                view = View.inflate(currentActivity, R.layout.overlay_layout, contentView);

                bannerGifImageView = view.findViewById(R.id.banner);
                bannerImageView = view.findViewById(R.id.bannerImageView);

                bannerImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        OnClickStore();
                    }
                });
                bannerGifImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        OnClickStore();
                    }
                });
                // Both views start hidden, and at most one is made visible later, depending on
                // where the image comes from and what type it is.
                bannerImageView.setVisibility(View.INVISIBLE);
                bannerGifImageView.setVisibility(View.INVISIBLE);


                imageLink = finalImageLink;
                //set image
                DisplayMetrics m = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(m);
                int screenheight = m.heightPixels;
                int screenwidth = m.widthPixels;
                // A link of five characters or fewer is ignored, which leaves both views hidden.
                if(imageLink.length() > 5)
                {
                    if(imageLink.contains("http") == true)
                    {
                        // The download runs off the UI thread. Its result reaches bannerImageView
                        // through onPostExecute, so remote images always show as static bitmaps,
                        // even GIFs.
                        new DownloadImage().execute(imageLink, "banner");
                    }
                    else
                    {
                        try {
                            // Opening and closing the file checks that it exists and can be read.
                            // A missing file throws here and drops straight to the log in the
                            // catch block.
                            new FileInputStream(new File(imageLink)).close();
                            if(accept(imageLink) == true)
                            {
                                bannerGifImageView.setVisibility(View.VISIBLE);
                                InputStream cpInputStream = new FileInputStream(imageLink);
                                // The GIF view receives the screen size in pixels from the display
                                // metrics read above. The stream is closed right after the call
                                // returns.
                                bannerGifImageView.setGifImageResource(cpInputStream, screenwidth, screenheight, 1);
                                cpInputStream.close();
                            }
                            else
                            {
                                bannerImageView.setVisibility(View.VISIBLE);
                                Bitmap bitmap = BitmapFactory.decodeFile(imageLink);
                                bannerImageView.setImageBitmap(bitmap);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.w("Cpro", "Cpro Loading Image:" + e.getMessage());
                        }
                    }
                }
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is not attached to the container here, because the dialog framework adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.banner_ads_layout, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(player != null){
            player.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a player exists, it resumes playback from currentPos.
        if(player != null) {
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
        // Every stop, including one caused by leaving the app, is reported to the callback as a
        // back key.
        getAmaActionCallback().OnBackKey();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog without a title bar, using the Holo light dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        this.savedInstanceState = savedInstanceState;

    }


    /**
     * Params are the link followed by a type tag. doInBackground fetches and decodes the image,
     * and onPostExecute passes it to the static setImage on the UI thread.
     */
    public static class DownloadImage extends AsyncTask<String, Integer, Drawable> {
        private String type = "";
        @Override
        protected Drawable doInBackground(String... param) {
            return downloadImage(param[0], param[1]);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            setImage(result, this.type);
        }

        private Drawable downloadImage(String link, String type) {

            BufferedInputStream bufferStream=null;
            // The type is stored on the background thread and read later in onPostExecute.
            this.type = type;
            // Exceptions from the network, opening or decoding are caught below, giving a null
            // result; the stream is closed either way.
            try (InputStream inputStream = new URL(link).openStream()) {
                bufferStream=new BufferedInputStream(inputStream);
                Bitmap bitmap=BitmapFactory.decodeStream(bufferStream);

                if(inputStream!=null)
                    inputStream.close();
                if(bufferStream!=null)
                    bufferStream.close();
                // decodeStream returns null for data it cannot decode, so the drawable can wrap a
                // null bitmap without any exception being thrown.
                return new BitmapDrawable(bitmap);
            } catch (Exception e) {
                Log.e("Error reading file", e.toString());
            }
            return null;
        }
    }
}
