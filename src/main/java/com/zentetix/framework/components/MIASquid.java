/*
 * Resolves dotted expressions that begin with $mia into strings. get handles resource strings and
 * app settings, including the session token, and getContext reads a key from a data row. Both
 * split the expression on dots and check its first part. Malformed input is logged and yields an
 * empty string instead of an error reaching the caller.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.content.res.Resources;

import com.zentetix.framework.IPConstants;
import com.zentetix.framework.Logger;
import com.zentetix.framework.SessionProvider;
import com.zentetix.framework.exceptions.MIASquidException;

import java.util.HashMap;

public class MIASquid {

	/**
	 * Supports $mia.res.string.NAME and $mia.app_settings.KEY, where the key token returns the
	 * session token; every other shape returns an empty string.
	 */
	public static String get(Context context, String squid_exp) {
		String ret = "";

		String[] parse_exp = parse_exp(squid_exp);

		// Errors are reported by throwing and immediately catching MIASquidException just to log
		// it, and the method still returns an empty string.
		if (parse_exp != null && parse_exp.length >= 2) {
			if (parse_exp[0].compareToIgnoreCase("$mia") != 0) {
				try {
					throw new MIASquidException(squid_exp, "invalid first param exp");
				} catch (MIASquidException e) {
					Logger.logD(MIASquid.class.getSimpleName(), e);
				}
			} else {
				// For $mia.res.string.title there are four parts and the resource named title is
				// read; $mia.res.string.a.b splits into five parts and only a is used.
				if (parse_exp[1].compareToIgnoreCase("res") == 0 && parse_exp.length > 2 && parse_exp[2].compareToIgnoreCase("string") == 0) {
					if (parse_exp.length < 4) {
						try {
							throw new MIASquidException(squid_exp, "invalid res string");
						} catch (MIASquidException e) {
							Logger.logD(MIASquid.class.getSimpleName(), e);
						}
					} else {
						String value = parse_exp[3];
						try {
							// getIdentifier returns 0 for an unknown name, and getString(0) then
							// throws the NotFoundException caught below.
							int identifier = context.getResources().getIdentifier(value, "string", context.getPackageName());
							ret = context.getResources().getString(identifier);
						} catch (Resources.NotFoundException e) {
							Logger.logD(MIASquid.class.getSimpleName(), e);
						}
					}
				}

				if (parse_exp[1].compareToIgnoreCase("app_settings") == 0) {
					if (parse_exp.length < 3) {
						try {
							throw new MIASquidException(squid_exp, "invalid setting");
						} catch (MIASquidException e) {
							Logger.logD(MIASquid.class.getSimpleName(), e);
						}
					} else if (parse_exp[2].compareToIgnoreCase("token") == 0) {
						ret = SessionProvider.getSessionToken(context);
					} else {
						// Unknown setting keys give an empty string rather than null.
						if (IPConstants.app_settings.get(parse_exp[2]) == null)
							ret = "";
						else
							ret = IPConstants.app_settings.get(parse_exp[2]);
					}
				}
			}
		} else {
			try {
				throw new MIASquidException(squid_exp, "invalid exp");
			} catch (MIASquidException e) {
				Logger.logD(MIASquid.class.getSimpleName(), e);
			}
		}

		return ret;
	}

	/**
	 * Resolves $mia.context.KEY against a data row. Numbers become their String.valueOf text, so
	 * Double 3.0 gives 3.0, and missing keys or other types give an empty string.
	 */
	public static String getContext(HashMap<String, Object> context, String squid_exp) {
		String ret = "";

		String[] parse_exp = parse_exp(squid_exp);

		if (parse_exp != null && parse_exp.length >= 2) {
			if (parse_exp[0].compareToIgnoreCase("$mia") != 0) {
				try {
					throw new MIASquidException(squid_exp, "invalid first param exp");
				} catch (MIASquidException e) {
					Logger.logD(MIASquid.class.getSimpleName(), e);
				}
			} else {
				if (parse_exp[1].compareToIgnoreCase("context") == 0) {
					// After a too-short expression is logged, the lookup still runs with the empty
					// key.
					if (parse_exp.length < 3)
						try {
							throw new MIASquidException(squid_exp, "invalid setting");
						} catch (MIASquidException e) {
							Logger.logD(MIASquid.class.getSimpleName(), e);
						}

					String s = parse_exp.length < 3 || parse_exp[2] == null ? "" : parse_exp[2];
					String val = "";

					Object object = context.get(s);
					if (object instanceof Double)
						val = String.valueOf(((Double) object));
					if (object instanceof Integer)
						val = String.valueOf(((Integer) object));
					if (object instanceof Float)
						val = String.valueOf(((Float) object));
					if (object instanceof String)
						val = (String) object;

					ret = val;

				}

			}
		} else {
			try {
				throw new MIASquidException(squid_exp, "invalid exp");
			} catch (MIASquidException e) {
				Logger.logD(MIASquid.class.getSimpleName(), e);
			}
		}
		return ret;
	}

	public static boolean isSquid(String string) {
		// Only the leading $ is checked; a null argument throws NullPointerException.
		return string.startsWith("$");
	}

	private static String[] parse_exp(String squid_exp) {
		// Splits on literal dots, and split drops trailing empty parts, so $mia. yields a single
		// part and counts as an invalid expression.
		return squid_exp.split("\\.");
	}

}
