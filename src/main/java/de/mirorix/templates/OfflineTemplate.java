/*
 * Fills the offline tab template for a tour or POI with its title, an optional distance block and
 * two localized strings. When the title is null, nothing at all is assigned or parsed.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoi;

import net.sourceforge.jtpl.Template;

public class OfflineTemplate extends TemplateBase<DetailedTourOrPoi> {

    public OfflineTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateFilename() {
        return "offlineTabTemplate.html";
    }

    @Override
    protected void assignData(Template tpl, DetailedTourOrPoi object) {
        String title = object.getTitle();
        if (title != null) {
            tpl.assign("title", title);
            String distance = object.getDistanceString();
            tpl.assign("distance", distance);
            // An empty distance string means no distance, so the block is only parsed when the
            // text is non-empty.
            if (distance.length() > 0) {
                tpl.parse("distance");
            }
            tpl.assign("Touren", getString(R.string.Touren));
            tpl.assign("Offline_Speicherung_Beschreibung", getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_));
        }
    }
}
