/*
 * Wraps a weather response made of a status, a forecast generation time, and a list of days that
 * each hold periods. isValid gates use: the status must be "ok", the forecast must be generated
 * within the last three hours, and there must be at least one day. The top-level getters delegate
 * to the day with the smallest time, which is treated as today. DayDescription and
 * PeriodDescription share WeatherDescription, which maps a condition code to a drawable id by
 * reflection and then to a Base64 PNG string, caching both.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ImageLoader;
import de.mirorix.images.ImageUtils;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.LanguageUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.WeatherFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Weather {
  private String location;
  private Forecast forecast;
  private Response response;

  public boolean isValid() {
    // Valid needs status "ok" and a forecast generated less than three hours ago, with at least
    // one day.
    return (response != null && response.isValid() && forecast != null && forecast.isUpToDate()
        && forecast.getCountOfDays() > 0);
  }

  public void setLocationString(String location) {
    this.location = location;
  }

  public String getLocation() {
    // A null location becomes an empty string.
    return (location != null) ? location : "";
  }

  public boolean hasForecast() {
    // These delegates need at least one day, which isValid checks.
    return getToday().hasForecast();
  }

  public String getForecast() {
    return getToday().getForecast();
  }

  public String getMaxTemperature() {
    return getToday().getMaxTemperature();
  }

  public String getMinTemperature() {
    return getToday().getMinTemperature();
  }

  public boolean hasImage() {
    // An empty image string means no drawable matched the day's code.
    return !getToday().getImageString().equals("");
  }

  public String getImageString() {
    return getToday().getImageString();
  }

  public int getCountOfDays() {
    // Needs a non-null forecast, since there is no null check at this level.
    return forecast.getCountOfDays();
  }

  public DayDescription getDay(int index) {
    // An index outside the list of days throws, as List.get does.
    return forecast.getDay(index);
  }

  private DayDescription getToday() {
    // Today is the day with the smallest parsed date, not the first entry in the list.
    return forecast.getEarliestDay();
  }

  private class Response {
    private String status;

    public boolean isValid() {
      // The status must be exactly "ok", with case significant.
      return (status != null && status.equals("ok"));
    }
  }

  private class Forecast {
    private String forecast_generated;
    private ArrayList<DayDescription> days;

    public DayDescription getDay(int index) {
      return days.get(index);
    }

    public DayDescription getEarliestDay() {
      DayDescription earliestDay = null;

      if (days != null && days.size() > 0) {
        for (DayDescription day : days) {
          // On a tie the first day found is kept, because only a strictly smaller time replaces
          // it.
          if ((earliestDay == null) || (day.getTime() < earliestDay.getTime())) {
            earliestDay = day;
          }
        }
      }

      return earliestDay;
    }

    public boolean isUpToDate() {
      long now = System.currentTimeMillis();
      // A missing generation time becomes 0, so the forecast is always out of date. The window is
      // 3 * 60 * 60 * 1000 = 10,800,000 ms.
      long generatedTime = (forecast_generated != null) ? DateParser.getDateFromString(forecast_generated) : 0;

      // a forecast is considered current for three hours
      return (generatedTime + 3 * 60 * 60 * 1000 > now);
    }

    public int getCountOfDays() {
      return (days != null) ? days.size() : 0;
    }
  }

  public class DayDescription extends WeatherDescription {

    private Temperature temperature;
    private PeriodDescription[] periods;

    public String getMaxTemperature() {
      return WeatherFormat.getTemperature(temperature.high);
    }

    public String getMinTemperature() {
      return WeatherFormat.getTemperature(temperature.low);
    }

    public List<PeriodDescription> getPeriods() {
      // Builds a new list on each call. It drops null periods, periods without forecast text, and
      // periods that started more than three hours ago. A period at 09:00 is kept until 12:00.
      List<PeriodDescription> list = new ArrayList<PeriodDescription>();

      if (periods != null) {
        long now = System.currentTimeMillis();

        for (int i = 0; i < periods.length; i++) {
          PeriodDescription period = periods[i];
          if (period != null && period.hasForecast()) {
            if (period.getTime() + 3 * 60 * 60 * 1000 > now) {
              list.add(period);
            }
          }
        }
      }

      return list;
    }
  }

  private class Temperature {
    private int high, low;
  }

  public class PeriodDescription extends WeatherDescription {
    private int temperature;

    public String getTemperature() {
      return WeatherFormat.getTemperature(temperature);
    }

  }

  public class WeatherDescription {
    private String code;
    private String label;
    private String date;
    private String text;

    private float snowFallTotal;
    private float precipitation;
    private int snowLine;
    private String windDirection;
    private int windSpeed;
    
    private int mImageId;
    private String mImageString;

    public String getLabel() {
      return (label != null) ? label : "";
    }

    public String getDateString() {
      long time = getTime();
      // Gives the readable weekday, a comma, then the readable date, both taken from the same
      // parsed time.
      return DateParser.getReadableDayOfWeekString(time) + ", " + DateParser.getReadableDateString(time);
    }
    
    public String getTimeOfDayString() {
      return DateParser.getReadableHourOfDayString(getTime());
    }

    public long getTime() {
      return DateParser.getDateFromString(date);
    }
    
    public boolean hasForecast() {
      // Text of only whitespace counts as no forecast.
      return (text != null && !text.trim().equals(""));
    }

    public String getForecast() {
      return text;
    }
    
    public int getImageId() {
      // 0 means not yet looked up or not found. When the lookup fails, it runs again on every
      // call.
      if (mImageId == 0) {
        String imageName = "";

        if (code != null) {
          // Each listed capital letter becomes an underscore plus its lowercase form, and other
          // characters are left as they are. "SN" becomes "_s_n", then "s_n" once the leading
          // underscore is removed below.
          imageName = code.replace("S", "_s").replace("N", "_n").replace("C", "_c")
              .replace("O", "_o").replace("R", "_r").replace("L", "_l");
        }

        if (imageName.startsWith("_")) {
          imageName = imageName.substring(1);
        }
        mImageId = getImageIdFromResourceName(imageName);
        return mImageId;
      }
      return mImageId;
    }

    public String getImageString() {
      if (mImageString == null) {
        // Called for its side effect of filling mImageId.
        getImageId();
        // The result is cached even when it is empty, so a missing drawable is not looked up again
        // by this method.
        mImageString = mImageId > 0 ? ImageUtils.getBase64EncodedPngString(ImageLoader.getImage(mImageId))
            : "";
      }

      return mImageString;
    }

    public String getPrecipitation() {
      return WeatherFormat.getPrecipitation(precipitation);
    }

    public String getWindDirection() {
      return LanguageUtils.getGeographicDirection(windDirection);
    }

    public int getWindDirectionImageId() {
      if (windDirection == null) {
        return 0;
      } else {
        // The code is lowercased with the German locale. "NW" becomes "wind_direction_nw".
        String imageName = "wind_direction_" + windDirection.toLowerCase(Locale.GERMANY);
        return getImageIdFromResourceName(imageName);
      }
    }

    public String getWindSpeed() {
      String windSpeedString = WeatherFormat.getWindspeed(windSpeed);
      String windSpeedBeaufortString = WeatherFormat.getWindspeedBeaufort(windSpeed);

      // Gives the speed followed by its Beaufort value in parentheses.
      return String.format(Locale.getDefault(), "%s (%s)", windSpeedString, windSpeedBeaufortString);
    }

    public String getSnowLine() {
      return WeatherFormat.getSnowLine(snowLine);
    }

    public String getSnowfall() {
      return WeatherFormat.getSnowfall(snowFallTotal);
    }

    private int getImageIdFromResourceName(String resourceName) {
      int resourceId = 0;
      try {
        Class<R.drawable> res = R.drawable.class;
        // Looks up a static field on R.drawable by name, and getInt(null) reads it because the
        // field is static. Any failure is logged and the method returns 0.
        java.lang.reflect.Field field = res.getField(resourceName);
        resourceId = field.getInt(null);
      } catch (Exception e) {
        Log.e(getClass(), "resource could not be found: " + resourceName + ".png - " + e.getMessage());
      }
      return resourceId;
    }
  }
}
