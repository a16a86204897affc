/*
 * Maps the outcome of a community call to the text shown to the user. Each constant ties a group,
 * a status string from the reply's "status" field and a string resource. getByStatus returns the
 * first constant whose group is the call's group or 0 and whose status equals the reply's, else a
 * fallback the caller chooses. Screens get the constant through ApiRequestTask.IMessage and show
 * its resource.
 */
package de.mirorix.community;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.api.ApiStatusFactory;

/**
 * The outcome of a community call, found from the group of the call and the "status" of the
 * reply. Groups: 1 login, 3 password reset, 4 register, 5 activation, 6 password change,
 * 7 profile, 8 condition, 9 condition deletion, 10 comment, 11 own content, 12 tour deletion.
 * The messages of group 0 belong to every group.
 */
public enum CommunityMessage implements ApiRequestTask.IMessage {

	/**
	 * The group 0 constants come first in declaration order, so values() tests them before any
	 * group's own. An INVALID_TOKEN reply thus gives NOT_LOGGED_IN for every group, and a group
	 * cannot define its own message for these two statuses.
	 */
	NO_NETWORK(0, ApiStatusFactory.STATUS_NO_NETWORK, R.string.Keine_Netzwerkverbindung_Bitte_versuchen_Sie_es_spaeter_noch_einmal_),
	NOT_LOGGED_IN(0, CommunityMessage.STATUS_INVALID_TOKEN, R.string.Ihre_Anmeldung_ist_abgelaufen_Bitte_melden_Sie_sich_erneut_an_),
	LOGIN_SUCCEEDED(1, CommunityMessage.STATUS_OK, R.string.Sie_sind_jetzt_angemeldet_),
	LOGIN_FAILED(1, CommunityMessage.STATUS_FAILED, R.string.Die_Anmeldung_ist_fehlgeschlagen_Bitte_pruefen_Sie_E_Mail_Adresse_und_Passwort_),
	/**
	 * Statuses other than the three shared constants are written as literals. "NOT_ACTIVATED"
	 * matches only in group 1.
	 */
	LOGIN_NOT_ACTIVATED(1, "NOT_ACTIVATED", R.string.Ihr_Zugang_ist_noch_nicht_bestaetigt_Bitte_folgen_Sie_dem_Link_in_der_E_Mail_),
	RESET_SUCCEEDED(3, CommunityMessage.STATUS_OK, R.string.Sie_erhalten_eine_E_Mail_zum_Festlegen_eines_neuen_Passworts_),
	RESET_FAILED(3, CommunityMessage.STATUS_FAILED, R.string.Zu_dieser_E_Mail_Adresse_gibt_es_keinen_Zugang_),
	REGISTER_SUCCEEDED(4, CommunityMessage.STATUS_OK, R.string.Sie_sind_registriert_Bitte_bestaetigen_Sie_Ihre_E_Mail_Adresse_),
	REGISTER_FAILED(4, CommunityMessage.STATUS_FAILED, R.string.Die_Registrierung_ist_fehlgeschlagen_),
	ACTIVATION_SUCCEEDED(5, CommunityMessage.STATUS_OK, R.string.Die_Bestaetigungs_E_Mail_wurde_erneut_angefordert_),
	ACTIVATION_FAILED(5, CommunityMessage.STATUS_FAILED, R.string.Zu_dieser_E_Mail_Adresse_gibt_es_keinen_Zugang_),
	CHANGE_PASSWORD_SUCCEEDED(6, CommunityMessage.STATUS_OK, R.string.Das_Passwort_wurde_geaendert_),
	CHANGE_PASSWORD_FAILED(6, CommunityMessage.STATUS_FAILED, R.string.Das_Passwort_konnte_nicht_geaendert_werden_),
	UPDATE_PROFILE_SUCCESS(7, CommunityMessage.STATUS_OK, R.string.Ihr_Profil_wurde_gespeichert_),
	UPDATE_PROFILE_FAILED(7, CommunityMessage.STATUS_FAILED, R.string.Ihr_Profil_konnte_nicht_gespeichert_werden_),
	CONDITION_SUCCESS(8, CommunityMessage.STATUS_OK, R.string.Die_Daten_wurden_erfolgreich_gesendet_),
	CONDITION_FAILED(8, CommunityMessage.STATUS_FAILED, R.string.Die_Daten_konnten_nicht_gesendet_werden_),
	/**
	 * "MISSING_DATA" appears in groups 8 and 10 with different texts; only the group keeps them
	 * apart. ConditionActivity also raises this constant itself, before any call.
	 */
	CONDITION_MISSING_DATA(8, "MISSING_DATA", R.string.Bitte_geben_Sie_einen_Titel_und_eine_Beschreibung_ein_),
	CONDITION_DELETION_SUCCESS(9, CommunityMessage.STATUS_OK, R.string.Die_Bedingung_wurde_geloescht_),
	CONDITION_DELETION_FAILED(9, CommunityMessage.STATUS_FAILED, R.string.Die_Bedingung_konnte_nicht_geloescht_werden_),
	COMMENT_SUCCESS(10, CommunityMessage.STATUS_OK, R.string.Die_Daten_wurden_erfolgreich_gesendet_),
	COMMENT_FAILED(10, CommunityMessage.STATUS_FAILED, R.string.Die_Daten_konnten_nicht_gesendet_werden_),
	COMMENT_MISSING_DATA(10, "MISSING_DATA", R.string.Bitte_geben_Sie_einen_Titel_einen_Text_oder_eine_Bewertung_ein_),
	LOAD_OWN_CONTENT_SUCCEEDED(11, CommunityMessage.STATUS_OK, R.string.Ihre_Inhalte_wurden_abgeglichen_),
	LOAD_OWN_CONTENT_FAILED(11, CommunityMessage.STATUS_FAILED, R.string.Ihre_Inhalte_konnten_nicht_geladen_werden_),
	TOUR_DELETION_SUCCESS(12, CommunityMessage.STATUS_OK, R.string.Die_Tour_wurde_geloescht_),
	TOUR_DELETION_FAILED(12, CommunityMessage.STATUS_FAILED, R.string.Die_Tour_konnte_nicht_geloescht_werden_);

	/**
	 * The constants above can name these fields before their declaration because they are
	 * compile-time constants whose values are inlined; a non-constant static field would still be
	 * null while the enum constants are built.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_FAILED = "FAILED";
	public static final String STATUS_INVALID_TOKEN = "INVALID_TOKEN";

	private final int mGroup;
	private final String mStatus;
	private final int mResourceId;

	private CommunityMessage(int group, String status, int resourceId) {
		mGroup = group;
		mStatus = status;
		mResourceId = resourceId;
	}

	/**
	 * The message of the group (or of every group) with this status, else the fallback.
	 */
	public static CommunityMessage getByStatus(int group, String status, CommunityMessage fallback) {
		for (CommunityMessage message : values()) {
			// Calling equals on the constant's status means a null status from the reply matches
			// nothing and gives the fallback. Example: group 8 with "FAILED" skips NO_NETWORK and
			// NOT_LOGGED_IN, which have other statuses, and skips the group 1 to 7 constants,
			// returning CONDITION_FAILED. Group 8 with "UNKNOWN" returns the fallback.
			if ((message.mGroup == group || message.mGroup == 0) && message.mStatus.equals(status)) {
				return message;
			}
		}
		return fallback;
	}

	@Override
	public int getResourceIdentifier() {
		return mResourceId;
	}

	@Override
	public String getName() {
		// The constant's Java name, e.g. "LOGIN_FAILED".
		return name();
	}
}
