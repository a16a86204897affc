/*
 * Shows a detailed object's images, followed by the images attached to its comments, as a grid of
 * square thumbnails, and opens one full screen on tap. setData flattens both sources into
 * mEntries. The adapter reads that list by position, and the click handler indexes it with the
 * same position, so both stay aligned when mEntries changes are followed by notifyDataSetChanged.
 * Data comes from the host activity when the view is made, and later through onNewDetailedData.
 * Comment images open in a gallery over the comments when the host supports it; the others open as
 * a URL in WebViewActivity.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.IImageHolder;
import de.mirorix.images.ImageIntentFactory;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;

import java.util.ArrayList;
import java.util.List;

/**
 * The images tab: the object's images, then the images of its comments, as thumbnails; a tap shows
 * one full screen.
 */
public class GalleryFragment extends SherlockFragment implements IDetailsFragment {
	private final List<Entry> mEntries = new ArrayList<Entry>();
	private GalleryAdapter mAdapter;
	private int mThumbnailSize;

	/** One thumbnail; comment images know their comment's and their own position. */
	private static class Entry {
		String imageId;
		String title;
		/**
		 * -1 marks an image of the object itself. A value of 0 or more is the index of the comment
		 * in the object's comment list.
		 */
		int commentPosition = -1;
		int imagePosition;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pixel size of one thumbnail. It serves as the grid's column width, each cell's width
		// and height, and the requested image size.
		mThumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		GridView grid = new GridView(getActivity());
		grid.setColumnWidth(mThumbnailSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		// AUTO_FIT with STRETCH_SPACING fits as many thumbnail-wide columns as the width allows
		// and spreads the leftover width as spacing. For example, 100 px columns in a 340 px grid
		// give 3 columns and 40 px of spacing.
		grid.setStretchMode(GridView.STRETCH_SPACING);
		mAdapter = new GalleryAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFullscreen(mEntries.get(position));
			}
		});
		// Only a DetailsTabActivity host supplies data here. With any other host the grid stays
		// empty until onNewDetailedData.
		if (getActivity() instanceof DetailsTabActivity) {
			setData(((DetailsTabActivity) getActivity()).getCurrentObjectData());
		}
		return grid;
	}

	@Override
	public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed) {
		// the entries are built on the main thread, where the grid reads them
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
		setData(newDetailed);
	}

	private void setData(DetailedTourOrPoi data) {
		// Rebuilt from scratch each time, so a repeated call with the same object adds no
		// duplicates. A null object leaves the grid empty.
		mEntries.clear();
		if (data != null) {
			Images images = data.getImages();
			if (images != null && images.getImage() != null) {
				for (Images.Image image : images.getImage()) {
					Entry entry = new Entry();
					entry.imageId = image.getId();
					// An untitled image takes the object's title, which later heads the
					// full-screen view.
					entry.title = image.getTitle() != null ? image.getTitle() : data.getTitle();
					mEntries.add(entry);
				}
			}
			if (data.hasComments()) {
				ArrayList<Comment> comments = data.getComments();
				for (int c = 0; c < comments.size(); c++) {
					// Comment images get no title but record the comment index c and the image
					// index i. For example, the second image of the first comment is (0, 1).
					ArrayList<Images.Image> commentImages = comments.get(c).getGalleryImages();
					for (int i = 0; i < commentImages.size(); i++) {
						Entry entry = new Entry();
						entry.imageId = commentImages.get(i).getId();
						entry.commentPosition = c;
						entry.imagePosition = i;
						mEntries.add(entry);
					}
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showFullscreen(Entry entry) {
		Intent intent;
		// A comment image opens at its (comment, image) position through the host's IImageHolder.
		// If the host is not one, the image falls back to the web view like the object's own
		// images, with a null header.
		if (entry.commentPosition >= 0 && getActivity() instanceof IImageHolder) {
			intent = ImageIntentFactory.createGalleryIntent(getActivity(), (IImageHolder) getActivity(), entry.commentPosition,
					entry.imagePosition);
		}
		else {
			intent = new Intent(getActivity(), WebViewActivity.class);
			// The full-screen view requests the image at size 1024 instead of the thumbnail size.
			intent.putExtra("url", new ImageLoaderManager.ImageToLoad(entry.imageId, 1024, 0, false).getUrl());
			intent.putExtra("landscape", true);
			intent.putExtra("fullscreen", true);
			intent.putExtra("headerText", entry.title);
		}
		// A null intent from the gallery factory opens nothing.
		if (intent != null) {
			startActivity(intent);
		}
	}

	private class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, because the entries have no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only ImageViews are handed out, so a recycled view can be cast. Its size and scale
			// type are set only when the view is first made.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(getActivity());
				view.setLayoutParams(new AbsListView.LayoutParams(mThumbnailSize, mThumbnailSize));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Every binding, whether on a new or a recycled view, asks the shared loader for this
			// position's thumbnail URL.
			String url = new ImageLoaderManager.ImageToLoad(mEntries.get(position).imageId, mThumbnailSize).getUrl();
			ImageLoaderManager.getImageLoaderInstance(getActivity()).displayImage(url, view);
			return view;
		}
	}
}
