/*
 * Plays an animated GIF in a custom view using the platform Movie decoder. A setter stores the
 * target size, an optional type flag and a stream, then init decodes the whole stream once, closes
 * it and asks for layout. onMeasure reports exactly the stored size. onDraw picks the frame from
 * elapsed uptime modulo the GIF duration, scales it to the stored size and invalidates itself, so
 * drawing repeats on every frame while a movie is loaded.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends View {
   /**
    * Stream handed over by a setter; init reads it fully and closes it, so it cannot be decoded
    * twice.
    */
   private InputStream mInputStream;
   private Movie mMovie;
   private int mWidth;
   private int mHeight;
   /**
    * Uptime of the first draw in milliseconds; 0 means the animation clock has not started.
    */
   private long mStart;
   /**
    * 0 scales the movie to the full stored size; any other value also divides the height scale by
    * 7.
    */
   private int typeAds;
   private Context mContext;
   private float wScale;
   private float hScale;

   public GifImageView(Context context) {
      super(context);
      this.mContext = context;
   }

   public GifImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.mContext = context;
      if (attrs.getAttributeCount() > 1 && "background".equals(attrs.getAttributeName(1))) {
         // The attribute at index 1 is read by position, as a resource id or 0 for a colour; the
         // id is not kept.
         int valueId = attrs.getAttributeResourceValue(1, 0);
      }

   }

   private void init() {
      this.setFocusable(true);
      InputStream inputStream = this.mInputStream;
      Movie movie;
      try {
         // decodeStream returns null for data it cannot decode, and onDraw then draws nothing.
         movie = Movie.decodeStream(inputStream);
      } finally {
         // The stream is closed even if decoding throws; a later init needs a new stream from a
         // setter.
         try {
            if (inputStream != null) inputStream.close();
         } catch (IOException ignored) {
         }
      }
      this.mMovie = movie;
      // Asks for a new layout pass so onMeasure reports the size stored by the setter.
      this.requestLayout();
   }

   public static InputStream readAssetsFileToStream(String fileName, Context context) {
      AssetManager assetManager = context.getAssets();
      InputStream fileInputStream;
      try {
         // Any failure to open the asset is swallowed and turned into a null result.
         fileInputStream = assetManager.open(fileName);
      } catch (Exception e) {
         fileInputStream = null;
      }

      // A failed open gives null.
      return fileInputStream == null ? null : new BufferedInputStream(fileInputStream);
   }

   protected void onDraw(Canvas canvas) {
      long now = SystemClock.uptimeMillis();
      if(this.mStart == 0L) {
         this.mStart = now;
      }

      if(this.mMovie != null) {
         int duration = this.mMovie.duration();
         if(duration == 0) {
            duration = 1000;
         }

         // A zero duration is replaced by 1000 ms above, so this modulo never divides by zero.
         // Example: 2500 ms after the first draw with a 1000 ms GIF, frame time 500 is shown.
         int relTime = (int)((now - this.mStart) % duration);
         this.mMovie.setTime(relTime);
         if(this.typeAds == 0) {
            // Example: stored 300x150 and a 100x50 movie give scales 3 and 3; with a non-zero type
            // the height scale becomes 3/7, about 0.43.
            this.wScale = (float)this.mWidth / this.mMovie.width();
            this.hScale = (float)this.mHeight / this.mMovie.height();
         } else {
            this.wScale = (float)this.mWidth / this.mMovie.width();
            this.hScale = (float)this.mHeight / this.mMovie.height();
            this.hScale /= 7.0F;
         }

         canvas.scale(this.wScale, this.hScale);
         this.mMovie.draw(canvas, 0.0F, 0.0F);
         // Invalidating from inside onDraw schedules the next draw, which drives the animation.
         this.invalidate();
      }

   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The measure specs are ignored; before any setter runs the view measures 0x0.
      this.setMeasuredDimension(this.mWidth, this.mHeight);
   }

   public void setGifImageResource(int id, int wid, int hi) {
      this.mWidth = wid;
      this.mHeight = hi;
      // openRawResource throws Resources.NotFoundException for an unknown id; typeAds keeps its
      // earlier value here.
      this.mInputStream = this.mContext.getResources().openRawResource(id);
      this.init();
   }

   public void setGifImageResource(InputStream is, int wid, int hi, int type) {
      this.mWidth = wid;
      this.mHeight = hi;
      this.typeAds = type;
      this.mInputStream = is;
      this.init();
   }

   public void setGifImageUri(Uri uri) {
      try {
         // If the file is missing only a log line is written, and the stream and movie keep their
         // earlier values.
         this.mInputStream = this.mContext.getContentResolver().openInputStream(uri);
         this.init();
      } catch (FileNotFoundException e) {
         Log.e("GIfImageView", "File not found");
      }

   }
}
