/*
 * Maps the integer reason codes that booking and account operations report to localized message
 * strings. The codes run from 0 for success down to -36, and translateReasonErrorCode switches on
 * them to pick a string resource through the given Context.
 */
package com.eldano.dal;

import android.content.Context;
import android.util.Log;

import com.eldano.merchant.R;

public class AppointmentProvider {
	
	/* ---------- Errors ---------- */
	// Negative numeric answer
	public final static int BOOK_OK = 0;
	/**
	 * Values must stay unique: each is a case label in translateReasonErrorCode, and a duplicate
	 * would not compile.
	 */
	public final static int BOOK_FAIL_PAST = -1;
	public final static int BOOK_FAIL_TOO_FAR = -2;
	public final static int BOOK_FAIL_TOO_CLOSE = -3;

	public final static int BOOK_FAIL_NO_SCHEDULE = -4;
	public final static int BOOK_FAIL_CONFLICT_APPT = -5;
	public final static int BOOK_FAIL_NO_AVAILABILITY = -6;

	public final static int BOOK_FAIL_SEND_EMAIL_CONF = -7;
	public final static int BOOK_FAIL_SEND_EMAIL_NOSHOW = -8;
	public final static int BOOK_FAIL_APPT_TRACKING_NUM = -9;
	public final static int BOOK_FAIL_ALERT = -10;
	public final static int BOOK_FAIL_EMAIL_NOT_FOUND = -11;

	public final static int BOOK_FAIL_CODE_NOT_FOUND = -12;
	public final static int BOOK_FAIL_MERCHANT_NOT_FOUND = -13;
	public final static int BOOK_FAIL_INVITER_NOT_FOUND = -14;

	public final static int BOOK_FAIL_CODE_DISCARDED = -15;
	public final static int BOOK_FAIL_CODE_OUTDATED = -16;
	public final static int BOOK_FAIL_CODE_USED = -17;

	public final static int BOOK_FAIL_PASSWORD_VERIF = -18;
	public final static int BOOK_FAIL_ACCOUNT_ALREADY_EXIST = -19;

	public final static int BOOK_FAIL_INVITE_NOT_FOUND = -20;
	public final static int BOOK_FAIL_INVITE_NOT_UPDATED = -21;
	public final static int BOOK_FAIL_INVITE_ALREADY_EXIST = -22;
	public final static int BOOK_FAIL_INVITE_FAILED = -23;
	public final static int BOOK_FAIL_INVITE_DELETED = -24;
	public final static int BOOK_FAIL_INVITE = -25;
	public final static int BOOK_FAIL_NO_SHOW = -26;

	public final static int BOOK_FAIL_APPT_UPDATE = -27;
	public final static int BOOK_FAIL_APPT_CREATE = -28;
	public final static int BOOK_FAIL_NOT_ACTIVE_USER = -29;
	public final static int BOOK_FAIL_NOT_VALID_USER = -30;

	public final static int BOOK_FAIL_DUPLICATE_BIZ_ACCT = -31;
	public final static int BOOK_FAIL_ACCT_NOT_FOUND = -32;
	public final static int BOOK_FAIL_REG_SUCCESS = -33;

	public final static int BOOK_FAIL_REG_SUCCESS_WITH_EMAIL = -34;
	public final static int BOOK_FAIL_ACCT_ALREADY_EXIST = -35;
	/**
	 * Declared last but handled beside the other conflict code; case order in the switch doesn't
	 * matter.
	 */
	public final static int BOOK_FAIL_CONFLICT_BUSY_TIMESPAN = -36;

	/**
	 * Every constant from -1 to -36 has its own case, so the default branch is reached only for
	 * values outside 0 to -36, such as 1 or -37, which log an error and return the generic
	 * communication error string. The context is dereferenced for every code except BOOK_OK.
	 */
	public static String translateReasonErrorCode(Context context, int reason) {
		String errorString;
		
		switch (reason)
		{
		/* Negative numeric answer */
		case BOOK_FAIL_PAST:
			errorString = context.getString(R.string.book_fail_past);
			break;
		case BOOK_FAIL_TOO_FAR:
			errorString = context.getString(R.string.book_fail_too_far);
			break;
		case BOOK_FAIL_TOO_CLOSE:
			errorString = context.getString(R.string.book_fail_too_close);
			break;

		case BOOK_FAIL_NO_SCHEDULE:
			errorString = context.getString(R.string.book_fail_no_schedule);
			break;
		case BOOK_FAIL_CONFLICT_APPT:
			errorString = context.getString(R.string.book_fail_conflict_appt);
			break;
		case BOOK_FAIL_CONFLICT_BUSY_TIMESPAN:
			errorString = context.getString(R.string.book_fail_conflict_busy_timespan);
			break;
		case BOOK_FAIL_NO_AVAILABILITY:
			errorString = context.getString(R.string.book_fail_no_availability);
			break;

		case BOOK_FAIL_SEND_EMAIL_CONF:
			errorString = context.getString(R.string.book_fail_send_email_conf);
			break;
		case BOOK_FAIL_SEND_EMAIL_NOSHOW:
			// Resource names don't always follow the constant names, as here and for
			// BOOK_FAIL_INVITE_NOT_UPDATED, so copy them exactly when adding cases.
			errorString = context.getString(R.string.book_fail_send_email_no_show);
			break;
		case BOOK_FAIL_APPT_TRACKING_NUM:
			errorString = context.getString(R.string.book_fail_appt_tracking_num);
			break;
		case BOOK_FAIL_ALERT:
			errorString = context.getString(R.string.book_fail_alert);
			break;
		case BOOK_FAIL_EMAIL_NOT_FOUND:
			errorString = context.getString(R.string.book_fail_email_not_found);
			break;

		case BOOK_FAIL_CODE_NOT_FOUND:
			errorString = context.getString(R.string.book_fail_code_not_found);
			break;
		case BOOK_FAIL_MERCHANT_NOT_FOUND:
			errorString = context.getString(R.string.book_fail_merchant_not_found);
			break;
		case BOOK_FAIL_INVITER_NOT_FOUND:
			errorString = context.getString(R.string.book_fail_inviter_not_found);
			break;

		case BOOK_FAIL_CODE_DISCARDED:
			errorString = context.getString(R.string.book_fail_code_discarded);
			break;
		case BOOK_FAIL_CODE_OUTDATED:
			errorString = context.getString(R.string.book_fail_code_outdated);
			break;
		case BOOK_FAIL_CODE_USED:
			errorString = context.getString(R.string.book_fail_code_used);
			break;

		case BOOK_FAIL_PASSWORD_VERIF:
			errorString = context.getString(R.string.book_fail_password_verif);
			break;
		case BOOK_FAIL_ACCOUNT_ALREADY_EXIST:
			errorString = context.getString(R.string.book_fail_account_already_exist);
			break;

		case BOOK_FAIL_INVITE_NOT_FOUND:
			errorString = context.getString(R.string.book_fail_invite_not_found);
			break;
		case BOOK_FAIL_INVITE_NOT_UPDATED:
			errorString = context.getString(R.string.book_fail_invite_not_update);
			break;
		case BOOK_FAIL_INVITE_ALREADY_EXIST:
			errorString = context.getString(R.string.book_fail_invite_already_exist);
			break;
		case BOOK_FAIL_INVITE_FAILED:
			errorString = context.getString(R.string.book_fail_invite_failed);
			break;
		case BOOK_FAIL_INVITE_DELETED:
			errorString = context.getString(R.string.book_fail_invite_deleted);
			break;
		case BOOK_FAIL_INVITE:
			errorString = context.getString(R.string.book_fail_invite);
			break;
		case BOOK_FAIL_NO_SHOW:
			errorString = context.getString(R.string.book_fail_no_show);
			break;

		case BOOK_FAIL_APPT_UPDATE:
			errorString = context.getString(R.string.book_fail_appt_update);
			break;
		case BOOK_FAIL_APPT_CREATE:
			errorString = context.getString(R.string.book_fail_appt_create);
			break;
		case BOOK_FAIL_NOT_ACTIVE_USER:
			errorString = context.getString(R.string.book_fail_not_active_user);
			break;
		case BOOK_FAIL_NOT_VALID_USER:
			errorString = context.getString(R.string.book_fail_not_valid_user);
			break;

		case BOOK_FAIL_DUPLICATE_BIZ_ACCT:
			errorString = context.getString(R.string.book_fail_duplicate_biz_acct);
			break;
		case BOOK_FAIL_ACCT_NOT_FOUND:
			errorString = context.getString(R.string.book_fail_acct_not_found);
			break;
		// Translated like the failures around them; the switch treats no code other than BOOK_OK
		// differently.
		case BOOK_FAIL_REG_SUCCESS:
			errorString = context.getString(R.string.book_fail_reg_success);
			break;
			
		case BOOK_FAIL_REG_SUCCESS_WITH_EMAIL:
			errorString = context.getString(R.string.book_fail_reg_success_with_email);
			break;

		case BOOK_FAIL_ACCT_ALREADY_EXIST:
			errorString = context.getString(R.string.book_fail_acct_already_exist);
			break;

		// Returns without touching the context.
		case BOOK_OK:
			errorString = "";
			break;

		// A new constant needs a matching case here, or it falls through to this generic message.
		default:
			Log.e("translateReasonErrorCode", String.format("Unexpected reason code : %d", reason));
			errorString = context.getString(R.string.communication_error);
			break;
		}
		
		return errorString;
	}
}
