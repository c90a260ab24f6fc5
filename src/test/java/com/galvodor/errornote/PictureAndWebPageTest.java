/*
 * Checks two display screens under Robolectric: Demo3 shows the bitmap held by the shared
 * Container singleton, and WebViewActity loads the URL passed in its "data" extra.
 */
package com.galvodor.errornote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galvodor.errornote.util.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureAndWebPageTest {

    @Test
    public void demo3ShowsTheCurrentPictureAndWebViewLoadsTheDataUrl() {
        // Container is a shared singleton, so it is cleared first; with no bitmap, Demo3 is
        // expected to finish at once.
        Container.getInstance().setBitmap(null);
        assertTrue(Robolectric.setupActivity(Demo3.class).isFinishing());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Container.getInstance().setBitmap(picture);
        Demo3 demo = Robolectric.setupActivity(Demo3.class);
        ImageView image = demo.findViewById(R.id.crop_image);
        // assertSame requires the ImageView to hold the very Bitmap instance put into Container,
        // not an equal copy.
        assertSame(picture, ((BitmapDrawable) image.getDrawable()).getBitmap());

        String url = "http://api.example/files/result.html";
        WebViewActity web = Robolectric.buildActivity(WebViewActity.class, new Intent().putExtra("data", url)).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
