package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

import net.sourceforge.jtpl.Template;

/**
 * The details page of a planned route: its facts and its stops, lettered from A. The route is
 * known only on this device, so it offers no comment, sharing, condition or feedback links.
 */
public class OepnvTemplate extends PoiTemplate {

	public OepnvTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "oepnvTemplate.html";
	}

	@Override
	protected String getDefaultImage() {
		return "file:///android_asset/tour_default.png";
	}

	@Override
	protected void addSections(DetailedTourOrPoi object, ArrayList<String[]> sections) {
		RoutingContainer routing = object.getRoutingContainer();
		if (routing != null && routing.getItemsSize() > 0) {
			StringBuilder stops = new StringBuilder();
			for (int i = 0; i < routing.getItemsSize(); i++) {
				RoutingAddress stop = routing.getItem(i);
				stops.append((char) ('A' + i)).append(": ").append(TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(stop)))
						.append("<br />");
			}
			addSection(sections, R.string.Stationen, stops.toString());
		}
		super.addSections(object, sections);
	}

	@Override
	protected void assignOptionsBlock(DetailedTourOrPoi data, Template myTemplate) {
	}
}
