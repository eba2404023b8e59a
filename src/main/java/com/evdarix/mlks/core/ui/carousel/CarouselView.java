/*
 * Pager that shows one full-size, center-cropped image per page. The constructor installs an
 * adapter backed by a list of image URLs, then fills that list asynchronously from a slides JSON
 * fetched over HTTP. Until that result arrives the pager has no pages, and a failed read logs a
 * warning and leaves the pager empty.
 */
package com.evdarix.mlks.core.ui.carousel;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evdarix.foundation.log.Logger;
import com.evdarix.mlks.core.KioskActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain carousel: the slides of a JSON ({"slides":[{"image":url,...}]}), one image per page,
 * images loaded through Glide.
 */
public class CarouselView extends ViewPager {

    private static final String TAG = CarouselView.class.getSimpleName();

    /**
     * Changed only inside the Runnable posted to the view, so the adapter's count and bound images
     * always come from the same list on the view's thread.
     */
    private final List<String> images = new ArrayList<>();

    public CarouselView(final KioskActivity activity, final String url) {
        super(activity);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, so a view belongs to the page whose
                // object is that same view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Glide loads and caches the image off the main thread and sets it into the view
                // when it is ready.
                Glide.with(container.getContext()).load(images.get(position)).into(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The JSON is read on the session's worker, the slides are shown on the main thread.
        activity.getSession().getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<String> read = readSlides(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing before refilling makes the adapter count equal to the number of
                        // slides just read.
                        images.clear();
                        images.addAll(read);
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private static List<String> readSlides(String url) {
        final List<String> result = new ArrayList<>();
        // With the backend pointed elsewhere (kiosk.api.url), the JSON's path is read from it.
        final String api = System.getProperty("kiosk.api.url");
        if (api != null) {
            // Only the path of the given url is kept: with the property set to a base URL and a
            // url whose path is /kiosk/carousel.json, the request goes to that base followed by
            // /kiosk/carousel.json, and the url's host and query string are dropped.
            url = api + Uri.parse(url).getPath();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // All bytes are collected before decoding, so multi-byte UTF-8 characters split across
            // two buffer reads still decode correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            JSONArray slides = new JSONObject(out.toString("UTF-8")).optJSONArray("slides");
            // A missing slides array yields no slides instead of an error, and slides without an
            // image string are skipped.
            for (int i = 0; slides != null && i < slides.length(); i++) {
                String image = slides.getJSONObject(i).optString("image", null);
                if (image != null) {
                    result.add(image);
                }
            }
        } catch (Exception e) {
            // Any network, I/O or JSON failure stops the read at that point, and the slides
            // already added before it are still returned.
            Logger.warn(TAG, "Unable to read the carousel " + url, e);
        }
        return result;
    }
}
