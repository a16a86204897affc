/*
 * Shows a help page for the QR code scanner in a WebView and opens QRCodeActivity when that page
 * is tapped. The page comes from the HTML template scannerIntroTemplate.html, whose placeholders
 * are filled with localized hint strings by the inner template class. The data argument of the
 * template is not used, so null is passed.
 */
package de.mirorix.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.templates.TemplateBase;

import net.sourceforge.jtpl.Template;

public class QRCodeHelpActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        setContentView(R.layout.qrcode_help);
        setActionBarTitle(R.string.qrcode_help_title);

        WebView qrCodeWebView = (WebView) findViewById(R.id.qrcodeHelpWebView);
        // Null is enough as data because assignData reads only string resources.
        new ScannerIntroTemplate(this).populateWebView(null, qrCodeWebView);

        // A tap anywhere on the web view starts the scanner. This activity is not finished here,
        // so Back returns to the help page.
        qrCodeWebView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(QRCodeHelpActivity.this, QRCodeActivity.class);
                QRCodeHelpActivity.this.startActivity(intent);
            }
        });
    }

    private class ScannerIntroTemplate extends TemplateBase<String> {
        protected ScannerIntroTemplate(Context context) {
            super(context);
        }

        @Override
        protected String getTemplateFilename() {
            return "scannerIntroTemplate.html";
        }

        @Override
        protected void assignData(Template template, String dummy) {
            // Each key must match a placeholder name in the HTML template. Keys and resource names
            // differ in places, such as "5_15_cm_Abstand_zum_QR_Code" filled from
            // R.string.Abstand_zum_QR_Code.
            template.assign("Hinweise",                         getString(R.string.Hinweise));
            template.assign("Bitte_folgende_Hinweise_beachten", getString(R.string.Bitte_folgende_Hinweise_beachten_));
            template.assign("Licht_sollte_ausreichend_sein",    getString(R.string.Licht_sollte_ausreichend_sein));
            template.assign("5_15_cm_Abstand_zum_QR_Code",      getString(R.string.Abstand_zum_QR_Code));
            template.assign("Stillhalten",                      getString(R.string.Stillhalten));
            template.assign("Warten_bis_der_Code_gescannt_wird",getString(R.string.Warten_bis_der_Code_gescannt_wird));
        }
    }
}
