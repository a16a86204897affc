/*
 * Holds five belay flags for a climbing route and turns the ones that are set into localized HTML
 * list lines. The setters fill the flags. hasValue reports whether any flag is set, and
 * getPropertyString builds the text.
 */
package de.mirorix.objects;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public class BelayProperties{
    private boolean sporadicBolt;
    private boolean drillingBolt;
    private boolean mobileSaftyAgent;
    private boolean normalBolt;
    private boolean redirectionRoping;

    public void setDrillingBolt(boolean value){
        this.drillingBolt = value;
    }

    public void setMobileSafetyAgent(boolean value){
        this.mobileSaftyAgent = value;
    }

    public void setNormalBolt(boolean value){
        this.normalBolt = value;
    }

    public void setSporadicBolt(boolean value){
        this.sporadicBolt = value;
    }

    public void setRedirectionRoping(boolean value){
        this.redirectionRoping = value;
    }

    /**
     * False only when all five flags are off; getPropertyString then returns an empty string.
     */
    public boolean hasValue(){
        return drillingBolt || mobileSaftyAgent || normalBolt || sporadicBolt || redirectionRoping;
    }

    /**
     * Each set flag adds one line of the form "- text<br />". The order is fixed: drillingBolt,
     * mobileSaftyAgent, normalBolt, redirectionRoping, sporadicBolt. This is not the declaration
     * order. For example, drillingBolt and sporadicBolt together give two lines, with the sporadic
     * one last.
     */
    public String getPropertyString( Context context) {
        String result = "";
        if(drillingBolt){
            result += "- " + context.getString(R.string.mit_Bohrhaken) + "<br />";
        }
        if(mobileSaftyAgent){
            result += "- " + context.getString(R.string.mobile_Sicherungsmittel) + "<br />";
        }
        if(normalBolt){
            result += "- " + context.getString(R.string.Normalhaken) + "<br />";
        }
        if(redirectionRoping){
            result += "- " + context.getString(R.string.mit_Umlenkungen_zum_Abseilen) + "<br />";
        }
        if(sporadicBolt){
            result += "- " + context.getString(R.string.vereinzelt_Bohrhaken) + "<br />";
        }

        return result;
    }
}
