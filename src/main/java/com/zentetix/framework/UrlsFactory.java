/*
 * Holds the server endpoint addresses the app calls as static constants, together with builders
 * that append query parameters to them. Fixed endpoints are returned as they are, while the
 * builder methods join caller values into the URL. Only getRegisterPoints URL-encodes its values,
 * so callers of the other builders must pass values that are already valid in a query string.
 */
package com.zentetix.framework;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlsFactory
{
	/**
	 * The two comment endpoints share USER_ACTIONS_BASE_URL as their prefix.
	 */
	private static String SERVER_LOG_URL = "http://api.builder.example/v2/storelog.php";
	private static String BASE_SETTINGS_URL = "http://api.builder.example/v2/getsettings.php";
	private static String FONTS_URL = "http://fonts.builder.example/fonts_android.zip";
	private static String NEWS_BASE_LOCATION_URL = "http://api.builder.example/v2/getnews.php";
	private static String USER_ACTIONS_BASE_URL = "https://api.builder.example/v2/comments/";
	private static String USER_GET_COMMENTS_URL = USER_ACTIONS_BASE_URL + "getcomments.php";
	private static String USER_POST_COMMENTS_URL = USER_ACTIONS_BASE_URL + "/postcomment.php";
	private static String REGISTER_POINTS_URL = "https://api.builder.example/v2/registerpoints.php";

    private static String ROOMS_BASE_URL = "http://api.builder.example/v2/bbliverate/";
    private static String ROOMS_RESERVE_URL = "https://bbliverate.com/apibe/bookReservation.php";


	public static String getRoomBaseUrl()
	{
		return ROOMS_BASE_URL;
	}

    public static String getRoomReserveUrl()
    {
        return ROOMS_RESERVE_URL;
    }

	public static String getServerLog()
	{
		return SERVER_LOG_URL;
	}

	/**
	 * Joins the base_cdn setting, the user id, a WIDTHxHEIGHT segment and the image name, so 200,
	 * 100 and logo.png end in /200x100/logo.png after the user id.
	 */
	public static String getCdnUrl(String image, int width_d, int height_d)
	{
		String width = "";
		String height = "";
		try
		{
			width = String.valueOf(width_d);
		}
		catch (Exception e)
		{
		}
		;
		try
		{
			height = String.valueOf(height_d);
		}
		catch (Exception e)
		{
		}
		;

		return IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + width + "x" + height
				+ "/" + image;
	}

	/**
	 * Gives the same URL as the three-argument form for the same image and size.
	 */
	public static String getCdnUrl(String image, int width_d, int height_d, boolean scale)
	{
		String width = "";
		String height = "";
		try
		{
			width = String.valueOf(width_d);
		}
		catch (Exception e)
		{
		}
		;
		try
		{
			height = String.valueOf(height_d);
		}
		catch (Exception e)
		{
		}
		;

		return IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + width + "x" + height
				+ "/" + image;
	}

	public static String getRegisterPoints(String token, String userid, String message, String actionid, String value)
	{
		// Each value is URL-encoded as UTF-8 first, so a message of a b&c becomes a+b%26c.
		return REGISTER_POINTS_URL + "?token=" + enc(token) + "&userid=" + enc(userid) +
				"&message=" + enc(message) +
				"&action=" + enc(actionid) +
				"&value=" + enc(value);

	}

	private static String enc(String s)
	{
		// A null value returns null, which string concatenation then writes as the text null.
		if (s == null)
			return null;
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Java always supports UTF-8, so this fallback to the raw value is not expected to
			// run.
			return s;
		}
	}

	public static String getUserComments(String userid, String section, String instance, String contentid, String token, String limit)
	{
		// Values are joined without encoding, and limit must not be null. An empty limit leaves
		// the parameter out, while 20 adds &limit=20.
		String url = USER_GET_COMMENTS_URL + "?userid=" + userid + "&section=" + section + "&instance=" + instance + "&contentid=" + contentid
				+ "&token=" + token;
		if (limit.length() > 0)
			url += "&limit=" + limit;

		return url;

	}

	public static String getPostUserComments()
	{
		return USER_POST_COMMENTS_URL;
	}

	public static String getUserRecipient(String user_id, String token, String section_id, String content_id, String unique_id)
	{
		// Builds on the post endpoint with task=get_recipient rather than on a separate address.
		return USER_POST_COMMENTS_URL + "?userid=" + user_id + "&section=" + section_id + "&task=get_recipient" + "&token=" + token + "&uniqid="
				+ unique_id + "&contentid=" + content_id;
	}

	/*
		TODO; generalize
	*/
	public static String getNewsLocationUrl(String userid)
	{
		return NEWS_BASE_LOCATION_URL + "?userid=" + userid + "&location_id=4fd89b7901855&filter_type=locations";
	}

	public static String getSettingsUpdateUrl(String userid, long timestamp, String density, String version_code)
	{
		// The timestamp is written in decimal, and platform and app_version are fixed values,
		// while density and version_code are passed through as given.
		String url = BASE_SETTINGS_URL + "?userid=" + userid + "&dbtimestamp=" + timestamp + "&platform=Android&app_version=3"
				+ "&density=" + density + "&version_code=" + version_code;
		return url;
	}

	public static String getFontsUrl()
	{
		return FONTS_URL;
	}
}
