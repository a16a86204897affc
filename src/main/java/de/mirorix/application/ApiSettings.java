/*
 * Supplies the project id, API key, content language and language-fallback flag from app resources
 * through the inherited PropertyLoader lookups. Each value is read once on first use and cached in
 * an instance field, with null meaning not yet read. getLanguage depends on getAllowedLanguages to
 * decide which device language may be used.
 */
package de.mirorix.application;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiSettings extends PropertyLoader {

      private List<String> mLanguages;
      
      private String mProjectId;
      
      private String mApiKey;
      
      private Boolean mLanguageFallback = null;

      public String getProjectId() {
            if (mProjectId == null) {
                  mProjectId = getString(R.string.project_id);
            }

            return mProjectId;
      }

      public String getApiKey() {
            if (mApiKey == null) {
                  mApiKey = getString(R.string.api_key);
            }

            return mApiKey;
      }

      /**
       * Uses the device locale's language code when it appears in the allowed list, and otherwise
       * uses "de". For example, with allowed codes "de,en" an English device gets "en" and a
       * French one gets "de". An empty allowed list always yields "de".
       */
      public String getLanguage() {
            String currentLanguage = Locale.getDefault().getLanguage();
            Log.d(this.getClass(), "current language " + currentLanguage);

            String allowedLanguage = "de";
            List<String> allowedLanguages = getAllowedLanguages();
            if (allowedLanguages.contains(currentLanguage)) {
                  allowedLanguage = currentLanguage;

                  Log.d(this.getClass(), "getLanguage: takes allowed content language");
            } else {
                  Log.d(this.getClass(), "getLanguage: takes de");
            }

            return allowedLanguage;
      }

      /**
       * Splits the configured string on commas without trimming, so "de,en" gives [de, en] but
       * "de, en" gives " en", which never matches a locale code. A null resource string gives an
       * empty list.
       */
      public List<String> getAllowedLanguages() {
            if (mLanguages == null) {
                  String langsString = getString(R.string.allowed_content_language_codes);
                  String[] langs = (langsString != null) ? langsString.split(",") : new String[0];

                  mLanguages = Arrays.asList(langs);
            }
            return mLanguages;
      }

      public boolean getLanguageFallback() {
            if (mLanguageFallback == null) {
                  mLanguageFallback = getBoolean(R.bool.use_language_fallback);
            }
            return mLanguageFallback;
      }
}
