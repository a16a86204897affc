/*
 * Defines the resource ids and color state list that a menu color scheme must provide for the main
 * menu, submenu and splash screen. AppProperties.getMenuColors picks SummerColors or WinterColors
 * as the implementation, according to the season.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;

public interface IMenuColorSettings {

      // Main
      public int getGridBackgroundSelector();
      public int getTableColorResId();
      public int getTextColorResId();
      public ColorStateList getTextColorStateList();
      public int getTableDividerColorResId();
      public int getActiveTableColorResId();
      public int getActiveTextColorResId();
      public int getMainBackgroundResId();
      /**
       * AppProperties.getMenuBackground compares this color with getTableColorResId, and only
       * alternates row backgrounds when the two colors differ.
       */
      public int getAlternatingTableColorResId();
      public int getListBackgroundSelector();
      public int getListAlternatingBackgroundSelector();
      public int getGridWithBorderBackgroundSelector();
      
      // Submenu
      public int getTableDividerColorSubmenuResId();
      public int getSubmenuBackgroundResId();
      
      // Splash
      public int getSplashBackgroundResId();
}
