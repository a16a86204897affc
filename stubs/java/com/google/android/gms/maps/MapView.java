// Stand-in for the map renderer's view: a plain view that draws the stand-in map's lines, markers and own
// position as simple shapes on a colour per map type, shows the info window of a marker, and turns taps and
// long presses into the map's callbacks. It draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Redraws from GoogleMap's state whenever an update is posted, and hands single taps and long
 * presses to the map. Unlike the real MapView, it needs no lifecycle calls forwarded.
 */
final class MapView extends FrameLayout {
	private final GoogleMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestures;
	private View mInfoWindow;
	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			updateInfoWindow();
			invalidate();
		}
	};

	MapView(Context context) {
		super(context);
		setWillNotDraw(false);
		mMap = new GoogleMap(this);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mMap.onTap((int) e.getX(), (int) e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mMap.onLongPress((int) e.getX(), (int) e.getY());
			}
		});
	}

	GoogleMap getMap() {
		return mMap;
	}

	int widthOrDisplay() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int heightOrDisplay() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	void refresh() {
		post(mUpdate);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0) {
			mMap.onSizeKnown();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestures.onTouchEvent(event);
	}

	private void updateInfoWindow() {
		if (mInfoWindow != null) {
			removeView(mInfoWindow);
			mInfoWindow = null;
		}
		Marker marker = mMap.getInfoWindowMarker();
		if (marker == null) {
			return;
		}
		GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
		View window = adapter != null ? adapter.getInfoWindow(marker) : null;
		if (window == null && adapter != null) {
			// A view from getInfoContents is shown bare, whereas the real map places it inside its
			// default window frame.
			window = adapter.getInfoContents(marker);
		}
		if (window == null) {
			if (marker.getTitle() == null) {
				return;
			}
			TextView text = new TextView(getContext());
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			text.setPadding(8, 8, 8, 8);
			text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
			window = text;
		}
		if (window.getParent() != null) {
			((FrameLayout) window.getParent()).removeView(window);
		}
		window.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.onInfoWindowTap();
			}
		});
		Point p = mMap.getProjection().toScreenLocation(marker.getPosition());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		// The window is placed by fixed offsets from the marker's point rather than anchored above
		// its icon.
		params.leftMargin = Math.max(0, p.x - widthOrDisplay() / 4);
		params.topMargin = Math.max(0, p.y - 160);
		mInfoWindow = window;
		addView(window, params);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int type = mMap.getMapType();
		canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE ? 0xff3b5323 : type == GoogleMap.MAP_TYPE_TERRAIN ? 0xffd8cfa8
				: type == GoogleMap.MAP_TYPE_NONE ? 0xffe0e0e0 : 0xfff2efe9);
		Projection projection = mMap.getProjection();
		for (Polyline line : mMap.getPolylines()) {
			mPaint.setColor(line.getColor());
			mPaint.setStrokeWidth(line.getWidth());
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++) {
				Point a = projection.toScreenLocation(points.get(i - 1));
				Point b = projection.toScreenLocation(points.get(i));
				canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
			}
		}
		for (Marker marker : mMap.getMarkers()) {
			Point p = projection.toScreenLocation(marker.getPosition());
			// Marker icons are ignored: each marker is a 12-pixel circle, orange without a title
			// and red with one.
			mPaint.setColor(marker.getTitle() == null ? 0xffff8800 : 0xffcc0000);
			canvas.drawCircle(p.x, p.y, 12, mPaint);
		}
		Location location = mMap.getShownLocation();
		if (location != null) {
			Point p = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
			mPaint.setColor(0xff1e64ff);
			canvas.drawCircle(p.x, p.y, 10, mPaint);
		}
	}
}
