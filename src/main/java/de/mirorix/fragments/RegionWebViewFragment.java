package de.mirorix.fragments;

import de.mirorix.objects.RegionDescription;
import de.mirorix.templates.RegionTemplate;
import de.mirorix.templates.TemplateBase;

/**
 * implementation of a TemplateWebViewFragment showing the description of a
 * region
 */
public class RegionWebViewFragment extends TemplateWebViewFragment<RegionDescription> {

	@Override
	protected TemplateBase<RegionDescription> createTemplate(final RegionDescription data) {
		// The data argument is unused; data reaches the template later through populateTemplate
		// and populateWebView.
		return new RegionTemplate(getActivity());
	}
}
