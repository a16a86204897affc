/*
 * Fragment that lets the user edit forename, last name, about-me text, profile picture, activities
 * and qualifications, all held in one EditProfile object. The profile comes from saved state or
 * the arguments under EDIT_PROFILE_KEY, or through setProfile. onPause copies the text fields into
 * it and onResume writes it back into the widgets, so typed text survives view recreation. A new
 * picture comes back through onActivityResult as a local path stored in the profile, or the user
 * requests its deletion; otherwise the stored image id is loaded through ImageLoaderManager. The
 * add buttons and list taps change the activity and qualification lists and redraw them at once.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.bundles.NamedItem;
import de.mirorix.images.ImageIntentFactory;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.images.ImageUtils;
import de.mirorix.views.NamedItemsView;
import de.mirorix.views.SelectNamedItemDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides functionality to edit some user information (except email and password)
 * 
 */
public class EditMyProfileFragment extends CommunityFragment {
	/*
	 * UI
	 */
	public static String EDIT_PROFILE_KEY = "editprofile";
	/**
	 * The widgets are assigned in onCreateView; getEditProfile and updateProfile test
	 * mForenameEdit for null to tell whether that has happened yet.
	 */
	private ImageView mImageView;
	private EditText mForenameEdit;
	private EditText mLastnameEdit;
	private EditText mAboutMeEdit;
	private Button mAddActivityButton;
	private Button mAddQualificationButton;
	private NamedItemsView mActivitiesView;
	private NamedItemsView mQualificationsView;

	/*
	 * Data
	 */
	private EditProfile mEditProfile;

	/*
	 * Constants
	 */
	private static final int CAMERA = 1;
	/**
	 * CAMERA above and GALLERY are request codes passed to startActivityForResult in
	 * editProfileImage and matched in onActivityResult to decide how the returned picture is read.
	 */
	private static final int GALLERY = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_editmyprofile_fragment, container, false);

		mImageView = (ImageView) view.findViewById(R.id.user_image);
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editProfileImage();
			}
		});

		mForenameEdit = (EditText) view.findViewById(R.id.forename_edit);
		mLastnameEdit = (EditText) view.findViewById(R.id.lastname_edit);
		mAboutMeEdit = (EditText) view.findViewById(R.id.aboutme_edit);

		mActivitiesView = (NamedItemsView) view.findViewById(R.id.activity_list_view);
		mQualificationsView = (NamedItemsView) view.findViewById(R.id.qualification_list_view);

		mAddActivityButton = (Button) view.findViewById(R.id.add_activity_button);
		mAddActivityButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectNamedItemDialog dialog = new SelectNamedItemDialog(getActivity(), R.string.Aktivitaet_hinzufuegen);
				dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
					@Override
					public void onItemSelected(NamedItem item) {
						// addActivity returns false when an item with the same id is already
						// listed, so the view is redrawn only on a real change.
						if (mEditProfile.addActivity(item)) {
							updateActivityListView();
						}
					}
				});

				// The dialog offers the full list from UserData.getFavouredSports(); the chosen
				// item arrives in the listener above.
				dialog.selectItem(UserData.getFavouredSports());
			}

		});

		mAddQualificationButton = (Button) view.findViewById(R.id.add_qualification_button);
		mAddQualificationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectNamedItemDialog dialog = new SelectNamedItemDialog(getActivity(), R.string.Qualifikation_hinzufuegen);
				dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
					@Override
					public void onItemSelected(NamedItem item) {
						if (mEditProfile.addQualification(item)) {
							updateQualificationListView();
						}
					}
				});

				dialog.selectItem(UserData.getQualifications());
			}

		});

		// Loads only when no profile exists yet, so a profile set through setProfile, or one this
		// instance kept while its view was rebuilt, is not overwritten; saved state wins over the
		// arguments because it holds the latest edits.
		if (mEditProfile == null) {
			// Check if we can load data from a bundle
			if (savedInstanceState != null) {
				loadFromBundle(savedInstanceState);
			}
			else {
				loadFromBundle(getArguments());
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The text fields and lists are refilled from the profile on every resume; onPause has
		// put the typed text into it.
		updateProfile();
	}

	@Override
	public void onPause() {
		// Called for its side effect: it copies the current text of the three fields into
		// mEditProfile so onResume and onSaveInstanceState see it.
		getEditProfile();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns null until both the view and a profile exist; otherwise it writes the three text
	 * fields into the profile and returns that same object, not a copy.
	 */
	public EditProfile getEditProfile() {
		EditProfile editProfile = null;
		if (mForenameEdit != null && mEditProfile != null) {
			mEditProfile.setForename(mForenameEdit.getText().toString());
			mEditProfile.setLastname(mLastnameEdit.getText().toString());
			mEditProfile.setAboutMe(mAboutMeEdit.getText().toString());
			editProfile = mEditProfile;
		}
		return editProfile;
	}

	/**
	 * A null profile, such as from a bundle with nothing under EDIT_PROFILE_KEY, leaves the
	 * current profile in place.
	 */
	public void setProfile(EditProfile profile) {
		if (profile != null) {
			mEditProfile = profile;
		}
	}

	/*
	 * The given uri is encoded as a string
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera results carry the file path as the string extra "uri"; gallery results carry a
		// Uri that ImageUtils turns into a path and an orientated picture. Any other request code,
		// or a gallery result without a Uri, leaves image null so nothing changes.
		if (resultCode == Activity.RESULT_OK && data != null) {
			final String picturePath;
			BitmapDrawable image = null;
			if (requestCode == CAMERA) {
				picturePath = data.getStringExtra("uri");
				image = ImageUtils.getPicture(picturePath);
			}
			else if (requestCode == GALLERY) {
				final Uri uri = data.getData();
				if (uri != null) {
					picturePath = ImageUtils.getPicturePathFromGalleryUri(uri);
					image = ImageUtils.getOrientatedPicture(uri, picturePath);
				}
				else {
					picturePath = null;
				}
			}
			else {
				picturePath = null;
			}

			if (image != null) {
				addPicture(image, picturePath);
			}
		}
	}

	private void editProfileImage() {
		final CharSequence[] items = { getString(R.string.Foto_aufnehmen), getString(R.string.Aus_Bibliothek_waehlen),
				getString(R.string.Bild_loeschen) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Bild_aendern);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The indexes match the order of items above: 0 camera, 1 gallery, 2 delete.
				if (item == 0) {
					Intent intent = ImageIntentFactory.createCameraIntent(getActivity());
					startActivityForResult(intent, CAMERA);
				}
				else if (item == 1) {
					Intent intent = ImageIntentFactory.createGalleryChooserIntent();
					startActivityForResult(intent, GALLERY);
				}
				else if (item == 2) { // Delete
					mImageView.setImageResource(R.drawable.default_user);
					// Path may have been added, so reset it
					mEditProfile.requestImageDeletion();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void addPicture(BitmapDrawable picture, String path) {
		mImageView.setImageDrawable(picture);
		mEditProfile.setImagePath("file://" + path);
	}

	/**
	 * Writes the profile under EDIT_PROFILE_KEY only when getEditProfile returns one; otherwise
	 * the bundle is left as it is.
	 */
	private void fillBundle(Bundle bundle) {
		EditProfile editProfile = getEditProfile();
		if (editProfile != null) {
			bundle.putParcelable(EDIT_PROFILE_KEY, editProfile);
		}
	}

	private void loadFromBundle(Bundle bundle) {
		EditProfile editProfile = bundle.getParcelable(EDIT_PROFILE_KEY);
		setProfile(editProfile);
	}

	/**
	 * Picture choice: a new local path wins; if it cannot be decoded, a toast is shown, the path
	 * is dropped and the stored image id is loaded instead. Without a new path, the stored image
	 * is loaded unless deletion was requested, in which case the image view is left as it is.
	 */
	private void updateProfile() {
		if (mForenameEdit != null && mEditProfile != null) {
			mForenameEdit.setText(mEditProfile.getForename());
			mLastnameEdit.setText(mEditProfile.getLastname());
			mAboutMeEdit.setText(mEditProfile.getAboutMe());

			updateActivityListView();
			updateQualificationListView();

			if (mEditProfile.hasImagePath()) {
				Uri uri = Uri.parse(mEditProfile.getImagePath());
				if (uri != null) {
					BitmapDrawable drawable = ImageUtils.getPicture(uri);
					if (drawable != null) {
						mImageView.setImageDrawable(drawable);
					}
					else {
						Toast.makeText(getActivity(), R.string.Das_Bild_konnte_nicht_uebernommen_werden_, Toast.LENGTH_LONG).show();
						mEditProfile.resetNewImagePath();
						loadImage(mEditProfile.getImageId());
					}
				}
			}
			else if (!mEditProfile.imageDeletionRequested()) {
				loadImage(mEditProfile.getImageId());
			}
		}
	}

	/**
	 * Rebinds the list to the current activities; tapping an entry opens the removal confirmation.
	 */
	private void updateActivityListView() {
		mActivitiesView.setElements(mEditProfile.getActivities(), new NamedItemsView.OnItemClickListener() {
			@Override
			public void onItemClick(NamedItem item) {
				onRemoveActivityRequest(item);
			}
		});
	}

	private void updateQualificationListView() {
		mQualificationsView.setElements(mEditProfile.getQualifications(), new NamedItemsView.OnItemClickListener() {
			@Override
			public void onItemClick(NamedItem item) {
				onRemoveQualificationRequest(item);
			}
		});
	}

	/**
	 * ImageToLoad gives the URL and cache file name for the image id at the thumbnail size in
	 * pixels.
	 */
	private void loadImage(String imageId) {
		int size = getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		final ImageLoaderManager.ImageToLoad image = new ImageLoaderManager.ImageToLoad(imageId, size);
		loadImage(image.getUrl(), image.getFilename());
	}

	private void loadImage(String url, final String filename) {
		ImageLoaderManager.getImageLoaderInstance(getActivity()).loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				File dir = ImageLoaderManager.getImageLoaderCacheDir(getActivity());
				File file = new File(dir, filename);

				FileInputStream stream = null;
				try {
					stream = new FileInputStream(file);
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (stream != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					try {
						stream.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					// Set the loaded picture to the image view
					BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
					mImageView.setImageDrawable(drawable);
				}
			}
		});
	}

	/**
	 * The item is removed only on Ja, matched by id, and the list is redrawn; Nein just dismisses.
	 */
	private void onRemoveActivityRequest(final NamedItem activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(activity.getName()).setMessage(R.string.Soll_diese_Aktivitaet_entfernt_werden_)
				.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mEditProfile.removeActivity(activity); // Remove the item
						updateActivityListView(); // Update the view
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Same flow as onRemoveActivityRequest, applied to the qualification list.
	 */
	private void onRemoveQualificationRequest(final NamedItem qualification) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(qualification.getName()).setMessage(R.string.Soll_diese_Qualifikation_entfernt_werden_)
				.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mEditProfile.removeQualification(qualification); // Remove the item
						updateQualificationListView(); // Update the view
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
