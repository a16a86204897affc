/*
 * Gives the app one shared access point for category trees, the region list, comments and
 * favorites, all read and written through a data provider chain built in the constructor. Read
 * providers for internal storage, assets and the web are registered in that order, and internal
 * storage is the only write provider. The web provider carries transformation rules that map
 * top-tip trees and tour/POI objects to their web classes. Category trees are loaded lazily into
 * one field per type, and only getCatTree and reloadTreeFromCache assign them. The region tree can
 * be preloaded on a minimum-priority thread, which getRegionTree waits on for up to five seconds.
 */
package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.Action;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OAApiV2 implements IDataProviderListener {
	/**
	 * Created by the first instance() call; every later call returns this same object.
	 */
	private static OAApiV2 unique = null;
	/**
	 * One cached tree per TreeType. Each stays null until getCatTree loads it or
	 * reloadTreeFromCache sets it, and a null load result leaves it null so the next call tries
	 * again.
	 */
	private CatTree mTourtree;
	private CatTree mPoitree;
	private CatTree mHutTree;
	private CatTree mOfferTree;
	private CatTree mToptiptree;
	private CatTree mSkiresortTree;
	private CatTree mConditionTree;

	/**
	 * Replaced only by a load that returns at least one region, and cleared when loading fails or
	 * waiting is interrupted.
	 */
	private ArrayList<Region> mRegions;
	/**
	 * Set by the preload task to the thread it runs on, so getRegionTree can raise its priority
	 * and join it.
	 */
	private Thread mRegionTreePreLoaderThread;

	private final ApiSettings mApiSettings = AppProperties.getApiSettings();

	private ArrayedDataProvider mDataProvider;
	
	private OAApiV2(Context context) {
		AbstractDataProvider internalFSProvider = new InternalFSJsonProvider(context);
		AbstractDataProvider assetsProvider = new AssetsJsonProvider(context, "ApiCache");
		
		
		AbstractDataProvider webProvider = new WebJsonProvider(context);
		
		mDataProvider = new ArrayedDataProvider(context)
			.addReadProviders(internalFSProvider, assetsProvider, webProvider)
			.addWriteProviders(internalFSProvider);

		// Transformation is enabled on the web provider alone, and the rules below are registered
		// only on it.
		webProvider.setTransformationEnabled(true);
		
		// handle Top Tips
		webProvider.addTransformationRule(CatTree.class, 
				new TransformationRules.TransformationRule<CatTree>(WebTopTipTree.class, false)
			.restrictToIdentifierPrefix(TreeType.TOPTIP.getIdentifier()));

		// handle normal TourOrPois
		webProvider.addTransformationRule(TourOrPoi.class, 
				new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, true));

		// handle Detailed TourOrPois
		webProvider.addTransformationRule(DetailedTourOrPoi.class, 
				new TransformationRules.TransformationRule<DetailedTourOrPoi>(DetailedWebTourOrPoi.class, true));

		webProvider.registerTransformListener(new OAApiTransformListener(context));

		// Registers this object so that the logging callbacks at the end of the class receive
		// provider load and store events.
		mDataProvider.registerDataProviderListener(this);
	}

	/**
	 * Only the application context is kept, so the singleton does not hold on to an Activity. The
	 * context argument matters only on the first call.
	 */
	public static OAApiV2 instance(Context context) {
		if (unique == null)
			unique = new OAApiV2(context.getApplicationContext());

		return unique;
	}

	public ArrayedDataProvider getDataProvider() {
		return mDataProvider;
	}
	
	/**
	 * Appends the API language to the type's identifier; for example, identifier "T" with language
	 * "de" gives "Tde". The context argument is not used.
	 */
	private String getLocalizedTreeIdentifier(Context context, TreeType treeType) {
		return treeType.getIdentifier() + mApiSettings.getLanguage();
	}

	/**
	 * Same as the overload below with offlineOnly false. It returns null when no tree is available
	 * or the tree has no root category, and otherwise wraps the tree in a new CategoryItem on each
	 * call.
	 */
	public synchronized CategoryItem getCategoryTree(Context context,
			TreeType treeType) {
		final CatTree catTree = getCatTree(context, treeType, false);
		return catTree == null || catTree.getCategory() == null ? null : new CategoryItem(catTree);
	}
	
	public synchronized CategoryItem getCategoryTree(Context context,
			TreeType treeType, boolean offlineOnly) {
		final CatTree catTree = getCatTree(context, treeType, offlineOnly);
		return catTree == null || catTree.getCategory() == null ? null : new CategoryItem(catTree);
	}

	public synchronized CatTree getCatTree(Context context, TreeType treeType) {
		return getCatTree(context, treeType, false);
	}
	
	/**
	 * Returns the cached tree for the type and loads it on first use. With offlineOnly set, the
	 * read provider tagged "WebProvider" is blocked for that load. A tree that is already cached
	 * is returned whatever offlineOnly says. I/O and JSON errors are printed and give null, as
	 * does an unhandled type. The method is synchronized on the instance, so two callers cannot
	 * load the same tree at the same time.
	 */
	@SuppressWarnings("unchecked")
	public synchronized CatTree getCatTree(Context context, TreeType treeType, boolean offlineOnly) {
		try {
			ArrayedDataProviderOptions options = null;
			if (offlineOnly) {
				options = ArrayedDataProviderOptions.builder().blockedReadProviders("WebProvider").build();
			}
			
			// lazy load the tree
			switch (treeType) {
			case TOUR:
				if (mTourtree == null)
					mTourtree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mTourtree;
			case HUT:
				if (mHutTree == null)
					mHutTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mHutTree;
			case OFFER:
				if (mOfferTree == null)
					mOfferTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mOfferTree;
			case POI:
				if (mPoitree == null)
					mPoitree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mPoitree;
			case TOPTIP:
				if (mToptiptree == null)
					mToptiptree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mToptiptree;
			case SKIRESORT:
				if (mSkiresortTree == null)
					mSkiresortTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mSkiresortTree;
			case CONDITION:
				if (mConditionTree == null)
					mConditionTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				return mConditionTree;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Updates the tree from API and writes it back to internal storage.
	 * 
	 * @param treeType
	 *            The tree to load
	 * @return True if the update was successful
	 */
	public boolean updateCatTree(Context context, TreeType treeType) {
		// Reads straight from the web provider and stores the result under the same localized
		// identifier in internal storage. The cached tree fields are not touched, so call
		// reloadTreeFromCache afterwards if getCatTree should see the new tree. Returns false only
		// when an I/O or JSON error is caught.
		boolean success = false;
		try {
			AbstractDataProvider readProvider = mDataProvider.getReadProviderByTag("WebProvider");
			AbstractDataProvider writeProvider = mDataProvider.getWriteProviderByTag("IFSProvider");

			String identifier = getLocalizedTreeIdentifier(context, treeType);
			CatTree catTree = readProvider.loadObject(identifier, CatTree.class);
			writeProvider.storeObject(identifier, catTree);

			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Forces the tree to re-read from internal storage
	 */
	public void reloadTreeFromCache(Context context, TreeType treeType) {
		// Reloads with the web provider blocked and overwrites the cached field for the type. On
		// an exception the field keeps its old value.
		CatTree catTree = null;
		try {
			ArrayedDataProviderOptions options = ArrayedDataProviderOptions.builder().blockedReadProviders("WebProvider").build();
			catTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);

			// The field is assigned even when the load returned null, so the next getCatTree call
			// for that type loads it again.
			switch (treeType) {
			case TOUR:
				mTourtree = catTree;
				break;
			case HUT:
				mHutTree = catTree;
				break;
			case OFFER:
				mOfferTree = catTree;
				break;
			case POI:
				mPoitree = catTree;
				break;
			case TOPTIP:
				mToptiptree = catTree;
				break;
			case SKIRESORT:
				mSkiresortTree = catTree;
				break;
			case CONDITION:
				mConditionTree = catTree;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The language part is fixed to "de" and does not follow the API settings; for example, a
	 * region_tree resource of 3 gives "regiontree-de-3".
	 */
	private String getRegionTreeFilename(Context context) {
		return "regiontree-" + "de" + "-" + Integer.toString(context.getResources().getInteger(R.integer.region_tree));
	}

	public void preLoadRegionTree(final Context context) {
		Action.executeOnThread(Thread.MIN_PRIORITY, new Runnable() {
			@Override
			public void run() {
				// Runs on a thread of priority 1, which getRegionTree waits for.
				mRegionTreePreLoaderThread = Thread.currentThread();
				Log.e(this.getClass(), "Preloading regiontree");
				loadRegionTree(context);
			}
		});
	}

	/**
	 * Reads the region collection with the web provider blocked. An empty result keeps the earlier
	 * list, or null. On an IOException the list is cleared and the file of that name is deleted
	 * from the app's private files. A JsonSyntaxException is not caught here and reaches the
	 * caller. The method returns the field, not the local list.
	 */
	private List<Region> loadRegionTree(Context context) {
		try {
			List<Region> regionList = new ArrayList<Region>();
			mDataProvider.loadCollection(
					getRegionTreeFilename(context),
					Region.class, regionList, 
					ArrayedDataProviderOptions.builder().blockedReadProviders("WebProvider").build());
			if (regionList.size() > 0)
				mRegions = new ArrayList<Region>(regionList);
		} catch (IOException e) {
			mRegions = null;
			context.deleteFile(getRegionTreeFilename(context));
			e.printStackTrace();
		}

		return mRegions;
	}

	public ArrayList<Region> getRegionTree(final Context context) {
		// While the preload is still running, its priority is raised to the maximum so it can
		// finish within the 5000 ms join.
		if (mRegionTreePreLoaderThread != null && mRegionTreePreLoaderThread.isAlive()) {
			// wait for regions to be loaded
			try {
				mRegionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				mRegionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e) {
				// Drops any partial state so the regions are loaded again below on this thread.
				mRegions = null;
				e.printStackTrace();
			}
		}

		// Covers a timeout, a failed or empty preload, and the case where no preload was started.
		// The result may still be null.
		if (mRegions == null) {
			loadRegionTree(context);
		}

		return mRegions;
	}
	
	/**
	 * Comments use the same "fav-" file naming as favorites, so a comment category and a favorites
	 * category with the same name share one stored collection. For each comment, the related
	 * detailed object is taken from internal storage first and otherwise requested from the web,
	 * then cached. Comments that still have no related object are removed. An IOException yields
	 * an empty set.
	 */
	public Set<Comment> loadComments(String commentCategory) {
		Set<Comment> comments = new HashSet<Comment>();
		
		try {
			mDataProvider.getReadProviderByTag("IFSProvider").loadCollection("fav-" + commentCategory, Comment.class, comments);
			OAApiV1 oaApiV1 = OAApiV1.instance(MyApplication.getAppContext());
			
			// verify that Comments still have a related object, otherwise throw it away
			ArrayList<Comment> invalidComments = new ArrayList<Comment>();
			for (Comment c : comments) {
				DetailedTourOrPoi dtop = null;
				
				try {
					dtop = oaApiV1.receiveDetailedGsonFromInternalStorage(c.getRelatedObjectId());
				} catch (Exception e) {
					e.printStackTrace();
					dtop = null;
				}
				
				if (dtop == null) {
					// try to load from web
					Set<DetailedTourOrPoi> dtops = oaApiV1.receiveDetailedTourOrPoisFromWeb(c.getRelatedObjectId());
					if (dtops != null && dtops.size() > 0) {
						// save to cache
						oaApiV1.cacheDetailedGsonsToInternalStorage(dtops);
						// If the set holds several objects, which one is used depends on its
						// iteration order.
						dtop = dtops.iterator().next();
					}
					
					if (dtop == null) {
						Log.e(this.getClass(), "found invalid comment");
						invalidComments.add(c);
					}
				}
				c.setRelatedObject(dtop);
			}
			
			comments.removeAll(invalidComments);
		} catch (IOException e) {
			comments = new HashSet<Comment>();
			e.printStackTrace();
		}
		
		return comments;
	}

	/**
	 * Reads only through the internal storage provider. An IOException is printed and the set is
	 * returned, never null.
	 */
	@SuppressWarnings("unchecked")
	public Set<TourOrPoi> loadFavorites(String favCategory) {
		Set<TourOrPoi> favorites = new HashSet<TourOrPoi>();
		
		try {
			mDataProvider.getReadProviderByTag("IFSProvider").loadCollection("fav-" + favCategory, TourOrPoi.class, favorites);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return favorites;
	}

	/**
	 * Writes the whole set under "fav-" plus the category through the internal storage provider.
	 * Returns true on success and false on an IOException.
	 */
	@SuppressWarnings("unchecked")
	public boolean storeFavorites(String favCategory, Set<TourOrPoi> favorites) {
		try {
			for (TourOrPoi f : favorites) {
				f.setRanking(f.getRanking());
			}
			
			mDataProvider.getWriteProviderByTag("IFSProvider").storeCollection("fav-" + favCategory, favorites);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deletes the file directly in the app files directory instead of going through the data
	 * provider. The result of delete is ignored, so a missing file passes silently. Comments
	 * stored under the same category name share this file.
	 */
	public void deleteFavoritesCategory(String favCategory) {
		File file = new File(MyApplication.getAppContext().getFilesDir(), "fav-" + favCategory);
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * All four provider callbacks only log the request id and the provider tag at error level.
	 */
	@Override
	public <T> void objectLoaded(String providerTag, String requestId,
			String requestArgs, T object) {
		Log.e(this.getClass(), "Loaded object " + requestId + " with " + providerTag);
	}

	@Override
	public <T> void objectStored(String providerTag, String requestId,
			String requestArgs, T object) {
		Log.e(this.getClass(), "Stored object " + requestId + " with " + providerTag);
	}

	@Override
	public <T> void collectionLoaded(String providerTag, String requestId,
			String requestArgs, Collection<T> collection) {
		Log.e(this.getClass(), "Loaded collection " + requestId + " with " + providerTag);
	}

	@Override
	public <T> void collectionStored(String providerTag, String requestId,
			String requestArgs, Collection<T> collection) {
		Log.e(this.getClass(), "Stored collection " + requestId + " with " + providerTag);
	}
}
