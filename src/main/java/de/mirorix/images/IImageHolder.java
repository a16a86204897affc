package de.mirorix.images;

/**
 * A screen that holds the images of its comments, for the gallery opened from a comment.
 */
public interface IImageHolder {
	/** The image ids of the comment at the given position. */
	String[] getCommentImagesForGalleryPager(int commentPosition);

	/** The image descriptions of the comment at the given position, in the same order. */
	String[] getCommentImageDescriptionsForGalleryPager(int commentPosition);
}
