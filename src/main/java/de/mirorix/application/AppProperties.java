/*
 * Reads the app's build-time configuration from Android resources through the inherited
 * PropertyLoader lookups and exposes it as static feature flags, menus and settings objects. Most
 * getters read a resource once into a static field, with null meaning not yet read, so a value
 * stays fixed for as long as the class is loaded. Feature checks such as hasCommunity or
 * hasTrackRecorder look for URIs in the navigation menu built from the navigationItems array, and
 * the info menu is built from menuMoreItems with fixed legal entries added in front.
 * Season-dependent choices such as the menu colors depend on isSummer, which can only return false
 * when seasonal background images are enabled.
 */
package de.mirorix.application;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.utils.LanguageUtils;

import java.util.Calendar;
import java.util.List;

public class AppProperties extends PropertyLoader {

      /**
       * Each of these wrapper fields starts as null to mark "not yet loaded" and is filled by its
       * getter on the first call, so resources are read at most once per field unless a lookup
       * throws.
       */
      private static Boolean includeRegionFilter = null;
      private static Boolean includeWhatWhereFilter = null;
      private static Boolean includeAdMob = null;
      private static Boolean includeAudioGuide = null;
      private static Boolean includeVideoGuide = null;
      private static Boolean alternatingMenuList = null;
      private static Boolean seasonalBackgroundImage = null;
      private static Boolean enableTracing = null;
      private static Boolean enableWeather = null;
      private static Boolean enableProtectedAreas = null;
      private static Boolean includeNavigation = null;
      private static Boolean shareWithFriends = null;
      private static Boolean canCreateConditions = null;
      private static Boolean canCreateTours = null;
      private static Boolean canEditFavoriteLists = null;
      private static Boolean extendedPdfLayoutOptions = null;
      private static Boolean enableNewFavorites = null;
      private static Boolean deleteOldFavorites = null;
      private static Boolean callDelegateAfterAsynchronousUpdates = null;
      private static Boolean showAugmentedReality = null;
      private static Boolean startMapAtUserPosition = null;
      private static Boolean supportsOepnv = null;
      private static Boolean supportsTwitter = null;
      private static Boolean supportsFacebook = null;
      private static Boolean hasIntroMessage = null;
      private static Integer regionTreeMode = null;
      private static Integer objectListPreselectedItem = null;
      private static Boolean showAllObjectsOptionInLists = null;

      /**
       * Cached result of the additionalMedia string array, loaded by getMediaFiles and also used
       * by hasMediaFiles and getInfoMenu.
       */
      private static String[] mediaFiles = null;

      /**
       * Both menus are built once from string arrays and then reused, so items added to them in
       * getInfoMenu are not added again on later calls.
       */
      private static NavigationItem navigationMenu = null;
      private static NavigationItem infoMenu = null;

      /**
       * Settings holders are created lazily by their getters and shared by all callers for the
       * lifetime of the class.
       */
      private static OfflineSettings offlineSettings = null;
      private static MapLayerSettings mapLayerSettings = null;
      private static ApiSettings apiSettings = null;
      private static MenuLayoutSettings menuLayoutSettings = null;
      private static IMenuColorSettings menuColors = null;

      /**
       * Set when getTestingServerData has done its lookup, so a lookup that finds nothing is
       * remembered and testingServerData stays null without searching again.
       */
      private static boolean serverConfigInitialized = false;
      private static String testingServerData = null;

      public static final String DEFAULT_DATA_FOLDER_NAME = "AlpRegio";
      public static final String ACTIVITY_MODE_KEY = "ACTIVITY_MODE";
      public static final String FORCE_REFRESH_KEY = "FORCE_REFRESH";
      public static final String ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT_KEY";

      public final static int NEW_CONDITION_REQUEST = 432;
      public final static int SHOW_DETAILS_REQUEST = 433;
      public final static int NEW_COMMENT_REQUEST = 434;


      public static boolean showAllObjectsOptionInLists() {
            if (showAllObjectsOptionInLists == null) {
                  showAllObjectsOptionInLists = getBoolean(R.bool.show_all_objects_option_in_lists);
            }

            return showAllObjectsOptionInLists;
      }

      public static IOfflineSettings getOfflineSettings() {
            if (offlineSettings == null) {
                  offlineSettings = new OfflineSettings();
            }

            return offlineSettings;
      }

      public static IMapLayerSettings getMapSettings() {
            if (mapLayerSettings == null) {
                  mapLayerSettings = new MapLayerSettings();
            }

            return mapLayerSettings;
      }

      public static ApiSettings getApiSettings() {
            if (apiSettings == null) {
                  apiSettings = new ApiSettings();
            }

            return apiSettings;
      }

      public static MenuLayoutSettings getMenuLayoutSettings() {
            if (menuLayoutSettings == null) {
                  menuLayoutSettings = new MenuLayoutSettings();
            }

            return menuLayoutSettings;
      }

      /**
       * The summer or winter palette is chosen on the first call only; a season change while the
       * class stays loaded does not switch the colors.
       */
      public static IMenuColorSettings getMenuColors() {
            if (menuColors == null) {
                  boolean useSummerColors = isSummer();
                  menuColors = useSummerColors ? new SummerColors() : new WinterColors();
            }

            return menuColors;
      }

      /**
       * Returns true unconditionally when seasonal background images are disabled. Otherwise
       * summer runs from April 1 through November 14: the month is made 1-based by adding 1 to the
       * zero-based Calendar.MONTH, and && binds tighter than ||, so November counts only for days
       * 1 to 14. For example, November 14 gives true, November 15 gives false and March 31 gives
       * false.
       */
      public static boolean isSummer() {
            boolean isSummer = true;

            if (seasonalBackgroundImage()) {
                  Calendar cal = Calendar.getInstance();
                  int month = cal.get(Calendar.MONTH) + 1;
                  int day = cal.get(Calendar.DAY_OF_MONTH);

                  //Nov == 11
                  boolean isNovember = month == 11;

                  isSummer = month >= 4 && month <= 10 ||
                              isNovember && day <= 14;
            }
            return isSummer;
      }

      /**
       * Returns null, not an empty array, when additional map content is switched off or the
       * selected id string is null or empty, so callers must check for null. The ids are split on
       * commas without trimming, so "12,34" gives ["12", "34"].
       */
      public static String[] getMapContentPanelIds(boolean useWinterContent) {
            int mapContentPanelId = useWinterContent ? R.string.map_content_panel_winter_category_ids : R.string.map_content_panel_category_ids;
            String mapContentPanelIds = getString(mapContentPanelId);
            String[] ids = null;

            if (Setting.map().showAdditionalMapContent() && mapContentPanelIds != null && mapContentPanelIds.length() > 0) {
                  ids = mapContentPanelIds.split(",");
            }
            return ids;
      }

      /**
       * True whenever the summer id list is non-empty. With no summer ids, the result is true only
       * if a winter map layer (OutdoorActive or OSM) is enabled and the winter id list is
       * non-empty.
       */
      public static boolean hasMapContentPanel() {

            String mapContentPanelSummerIds = getString(R.string.map_content_panel_category_ids);

            if (mapContentPanelSummerIds == null || mapContentPanelSummerIds.length() <= 0) {
                  if (getMapSettings().enableOutdoorActiveWinter() || getMapSettings().enableOSMWinter()) {
                        String mapContentPanelWinterIds = getString(R.string.map_content_panel_winter_category_ids);
                        if (mapContentPanelWinterIds != null && mapContentPanelWinterIds.length() > 0) {
                              return true;
                        }
                  }
                  return false;
            }
            return true;
      }

      /**
       * Treats the winter panel as distinct only when the winter id string differs from the summer
       * one; identical strings return false, and any difference, including an empty winter list,
       * returns true.
       */
      public static boolean hasWinterMapContentPanel() {

            String mapContentPanelSummerIds = getString(R.string.map_content_panel_category_ids);
            String mapContentPanelWinterIds = getString(R.string.map_content_panel_winter_category_ids);
            if (mapContentPanelSummerIds.equals(mapContentPanelWinterIds)) {
                  return false;
            }

            return true;
      }


      public static boolean seasonalBackgroundImage() {
            if (seasonalBackgroundImage == null) {
                  seasonalBackgroundImage = getBoolean(R.bool.seasonal_background_image);
            }


            return seasonalBackgroundImage;
      }

      /**
       * Whether rows alternate is decided once, by comparing the resolved colors of the
       * alternating and normal table color resources. If they differ, even positions get the
       * normal selector and odd positions the alternating one, so position 0 is normal and
       * position 3 is alternating. If they are equal, every row gets the normal selector.
       */
      public static int getMenuBackground(int listPosition) {
            if (alternatingMenuList == null) {
                  alternatingMenuList = getResources().getColor(getMenuColors().getAlternatingTableColorResId()) != getResources().getColor(getMenuColors().getTableColorResId());
            }

            if (alternatingMenuList) {

                  if (listPosition % 2 == 0) {
                        return getMenuColors().getListBackgroundSelector();
                  } else {
                        return getMenuColors().getListAlternatingBackgroundSelector();
                  }
            }

            return getMenuColors().getListBackgroundSelector();
      }

      public static boolean includeRegionFilter() {
            if (includeRegionFilter == null) {
                  includeRegionFilter = getBoolean(R.bool.include_regionfilter);
            }
            return includeRegionFilter;
      }

      public static boolean includeWhatWhereFilter() {
            if (includeWhatWhereFilter == null) {
                  includeWhatWhereFilter = getBoolean(R.bool.include_whatwherefilter);
            }
            return includeWhatWhereFilter;
      }

      public static boolean includeAdMob() {
            if (includeAdMob == null) {
                  includeAdMob = getBoolean(R.bool.include_admob);
            }
            return includeAdMob;
      }

      public static boolean includeAudioGuide() {
            if (includeAudioGuide == null) {
                  includeAudioGuide = getBoolean(R.bool.include_audioguide);
            }
            return includeAudioGuide;
      }

      public static boolean includeVideoGuide() {
            if (includeVideoGuide == null) {
                  includeVideoGuide = getBoolean(R.bool.include_videoguide);
            }
            return includeVideoGuide;
      }

      public static boolean startMapAtUserPosition() {
            if (startMapAtUserPosition == null) {
                  startMapAtUserPosition = getBoolean(R.bool.start_map_at_user_position);
            }
            return startMapAtUserPosition;
      }

      /**
       * Not cached: both coordinates are parsed from string resources on each call, and
       * Double.parseDouble throws NumberFormatException for text that is not a number.
       */
      public static LatLng getMapStartPosition() {
            double latitude = Double.parseDouble(getString(R.string.startpoint_lat));
            double longitude = Double.parseDouble(getString(R.string.startpoint_lon));
            return new LatLng(latitude, longitude);
      }

      /**
       * Requires both the consumer key and the secret key to be non-empty. A missing resource is
       * caught and cached as false, so later calls do not look up the keys again.
       */
      public static boolean supportsTwitter() {
            if (supportsTwitter == null) {
                  try {
                        String cKey = getString(R.string.twitter_consumer_key);
                        String sKey = getString(R.string.twitter_secret_key);

                        supportsTwitter = cKey.length() > 0 && sKey.length() > 0;
                  }
                  catch (Resources.NotFoundException e) {
                        supportsTwitter = false;
                        e.printStackTrace();
                  }
            }
            return supportsTwitter;
      }

      /**
       * An empty facebook_id means no support, and a missing resource is cached as false just like
       * an empty one.
       */
      public static boolean supportsFacebook() {
            if (supportsFacebook == null) {
                  try {
                        String facebookId = getString(R.string.facebook_id);
                        supportsFacebook = facebookId.length() > 0;
                  }
                  catch (Resources.NotFoundException e) {
                        supportsFacebook = false;
                        e.printStackTrace();
                  }
            }
            return supportsFacebook;
      }

      /**
       * This is the only feature check that matches a menu item by title instead of by URI. The
       * menu's standard titles are translated, so the title looked for is translated too.
       */
      public static boolean supportsRouteGuidance() {
            // Not cached, so each call builds a LanguageUtils, translates the title and searches
            // the menu again.
            return getNavigationMenu().getNavigationItemByTitle(new LanguageUtils(getContext()).translate("A B Route Guide")) != null;
      }

      /**
       * Uses a substring match, so the flag is true if "OEPNV" appears anywhere in the network
       * selector string, whatever the other selectors are.
       */
      public static boolean supportsOepnv() {
            if (supportsOepnv == null) {
                  String networkSelector = getString(R.string.tour_planner_network_selectors);
                  supportsOepnv = networkSelector.contains("OEPNV");
            }

            return supportsOepnv;
      }

      /**
       * This and the following has* checks are not cached; each call asks the navigation menu for
       * an item with the given URI and reports whether one is found.
       */
      public static boolean hasInfoMenu() {
            return getNavigationMenu().getNavigationItemByUri("menu://impressum") != null;
      }

      public static boolean hasTrackRecorder() {
            NavigationItem trackRecorder = getNavigationMenu().getNavigationItemByUri("menu://trackRecorder");
            return trackRecorder != null;
      }

      public static boolean hasCommunity() {
            NavigationItem community = getNavigationMenu().getNavigationItemByUri("menu://community");
            return community != null;
      }

      public static boolean hasConditions() {
            NavigationItem conditions = getNavigationMenu().getNavigationItemByUri("menu://conditions");
            return conditions != null;
      }

      public static boolean hasShortcomingsDetective() {
            NavigationItem collector = getNavigationMenu().getNavigationItemByUri("menu://signErrorReport");
            return collector != null;
      }

      /**
       * Dereferences the found item directly, so call it only when hasShortcomingsDetective
       * returns true.
       */
      public static String getShortcomingsDetectiveTitle() {
            NavigationItem collector = getNavigationMenu().getNavigationItemByUri("menu://signErrorReport");
            return collector.getTitle();
      }

      /**
       * Requires a menu item with the tourPlanner URI; without one the returned item is null and
       * getTitle cannot be called.
       */
      public static String getTourPlanningTitle() {
            NavigationItem tourPlanner = getNavigationMenu().getNavigationItemByUri("menu://tourPlanner");
            return tourPlanner.getTitle();
      }

      /**
       * Matches by URI prefix, so any entry whose URI begins with the altitudeCollector URI
       * counts, including ones with extra suffixes.
       */
      public static boolean hasAltitudeCollector() {
            List<NavigationItem> collectors = getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://altitudeCollector");
            return collectors.size() > 0;
      }

      /**
       * A configured subject wins unless it is null, empty or only whitespace. In that case the
       * title of the first menu item whose URI starts with the altitudeCollector URI is used, and
       * get(0) throws IndexOutOfBoundsException if there is no such item.
       */
      public static String getAltitudeCollectorSubject() {
            String returnSubject = getString(R.string.altitude_collector_subject);

            if (returnSubject == null || returnSubject.trim().equals("")) {
                  returnSubject = getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://altitudeCollector").get(0).getTitle();
            }

            return returnSubject;
      }

      /**
       * Same fallback as getAltitudeCollectorSubject, but the fallback uses the first item whose
       * URI starts with the collector URI, so at least one such item must exist when the
       * configured subject is blank.
       */
      public static String getContentCollectorSubject() {
            String returnSubject = getString(R.string.content_collector_subject);

            if (returnSubject == null || returnSubject.trim().equals("")) {
                  returnSubject = getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://collector").get(0).getTitle();
            }

            return returnSubject;
      }

      /**
       * Built once by NavigationItemsHelper from the navigationItems string array. Every URI and
       * title based feature check in this class searches this same cached tree.
       */
      public static NavigationItem getNavigationMenu() {
            if (navigationMenu == null) {
                  String[] addNavItems = getResources().getStringArray(R.array.navigationItems);
                  navigationMenu = NavigationItemsHelper.getNavigationMenu(getContext(), addNavItems);
            }

            return navigationMenu;
      }

      /**
       * getMediaFiles caches its array, so the second call does not read the resources again.
       */
      public static boolean hasMediaFiles() {
            return getMediaFiles() != null && getMediaFiles().length > 0;
      }

      public static String[] getMediaFiles() {

            if (mediaFiles == null) {
                  mediaFiles = getResources().getStringArray(R.array.additionalMedia);
            }

            return mediaFiles;
      }

      /**
       * Each extra item is inserted at index 0, so the last one inserted ends up first. The final
       * order is legal notice, data privacy, acknowledgements, then the audio download item if
       * there are media files and the audio guide is enabled, and then the configured
       * menuMoreItems entries.
       */
      public static NavigationItem getInfoMenu() {

            if (infoMenu == null) {
                  String[] addNavItems = getResources().getStringArray(R.array.menuMoreItems);
                  infoMenu = NavigationItemsHelper.getNavigationMenu(getContext(), addNavItems);

                  if (AppProperties.hasMediaFiles() && AppProperties.includeAudioGuide()) {
                        NavigationItem downloadItem = new NavigationItem(getString(R.string.download_audio_title), "menu://downloadAdditionalMedia", R.drawable.iconnav_btn_hinweise);
                        infoMenu.addNavigationItem(0, downloadItem);
                  }

                  NavigationItem licenceItem = new NavigationItem(getString(R.string.acknowledgements), "file://Acknowledgements.html", R.drawable.iconnav_btn_lizenzhinweise);
                  infoMenu.addNavigationItem(0, licenceItem);

                  NavigationItem dataPrivacyItem = new NavigationItem(getString(R.string.data_privacy), "file://Privacy.html", R.drawable.iconnav_btn_datenschutz);
                  infoMenu.addNavigationItem(0, dataPrivacyItem);

                  NavigationItem legalNoticeItem = new NavigationItem(getString(R.string.legal_notice), "file://impressum.html", R.drawable.iconnav_btn_impressum);
                  infoMenu.addNavigationItem(0, legalNoticeItem);
            }

            return infoMenu;
      }

      public static String getTestingServerData() {

            if (!serverConfigInitialized) {
                  try {
                        serverConfigInitialized = true;
                        String[] addNavItems = getResources().getStringArray(R.array.navigationItems);

                        String testingServerEntry = NavigationItemsHelper.getNavigationUri(addNavItems, "config://TestingServer/");

                        if (testingServerEntry != null) {
                              testingServerEntry = testingServerEntry.replace("config://TestingServer/", "");

                              testingServerData = testingServerEntry;
                        }
                  } catch (Resources.NotFoundException anfe) {
                        serverConfigInitialized = false;
                        testingServerData = null;
                        anfe.printStackTrace();
                  }

            }

            return testingServerData;
      }

      public static boolean enableTracing() {
            if (enableTracing == null) {
                  enableTracing = getBoolean(R.bool.enable_tracing);
            }

            return enableTracing;
      }

      public static boolean weatherEnabled() {
            if (enableWeather == null) {
                  enableWeather = getBoolean(R.bool.enable_weather);
            }

            return enableWeather;
      }

      public static boolean protectedAreasEnabled() {
            if (enableProtectedAreas == null) {
                  enableProtectedAreas = getBoolean(R.bool.enable_protected_areas);
            }

            return enableProtectedAreas;
      }

      public static boolean includeNavigation() {
            if (includeNavigation == null) {
                  includeNavigation = getBoolean(R.bool.include_navigation);
            }

            return includeNavigation;
      }

      public static boolean shareWithFriends() {
            if (shareWithFriends == null) {
                  shareWithFriends = getBoolean(R.bool.community_enable_share_with_friends);
            }

            return shareWithFriends;
      }

      public static boolean canCreateConditions() {
            if (canCreateConditions == null) {
                  canCreateConditions = getBoolean(R.bool.community_can_create_current_conditions);
            }

            // Only the resource flag is cached; the community and conditions menu checks run on
            // every call and short-circuit, so without a community item the result is false
            // whatever the flag says.
            return hasCommunity() && hasConditions() && canCreateConditions;
      }

      public static boolean canCreateTours() {
            if (canCreateTours == null) {
                  canCreateTours = getBoolean(R.bool.community_can_create_tours);
            }

            // Requires the community menu item as well as the flag; the menu check runs on each
            // call.
            return hasCommunity() && canCreateTours;
      }

      public static boolean canEditFavoriteLists() {
            if (canEditFavoriteLists == null) {
                  canEditFavoriteLists = getBoolean(R.bool.community_can_add_and_delete_baskets);
            }

            return canEditFavoriteLists;
      }

      public static boolean extendedPdfLayoutOptions() {
            if (extendedPdfLayoutOptions == null) {
                  extendedPdfLayoutOptions = getBoolean(R.bool.community_pdf_extended_layout_options);
            }

            return extendedPdfLayoutOptions;
      }

      public static boolean enableNewFavorites() {
            if (enableNewFavorites == null) {
                  enableNewFavorites = getBoolean(R.bool.enable_new_favorites);
            }

            return enableNewFavorites;
      }

      public static boolean deleteOldFavorites() {
            if (deleteOldFavorites == null) {
                  deleteOldFavorites = getBoolean(R.bool.delete_old_favorites);
            }

            return deleteOldFavorites;
      }

      public static boolean callDelegateAfterAsynchronousUpdates() {
            if (callDelegateAfterAsynchronousUpdates == null) {
                  callDelegateAfterAsynchronousUpdates = getBoolean(R.bool.call_delegate_after_asynchronous_updates);
            }

            return callDelegateAfterAsynchronousUpdates;
      }

      public static boolean showAugmentedReality() {
            if (showAugmentedReality == null) {
                  showAugmentedReality = getBoolean(R.bool.show_augmented_reality);
            }

            return showAugmentedReality;
      }

      public static int getRegionTreeMode() {
            if (regionTreeMode == null) {
                  // Passes 1 as the second argument of getInteger; the value is read once and then
                  // cached.
                  regionTreeMode = getInteger(R.integer.region_tree, 1);
            }

            return regionTreeMode;
      }
      
      public static int getObjectListPreselectedItem() {
          if (objectListPreselectedItem == null) {
              // Passes 0 as the second argument of getInteger; the value is read once and then
              // cached.
              objectListPreselectedItem = getInteger(R.integer.object_list_preselected_item, 0);
          }
          
          return objectListPreselectedItem;
      }


      /**
       * A null or empty start message means there is no intro message, and a missing resource is
       * cached as false.
       */
      public static boolean hasIntroMessage() {

            if (hasIntroMessage == null) {
                  try {
                        String introMessage = getString(R.string.app_start_message);
                        hasIntroMessage = introMessage != null && introMessage.length() > 0;
                  }
                  catch (Resources.NotFoundException e) {
                        hasIntroMessage = false;
                        e.printStackTrace();
                  }
            }

            return hasIntroMessage;
      }
}
