/*
 * Builds an ACTION_INSERT calendar intent from a map of event fields and starts it from the
 * activity most recently handed to this class. Every instance shares the static context and
 * activity, so the latest getEventCalendarService or constructor call decides which activity
 * launches the intent or is finished.
 */
package com.lanvetix.landabex.service.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The context and activity are static fields. getEventCalendarService and the public constructor
 * both replace them with the pair they are given.
 */
public class EventCalendarService {
	private static EventCalendarService instant = null;
	private static Context currentContext;
	private static Activity currentActivity;
	
	public EventCalendarService (Context context,  Activity activity){
		currentContext = context;
		currentActivity = activity;
	}
	
	public static EventCalendarService getEventCalendarService (Context context, Activity activity) {
		if (instant == null){
			instant = new EventCalendarService(context, activity);
		} else {
			currentContext = context;
			currentActivity = activity;
		}
		
		return instant;
	}
	
	/**
	 * The map values are cast directly, so startDateTime, endDateTime and allDay must be present
	 * or unboxing null throws. title, description and location may be null.
	 */
	public void addEventToCalendar(HashMap<String, Comparable> eventInfo) {

		String title = "";
		String description = "";
		String location = "";
		long startDateTime = 0;
		long endDateTime = 0;
		boolean isAllDayEvent = false;
		
		if(eventInfo!=null){
			title = (String)eventInfo.get("title");
			description = (String)eventInfo.get("description");
			location = (String)eventInfo.get("location");
			startDateTime = (Long)eventInfo.get("startDateTime");
			endDateTime = (Long)eventInfo.get("endDateTime");
			isAllDayEvent = (Boolean)eventInfo.get("allDay");
		}
		
	    // The device's default time zone ID is sent as the event time zone in both branches.
	    TimeZone timezone = TimeZone.getDefault(); 
	    Intent intent = new Intent(Intent.ACTION_INSERT);
	    intent.setData(CalendarContract.Events.CONTENT_URI);
	    String manufactures = Build.MANUFACTURER;
	    int version = Build.VERSION.SDK_INT;
	    // API 15 and above gets the full set of CalendarContract fields, including location,
	    // access level and availability.
	    if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		    intent.putExtra(CalendarContract.Events.TITLE, title);
		    intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		    // Times arrive in seconds and are converted to milliseconds in long arithmetic;
		    // 1700000000 becomes 1700000000000.
		    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,1000*startDateTime);
		    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,1000*endDateTime);
		    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		    // Devices whose manufacturer string equals the one checked here get the integer 0
		    // instead of the boolean flag, so all-day is never requested on them.
		    if(!manufactures.equalsIgnoreCase("sony")) {
		    	intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDayEvent);
		    } else {
		    	intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, 0);
		    }
		    intent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
		    intent.putExtra(CalendarContract.Events.VISIBLE, 0);
		    intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
		    intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
		    intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
		 	intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timezone.getID());
	    }else{
		    // Older API levels use raw "status" and "visibility" keys, add a yearly recurrence
		    // rule and send no location.
		    intent.putExtra("status", 1);
		    intent.putExtra("visibility", 0);
		    intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
		    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,1000*startDateTime);
		    if(!manufactures.equalsIgnoreCase("sony")) {
		    	intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDayEvent);
		    } 
		    intent.putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY");
		    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1000*endDateTime);
		    intent.putExtra(CalendarContract.Events.TITLE, title);
		    intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		    intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timezone.getID());
	    }
	    		    
		// queryIntentActivities confirms that some app can handle the insert; without one, the
		// stored activity is finished instead.
		PackageManager packageManager = currentContext.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		boolean isIntentSafe = activities.size() > 0;
		if (isIntentSafe) {
			// NEW_TASK lets the intent start even when the stored context is not an activity's own
			// task, and NO_HISTORY keeps the calendar screen off the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try{
				// A failure to launch is printed and otherwise ignored.
				currentActivity.startActivity(intent);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}else{
			currentActivity.finish();
		}
	}		
}
