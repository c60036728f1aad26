package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        imagePath = image.getPath();
        InHouseAdsPlugin.getInstance().adsTypeCurrent = InHouseAdsPlugin.AdsType.IntertitialAds;
    }

    @Test
    public void imageVariantShowsImageBadgeCloseAndInfo() {
        // store;video;image;icon;close;margin;loading;loop;badge;bannerAtEnd;timeClose;install;date;type;campaign;name
        String data = "market://details?id=com.publisher.puzzle;;" + imagePath
                + ";;top;0,0,0,0;cached;none;new;false;0;0;2026-01-12;0;puzzle-world;Puzzle Quest;";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InHouseVideoActivity.class).putExtra("data", data);
        InHouseVideoActivity activity = Robolectric.buildActivity(InHouseVideoActivity.class, intent).setup().get();

        ImageView image = activity.findViewById(R.id.backgroundImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(shown);
        assertEquals(180, shown.getWidth());
        assertEquals(320, shown.getHeight());

        View badge = activity.findViewById(R.id.tagType);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.drawable.type2, shadowOf(badge.getBackground()).getCreatedFromResId());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCloseTop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonCloseBottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.InfoAdNetworkBottom).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.InfoAdNetworkTop).getVisibility());
    }
}
