/*
 * Stand-in for the app's PHP backend: the in-memory store and the scripts that read and change
 * it (login, registration, system, merchant, pictures, clients, services, staff, calendar,
 * appointment requests, alerts and bills). Everything it answers comes from what was registered
 * and sent; nothing is preset.
 */
package stubs.backend;

import stubs.backend.BackendServer.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The backend's data and scripts. Records are maps holding the keys the app's parsers read; keys
 * starting with "_" are the store's own and never sent. All ids come from one positive counter.
 */
final class Store
{
	/** Monthly fee of the subscription bill a merchant starts with (nothing else creates bills). */
	private static final double SUBSCRIPTION_FEE = 29.0;
	/** Id of the one package sold: that subscription (no promotion code exists). */
	private static final int PACKAGE_ID = 1;
	/** The newest release of the app, and the oldest one the backend still serves. */
	private static final String LATEST_VERSION = "1.0";
	private static final String MINIMUM_VERSION = "0.9";

	private static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final List<String> MERCHANT_KEYS = Arrays.asList("biz_name", "seg_id", "segment",
			"contact_firstname", "contact_lastname", "phone", "short_desc", "web_link", "address", "pczip",
			"prov_state_code", "city", "country_code", "timezone");
	private static final List<String> CLIENT_KEYS = Arrays.asList("status", "firstname", "lastname", "phone",
			"mobile", "email", "address", "city", "provstate_code", "pczip", "country_code", "notes", "receive_sms",
			"receive_email");
	private static final List<String> SERVICE_KEYS = Arrays.asList("group_id", "status", "approval_mode", "name",
			"short_desc", "long_desc", "location", "instructions", "price", "duration", "spacing_before",
			"spacing_after");
	private static final List<String> GROUP_KEYS = Arrays.asList("name", "short_desc");
	private static final List<String> STAFF_KEYS = Arrays.asList("status", "firstname", "lastname", "position",
			"phone", "mobile", "email", "bio", "avail_cal");
	private static final List<String> APPOINTMENT_KEYS = Arrays.asList("client_id", "service_id", "staff_id",
			"client_firstname", "client_lastname", "client_phone", "client_mobile", "client_email",
			"client_reminder_sms", "client_reminder_email", "location", "address", "city", "prov_state_code", "pczip",
			"country_code", "tot_duration", "price", "cust_request");
	/** Names the app writes under one key and reads under another. */
	private static final Map<String, String> ALIASES = Map.of("prov_state", "prov_state_code", "country",
			"country_code", "provstate", "provstate_code");
	/** Appointment statuses that no longer hold a slot: deleted, declined, cancelled. */
	private static final List<Integer> CLOSED = Arrays.asList(-1, 4, 10, 11);

	private final Random random = new Random();
	private int nextId = 1;

	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> merchants = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> staff = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> clients = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> services = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> hours = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> appointments = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> blocks = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> alerts = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> bills = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, byte[]> pictures = new HashMap<Integer, byte[]>();
	/** The last mail sent to each address (recovery and invite codes): GET /mail?to=ADDRESS. */
	private final Map<String, Map<String, Object>> mail = new HashMap<String, Map<String, Object>>();
	/** The feedback and problems received, oldest first: GET /feedback. */
	private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> payments = new ArrayList<Map<String, Object>>();

	// The signed-in user, its merchant and its staff record for the request being answered.
	private Map<String, Object> user;
	private Map<String, Object> merchant;
	private Map<String, Object> caller;


	/**
	 * Answers one request; a request it cannot read gets result -1.
	 */
	synchronized Map<String, Object> handle(Request r)
	{
		try
		{
			return this.dispatch(r);
		}
		catch (RuntimeException e)
		{
			return Store.answer(-1);
		}
	}


	/**
	 * Gets the bytes of an uploaded picture by its file name ("12.jpg"), or null.
	 */
	synchronized byte[] picture(String name)
	{
		return this.pictures.get(Store.num(name.substring(0, name.indexOf('.')), 0));
	}


	private Map<String, Object> dispatch(Request r)
	{
		String what = r.param("what");
		String op = r.param("op");
		Map<String, Object> data = Store.map(r.param("data").isEmpty() ? null : BackendServer.parseJson(r.param("data")));

		Integer userId = this.sessions.get(r.token);
		this.user = (userId == null) ? null : this.users.get(userId);
		this.merchant = (this.user == null) ? null : this.merchants.get(Store.num(r.param("merch_id"), 0));
		this.caller = (this.merchant == null) ? null : this.member(this.user, this.merchant);

		// These work without a merchant session; a client-side appointment request comes from the
		// client's side, not from the merchant's app.
		boolean open = Arrays.asList("login.php", "logout.php", "wizNewAccount.php", "mail", "feedback").contains(r.script)
				|| (r.script.equals("createUploadUrl.php") && this.user != null)
				|| (r.script.equals("getSystem.php") && Arrays.asList("validateVersion", "segments", "packages").contains(what))
				|| (r.script.equals("putSystem.php") && (what.equals("feedback") || what.equals("problem")))
				|| (r.script.startsWith("sndAppt") && !"staff".equals(data.get("request_from")));
		if (this.caller == null && !open)
		{
			return Store.answer(-9);
		}

		switch (r.script)
		{
		case "login.php":
			return this.login(r, what);
		case "logout.php":
			this.sessions.remove(r.token);
			return Store.answer(0);
		case "wizNewAccount.php":
			return this.wizard(r, what, data);
		case "mail":
			Map<String, Object> sent = this.mail.get(r.param("to").toLowerCase());
			return (sent == null) ? Store.answer(-3) : Store.answer(0, "mail", sent);
		case "feedback":
			return Store.answer(0, "feedback", this.feedback);
		case "createUploadUrl.php":
			return Store.answer(0, "upload_url", r.base + r.param("callback_handler"));
		case "getSystem.php":
			return this.getSystem(r, what);
		case "putSystem.php":
			return this.putSystem(what, data);
		case "getMerchant.php":
			return this.getMerchant(what);
		case "putMerchant.php":
			return this.putMerchant(what, op, data);
		case "putPicture.php":
			return this.putPicture(r, what);
		case "getClientList.php":
			return Store.answer(0, "clients", this.list(this.clients, null));
		case "getClient.php":
			return this.clientHistory(r);
		case "putClient.php":
			return this.putClient(r, op, data);
		case "getServiceList.php":
			return Store.answer(0, "services", this.list(this.services, this::service), "groups", this.list(this.groups, this::group));
		case "getService.php":
			return this.getService(r, what);
		case "putService.php":
			return this.putService(r, what, op, data);
		case "getStaffList.php":
			return Store.answer(0, "staff", this.list(this.staff, null));
		case "getStaff.php":
			return this.getStaff(r, what);
		case "putStaff.php":
			return this.putStaff(r, what, op, data);
		case "getCalendar.php":
			return this.getCalendar(r, what);
		case "putCalendar.php":
			return this.putCalendar(op, data);
		case "sndApptRequest.php":
			return this.sendAppointment(data, true);
		case "sndApptUpdate.php":
			return this.sendAppointment(data, false);
		case "getAssistant.php":
			return this.getAssistant(r, what);
		case "putAssistant.php":
			Map<String, Object> alert = this.alerts.get(Store.num(data.get("alert_id"), 0));
			if (alert == null || !alert.get("_merchant").equals(this.merchant.get("merchant_id")))
			{
				return Store.answer(-3);
			}
			alert.put("status", Store.num(data.get("status"), 0));
			alert.put("remind_ts", Store.now());
			return Store.answer(0);
		default:
			return Store.answer(-11);
		}
	}


	//############################################################################################
	// Accounts: login.php, logout.php, wizNewAccount.php
	//############################################################################################

	private Map<String, Object> login(Request r, String what)
	{
		String email = r.params.containsKey("login") ? r.param("login") : r.param("email");
		Map<String, Object> account = this.userByEmail(email);
		if (Store.older(r.param("client_version"), Store.MINIMUM_VERSION))
		{
			return Store.answer(-15);
		}
		switch (what)
		{
		case "login":
			if (account == null)
			{
				return Store.answer(0, "data", Store.record("refused_reason", 1));
			}
			if (Store.flag(account.get("_blocked")))
			{
				return Store.answer(0, "data", Store.record("refused_reason", 2));
			}
			if (!r.param("password").equals(account.get("_password")))
			{
				return Store.answer(0, "data", Store.record("refused_reason", 1));
			}
			List<Object> profiles = new ArrayList<Object>();
			boolean member = false;
			for (Map<String, Object> s : this.staff.values())
			{
				Map<String, Object> m = this.merchants.get(s.get("merchant_id"));
				if (s.get("_user").equals(account.get("user_id")) && m != null)
				{
					member = true;
					if (Store.num(s.get("status"), 0) != 2)
					{
						profiles.add(Store.record("staff_id", s.get("staff_id"), "admin_id", m.get("_admin"),
								"user_id", account.get("user_id"), "merch_id", m.get("merchant_id"),
								"invite_status", s.get("invite_status"), "account_type", m.get("_type"),
								"firstname", s.get("firstname"), "lastname", s.get("lastname"),
								"position", s.get("position"), "biz_name", m.get("biz_name")));
					}
				}
			}
			if (member && profiles.isEmpty())
			{
				return Store.answer(0, "data", Store.record("refused_reason", 3));
			}
			String token = UUID.randomUUID().toString();
			this.sessions.put(token, (Integer) account.get("user_id"));
			return Store.answer(0, "data", Store.record("session_token", token, "number_profile", profiles.size(),
					"profiles", profiles));
		case "block":
			if (account != null)
			{
				account.put("_blocked", true);
			}
			return Store.answer(0);
		case "accept_invite":
			Map<String, Object> invited = this.staff.get(Store.num(r.param("staff_id"), 0));
			if (invited != null && this.user != null && invited.get("_user").equals(this.user.get("user_id")))
			{
				invited.put("invite_status", 2);
			}
			return Store.answer(0);
		case "fpwd":
			if (account == null)
			{
				return Store.answer(-3);
			}
			account.put("_code", this.send(email, "Password recovery"));
			return Store.answer(0, "used_mode", 0, "recipient", email);
		case "rpwd":
			if (account == null || r.param("code").isEmpty() || !r.param("code").equals(account.get("_code")))
			{
				return Store.answer(-3, "data", Store.record());
			}
			account.put("_password", r.param("pwd"));
			account.remove("_code");
			account.remove("_blocked");
			return Store.answer(0, "data", Store.record());
		case "proceed_verif_invite":
			Map<String, Object> staffMember = this.find(this.staff, "_code", r.param("code"));
			if (r.param("code").isEmpty() || staffMember == null)
			{
				return Store.answer(-3);
			}
			if (!Store.text(staffMember.get("email")).equalsIgnoreCase(email))
			{
				return Store.answer(-11, "reason", -11);
			}
			Map<String, Object> m = this.merchants.get(staffMember.get("merchant_id"));
			Map<String, Object> admin = this.staff.get(m.get("_admin"));
			return Store.answer(0, "merchant", m.get("biz_name"), "inviter", admin.get("firstname") + " " + admin.get("lastname"),
					"invite_id", staffMember.get("_invite"), "reason", 0);
		case "proceed_invite":
			Map<String, Object> joining = this.find(this.staff, "_invite", Store.num(r.param("invite_id"), 0));
			if (joining == null)
			{
				return Store.answer(-11, "reason", -20);
			}
			if (r.param("account_mode").equals("existing_account"))
			{
				if (account == null)
				{
					return Store.answer(-11, "reason", -32);
				}
				if (!r.param("pwd").equals(account.get("_password")))
				{
					return Store.answer(-11, "reason", -18);
				}
			}
			else
			{
				if (account != null && account.get("_password") != null)
				{
					return Store.answer(-11, "reason", -35);
				}
				account = (account == null) ? this.newUser(email) : account;
				account.put("_password", r.param("pwd"));
			}
			joining.put("_user", account.get("user_id"));
			joining.put("invite_status", 2);
			joining.remove("_code");
			joining.remove("_invite");
			return Store.answer(0, "reason", 0);
		default:
			return Store.answer(-11);
		}
	}


	private Map<String, Object> wizard(Request r, String what, Map<String, Object> d)
	{
		switch (what)
		{
		case "business":
			// The directory is that of the registered businesses: those with the same phone number.
			List<Object> found = new ArrayList<Object>();
			String phone = r.param("phone").replaceAll("\\D", "");
			for (Map<String, Object> m : this.merchants.values())
			{
				String known = Store.text(m.get("phone")).replaceAll("\\D", "");
				if (!phone.isEmpty() && !known.isEmpty() && (phone.endsWith(known) || known.endsWith(phone)))
				{
					String country = Store.text(m.get("country_code"));
					found.add(Store.record("country", country.equals("CA") ? "Canada" : country.equals("US") ? "USA" : country,
							"biz_name", m.get("biz_name"), "address", m.get("address"), "city", m.get("city"),
							"prov_state", m.get("prov_state_code"), "pczip", m.get("pczip"), "ypg_id", "", "gRef", "",
							"longitude", "", "latitude", ""));
				}
			}
			return Store.answer(0, "reason", 0, "data", found);
		case "r_account":
			// Accounts need no verification here, so there is nothing to resend.
			return Store.answer(0, "data", new ArrayList<Object>());
		case "c_account":
			break;
		default:
			return Store.answer(-11);
		}

		String email = Store.text(d.get("email"));
		Map<String, Object> account = this.userByEmail(email);
		if ("existing_account".equals(d.get("account_mode")))
		{
			if (account == null)
			{
				return Store.answer(-11, "reason", -32);
			}
			if (!Store.text(d.get("password")).equals(account.get("_password")))
			{
				return Store.answer(-11, "reason", -18);
			}
		}
		else
		{
			if (email.isEmpty() || account != null)
			{
				return Store.answer(-7, "reason", -19);
			}
			account = this.newUser(email);
			account.put("_password", Store.text(d.get("password")));
		}

		int merchantId = this.nextId++;
		String country = Store.text(d.get("country"));
		Map<String, Object> m = Store.record("merchant_id", merchantId, "status", 0, "biz_name", Store.text(d.get("biz_name")),
				"seg_id", Store.num(d.get("seg_id"), 0), "segment", Store.text(d.get("segment")),
				"contact_firstname", Store.text(d.get("firstname")), "contact_lastname", Store.text(d.get("lastname")),
				"phone", Store.text(d.get("phone")), "address", Store.text(d.get("address")), "pczip", Store.text(d.get("pczip")),
				"prov_state_code", Store.text(d.get("prov_state")), "city", Store.text(d.get("city")),
				"country_code", country.equals("Canada") ? "CA" : country.equals("USA") ? "US" : country,
				"timezone", TimeZone.getDefault().getID(), "web_link", "", "page_url", "", "short_desc", "",
				"apikey", UUID.randomUUID().toString().replace("-", ""),
				"picprofile_id", -1, "img_url", "", "_type", Store.num(d.get("account_type"), 0),
				"_hours", this.newHours(0), "_settings", Store.record(), "_pageconfig", Store.record());
		this.merchants.put(merchantId, m);

		Map<String, Object> admin = this.newStaff(m, d);
		admin.put("_user", account.get("user_id"));
		admin.put("invite_status", 2);
		m.put("_admin", admin.get("staff_id"));

		int billId = this.nextId++;
		LocalDateTime start = LocalDateTime.now().withNano(0);
		this.bills.put(billId, Store.record("bill_id", billId, "pack_id", Store.num(d.get("package_id"), -1),
				"merchant_id", merchantId, "dstart", Store.sql(start), "dend", Store.sql(start.plusMonths(1)),
				"name", "Subscription", "summary", "Subscription for one month", "details", "",
				"dinvoice", Store.sql(start), "terms", 30, "status", 0, "balance", Store.SUBSCRIPTION_FEE,
				"total", Store.SUBSCRIPTION_FEE, "tax1", 0.0, "tax2", 0.0));
		return Store.answer(0, "reason", 0);
	}


	private Map<String, Object> newUser(String email)
	{
		int id = this.nextId++;
		// A new user's application settings: alerts every 5 minutes, sound, vibration and logs on.
		Map<String, Object> settings = Store.record("app_alert_update_interval", Store.record("enabled", true, "value", "5"),
				"send_log_option", Store.record("enabled", true),
				"app_alert_enable_notification_sound", Store.record("enabled", true),
				"app_alert_enable_notification_vibration", Store.record("enabled", true));
		Map<String, Object> account = Store.record("user_id", id, "email", email, "_password", null, "_settings", settings);
		this.users.put(id, account);
		return account;
	}


	private Map<String, Object> userByEmail(String email)
	{
		for (Map<String, Object> account : this.users.values())
		{
			if (Store.text(account.get("email")).equalsIgnoreCase(email))
			{
				return account;
			}
		}
		return null;
	}


	/**
	 * Gets the user's staff record in the merchant, or null.
	 */
	private Map<String, Object> member(Map<String, Object> account, Map<String, Object> m)
	{
		for (Map<String, Object> s : this.staff.values())
		{
			if (s.get("_user").equals(account.get("user_id")) && s.get("merchant_id").equals(m.get("merchant_id")))
			{
				return s;
			}
		}
		return null;
	}


	/**
	 * Records a mail with a new 8-digit code to the address and gives the code.
	 */
	private String send(String to, String subject)
	{
		String code = String.format("%08d", this.random.nextInt(100000000));
		this.mail.put(to.toLowerCase(), Store.record("to", to, "subject", subject, "code", code));
		return code;
	}


	//############################################################################################
	// System: getSystem.php, putSystem.php
	//############################################################################################

	private Map<String, Object> getSystem(Request r, String what)
	{
		switch (what)
		{
		case "validateVersion":
			String version = r.param("client_version");
			return Store.answer(0, "validateVersion", Store.record("status", Store.older(version, Store.MINIMUM_VERSION)
					? "deprecated" : Store.older(version, Store.LATEST_VERSION) ? "update" : "ok",
					"recommended_version", Store.LATEST_VERSION));
		case "segments":
			// The segments are those the registered merchants chose.
			Map<Object, Object> segments = new LinkedHashMap<Object, Object>();
			for (Map<String, Object> m : this.merchants.values())
			{
				if (Store.num(m.get("seg_id"), 0) > 0)
				{
					segments.put(Store.num(m.get("seg_id"), 0), Store.record("seg_id", m.get("seg_id"),
							"name", m.get("segment"), "descrip", m.get("segment")));
				}
			}
			return Store.answer(0, "segments", segments.values());
		case "packages":
			// The one package is the monthly subscription. No promotion code exists, so a code
			// given is unknown (-3) and the subscription is offered instead.
			return Store.answer(r.param("promocode").isEmpty() ? 0 : -3, "data", new ArrayList<Object>(), "packages",
					Store.record("promocode_exist", false, "promocode_id", -1, "package_id", Store.PACKAGE_ID,
					"package_name", "Subscription", "package_description", "Your calendar, clients, staff and services, online.",
					"package_service_price", Store.SUBSCRIPTION_FEE, "package_service_len", 30, "package_setup_fee", 0,
					"package_status", 1, "package_terms", ""));
		case "settings":
			return Store.answer(0, "data", Store.settingList(Store.map(this.user.get("_settings"))));
		case "subscription":
		case "usage":
			return Store.answer(0);
		default:
			return Store.answer(-11);
		}
	}


	private Map<String, Object> putSystem(String what, Map<String, Object> d)
	{
		switch (what)
		{
		case "feedback":
		case "problem":
			this.feedback.add(Store.record("what", what, "data", d));
			return Store.answer(0);
		case "user_settings":
			Store.putSettings(Store.map(this.user.get("_settings")), d.get("settings_json"));
			return Store.answer(0);
		case "pwd_change":
			if (!Store.text(d.get("old_pwd")).equals(this.user.get("_password")))
			{
				return Store.answer(-1);
			}
			this.user.put("_password", Store.text(d.get("new_pwd")));
			return Store.answer(0);
		case "payment":
			// A stored payment marks its bill as submitted; it is not checked with PayPal.
			Map<String, Object> bill = this.bills.get(Store.num(d.get("billing_id"), 0));
			if (bill == null || !bill.get("merchant_id").equals(this.merchant.get("merchant_id")))
			{
				return Store.answer(-3);
			}
			this.payments.add(d);
			bill.put("status", 1);
			return Store.answer(0);
		default:
			return Store.answer(-11);
		}
	}


	//############################################################################################
	// Merchant: getMerchant.php, putMerchant.php, putPicture.php
	//############################################################################################

	private Map<String, Object> getMerchant(String what)
	{
		Map<String, Object> result = Store.answer(0);
		for (String part : what.split(","))
		{
			switch (part)
			{
			case "merchant":
				result.put("merchant", this.business(this.merchant));
				break;
			case "user":
				Map<String, Object> admin = this.staff.get(this.merchant.get("_admin"));
				Map<String, Object> account = this.users.get(admin.get("_user"));
				result.put("user", Store.record("user_id", admin.get("_user"), "email", account.get("email"),
						"firstname", admin.get("firstname"), "lastname", admin.get("lastname")));
				break;
			case "schedules":
				result.put("schedules", Arrays.asList(this.hours.get(this.merchant.get("_hours"))));
				break;
			case "settings":
				result.put("settings", Store.settingList(Store.map(this.merchant.get("_settings"))));
				break;
			default:
				break;
			}
		}
		return result;
	}


	private Map<String, Object> business(Map<String, Object> m)
	{
		Map<String, Object> out = Store.out(m);
		Map<String, Object> config = Store.map(m.get("_pageconfig"));
		if (!config.isEmpty())
		{
			// The app needs all three entries as objects once there is a page config.
			Map<String, Object> full = Store.record("cover_url", Store.record("value", ""),
					"biz_phone_vis", Store.record("value", true), "biz_addr_restrict", Store.record("value", false));
			full.putAll(config);
			out.put("pageconfig_json", BackendServer.toJson(full));
		}
		else
		{
			out.put("pageconfig_json", "");
		}
		return out;
	}


	private Map<String, Object> putMerchant(String what, String op, Map<String, Object> d)
	{
		Map<String, Object> m = this.merchant;
		if (op.equals("update_status") && !this.caller.get("staff_id").equals(m.get("_admin")))
		{
			// Only the administrator changes the business status: others are refused.
			return Store.answer(-3, "data", Store.record("status_result", 0, "online", Store.num(m.get("status"), 0) == 1));
		}
		if (op.equals("update_status"))
		{
			int result = 0;
			if (Store.num(d.get("status"), 0) == 1)
			{
				if (Store.text(m.get("biz_name")).isEmpty() || Store.text(m.get("phone")).isEmpty())
				{
					result = -2;
				}
				else if (this.list(this.services, null).isEmpty())
				{
					result = -3;
				}
				else if (Store.list(this.hours.get(m.get("_hours")).get("workhours")).isEmpty())
				{
					result = -4;
				}
			}
			if (result == 0)
			{
				m.put("status", Store.num(d.get("status"), 0));
			}
			return Store.answer(0, "data", Store.record("status_result", result, "online", Store.num(m.get("status"), 0) == 1));
		}
		switch (what)
		{
		case "schedule":
			this.saveHours(this.hours.get(m.get("_hours")), d);
			return Store.answer(0);
		case "user":
			return Store.answer(0, "reason", 0);
		case "merchant":
			Store.merge(m, d, Store.MERCHANT_KEYS);
			if (d.containsKey("pageconfig_json"))
			{
				Map<String, Object> config = Store.record();
				Map<String, Object> sent = Store.map(Store.text(d.get("pageconfig_json")).isEmpty()
						? null : BackendServer.parseJson(Store.text(d.get("pageconfig_json"))));
				for (Map.Entry<String, Object> entry : sent.entrySet())
				{
					Object value = entry.getValue();
					config.put(entry.getKey(), (value instanceof String) ? BackendServer.parseJson((String) value) : value);
				}
				m.put("_pageconfig", config);
			}
			Store.putSettings(Store.map(m.get("_settings")), d.get("settings_json"));
			this.clearPicture(m, d);
			return Store.answer(0, "data", this.business(m));
		default:
			return Store.answer(-11);
		}
	}


	private Map<String, Object> putPicture(Request r, String what)
	{
		Map<String, Object> target = this.merchant;
		if (r.params.containsKey("client_id"))
		{
			target = this.own(this.clients, r.param("client_id"));
		}
		else if (r.params.containsKey("service_id"))
		{
			target = this.own(this.services, r.param("service_id"));
		}
		else if (r.params.containsKey("group_id"))
		{
			target = this.own(this.groups, r.param("group_id"));
		}
		else if (r.params.containsKey("staff_id"))
		{
			target = this.own(this.staff, r.param("staff_id"));
		}

		if (what.equals("picture_cover"))
		{
			Map<String, Object> config = Store.map(this.merchant.get("_pageconfig"));
			this.merchant.put("_pageconfig", config);
			if (r.image == null)
			{
				config.remove("cover_url");
				return Store.answer(0);
			}
			int id = this.nextId++;
			this.pictures.put(id, r.image);
			String link = r.base + "/images/" + id + ".jpg";
			config.put("cover_url", Store.record("enabled", true, "value", link));
			return Store.answer(0, "data", Store.record("link", link));
		}
		if (target == null || r.image == null)
		{
			return Store.answer(target == null ? -3 : -6);
		}
		// Every upload gets a new picture and link, so no cached copy of the old one is shown.
		this.pictures.remove(Store.num(target.get("picprofile_id"), 0));
		int id = this.nextId++;
		this.pictures.put(id, r.image);
		target.put("picprofile_id", id);
		target.put("img_url", r.base + "/images/" + id + ".jpg");
		return Store.answer(0, "data", Store.record("link", target.get("img_url"), "picture_id", id));
	}


	/**
	 * Applies a "picprofile_id" of the data: a value of 0 or less removes the picture.
	 */
	private void clearPicture(Map<String, Object> target, Map<String, Object> d)
	{
		if (d.containsKey("picprofile_id") && Store.num(d.get("picprofile_id"), 0) <= 0)
		{
			this.pictures.remove(Store.num(target.get("picprofile_id"), 0));
			target.put("picprofile_id", -1);
			target.put("img_url", "");
		}
	}


	//############################################################################################
	// Work hours
	//############################################################################################

	private int newHours(int type)
	{
		int id = this.nextId++;
		this.hours.put(id, Store.record("wh_group_id", id, "description", "", "status", 1, "type", type,
				"workhours", new ArrayList<Object>()));
		return id;
	}


	/**
	 * Replaces a group's work hours by the data's "workhours"; new ones get ids.
	 */
	private void saveHours(Map<String, Object> group, Map<String, Object> d)
	{
		List<Object> saved = new ArrayList<Object>();
		for (Object item : Store.list(d.get("workhours")))
		{
			Map<String, Object> hour = Store.map(item);
			int id = Store.num(hour.get("wh_id"), -1);
			saved.add(Store.record("wh_id", (id > 0) ? id : this.nextId++, "start_ts", hour.get("start_ts"),
					"end_ts", hour.get("end_ts"), "weekday", Store.num(hour.get("weekday"), 0)));
		}
		group.put("workhours", saved);
		if (d.containsKey("status"))
		{
			group.put("status", d.get("status"));
		}
	}


	//############################################################################################
	// Clients: getClient.php, putClient.php
	//############################################################################################

	private Map<String, Object> clientHistory(Request r)
	{
		List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : this.appointments.values())
		{
			if (a.get("merchant_id").equals(this.merchant.get("merchant_id")) && Store.num(a.get("client_id"), 0) == Store.num(r.param("client_id"), -1))
			{
				history.add(Store.out(a));
			}
		}
		history.sort(Comparator.comparing((Map<String, Object> a) -> Store.text(a.get("start"))).reversed());
		int count = Store.num(r.param("nb_appts"), history.size());
		return Store.answer(0, "historic", history.subList(0, Math.min(count, history.size())));
	}


	private Map<String, Object> putClient(Request r, String op, Map<String, Object> d)
	{
		if (op.equals("insert"))
		{
			Map<String, Object> client = this.newClient(d);
			return Store.answer(0, "data", Store.record("client_id", client.get("client_id")));
		}
		Map<String, Object> client = this.own(this.clients, d.containsKey("client_id") ? d.get("client_id") : r.param("client_id"));
		if (client == null)
		{
			return Store.answer(-3);
		}
		if (op.equals("delete"))
		{
			this.pictures.remove(Store.num(client.get("picprofile_id"), 0));
			this.clients.remove(client.get("client_id"));
			return Store.answer(0);
		}
		Store.merge(client, d, Store.CLIENT_KEYS);
		this.clearPicture(client, d);
		return Store.answer(0);
	}


	private Map<String, Object> newClient(Map<String, Object> d)
	{
		int id = this.nextId++;
		Map<String, Object> client = Store.record("client_id", id, "customer_id", 0, "merchant_id", this.merchant.get("merchant_id"),
				"status", 1, "firstname", "", "lastname", "", "phone", "", "mobile", "", "email", "", "address", "",
				"city", "", "provstate_code", "", "pczip", "", "country_code", "", "notes", "", "created_ts", Store.now(),
				"picprofile_id", -1, "img_url", "", "receive_sms", false, "receive_email", false);
		Store.merge(client, d, Store.CLIENT_KEYS);
		this.clients.put(id, client);
		return client;
	}


	//############################################################################################
	// Services: getService.php, putService.php
	//############################################################################################

	private Map<String, Object> service(Map<String, Object> s)
	{
		Map<String, Object> out = Store.out(s);
		Map<String, Object> group = this.groups.get(Store.num(s.get("group_id"), 0));
		out.put("group_name", (group == null) ? "" : group.get("name"));
		return out;
	}


	private Map<String, Object> group(Map<String, Object> g)
	{
		Map<String, Object> out = Store.out(g);
		int count = 0;
		for (Map<String, Object> s : this.services.values())
		{
			count += (Store.num(s.get("group_id"), 0) == Store.num(g.get("group_id"), -1)) ? 1 : 0;
		}
		out.put("nb_services", count);
		return out;
	}


	private Map<String, Object> getService(Request r, String what)
	{
		Map<String, Object> s = this.own(this.services, r.param("service_id"));
		if (s == null)
		{
			return Store.answer(-3);
		}
		if (what.equals("settings"))
		{
			return Store.answer(0, "settings", Store.settingList(Store.map(s.get("_settings"))));
		}
		return Store.answer(0, "staff", this.offering(s));
	}


	/**
	 * Lists the staff members who offer the service.
	 */
	private List<Object> offering(Map<String, Object> s)
	{
		List<Object> found = new ArrayList<Object>();
		for (Map<String, Object> member : this.staff.values())
		{
			if (((Collection<?>) member.get("_services")).contains(s.get("service_id")))
			{
				found.add(Store.out(member));
			}
		}
		return found;
	}


	private Map<String, Object> putService(Request r, String what, String op, Map<String, Object> d)
	{
		if (op.equals("insert"))
		{
			int id = this.nextId++;
			if (what.equals("group"))
			{
				Map<String, Object> g = Store.record("group_id", id, "merchant_id", this.merchant.get("merchant_id"),
						"name", "", "short_desc", "", "picprofile_id", -1, "img_url", "");
				Store.merge(g, d, Store.GROUP_KEYS);
				this.groups.put(id, g);
				return Store.answer(0, "data", Store.record("group_id", id));
			}
			Map<String, Object> s = Store.record("service_id", id, "merchant_id", this.merchant.get("merchant_id"),
					"group_id", 0, "status", 0, "approval_mode", 0, "name", "", "short_desc", "", "long_desc", "",
					"location", "business", "instructions", "", "price", 0, "duration", 0, "spacing_before", 0,
					"spacing_after", 0, "picprofile_id", -1, "img_url", "", "_settings", Store.record());
			Store.merge(s, d, Store.SERVICE_KEYS);
			this.checkGroup(s);
			this.services.put(id, s);
			return Store.answer(0, "data", Store.record("service_id", id));
		}

		if (what.equals("group"))
		{
			Map<String, Object> g = this.own(this.groups, d.get("group_id"));
			if (g == null)
			{
				return Store.answer(-3);
			}
			if (op.equals("delete"))
			{
				this.groups.remove(g.get("group_id"));
				for (Map<String, Object> s : this.services.values())
				{
					this.checkGroup(s);
				}
				return Store.answer(0);
			}
			Store.merge(g, d, Store.GROUP_KEYS);
			this.clearPicture(g, d);
			return Store.answer(0);
		}

		Map<String, Object> s = this.own(this.services, d.containsKey("service_id") ? d.get("service_id") : r.param("service_id"));
		if (s == null)
		{
			return Store.answer(-3);
		}
		if (op.equals("update_status"))
		{
			int result = 0;
			if (Store.num(d.get("status"), 0) == 1)
			{
				if (Store.text(s.get("name")).isEmpty() || Store.num(s.get("duration"), 0) <= 0)
				{
					result = -2;
				}
				else if (this.offering(s).isEmpty())
				{
					result = -3;
				}
			}
			if (result == 0)
			{
				s.put("status", Store.num(d.get("status"), 0));
			}
			return Store.answer(0, "data", Store.record("status_result", result, "online", Store.num(s.get("status"), 0) == 1));
		}
		if (op.equals("delete"))
		{
			this.pictures.remove(Store.num(s.get("picprofile_id"), 0));
			this.services.remove(s.get("service_id"));
			for (Map<String, Object> member : this.staff.values())
			{
				((Collection<?>) member.get("_services")).remove(s.get("service_id"));
			}
			return Store.answer(0);
		}
		if (what.equals("staff"))
		{
			List<Integer> chosen = new ArrayList<Integer>();
			for (Object id : Store.list(d.get("staff_list")))
			{
				chosen.add(Store.num(id, 0));
			}
			for (Map<String, Object> member : this.staff.values())
			{
				@SuppressWarnings("unchecked")
				Collection<Object> offered = (Collection<Object>) member.get("_services");
				if (member.get("merchant_id").equals(this.merchant.get("merchant_id")) && chosen.contains(member.get("staff_id")))
				{
					offered.add(s.get("service_id"));
				}
				else
				{
					offered.remove(s.get("service_id"));
				}
			}
			return Store.answer(0);
		}
		Store.merge(s, d, Store.SERVICE_KEYS);
		this.checkGroup(s);
		Store.putSettings(Store.map(s.get("_settings")), d.get("settings_json"));
		this.clearPicture(s, d);
		return Store.answer(0);
	}


	/**
	 * Puts a service whose group does not exist in no group (0).
	 */
	private void checkGroup(Map<String, Object> s)
	{
		Map<String, Object> g = this.groups.get(Store.num(s.get("group_id"), 0));
		if (g == null || !g.get("merchant_id").equals(s.get("merchant_id")))
		{
			s.put("group_id", 0);
		}
	}


	//############################################################################################
	// Staff: getStaff.php, putStaff.php
	//############################################################################################

	private Map<String, Object> newStaff(Map<String, Object> m, Map<String, Object> d)
	{
		int id = this.nextId++;
		Map<String, Object> s = Store.record("staff_id", id, "merchant_id", m.get("merchant_id"), "firstname", "",
				"lastname", "", "position", "", "phone", "", "mobile", "", "email", "", "bio", "", "status", 0,
				"invite_status", 0, "avail_cal", 0, "picprofile_id", -1, "img_url", "", "_user", 0,
				"_services", new TreeSet<Integer>(), "_settings", Store.record(), "_schedule", this.newHours(1),
				"_calendar", this.newHours(2));
		Store.merge(s, d, Store.STAFF_KEYS);
		this.staff.put(id, s);
		return s;
	}


	/**
	 * Invites a staff member: a new code is mailed, and the sign-in of the address (created when
	 * missing, without a password until the invite is taken) gets the staff profile. A staff
	 * member without an e-mail address cannot be invited.
	 */
	private void invite(Map<String, Object> s)
	{
		String email = Store.text(s.get("email"));
		if (email.isEmpty())
		{
			return;
		}
		Map<String, Object> account = this.userByEmail(email);
		account = (account == null) ? this.newUser(email) : account;
		s.put("_user", account.get("user_id"));
		s.put("invite_status", 1);
		s.put("_code", this.send(email, "Invitation from " + this.merchant.get("biz_name")));
		s.put("_invite", this.nextId++);
	}


	private Map<String, Object> getStaff(Request r, String what)
	{
		Map<String, Object> s = this.own(this.staff, r.param("staff_id"));
		if (s == null)
		{
			return Store.answer(-3);
		}
		switch (what)
		{
		case "services":
			List<Object> offered = new ArrayList<Object>();
			for (Object id : (Collection<?>) s.get("_services"))
			{
				offered.add(this.service(this.services.get(id)));
			}
			return Store.answer(0, "services", offered);
		case "schedules":
			return Store.answer(0, "schedules", Arrays.asList(this.hours.get(this.merchant.get("_hours")),
					this.hours.get(s.get("_schedule")), this.hours.get(s.get("_calendar"))));
		case "settings":
			return Store.answer(0, "settings", Store.settingList(Store.map(s.get("_settings"))));
		default:
			return Store.answer(-11);
		}
	}


	private Map<String, Object> putStaff(Request r, String what, String op, Map<String, Object> d)
	{
		if (op.equals("insert") && what.equals("staff"))
		{
			Map<String, Object> s = this.newStaff(this.merchant, d);
			if (Store.flag(d.get("send_invite")))
			{
				this.invite(s);
			}
			return Store.answer(0, "data", Store.record("staff_id", s.get("staff_id")));
		}
		Map<String, Object> s = this.own(this.staff, d.containsKey("staff_id") ? d.get("staff_id") : r.param("staff_id"));
		if (s == null)
		{
			return Store.answer(what.equals("merchant") ? -11 : -3, "reason", -30);
		}
		if (what.equals("merchant"))
		{
			// Change of administrator: the staff member must have taken its invite and be active.
			if (Store.num(s.get("_user"), 0) <= 0 || Store.num(s.get("invite_status"), 0) != 2)
			{
				return Store.answer(-11, "reason", -30);
			}
			if (Store.num(s.get("status"), 0) == 2)
			{
				return Store.answer(-11, "reason", -29);
			}
			this.merchant.put("_admin", s.get("staff_id"));
			return Store.answer(0);
		}
		if (op.equals("delete"))
		{
			if (s.get("staff_id").equals(this.merchant.get("_admin")))
			{
				return Store.answer(-11, "reason", -30);
			}
			this.pictures.remove(Store.num(s.get("picprofile_id"), 0));
			this.staff.remove(s.get("staff_id"));
			return Store.answer(0);
		}
		if (op.equals("update_status"))
		{
			int result = 0;
			int mode = Store.num(s.get("avail_cal"), 0);
			Object group = (mode == 1) ? s.get("_schedule") : this.merchant.get("_hours");
			if (Store.num(d.get("status"), 0) == 1)
			{
				if (Store.text(s.get("firstname")).isEmpty() || Store.text(s.get("lastname")).isEmpty())
				{
					result = -2;
				}
				else if (((Collection<?>) s.get("_services")).isEmpty())
				{
					result = -3;
				}
				else if (mode != 2 && Store.list(this.hours.get(group).get("workhours")).isEmpty())
				{
					result = -4;
				}
			}
			if (result == 0)
			{
				s.put("status", Store.num(d.get("status"), 0));
			}
			return Store.answer(0, "data", Store.record("status_result", result, "online", Store.num(s.get("status"), 0) == 1));
		}
		switch (what)
		{
		case "schedule":
			if (r.params.containsKey("avail_cal"))
			{
				s.put("avail_cal", Store.num(r.param("avail_cal"), 0));
			}
			this.saveHours(this.hours.get(s.get("_schedule")), d);
			return Store.answer(0, "data", Arrays.asList(Store.record("wh_group_id", s.get("_schedule"))));
		case "services":
			@SuppressWarnings("unchecked")
			Collection<Object> offered = (Collection<Object>) s.get("_services");
			offered.clear();
			for (Object id : Store.list(d.get("service_list")))
			{
				if (this.own(this.services, id) != null)
				{
					offered.add(Store.num(id, 0));
				}
			}
			return Store.answer(0);
		case "invite":
			this.invite(s);
			return Store.answer(0);
		case "block":
			s.put("status", 2);
			return Store.answer(0);
		case "unblock":
			s.put("status", 0);
			return Store.answer(0);
		case "staff":
			Store.merge(s, d, Store.STAFF_KEYS);
			Store.putSettings(Store.map(s.get("_settings")), d.get("settings_json"));
			this.clearPicture(s, d);
			return Store.answer(0);
		default:
			return Store.answer(-11);
		}
	}


	//############################################################################################
	// Calendar: getCalendar.php, putCalendar.php
	//############################################################################################

	private Map<String, Object> getCalendar(Request r, String what)
	{
		if (what.equals("appointment") && r.params.containsKey("appt_id"))
		{
			Map<String, Object> a = this.own(this.appointments, r.param("appt_id"));
			return (a == null) ? Store.answer(-3) : Store.answer(0, "data", Store.out(a));
		}

		Map<String, Object> s = this.own(this.staff, r.param("staff_id"));
		LocalDateTime from = Store.date(r.param("dstart"));
		LocalDateTime to = Store.date(r.param("dend"));
		List<Object> found = new ArrayList<Object>();
		if (s == null || from == null || to == null)
		{
			return Store.answer(0, "data", found);
		}
		switch (what)
		{
		case "appointment":
			for (Map<String, Object> a : this.appointments.values())
			{
				// Cancelled and declined ones too (the views colour or hide them), not deleted ones;
				// open requests have no slot yet.
				if (!a.containsKey("_ranges") && Store.num(a.get("appt_status"), 0) != -1 && a.get("staff_id").equals(s.get("staff_id")) && Store.overlaps(a, from, to))
				{
					found.add(Store.out(a));
				}
			}
			break;
		case "calendar":
			for (Map<String, Object> b : this.blocks.values())
			{
				if (b.get("staff_id").equals(s.get("staff_id")) && Store.overlaps(b, from, to))
				{
					found.add(Store.out(b));
				}
			}
			break;
		case "schedule_inv":
			found.addAll(this.unavailable(s, from, to));
			break;
		default:
			return Store.answer(-11);
		}
		return Store.answer(0, "data", found);
	}


	/**
	 * Gives the periods of the range outside the staff member's availability: the business hours,
	 * its own hours or its free time blocks, after its schedule mode (avail_cal 0, 1 or 2).
	 */
	private List<Object> unavailable(Map<String, Object> s, LocalDateTime from, LocalDateTime to)
	{
		int mode = Store.num(s.get("avail_cal"), 0);
		List<LocalDateTime[]> free = new ArrayList<LocalDateTime[]>();
		if (mode == 2)
		{
			for (Map<String, Object> b : this.blocks.values())
			{
				if (b.get("staff_id").equals(s.get("staff_id")) && Store.num(b.get("status"), 0) == 0)
				{
					free.add(new LocalDateTime[] { Store.date(b.get("start")), Store.date(b.get("stop")) });
				}
			}
		}
		else
		{
			Map<String, Object> group = this.hours.get((mode == 1) ? s.get("_schedule") : this.merchant.get("_hours"));
			for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1))
			{
				for (Object item : Store.list(group.get("workhours")))
				{
					Map<String, Object> hour = Store.map(item);
					if (Store.num(hour.get("weekday"), -1) == day.getDayOfWeek().getValue() % 7)
					{
						LocalDateTime start = day.atStartOfDay().plusMinutes(Store.minutes(hour.get("start_ts")));
						LocalDateTime end = day.atStartOfDay().plusMinutes(Store.minutes(hour.get("end_ts")));
						free.add(new LocalDateTime[] { start, end.isAfter(start) ? end : day.plusDays(1).atStartOfDay() });
					}
				}
			}
		}
		free.sort(Comparator.comparing((LocalDateTime[] period) -> period[0]));

		List<Object> periods = new ArrayList<Object>();
		LocalDateTime cursor = from;
		for (LocalDateTime[] period : free)
		{
			if (period[0].isAfter(cursor) && cursor.isBefore(to))
			{
				periods.add(Store.record("start", Store.sql(cursor), "end", Store.sql(period[0].isBefore(to) ? period[0] : to)));
			}
			cursor = period[1].isAfter(cursor) ? period[1] : cursor;
		}
		if (cursor.isBefore(to))
		{
			periods.add(Store.record("start", Store.sql(cursor), "end", Store.sql(to)));
		}
		return periods;
	}


	private Map<String, Object> putCalendar(String op, Map<String, Object> d)
	{
		Map<String, Object> b;
		if (op.equals("insert"))
		{
			int id = this.nextId++;
			b = Store.record("cal_id", id, "calendar_id", id, "merchant_id", this.merchant.get("merchant_id"),
					"staff_id", this.caller.get("staff_id"), "appt_id", -1, "description", "", "status", 0);
			this.blocks.put(id, b);
		}
		else
		{
			b = this.own(this.blocks, d.get("cal_id"));
			if (b == null)
			{
				return Store.answer(-3);
			}
			if (op.equals("delete"))
			{
				this.blocks.remove(b.get("cal_id"));
				return Store.answer(0);
			}
		}

		if (d.containsKey("staff_id") && this.own(this.staff, d.get("staff_id")) != null)
		{
			b.put("staff_id", Store.num(d.get("staff_id"), 0));
		}
		if (d.containsKey("description"))
		{
			b.put("description", Store.text(d.get("description")));
		}
		if (d.containsKey("status"))
		{
			b.put("status", Store.num(d.get("status"), 0));
		}
		LocalDateTime start = d.containsKey("dstart") ? Store.date(d.get("dstart")) : Store.date(b.get("start"));
		LocalDateTime end = d.containsKey("dend") ? Store.date(d.get("dend")) : Store.date(b.get("stop"));
		start = (start == null) ? LocalDateTime.now().withNano(0) : start;
		Store.setTimes(b, start, (end == null) ? start : end);
		return Store.answer(0, "data", Arrays.asList(Store.out(b)));
	}


	//############################################################################################
	// Appointments: sndApptRequest.php, sndApptUpdate.php
	//############################################################################################

	/**
	 * Books or changes an appointment. A request from staff acts for the merchant; any other
	 * request_from is the client's side: it makes an alert for the merchant, and it may carry
	 * "requested_ranges" ([{start, end}]) instead of a start (an open booking, or a dispatch when
	 * the service's service_dispatch_appts setting is on).
	 */
	private Map<String, Object> sendAppointment(Map<String, Object> d, boolean insert)
	{
		boolean staffSide = "staff".equals(d.get("request_from"));
		Map<String, Object> m = staffSide ? this.merchant : this.merchants.get(Store.num(d.get("merch_id"), 0));
		Map<String, Object> existing = insert ? null : this.appointments.get(Store.num(d.get("appt_id"), 0));
		if (m == null || (!insert && (existing == null || !existing.get("merchant_id").equals(m.get("merchant_id")))))
		{
			return Store.answer(-3, "reason", 0, "message", "");
		}
		this.merchant = m;

		Map<String, Object> a = (existing == null) ? Store.record("appt_id", 0, "cal_id", 0, "calendar_id", 0,
				"merchant_id", m.get("merchant_id"), "staff_id", 0, "service_id", 0, "client_id", 0, "appt_status", 0,
				"status", 2, "description", "", "staff_firstname", "", "staff_lastname", "", "position", "",
				"service_name", "", "client_firstname", "", "client_lastname", "", "cust_request", "",
				"client_phone", "", "client_mobile", "", "client_email", "", "client_reminder_sms", false,
				"client_reminder_email", false, "location", "business", "address", "", "city", "",
				"prov_state_code", "", "pczip", "", "country_code", "", "duration", 0, "tot_duration", 0, "price", 0)
				: new LinkedHashMap<String, Object>(existing);
		Store.merge(a, d, Store.APPOINTMENT_KEYS);
		for (String key : new String[] { "client_id", "service_id", "staff_id" })
		{
			a.put(key, Store.num(a.get(key), 0));
		}

		Map<String, Object> client = this.own(this.clients, a.get("client_id"));
		if (client != null && !d.containsKey("client_firstname"))
		{
			for (String key : new String[] { "firstname", "lastname", "phone", "mobile", "email" })
			{
				a.put("client_" + key, client.get(key));
			}
		}
		Map<String, Object> service = this.services.get(Store.num(a.get("service_id"), 0));
		Map<String, Object> member = this.staff.get(Store.num(a.get("staff_id"), 0));
		if (service != null)
		{
			a.put("service_name", service.get("name"));
			a.put("duration", service.get("duration"));
			if (existing == null)
			{
				a.put("tot_duration", d.containsKey("tot_duration") ? a.get("tot_duration") : service.get("duration"));
				a.put("price", d.containsKey("price") ? a.get("price") : service.get("price"));
			}
		}
		if (member != null)
		{
			a.put("staff_firstname", member.get("firstname"));
			a.put("staff_lastname", member.get("lastname"));
			a.put("position", member.get("position"));
		}

		int status = Store.num(a.get("appt_status"), 0);
		if (d.containsKey("appt_status"))
		{
			status = Store.status(d.get("appt_status"));
		}
		if (insert)
		{
			status = !staffSide ? 0 : Store.num(d.get("client_confirmation"), 0) == 0 ? 5 : 1;
		}
		else if (!staffSide && !d.containsKey("appt_status"))
		{
			status = 9;
		}
		a.put("appt_status", status);

		List<Object> ranges = Store.list(d.get("requested_ranges"));
		LocalDateTime start = Store.date(d.containsKey("dstart") ? d.get("dstart") : a.get("start"));
		if (!ranges.isEmpty())
		{
			a.put("_ranges", ranges);
			start = Store.date(Store.map(ranges.get(0)).get("start"));
		}
		else if (d.containsKey("dstart"))
		{
			a.remove("_ranges");
		}
		start = (start == null) ? LocalDateTime.now().withNano(0) : start;
		Store.setTimes(a, start, start.plusMinutes(Store.num(a.get("tot_duration"), 0)));

		// A slot held by another appointment of the staff member is refused unless the calendar
		// rules are bypassed; then it is booked with a warning.
		int statusOp = status;
		int reason = 0;
		boolean moved = existing == null || !a.get("start").equals(existing.get("start")) || !a.get("stop").equals(existing.get("stop"))
				|| !a.get("staff_id").equals(existing.get("staff_id"));
		if (moved && Store.holdsSlot(a) && this.conflicts(a))
		{
			reason = -5;
			if (!Store.flag(d.get("bypasscalrules")))
			{
				return Store.answer(0, "status", 14, "status_op", 14, "reason", reason,
						"message", "The staff member already has an appointment at that time.");
			}
			statusOp = 15;
		}

		if (client == null)
		{
			// The typed name becomes a new client of the merchant.
			client = this.newClient(Store.record("firstname", a.get("client_firstname"),
					"lastname", a.get("client_lastname"), "phone", a.get("client_phone"), "mobile", a.get("client_mobile"),
					"email", a.get("client_email"), "receive_sms", a.get("client_reminder_sms"),
					"receive_email", a.get("client_reminder_email")));
			a.put("client_id", client.get("client_id"));
		}
		if (existing == null)
		{
			a.put("appt_id", this.nextId++);
		}
		// An appointment with no slot yet (only requested ranges) has no calendar id until it is
		// scheduled; then it takes its own id.
		Object calendarId = a.containsKey("_ranges") ? -1 : a.get("appt_id");
		a.put("cal_id", calendarId);
		a.put("calendar_id", calendarId);
		a.put("lastupdate", Store.now());
		this.appointments.put((Integer) a.get("appt_id"), a);

		if (staffSide)
		{
			// The merchant has acted on the appointment: its alerts are done.
			for (Map<String, Object> alert : this.alerts.values())
			{
				if (alert.get("appt_id").equals(a.get("appt_id")))
				{
					alert.put("status", -1);
				}
			}
		}
		else
		{
			int type = ranges.isEmpty() ? 1 : this.dispatched(service) ? 3 : 2;
			String subject = (status == 10 || status == 11) ? "Appointment cancelled"
					: insert ? (type == 1 ? "Appointment requested" : "Booking requested") : "Appointment rescheduled";
			int id = this.nextId++;
			this.alerts.put(id, Store.record("alert_id", id, "alert_type", type, "status", 1, "subject", subject,
					"msg", subject + ": " + a.get("client_firstname") + " " + a.get("client_lastname") + ", "
							+ a.get("service_name") + ", " + a.get("start"),
					"posted_ts", Store.now(), "remind_ts", Store.now(), "appt_id", a.get("appt_id"), "_merchant", m.get("merchant_id")));
		}
		return Store.answer(0, "appt_id", a.get("appt_id"), "status", status, "status_op", statusOp, "reason", reason, "message", "");
	}


	private boolean conflicts(Map<String, Object> a)
	{
		for (Map<String, Object> other : this.appointments.values())
		{
			if (!other.get("appt_id").equals(a.get("appt_id")) && other.get("staff_id").equals(a.get("staff_id"))
					&& Store.holdsSlot(other) && Store.text(other.get("start")).compareTo(Store.text(a.get("stop"))) < 0
					&& Store.text(a.get("start")).compareTo(Store.text(other.get("stop"))) < 0)
			{
				return true;
			}
		}
		return false;
	}


	private boolean dispatched(Map<String, Object> service)
	{
		Object setting = (service == null) ? null : Store.map(service.get("_settings")).get("service_dispatch_appts");
		return setting != null && Store.flag(Store.map(setting).get("value"));
	}


	//############################################################################################
	// Assistant: getAssistant.php (alerts and bills)
	//############################################################################################

	private Map<String, Object> getAssistant(Request r, String what)
	{
		Object merchantId = this.merchant.get("merchant_id");
		if (what.equals("payment"))
		{
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> bill : this.bills.values())
			{
				if (bill.get("merchant_id").equals(merchantId))
				{
					found.add(bill);
				}
			}
			return Store.answer(0, "bills", found);
		}

		// Open alerts of the merchant: all for the administrator, else those of the staff member
		// and those of no staff member.
		boolean admin = this.caller.get("staff_id").equals(this.merchant.get("_admin"));
		int staffId = Store.num(r.param("staff_id"), 0);
		Map<String, Object> result = Store.answer(0, "alerts", new ArrayList<Object>(), "schedulealerts",
				new ArrayList<Object>(), "dispatchalerts", new ArrayList<Object>());
		for (Map<String, Object> alert : this.alerts.values())
		{
			Map<String, Object> a = this.appointments.get(alert.get("appt_id"));
			int staffOf = Store.num(a.get("staff_id"), 0);
			if (alert.get("_merchant").equals(merchantId) && Store.num(alert.get("status"), 0) != -1
					&& (admin || staffOf == staffId || staffOf <= 0))
			{
				Map<String, Object> service = this.services.get(Store.num(a.get("service_id"), 0));
				Map<String, Object> group = (service == null) ? null : this.groups.get(Store.num(service.get("group_id"), 0));
				Map<String, Object> client = this.clients.get(Store.num(a.get("client_id"), 0));
				Map<String, Object> out = Store.out(alert);
				out.put("service_name", a.get("service_name"));
				out.put("service_group_name", (group == null) ? "" : group.get("name"));
				out.put("service_img_url", (service == null) ? "" : service.get("img_url"));
				out.put("service_location", a.get("location"));
				out.put("client_firstname", a.get("client_firstname"));
				out.put("client_lastname", a.get("client_lastname"));
				out.put("client_phone", Store.text(a.get("client_phone")).isEmpty() ? a.get("client_mobile") : a.get("client_phone"));
				out.put("client_city", (client == null) ? a.get("city") : client.get("city"));
				out.put("cust_img_url", (client == null) ? "" : client.get("img_url"));
				out.put("appt_status", a.get("appt_status"));
				out.put("tot_duration", a.get("tot_duration"));
				out.put("price", a.get("price"));
				out.put("dstart", a.get("start"));
				out.put("dend", a.get("stop"));
				out.put("requested_ranges", a.containsKey("_ranges") ? a.get("_ranges") : new ArrayList<Object>());
				String list = new String[] { "alerts", "schedulealerts", "dispatchalerts" }[Store.num(alert.get("alert_type"), 1) - 1];
				Store.list(result.get(list)).add(out);
			}
		}
		return result;
	}


	//############################################################################################
	// Helpers
	//############################################################################################

	/**
	 * Gets the record of the current merchant with the given id, or null.
	 */
	private Map<String, Object> own(Map<Integer, Map<String, Object>> records, Object id)
	{
		Map<String, Object> found = records.get(Store.num(id, 0));
		return (found != null && found.get("merchant_id").equals(this.merchant.get("merchant_id"))) ? found : null;
	}


	private Map<String, Object> find(Map<Integer, Map<String, Object>> records, String key, Object value)
	{
		for (Map<String, Object> found : records.values())
		{
			if (value.equals(found.get(key)))
			{
				return found;
			}
		}
		return null;
	}


	/**
	 * Lists the current merchant's records as sent, through the given shaper when not null.
	 */
	private List<Object> list(Map<Integer, Map<String, Object>> records, java.util.function.Function<Map<String, Object>, Map<String, Object>> shaper)
	{
		List<Object> found = new ArrayList<Object>();
		for (Map<String, Object> item : records.values())
		{
			if (item.get("merchant_id").equals(this.merchant.get("merchant_id")))
			{
				found.add((shaper == null) ? Store.out(item) : shaper.apply(item));
			}
		}
		return found;
	}


	/**
	 * Copies the keys of the data that the record takes, after renaming the aliased ones.
	 */
	private static void merge(Map<String, Object> target, Map<String, Object> d, List<String> keys)
	{
		for (Map.Entry<String, Object> entry : d.entrySet())
		{
			String key = Store.ALIASES.getOrDefault(entry.getKey(), entry.getKey());
			if (keys.contains(key))
			{
				target.put(key, entry.getValue());
			}
		}
	}


	/**
	 * Keeps each setting of the keyed settings text ({name: {enabled, value}}); "" clears them.
	 */
	private static void putSettings(Map<String, Object> settings, Object json)
	{
		if (json == null)
		{
			return;
		}
		if (Store.text(json).isEmpty())
		{
			settings.clear();
		}
		for (Map.Entry<String, Object> entry : Store.map(Store.text(json).isEmpty() ? null : BackendServer.parseJson(Store.text(json))).entrySet())
		{
			Object value = entry.getValue();
			Map<String, Object> setting = (value instanceof Map) ? Store.map(value) : Store.record("value", value);
			setting.putIfAbsent("enabled", true);
			settings.put(entry.getKey(), setting);
		}
	}


	/**
	 * Gives the settings as the [{name, value, enabled}] list the app reads.
	 */
	private static List<Object> settingList(Map<String, Object> settings)
	{
		List<Object> found = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : settings.entrySet())
		{
			Map<String, Object> setting = Store.record("name", entry.getKey());
			setting.putAll(Store.map(entry.getValue()));
			found.add(setting);
		}
		return found;
	}


	private static boolean holdsSlot(Map<String, Object> a)
	{
		return !a.containsKey("_ranges") && !Store.CLOSED.contains(Store.num(a.get("appt_status"), 0));
	}


	private static boolean overlaps(Map<String, Object> item, LocalDateTime from, LocalDateTime to)
	{
		LocalDateTime start = Store.date(item.get("start"));
		LocalDateTime stop = Store.date(item.get("stop"));
		return start != null && stop != null && !start.isAfter(to) && !stop.isBefore(from) && !(stop.equals(from) && start.isBefore(from));
	}


	private static void setTimes(Map<String, Object> item, LocalDateTime start, LocalDateTime stop)
	{
		item.put("start", Store.sql(start));
		item.put("stop", Store.sql(stop));
		item.put("dstart", Store.sql(start));
		item.put("dend", Store.sql(stop));
		item.put("lastupdate", Store.now());
	}


	/**
	 * Reads an appointment status sent as its code or as its name ("Requested").
	 */
	private static int status(Object value)
	{
		List<String> names = Arrays.asList("Requested", "ClientPending", "", "", "Declined", "Approved", "OnGoing",
				"Closed", "NoShow", "Rescheduled", "Cancelled", "ClientCancelled", "Conflict", "Error", "NotAvailable",
				"Warning", "", "NoShowCustomerConfirmationPending");
		String text = Store.text(value);
		return text.equals("Deleted") ? -1 : names.contains(text) && !text.isEmpty() ? names.indexOf(text) : Store.num(value, 0);
	}


	private static Map<String, Object> answer(int result, Object... pairs)
	{
		Map<String, Object> answer = Store.record("result", result);
		answer.putAll(Store.record(pairs));
		return answer;
	}


	private static Map<String, Object> record(Object... pairs)
	{
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			record.put((String) pairs[i], pairs[i + 1]);
		}
		return record;
	}


	/**
	 * Copies a record without the store's own keys.
	 */
	private static Map<String, Object> out(Map<String, Object> record)
	{
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : record.entrySet())
		{
			if (!entry.getKey().startsWith("_"))
			{
				out.put(entry.getKey(), entry.getValue());
			}
		}
		return out;
	}


	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value)
	{
		return (value instanceof Map) ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}


	@SuppressWarnings("unchecked")
	private static List<Object> list(Object value)
	{
		return (value instanceof List) ? (List<Object>) value : new ArrayList<Object>();
	}


	private static String text(Object value)
	{
		return (value == null) ? "" : value.toString();
	}


	private static int num(Object value, int otherwise)
	{
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		try
		{
			return (int) Double.parseDouble(Store.text(value).trim());
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}


	private static boolean flag(Object value)
	{
		return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(Store.text(value));
	}


	/**
	 * Reads a time of day ("H:mm", "HH:mm" or "HH:mm:ss") as minutes after midnight.
	 */
	private static int minutes(Object value)
	{
		String[] parts = Store.text(value).split(":");
		return (parts.length < 2) ? 0 : Store.num(parts[0], 0) * 60 + Store.num(parts[1], 0);
	}


	private static LocalDateTime date(Object value)
	{
		try
		{
			return LocalDateTime.parse(Store.text(value), Store.SQL);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}


	/**
	 * Whether a dotted version ("1.0.2") is older than another; an empty one is not.
	 */
	private static boolean older(String version, String than)
	{
		String[] a = version.split("\\.");
		String[] b = than.split("\\.");
		for (int i = 0; !version.isEmpty() && i < Math.max(a.length, b.length); i++)
		{
			int x = (i < a.length) ? Store.num(a[i], 0) : 0;
			int y = (i < b.length) ? Store.num(b[i], 0) : 0;
			if (x != y)
			{
				return x < y;
			}
		}
		return false;
	}


	private static String sql(LocalDateTime date)
	{
		return date.format(Store.SQL);
	}


	private static String now()
	{
		return Store.sql(LocalDateTime.now());
	}
}
