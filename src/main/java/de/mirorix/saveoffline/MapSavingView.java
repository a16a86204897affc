/*
 * Overlays a map with a user-drawn selection rectangle and estimates how much tile data saving it
 * would take. Touch events, clamped to the screen minus the status bar, write the rectangle's
 * start and end corners into touchValues. Each redraw copies them into savingRect, shades
 * everything outside it, and recounts tiles between MapSaver's zoom bounds for the selection, or
 * for the whole visible map when there is none. The estimate goes to an optional text view and
 * action mode, and getSavingArea turns the same corners into geographic bounds. setMap must be
 * called before the first draw, because mMap is used without a null check.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.utils.DownloadProgressDialog;

import java.util.List;

public class MapSavingView extends View {

    private static final int DENSITY_HIGH_STATUSBAR_HEIGHT = 38, DENSITY_MEDIUM_STATUSBAR_HEIGHT = 25, DENSITY_LOW_STATUSBAR_HEIGHT = 19;

    public static final float MINIMUM_ALLOWED_ZOOMLEVEL = 11;

    /**
     * Touch clamp bounds in pixels; maxHeight is the display height less the status bar and, after
     * setHeightPadding, less that padding too.
     */
    private int minWidth, maxWidth, minHeight, maxHeight, displayHeight, strokeWidth, statusBarHeight;

    /**
     * Selection corners as start x, start y, end x, end y; the start stays fixed while a drag
     * moves the end, and the pairs may be in any order, so savingRect can have a negative width or
     * height.
     */
    private int[] touchValues;

    private int expectedFileCount;

    private MapAccess mMap;

    private Rect canvasRect;

    private Rect savingRect;

    /**
     * Inclusive zoom range over which tiles are counted.
     */
    private int zoomMin = MapSaver.MIN_SAVE_ZOOM;

    private int zoomMax = MapSaver.MAX_SAVE_ZOOM;

    /**
     * Each layer is counted separately per tile, so a tile served by two layers adds two to the
     * estimate.
     */
    private List<MapLayer> mMapLayers;

    private Paint paint;

    /**
     * shouldDrawRect means a selection is shown or being dragged; isRectDrawn means a drag ended
     * with a rectangle of at least 15 pixels each way, which makes the next touch-down either grab
     * a corner or start over.
     */
    private boolean shouldDrawRect = false, isRectDrawn = false;

    private ActionMode mActionMode;

    private TextView mFileSizeTextView;

    public MapSavingView(Context context) {
        super(context);
        init(context);
    }

    public MapSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        int dpi = displayMetrics.densityDpi;
        // Stroke width and assumed status bar height follow the exact density: 120 dpi gets 2 and
        // 19, 160 dpi gets 4 and 25, and any other density gets 6 and 38.
        if (dpi == 120) {
            strokeWidth = 2;
            statusBarHeight = DENSITY_LOW_STATUSBAR_HEIGHT;
        } else if (dpi == 160) {
            strokeWidth = 4;
            statusBarHeight = DENSITY_MEDIUM_STATUSBAR_HEIGHT;
        } else {
            strokeWidth = 6;
            statusBarHeight = DENSITY_HIGH_STATUSBAR_HEIGHT;
        }
        displayHeight = displayMetrics.heightPixels;
        minHeight = 0;
        minWidth = 0;
        maxWidth = displayMetrics.widthPixels;
        // For example, on a 160 dpi screen 800 pixels high, touch y is clamped to 0..775.
        maxHeight = displayHeight - statusBarHeight;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);

        initView();
    }

    /**
     * Resets the selection and reloads the saving layers, so calling it again starts over with
     * fresh layer data.
     */
    public void initView() {
        mMapLayers = MapLayerContainer.instance().getLayersForMapSaving();
        canvasRect = new Rect();
        savingRect = new Rect();
        touchValues = new int[4];
        shouldDrawRect = false;
        isRectDrawn = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldDrawRect) {
            // The area that is saved as map data
            // should be DISTINGUISHABLE from the rest of the map
            // CLIP-OUT-MODE and BLACK-LAYER solve this:
            // 1. clip out the saving area
            savingRect.set(touchValues[0], touchValues[1], touchValues[2], touchValues[3]);
            // DIFFERENCE removes the selection from the clip, so the translucent fill below lands
            // only outside it.
            canvas.clipRect(savingRect, Region.Op.DIFFERENCE);
            // 2. draw BLACK-LAYER
            canvas.drawARGB(70, 0, 0, 0);
            // 3. set screen clip region
            canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            // REPLACE resets the clip to the whole canvas, so the corner dots draw over both sides
            // of the selection edge.
            canvas.clipRect(canvasRect, Region.Op.REPLACE);

            // Note: these circles should overlay the BLACK-LAYER
            if (savingRect.width() != 0 && savingRect.height() != 0) {
                // Draw the dots at the corners of the saving area
                canvas.drawCircle(touchValues[0], touchValues[1], 10, paint);
                canvas.drawCircle(touchValues[0], touchValues[3], 10, paint);
                canvas.drawCircle(touchValues[2], touchValues[1], 10, paint);
                canvas.drawCircle(touchValues[2], touchValues[3], 10, paint);
            }
            // Recomputed on every draw, so each drag step updates the estimate.
            expectedFileCount = this.getExpectedFileCountForSavingRect();
        }
        else {
            // With a finished rectangle but no active selection, nothing is recounted and the
            // outputs keep their old text.
            if (isRectDrawn) {
                return;
            }
            expectedFileCount = this.getExpectedFileCountForMap();
        }


        // && binds tighter than ||: with a text view set, both outputs update even for a count of
        // zero; without one, the action mode title changes only for a positive count.
        if (mFileSizeTextView != null || mActionMode != null && expectedFileCount > 0) {
            // estimated 18 kB per tile
            long bytes = MapLayerType.tileSizeInBytes * expectedFileCount;
            if (mFileSizeTextView != null) {
                mFileSizeTextView.setText("~ " + DownloadProgressDialog.bytesToString(bytes));
            }
            if (mActionMode != null) {
                mActionMode.setTitle("~ " + DownloadProgressDialog.bytesToString(bytes));
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping pins a corner dragged past the edge at 0..maxWidth and 0..maxHeight.
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (x > maxWidth) {
            x = maxWidth;
        }
        if (x < minWidth) {
            x = minWidth;
        }
        if (y > maxHeight) {
            y = maxHeight;
        }
        if (y < minHeight) {
            y = minHeight;
        }
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
            // Store the first point at the down action
            // Store the end point at the move action
            if (isRectDrawn) {
                // Check if user touches one of the corners.
                if (isOnLeftTopCorner(x, y)) {
                    // Swap the start & end values
                    int xTmp = touchValues[0];
                    int yTmp = touchValues[1];
                    touchValues[0] = touchValues[2];
                    touchValues[1] = touchValues[3];
                    touchValues[2] = xTmp;
                    touchValues[3] = yTmp;
                    shouldDrawRect = true;
                }
                else if (isOnLeftBottomCorner(x, y)) {
                    // Swap the X values
                    int xTmp = touchValues[0];
                    touchValues[0] = touchValues[2];
                    touchValues[2] = xTmp;
                    shouldDrawRect = true;
                }
                else if (isOnRightTopCorner(x, y)) {
                    // Swap the Y values
                    int yTmp = touchValues[1];
                    touchValues[1] = touchValues[3];
                    touchValues[3] = yTmp;
                    shouldDrawRect = true;
                }
                else if (isOnRightBottomCorner(x, y)) {
                    shouldDrawRect = true;
                }
                else {
                    // The click was made in a new place.
                    // -> it will be the new 1st. point, and the old rectangle is dropped.
                    touchValues[0] = x;
                    touchValues[1] = y;
                    touchValues[2] = x;
                    touchValues[3] = y;
                    // Emptying savingRect makes a tap without a drag fail the 15-pixel test on
                    // release, since savingRect is refreshed only by draws that a move triggers.
                    savingRect.setEmpty();
                    shouldDrawRect = true;
                    isRectDrawn = false;
                }
            }
            else {
                // Store first point
                touchValues[0] = x;
                // Only the start is stored here; the first move sets the end.
                touchValues[1] = y;
                shouldDrawRect = true;
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // savingRect holds the corners from the last draw in raw order, hence Math.abs; a
            // selection under 15 pixels in either direction, such as a 100 by 10 drag, is dropped.
            if (Math.abs(savingRect.width()) < 15 || Math.abs(savingRect.height()) < 15) {
                isRectDrawn = false;
                shouldDrawRect = false;
                invalidate();
            }
            else {
                // shouldDrawRect stays true, so the rectangle keeps being drawn and is what
                // getSavingArea uses.
                isRectDrawn = true;
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // invalidate leads to onDraw, which rebuilds savingRect and the estimate from the new
            // end corner.
            if (shouldDrawRect) {
                touchValues[2] = x;
                touchValues[3] = y;
                invalidate();
            }
            break;
        }
        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    // Touch area of plus-minus 25 pixels around the corner.
    private boolean isOnLeftTopCorner(int x, int y) {
        return (x >= (savingRect.left - 25) && x <= (savingRect.left + 25) && y >= (savingRect.top - 25) && y <= (savingRect.top + 25));
    }

    // Touch area of plus-minus 25 pixels around the corner.
    private boolean isOnLeftBottomCorner(int x, int y) {
        return (x >= (savingRect.left - 25) && x <= (savingRect.left + 25) && y >= (savingRect.bottom - 25) && y <= (savingRect.bottom + 25));

    }

    // Touch area of plus-minus 25 pixels around the corner.
    private boolean isOnRightTopCorner(int x, int y) {
        return (x >= (savingRect.right - 25) && x <= (savingRect.right + 25) && y >= (savingRect.top - 25) && y <= (savingRect.top + 25));

    }

    // Touch area of plus-minus 25 pixels around the corner.
    private boolean isOnRightBottomCorner(int x, int y) {
        return (x >= (savingRect.right - 25) && x <= (savingRect.right + 25) && y >= (savingRect.bottom - 25) && y <= (savingRect.bottom + 25));

    }

    public void setFileSizeTextView(TextView textView) {
        mFileSizeTextView = textView;
    }

    public void setActionMode(ActionMode mode) {
        mActionMode = mode;
    }

    public void setMap(MapAccess map) {
        mMap = map;
    }

    /**
     * With no selection the visible map bounds are returned. Otherwise the corners are sorted so
     * the first point is the screen's upper left; for example, start (300, 400) and end (100, 50)
     * become (100, 50) and (300, 400).
     */
    public LatLngBounds getSavingArea() {
        if (!shouldDrawRect && !isRectDrawn) {
            return mMap.getVisibleBounds();
        }
        else {
            int[] sortedValues = new int[touchValues.length];
            if (touchValues[0] > touchValues[2]) {
                sortedValues[0] = touchValues[2];
                sortedValues[2] = touchValues[0];
            }
            else {

                sortedValues[0] = touchValues[0];
                sortedValues[2] = touchValues[2];
            }
            if (touchValues[1] > touchValues[3]) {
                sortedValues[1] = touchValues[3];
                sortedValues[3] = touchValues[1];
            }
            else {
                sortedValues[1] = touchValues[1];
                sortedValues[3] = touchValues[3];
            }
            Point pUpperLeft = new Point(sortedValues[0], sortedValues[1]);
            Point pLowerRight = new Point(sortedValues[2], sortedValues[3]);
            LatLng ulGeo = mMap.getLatLngFromScreenLocation(pUpperLeft);
            LatLng lrGeo = mMap.getLatLngFromScreenLocation(pLowerRight);

            // Screen y grows downward, so the lower-right point gives the southern latitude and
            // the upper-left the western longitude, forming the southwest and northeast corners
            // that LatLngBounds takes.
            return new LatLngBounds(new LatLng(lrGeo.latitude, ulGeo.longitude), new LatLng(ulGeo.latitude, lrGeo.longitude));
        }

    }

    /**
     * Normalizes savingRect in the same way, then passes north latitude, west longitude, east
     * longitude and south latitude, in that order.
     */
    private int getExpectedFileCountForSavingRect() {
        int left, right, top, bottom;
        if (savingRect.width() < 0) {
            left = savingRect.right;
            right = savingRect.left;
        }
        else {
            left = savingRect.left;
            right = savingRect.right;
        }
        if (savingRect.height() < 0) {
            top = savingRect.bottom;
            bottom = savingRect.top;
        }
        else {
            top = savingRect.top;
            bottom = savingRect.bottom;
        }
        Point pUpperLeft = new Point(left, top);
        Point pLowerRight = new Point(right, bottom);
        LatLng ulGeo = mMap.getLatLngFromScreenLocation(pUpperLeft);
        LatLng lrGeo = mMap.getLatLngFromScreenLocation(pLowerRight);
        return getExpectedFileCount(ulGeo.latitude, ulGeo.longitude, lrGeo.longitude, lrGeo.latitude);
    }

    private int getExpectedFileCountForMap() {
        LatLngBounds latLngBounds = mMap.getVisibleBounds();
        return getExpectedFileCount(latLngBounds.northeast.latitude,
                latLngBounds.southwest.longitude,
                latLngBounds.northeast.longitude,
                latLngBounds.southwest.latitude);
    }

    /**
     * Below zoom 11 on the live map the result is 0. At each zoom, tile x and y run inclusively
     * from the upper-left tile to the lower-right tile, so nothing is counted if TileUtils returns
     * a larger index for the upper left. A span of 3 by 2 tiles at one zoom with two serving
     * layers adds 12.
     */
    private int getExpectedFileCount(double top, double left, double right, double bottom) {
        if (mMap.getZoom() < MINIMUM_ALLOWED_ZOOMLEVEL) {
            return 0;
        }
        int tileCounts = 0;
        for (int z = zoomMin; z <= zoomMax; z++) {
            TileInfo upperLeft = TileUtils.getMapTileFromCoordinates(top, left, z);
            TileInfo lowerRight = TileUtils.getMapTileFromCoordinates(bottom, right, z);
            for (int x = upperLeft.x; x <= lowerRight.x; x++) {
                for (int y = upperLeft.y; y <= lowerRight.y; y++) {
                    for (MapLayer mapLayer : mMapLayers) {
                        if (mapLayer.canServeTile(x, y, z)) {
                            tileCounts++;
                        }
                    }
                }
            }
        }

        return tileCounts;
    }

    public void setHeightPadding(int heightPadding) {
        // Only the vertical clamp changes, and it is recomputed from the display height each time,
        // so repeated calls don't stack paddings.
        maxHeight = displayHeight - statusBarHeight - heightPadding;
    }

    /**
     * With both flags cleared, the next draw shades nothing and estimates the whole visible map,
     * and getSavingArea returns the visible bounds.
     */
    public void clearView() {
        isRectDrawn = false;
        shouldDrawRect = false;
        invalidate();
    }

}
