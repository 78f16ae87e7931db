package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.SessionState;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.LocationRegister;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

/**
 * Tracks the open session, the foreground state and the user id, and turns them into stored logs,
 * end-session alarms and location registration. load() must run before any other method, because
 * the session state and location register are only created there.
 */
public class LogManager implements LocationRegister.LocationCallback, Configuration.ConfigurationChangeListener
{
	private static final String				TAG	= LogManager.class.getName();
	/**
	 * A session local id of -1L means no session is open; logs are discarded while it holds.
	 */
	private SessionState					sessionState;
	private LocationRegister				locationRegister;
	private boolean							canCollectLocationLogs;
	private PendingIntent					closeSessionPendingIntent;

	/**
	 * Used to get the application context everywhere in this class
	 */
	private Context							appContext;

	public LogManager(Context context)
	{
		this.appContext = context.getApplicationContext();
	}

	public void load()
	{
		locationRegister = new LocationRegister(this.appContext, this);
		// Must exist before configureLocationReceiver() below, which reads the foreground flag
		// from it.
		sessionState = new SessionState();

		sessionState.setUserId(Configuration.getUserId());
		canCollectLocationLogs = Configuration.canCollectLocationLogs();

		configureLocationReceiver();

		// Added last, so a change notification cannot arrive before the state above is set up.
		Configuration.INSTANCE.addListener(this);
	}

	// ---------------------------------------------------
	// CONFIG MANAGER
	// ---------------------------------------------------

	@Override
	public void onCanCollectLocationLogsChanged(boolean authorized)
	{
		canCollectLocationLogs = authorized;
		configureLocationReceiver();
	}

	/**
	 * Location updates are only wanted while the app is in the foreground and location collection
	 * is allowed; any other combination unregisters.
	 */
	private void configureLocationReceiver()
	{
		if (sessionState.isForeground() && canCollectLocationLogs)
		{
			this.locationRegister.register();
		}
		else
		{
			this.locationRegister.unregister();
		}
	}

	// ---------------------------------------------------
	// LOGS
	// ---------------------------------------------------

	private static long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Checks run in this order: collection allowed, non-empty name, open session. A log failing
	 * any of them is dropped rather than queued.
	 */
	public void log(long date, int type, String name, Details details)
	{
		Ln.d(TAG, "Logging : context:" + appContext + " date:" + date
				+ " type:" + type + " name:" + name
				+ " details:" + details);

		if (!Configuration.canCollectLogs())
		{
			Ln.d(TAG, "Not authorized to collect logs, skipping");
			return;
		}

		if (TextUtils.isEmpty(name))
		{
			Ln.w(TAG, "Log without name, skipping");
			return;
		}

		long sessionLocalId = sessionState.getSessionLocalId();
		String userId = sessionState.getUserId();

		// Logs sent before the first session, or after closeSessions() and before a new one, are
		// lost here.
		if (sessionLocalId == -1L)
		{
			Ln.w(TAG, "No session, discarding log \"userId"
				+ userId + " date:" + date + " type:" + type + " name:" + name
				+ " details:" + details + "\"");
			return;
		}

		StorageService.log(this.appContext, sessionLocalId, userId, date, type, name, details);
	}

	public void log(long date, int type, String name)
	{
		log(date, type, name, null);
	}

	public void log(int type, String name, Details details)
	{
		log(now(), type, name, details);
	}

	public void log(int type, String name)
	{
		log(now(), type, name);
	}

	// ---------------------------------------------------
	// LOCATION
	// ---------------------------------------------------

	@Override
	public void locationUpdate(Location location)
	{
		// It could be disabled by the application while getting the location
		// We don't want a log in this case
		if (Configuration.canCollectLocationLogs())
		{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			// Sent as "latitude,longitude", e.g. 48.85 and 2.35 give "48.85,2.35".
			Details details = new Details(latitude + "," + longitude);
			Hub.getLogManager().log(Log.Type.AUTOMATIC, Name.AUTO_LOCATION, details);
		}
	}

	// ---------------------------------------------------
	// SESSIONS
	// ---------------------------------------------------

	public void forceNewSession()
	{
		// end sessions
		closeSessions();

		Ln.d(TAG, "Starting a new session");
		Session currentSession = new Session();

		long sessionLocalId = Session.createLocalId();
		long startDate = System.currentTimeMillis();
		currentSession.setLocalId(sessionLocalId);
		currentSession.setStartDate(new Date(startDate));

		// save
		StorageService.addSession(this.appContext, sessionLocalId, startDate);
		RequestService.pendingAdded(this.appContext, true);
		RequestService.loadCampaigns(this.appContext, true);

		// update state
		this.sessionState.setSessionLocalId(sessionLocalId);

		// Uses the same startDate that was stored for the session, so the start log and the
		// session share one timestamp.
		log(startDate, Log.Type.SYSTEM, Name.SYSTEM_START_SESSION);

		Ln.d(TAG, "New current session : " + currentSession);
	}

	public void closeSessions()
	{
		Ln.d(TAG, "closing session");
		// Reset first so that logs arriving during the close are discarded, not attached to the
		// closing session.
		this.sessionState.setSessionLocalId(-1L);
		cancelEndSessionAlarm();
		StorageService.closeSessions(this.appContext);
	}

	public void setSessionForeground(boolean foreground)
	{
		// Repeated calls with the same state do nothing, so enter and leave logs are not
		// duplicated.
		if (sessionState.isForeground() != foreground)
		{
			sessionState.setForeground(foreground);

			if (foreground)
			{
				// if you come back in foreground before the timeout, cancel a
				// potential autoclose
				cancelEndSessionAlarm();

				// start a new session if none is open
				if (sessionState.getSessionLocalId() == -1L)
				{
					forceNewSession();
				}

				// Logged after the possible forceNewSession() so that it has a session to attach
				// to.
				log(Log.Type.AUTOMATIC, Name.AUTO_ENTER_FOREGROUND);
			}
			else
			{
				log(Log.Type.AUTOMATIC, Name.AUTO_ENTER_BACKGROUND);
				// if you go to background, autoclose the session after the timeout
				int timeout = Configuration.getMaximumBackgroundTimeWithinSession();
				// The timeout is in seconds; the session stays open if the app returns before it
				// expires.
				setEndSessionAlarm(timeout);
			}

			// Register / Unregister the location listener depending on
			// if we are to or not (become in background or become in
			// foreground)
			configureLocationReceiver();
		}
	}

	public void startSessionIfNecessary()
	{
		if (sessionState.isForeground() == false)
		{
			if (sessionState.getSessionLocalId() == -1L)
			{
				// The alarm below closes this session after the background timeout even if the app
				// never reports going to the foreground.
				forceNewSession();

				// If the app never becomes in background, set the session (and
				// it's defaults values) in background
				int timeout = Configuration.getMaximumBackgroundTimeWithinSession();
				setEndSessionAlarm(timeout);
			}
		}
	}

	// ---------------------------------------------------
	// USER ID
	// ---------------------------------------------------

	public void setUserId(String newUserId)
	{
		String currentUserId = this.sessionState.getUserId();

		// An empty id is treated like null, i.e. no user.
		if (TextUtils.isEmpty(newUserId))
			newUserId = null;

		this.sessionState.setUserId(newUserId);

		long sessionLocalId = sessionState.getSessionLocalId();

		// Going from no user to a user keeps the session and rewrites its stored logs with the new
		// id. Going from a user to a different id, or to null, starts a new session whose start
		// log already carries the new id, because it was set above.
		if (currentUserId == null)
		{
			if (newUserId != null)
			{
				Ln.d(TAG, "User is now logged with an identifier : " + newUserId);
				// if there is an open session, update the userIds
				if (sessionLocalId != -1L)
				{
					// do not create a new session as the user is now
					// authenticated
					StorageService.updateUserIdForSessionLogs(this.appContext, sessionLocalId, newUserId);
				}
			}
		}
		else if (currentUserId.equals(newUserId) == false)
		{
			Ln.d(TAG, "User is now logged with another identifier : " + newUserId);
			// if another user was already logged before him in this session
			// and there was already a session open,
			// consider that the session ended for this user, and start a
			// new one for this user
			if (sessionLocalId != -1L)
			{
				Ln.d(TAG, "As a session where already started with another user id, start a new one");
				forceNewSession();
			}
		}
	}

	public String getUserId()
	{
		return sessionState.getUserId();
	}

	private void setEndSessionAlarm(int timeout)
	{
		Ln.d(TAG, "Set an end session alarm with a delay of " + timeout + "s");
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getCloseSessionPendingIntent();
		// Seconds to milliseconds, e.g. 1800 s is due 1,800,000 ms from now.
		long afterTimeout = System.currentTimeMillis() + (timeout * 1000);
		alarmManager.set(AlarmManager.RTC_WAKEUP, afterTimeout, pending);
	}

	private void cancelEndSessionAlarm()
	{
		Ln.d(TAG, "Cancel any end session alarm");
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getCloseSessionPendingIntent();
		alarmManager.cancel(pending);
	}

	/**
	 * Cached so that set and cancel use the same PendingIntent. FLAG_CANCEL_CURRENT cancels any
	 * matching earlier PendingIntent when this one is created, so creating a fresh one per call
	 * would cancel an alarm already set.
	 */
	private PendingIntent getCloseSessionPendingIntent()
	{
		if (closeSessionPendingIntent == null)
		{
			Intent sessionIntent = FaSdkReceiver.getBroadCastIntent(appContext, "com.dorbevex.android.session");
			closeSessionPendingIntent = PendingIntent.getBroadcast(appContext, 0, sessionIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		}

		return closeSessionPendingIntent;
	}
}
