/*
 * Stand-in for the Google Maps Android API (Google Play services is not here): a plain view that
 * draws a background of the map type's colour, the lines and the visible markers as dots around
 * the camera's target, and opens a marker's info window when it is tapped. No tiles are drawn.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {
    private static final int[] BACKGROUND = {Color.WHITE, 0xFFE8F0E0, 0xFF506040, 0xFFD8CCA8, 0xFF607050};
    private GoogleMap map;
    private View infoWindow;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
    }

    /** The map is ready once the view has been laid out, as a real map is once it has loaded. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final Runnable ready = new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        };
        if (isLaidOut()) {
            new Handler(Looper.getMainLooper()).post(ready);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    new Handler(Looper.getMainLooper()).post(ready);
                }
            });
        }
    }

    /**
     * Both lifecycle calls are empty here, where the real view starts and stops its rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (map != null) map.setMyLocationEnabled(false);
    }

    /** Screen position of a point: equirectangular, 256 * 2^zoom pixels for 360 degrees. */
    private float[] toScreen(LatLng point) {
        double scale = 256 * Math.pow(2, map.getCameraPosition().zoom) / 360;
        LatLng target = map.getCameraPosition().target;
        return new float[]{(float) (getWidth() / 2 + (point.longitude - target.longitude) * scale),
                (float) (getHeight() / 2 - (point.latitude - target.latitude) * scale)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (map == null) return;
        canvas.drawColor(BACKGROUND[map.getMapType()]);
        for (Polyline line : map.getPolylines()) {
            if (!line.isVisible()) continue;
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < line.getPoints().size(); i++) {
                float[] a = toScreen(line.getPoints().get(i - 1)), b = toScreen(line.getPoints().get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        paint.setColor(Color.RED);
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) continue;
            float[] p = toScreen(marker.getPosition());
            canvas.drawCircle(p[0], p[1], 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lift within 24 pixels of a visible marker's dot counts as a tap, and every event
        // is consumed, so no drag or pinch moves the camera as on the real map.
        if (map == null || event.getAction() != MotionEvent.ACTION_UP) return true;
        Marker nearest = null;
        double best = 24 * 24;
        for (Marker marker : map.getMarkers()) {
            float[] p = toScreen(marker.getPosition());
            double d = Math.pow(p[0] - event.getX(), 2) + Math.pow(p[1] - event.getY(), 2);
            if (marker.isVisible() && d <= best) {
                best = d;
                nearest = marker;
            }
        }
        if (nearest != null) map.onMarkerTapped(nearest);
        return true;
    }

    void showInfoWindow(View window) {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = window;
        if (window != null) {
            window.setBackgroundColor(Color.WHITE);
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
