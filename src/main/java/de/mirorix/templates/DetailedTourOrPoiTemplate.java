/*
 * Renders the detail page of a tour or point of interest by filling a JTPL template. Each assign
 * helper first sets template variables with assign and then parses the named block; a block only
 * appears in the output once it is parsed, and nested blocks such as author.source are parsed
 * before the block that encloses them. Conditions and protected areas are built into HTML strings
 * in code and assigned as single variables. While building condition HTML, the thumbnail, category
 * icon and favicon are registered with the inherited image handling. shouldUpdateContent keeps the
 * last seen counts and offline flag in fields, so it can tell whether a re-render is needed.
 */
package de.mirorix.templates;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.location.LocationUtils;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.Source;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;
import de.mirorix.utils.DateParser;

import java.util.ArrayList;

import net.sourceforge.jtpl.Template;

/**
 * Base class of templates for detailed tours and POIs.
 * 
 */
public abstract class DetailedTourOrPoiTemplate extends TemplateBaseWithImages<DetailedTourOrPoi> {

  /**
   * Number of condition ids seen at the last shouldUpdateContent call; zero when the data had
   * none.
   */
  private int mConditionsCount = 0;
  /**
   * Number of comments seen at the last shouldUpdateContent call, tracked the same way as the
   * condition count.
   */
  private int mCommentsCount = 0;
  /**
   * Offline flag seen at the last shouldUpdateContent call.
   */
  private boolean mIsSavedOffline = false;

  public DetailedTourOrPoiTemplate(Context ctx) {
    super(ctx);
  }

  /**
   * Compares the new data with the stored counts and flag, and overwrites them as it goes, so a
   * second call with unchanged data reports no change from these checks. All three checks always
   * run, so every field stays current. For example, with 3 stored conditions and data that now has
   * 4, the count becomes 4 and the result is true. Because of the short-circuit OR, the superclass
   * check runs only when none of the local values changed.
   */
  @Override
  protected boolean shouldUpdateContent(DetailedTourOrPoi data) {
    boolean result = false;

    if (data.hasConditionIds()) {
      if (data.getConditionIds().size() != mConditionsCount) {
        mConditionsCount = data.getConditionIds().size();
        result = true;
      }
    } else {
      // Data without condition ids counts as zero, so a change is reported only if conditions were
      // shown before.
      if (mConditionsCount > 0) {
        mConditionsCount = 0;
        result = true;
      }
    }

    if (data.hasComments()) {
      if (data.getComments().size() != mCommentsCount) {
        mCommentsCount = data.getComments().size();
        result = true;
      }
    } else {
      if (mCommentsCount > 0) {
        mCommentsCount = 0;
        result = true;
      }
    }

    if (mIsSavedOffline != data.isSavedOffline()) {
      mIsSavedOffline = data.isSavedOffline();
      result = true;
    }
    
    return result || super.shouldUpdateContent(data);
  }

  protected void assignHeaderTitle(DetailedTourOrPoi data, Template myTemplate) {
    myTemplate.assign("title", data.getTitle());
  }

  /**
   * Appends an altitude suffix to the title. An altitude of 1234.7 is cast to int and gives "(1234
   * m)". For a ski resort whose base is 800 and top is 2000, the suffix becomes "(800 - 2000 m)";
   * it needs both values above zero, otherwise the plain altitude suffix stays. With no altitude,
   * the title ends in a single trailing space.
   */
  protected void assignTitleWithAltitude(DetailedTourOrPoi data, Template myTemplate) {
    assignHeaderTitle(data, myTemplate);

    String titleText = data.getTitle();
    String addon = "";
    if (data.getAltitude() != 0) {
      addon = "(" + Integer.toString((int) data.getAltitude()) + " m)";
    }
    if (data.isOfType(DetailedTourOrPoiType.skiresort)) {
      if (data.getSkiresort() != null) {
        Skiresort s = data.getSkiresort();
        if ((s.getAltitudeBase() > 0) && (s.getAltitudeTop() > 0)) {
          addon = "("
              + Integer.toString(s.getAltitudeBase())
              + " - "
              + Integer.toString(s.getAltitudeTop())
              + " m)";
        }
      }
    }
    myTemplate.assign("titleWithAltitude", titleText + " " + addon);
  }

  /**
   * Parses a spacer block only when an enabled guide type has media, so the player does not cover
   * content.
   */
  protected void assignPlaceForMediaPlayer(DetailedTourOrPoi data, Template myTemplate) {
    if ((AppProperties.includeAudioGuide() && (data.getAudio() != null))
        || (AppProperties.includeVideoGuide() && (data.getVideo() != null))) {
      myTemplate.parse("extraSpaceForMediaPlayer");
    }
  }

  protected void assignOptionsBlock(DetailedTourOrPoi data, Template myTemplate) {
    if (AppProperties.hasCommunity() && data.supportsComments()) {
      myTemplate.assign("Bewerten_Kommentieren_Foto", getString(R.string.Bewerten_Kommentieren_Foto));
      myTemplate.assign("addcommentLink",
                        "addcomment://".concat(data.getCategoryid()).concat("/").concat(data.getId()));
      myTemplate.parse("addcomment");
    }
    if (AppProperties.shareWithFriends()) {
      myTemplate.assign("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
      myTemplate.assign(
                        "sharingLink",
                        "showsharingoptions://".concat(data.getType()).concat("/").concat(data.getId()));
      myTemplate.parse("shareWithFriends");
    }
    if (AppProperties.canCreateConditions() && data.supportsConditions()) {
      myTemplate.assign("Aktuelle_Bedingung_anlegen", getString(R.string.Aktuelle_Bedingung_anlegen));
      myTemplate.assign("addconditionLink", "addcondition://".concat(data.getId()));
      myTemplate.parse("addcondition");
    }

    if (AppProperties.hasShortcomingsDetective()) {
      myTemplate.assign("Feedback_an_das_Wegemanagement", AppProperties.getShortcomingsDetectiveTitle());
      myTemplate.assign("sendfeedbackLink", "sendfeedback://".concat(data.getId()));
      myTemplate.parse("sendfeedback");
    }
  }

  /**
   * Adds nothing unless weather exists and reports itself valid. Image and forecast are optional
   * sub-blocks, parsed before the enclosing weather block.
   */
  protected void assignWeatherBlock(DetailedTourOrPoi data, Template myTemplate) {
    Weather weather = data.getWeather();
    if ((weather != null) && (weather.isValid())) {
      myTemplate.assign("Wetter", getString(R.string.Wetter));
      myTemplate.assign("objectId", data.getId());

      // The fullscreen link is offered only on API level 14 (Ice Cream Sandwich) and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        myTemplate.parse("weather.fullscreenLink");
      }
      if (weather.hasImage()) {
        myTemplate.assign("weatherImageString", weather.getImageString());
        myTemplate.parse("weather.image");
      }
      if (weather.hasForecast()) {
        myTemplate.assign("forecast", weather.getForecast());
        myTemplate.parse("weather.forecast");
      }
      myTemplate.assign("maxTemp", weather.getMaxTemperature());
      myTemplate.assign("minTemp", weather.getMinTemperature());
      myTemplate.assign("powered_by_MetGIS", getString(R.string.powered_by_MetGIS));

      myTemplate.parse("weather");
    }
  }

  /**
   * Adds nothing unless the feature is enabled and the object has protected areas. The count is
   * assigned as a string, for example "2" for two areas.
   */
  protected void assignProtectedAreasBlock(DetailedTourOrPoi data, Template myTemplate) {
    if (AppProperties.protectedAreasEnabled() && data.hasProtectedAreas()) {
      assignClosedDetails(myTemplate, "protectedareasclosed");
      ArrayList<RegionDescription> protectedAreas = data.getProtectedAreas();
      myTemplate.assign("protectedAreas", protectedAreasToHtml(protectedAreas));
      myTemplate.assign("Schutzgebiete", getString(R.string.Schutzgebiete));
      myTemplate.assign("protectedAreasCount", Integer.toString(protectedAreas.size()));
      myTemplate.parse("protectedAreas");
    }
  }

  /**
   * The author name falls back to an empty string. The profile image is added only when a full
   * author record with an image id exists.
   */
  protected void assignAuthorBlock(DetailedTourOrPoi data, Template myTemplate) {
    if (data.hasAuthorData()) {
      myTemplate.assign("Autor", getString(R.string.Autor));
      myTemplate.assign("author", (data.getMeta().getAuthor() != null ? data.getMeta().getAuthor() : ""));

      if ((data.getMeta().getAuthorFull() != null) && (data.getMeta().getAuthorFull().getProfileImageId() != null)) {
        String imageId = addThumbImage(data.getMeta().getAuthorFull().getProfileImageId());
        myTemplate.assign("authorImage", imageId);
        myTemplate.parse("author.authorImage");
      }

      Source sourceObject = data.getMeta().getSource();
      if (sourceObject != null) {
        // The displayed source falls back from its name to its URL. If both are null, the whole
        // source block is skipped.
        String source = sourceObject.getName();
        if (source == null) {
          source = sourceObject.getUrl();
        }
        if (source != null) {
          myTemplate.assign("source", source);
          if (sourceObject.getUrl() != null) {
            myTemplate.assign("sourceLink", sourceObject.getUrl());
            myTemplate.parse("author.source.sourceLink");
          }
          if ((sourceObject.getLogo() != null) && (sourceObject.getLogo().isLogo())
              && (sourceObject.getLogo().getId() != null)) {
            // Without a URL, the icon gets an empty attribute instead of an href, so it is not a
            // link.
            myTemplate.assign("iconSourceLink",
                              (sourceObject.getUrl() != null) ? ("href=\"" + sourceObject.getUrl() + "\"") : "");
            String imageId = addSourceIcon(sourceObject.getLogo().getId());
            myTemplate.assign("iconSourceId", imageId);
            myTemplate.parse("author.source.sourceIcon");
          }
          myTemplate.parse("author.source");
        }
      }

      myTemplate.parse("author");
    }
  }

  /**
   * Only valid conditions are rendered, and the count shown matches the number of HTML fragments.
   */
  protected void assignConditions(DetailedTourOrPoi data, Template myTemplate) {
    if (AppProperties.hasConditions() && data.hasValidConditions()) {
      ArrayList<TourOrPoi> conditions = data.getValidConditions();
      myTemplate.assign("conditions", conditionsToHtml(conditions));
      myTemplate.assign("Aktuelle_Bedingungen", getString(R.string.Aktuelle_Bedingungen));
      myTemplate.assign("conditionsCount", Integer.toString(conditions.size()));
      myTemplate.parse("conditions");
    }
  }

  /**
   * Assigns the localized month abbreviations as template variables named after their resource
   * keys.
   */
  protected void assignMonthAcronyms(Template myTemplate) {
    myTemplate.assign("Jan", getString(R.string.Jan));
    myTemplate.assign("Feb", getString(R.string.Feb));
    myTemplate.assign("Maer", getString(R.string.Maer));
    myTemplate.assign("Apr", getString(R.string.Apr));
    myTemplate.assign("Mai", getString(R.string.Mai));
    myTemplate.assign("Jun", getString(R.string.Jun));
    myTemplate.assign("Jul", getString(R.string.Jul));
    myTemplate.assign("Aug", getString(R.string.Aug));
    myTemplate.assign("Sep", getString(R.string.Sep));
    myTemplate.assign("Okt", getString(R.string.Okt));
    myTemplate.assign("Nov", getString(R.string.Nov));
    myTemplate.assign("Dez", getString(R.string.Dez));
  }

  /**
   * Transforms a list of conditions into a html string.
   * 
   * @param conditions
   *          The list of conditions.
   * @return A html string consisting of the input conditions.
   */
  private String conditionsToHtml(ArrayList<TourOrPoi> conditions) {
    // Each condition's HTML fragment is appended in list order. As a side effect, its thumbnail,
    // category icon and favicon are registered when present; the id returned by addThumbImage is
    // not needed here.
    StringBuilder result = new StringBuilder();
    for (TourOrPoi condition : conditions) {
      result.append(conditionToHtml(condition));
      if (condition.getImageid() != null) {
        addThumbImage(condition.getImageid());
      }
      if (condition.getIconName() != null) {
        addCategoryIcon(condition);
      }
      if (condition.getFavicon() != null) {
        addFavicon(condition);
      }
    }
    return result.toString();
  }

  /**
   * Holds eleven placeholders, filled in this order: link, image id, image source, condition id,
   * customer color (the leading # is already in the template), condition id, title, title color,
   * description, distance and date.
   */
  private static final String CONDITION_TEMPLATE_STRING = "<a href=\"%s\"><div class=\"block\"><div style=\"overflow: auto; padding: 5px 0px 0px 0px;\"><img id=\"image%s\" src=\"%s\" class=\"titelbild\" /><div class=\"tourenicons\"><img id=\"imageCategory%s\" style=\"background-color:#%s;\" src=\"\"/><br /><img id=\"imageFavicon%s\" src=\"\"/><br /></div><h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4><p style=\"color:%s\">%s</p><div class=\"quickfacts\">%s</div><div class=\"quickfacts\">%s</div></div></div></a><hr />";

  /**
   * Transforms a condition into a html string.
   * 
   * @param condition
   *          The condition.
   * @return A html string fragment consisting of the condition data. The html
   *         string is prepared to be integrated into the main DetailedTour html
   *         string.
   */
  private String conditionToHtml(TourOrPoi condition) {
    // Every condition uses the bundled default image as its src.
    String img = "file:///android_asset/condition_default.png";
    String title = escapeHtml(cutLength(condition.getTitle()));
    // Conditions with a risk description get a red text color; all others get gray.
    String color = (condition.getRiskDescription() != null) ? "#851e1e" : "#404040";
    String descr = condition.getRiskDescription();
    // The description falls back from the risk description to the long text, and then to the
    // weather description.
    if (descr == null) {
      descr = condition.getLongText();
    }
    if (descr == null) {
      descr = condition.getWeatherDescription();
    }
    descr = escapeHtml(cutLength(descr));
    String readableDistance = LocationUtils.getReadableDistanceFromCurrentLocation(condition);
    // When no distance from the current location can be computed, the distance line is left empty.
    String distance = readableDistance == null ? "" : getString(R.string.Entfernung__) + " " + readableDistance;
    String date = getString(R.string.Datum) + ": " + DateParser.getReadableDateString(condition.getDayOfInspection());
    return String.format(CONDITION_TEMPLATE_STRING,
                         UriHandler.createTourOrPoiLink(condition),
                         condition.getImageid(),
                         img,
                         condition.getId(),
                         getCustomerColor(),
                         condition.getId(),
                         title,
                         color,
                         descr,
                         distance,
                         date);
  }

  /**
   * Null passes through unchanged, so callers can escape optional text without a check.
   */
  private static String escapeHtml(String text) {
    return (text != null) ? TextUtils.htmlEncode(text) : null;
  }

  /**
   * A horizontal rule is placed after every area, including the last one.
   */
  private String protectedAreasToHtml(ArrayList<RegionDescription> protectedAreas) {
    StringBuilder result = new StringBuilder();
    for (RegionDescription region : protectedAreas) {
      result.append(protectedAreaToHtml(region));
      result.append("<hr />");
    }
    return result.toString();
  }

  /**
   * Builds a linked block with the category name, the title (plus the protected-area image when
   * the region is flagged as protected), an optional description, and the restrictions and rules
   * snippet, which needs the Context.
   */
  private String protectedAreaToHtml(RegionDescription region) {
    StringBuilder result = new StringBuilder();
    result.append("<a href=\"" + UriHandler.createRegionLink(region)
                      + "\"><div class=\"block\"><div style=\"overflow: auto; padding: 5px 0px 0px 0px;\">");

    result.append("<div style=\"height: 10px; color:#999999;\">" + region.getCategoryName() + "</div>");
    result.append("<h2>" + region.getTitle());
    if (region.isProtectedArea()) {
      result.append(" " + SnippetFactory.getProtectedAreaImageString());
    }
    result.append("</h2>");

    if (region.hasDescription()) {
      result.append("<p>" + region.getDescription() + "</p>");
    }
    result.append(SnippetFactory.getProtectedAreaRestrictionsAndRulesSnippet(getContext(), region));
    result.append("</div></div></a>");
    return result.toString();
  }
}
