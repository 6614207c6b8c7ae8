package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.Logger;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class Timer2 extends RelativeLayout
{
	public static int primaryStaticValue;
	public static int secondaryStaticValue;
	public static String defaultGroup; ///< Default containing group name.
	
	/*
	 * Running tasks, keyed by timer view.
	 */
	public static final HashMap<Timer2, Timer2.AlarmPlayer> activeTasks;
	public static ArrayList<Timer2> timerViews;
	
	public static enum TimerState { INITIAL, STARTED, STOPPED, FINISHED };

	public TimerParams params;
	public GradientDrawable background; ///< The root/glass background
	public Timer2.ActionHandler clickListener; ///< Button click handler
	public Timer2.AlarmedListener stateListener; ///< Timer state listener
	private MultiTimerBase timer = null;
	public AppContext app = null; ///< Application context
	public SimpleDateFormat timeFormat = null; ///< Time format object.
	public SimpleDateFormat dateFormat = null; ///< Date format object.
		
	public String timerId = null; ///< Timer ID.
	public RelativeLayout container = null;
	public TextView titleView = null;
	public TextView elapsedView = null;
	public TextView counterView = null;
	public Drawable cancelDrawable = null;
	
	/**
	 * Seconds, as expected by formatDuration for $telaps.
	 */
	public long totalElapsed = 0L; ///< Total elapsed seconds.
	/**
	 * Seconds, as expected by formatDuration for $celaps.
	 */
	public long currentElapsed = 0L; ///< Elapsed seconds of the current run.
	public boolean running = false; ///< Timer state flag (Running/Stopped)
	public boolean dirty = false;
	public boolean paused = false;
	public long accumulatedTime2 = 0L; ///< Time shown by the $estime placeholders.
	public long elapsedTimeC = 0L; ///< Time shown by the $stime placeholders.
	public long endTime = 0L; ///< End time of current timer.
	/**
	 * Shown by $crep. The configured limit params.repeatCount feeds $rep, where 0 reads as
	 * infinite.
	 */
	public int repeatCount = 0; ///< Repeat counter.
	public long completedCycles = 0L;
	/**
	 * Taken from defaultGroup when the view is created; later changes to defaultGroup do not
	 * affect existing timers.
	 */
	public String groupName = Timer2.defaultGroup; ///< Containing group name.
	
	static public interface ActionHandler
	{
		void onButtonClick(Timer2 timer, View button);
	}

	static public class SpeechParam implements Serializable
	{
		public String text = null; 
		
		/// Placeholder map for custom placeholders chain.
		public HashMap<String, String> placeholders = new HashMap<String, String>(3);
		
		public SpeechParam(String text){ this.text = text; }	
		/**
		 * Only text is copied. The new object starts with an empty placeholders map, and a null
		 * source leaves text null.
		 */
		public SpeechParam(Timer2.SpeechParam s)
		{ 	
			if(s != null)
			{
				this.text = s.text;
				
			}
		}
		
		/**
		 * Generate read-out string and expand placeholders
		 * @param t Timer instance to process.
		 * @return Resolved string.
		 */
		public String getReadOutText(Timer2 t)
		{
			String ttime = null;
			String telaps = null;
			String celaps = null;				
			
			// Null or empty text is returned as is, and no placeholders are filled.
			if(text == null || text.length() == 0) return text;
			
			// Placeholder presence is checked in the timer's params.speech.text, not in this.text.
			// If that speech is null, $ttime, $telaps and $celaps all expand to "".
			if (t.params.speech != null && t.params.speech.text != null)
		    {
				// Compose $ttime - this tag contains full timer time in format "%days% %hours% %minutes% %seconds%"
				if(t.params.speech.text.contains("$ttime"))
				{
					// The days part comes from params.repeatFlags and only in day mode. Outside
					// day mode the string starts empty and holds only hours, minutes and seconds.
					ttime = t.params.dayMode ? (t.params.repeatFlags > 1 ? String.valueOf(t.params.repeatFlags) + t.getContext().getString(R.string.day_plural) + " " : (t.params.repeatFlags == 1 ? String.valueOf(t.params.repeatFlags) + t.getContext().getString(R.string.day_singular) + " ": null)) : "";
					if(t.params.hours > 1)
						ttime += String.valueOf(t.params.hours) + t.getContext().getString(R.string.hour_plural) + " ";
					else if(t.params.hours == 1)
						ttime += String.valueOf(t.params.hours) + t.getContext().getString(R.string.hour_singular) + " ";	
					if(t.params.minutes > 1)
						ttime += String.valueOf(t.params.minutes) + t.getContext().getString(R.string.min_plural) + " ";	
					else if(t.params.minutes == 1)
						ttime += String.valueOf(t.params.minutes) + t.getContext().getString(R.string.min_singular) + " ";																
					if(t.params.seconds > 1)
						ttime += String.valueOf(t.params.seconds) + t.getContext().getString(R.string.sec_plural);
					else if(t.params.seconds == 1)
						ttime += String.valueOf(t.params.seconds) + t.getContext().getString(R.string.sec_singular);			
				}				
				
				// Compose $celaps. This is the elapsed time of the current run
				if(t.params.speech.text.contains("$celaps"))
				{
					celaps = formatDuration(t.getContext(), t.currentElapsed, t.params.dayMode);
				}
				
				// Compose $telaps. This is an accumulation of elapsed time
				if(t.params.speech.text.contains("$telaps"))
				{
					telaps = formatDuration(t.getContext(), t.totalElapsed, t.params.dayMode);
				}	
		    }
			
			// Repeat and completion counters
			if(t.params.repeatCount == 0)
				this.placeholders.put("$rep", t.getContext().getString(R.string.infinite_string));
			else
				this.placeholders.put("$rep",  String.valueOf(t.params.repeatCount));
				
			this.placeholders.put("$crep", String.valueOf(t.repeatCount));
			this.placeholders.put("$ecount", String.valueOf(t.completedCycles));
				
		    // The placeholders map lives on this object, so entries persist between calls. $rep,
		    // $crep and $ecount are overwritten on each call.
		    String ret = this.expand(t.getContext(), this.text, t.getTimerTitle(), t.params.note, ttime, telaps, celaps, this.placeholders);
			if(Logger.isInitialized())
				Logger.write("main", "SpeechParam.getReadOutText() - " + ret);
					
		    return ret;
		}		
		
		/**
		 * Formats a duration given in seconds.
		 * 
		 * @return Value formatted as "%days% %hours% %minutes% %seconds%"; days only in day mode.
		 */
		public String formatDuration(Context c, long value, boolean isDayMode)
		{
			int days = 0;
			int minutes = 0;
			int hours = 0;
			int seconds = 0;
			String s = "";

			if(isDayMode)
			{
				days = (int)(value / 60 / 60 / 24);
				value -= (days * 60 * 60 * 24);
				hours = (int)(value / 60 / 60);
				value -= (hours * 60 * 60);
				minutes = (int)(value / 60);
				seconds = (int)(value - minutes * 60);			
			}
			else
			{
				hours = (int)((value / 60) / 60);				
				value -= (hours * 60 * 60);
				minutes = (int)(value / 60);
				seconds = (int)(value - minutes * 60);				
			}				
			
			if(days > 1)
				s += days + c.getString(R.string.day_plural) + " ";
			else if(days == 1)
				s += days + c.getString(R.string.day_singular) + " ";
			
			if(hours > 1)
				s += hours + c.getString(R.string.hour_plural) + " ";
			else if(hours == 1)
				s += hours + c.getString(R.string.hour_singular) + " ";			
			
			if(minutes > 1)
				s += minutes + c.getString(R.string.min_plural) + " ";	
			else if(minutes == 1)
				s += minutes + c.getString(R.string.min_singular) + " ";
			
			if(seconds > 1)
				s += seconds + c.getString(R.string.sec_plural);
			else if(seconds == 1)
				s += seconds + c.getString(R.string.sec_singular);			
			
			return s;
		}	
		
		/**
		 * Placeholder string expansion routine. 
		 * @param c Context
		 * @param text Input string
		 * @param title Timer title
		 * @param note Timer note
		 * @param ttime Timer setting
		 * @param telaps Total elapsed
		 * @param celaps Current elapsed
		 * @param placeholders Custom placeholders and their values.
		 * @return Expanded string.
		 */
		public String expand(Context c, String text, String title, String note, String ttime, String telaps, String celaps, Map<String, String> placeholders)
	    {
			return expandPlaceholders(c, text, title, note, ttime, telaps, celaps, placeholders, false);
	    }

		@Override
		public Object clone()
		{
			return new SpeechParam(this);
		}

		public String expandPlaceholders(Context c, String text, String title, String note, String ttime, String telaps, String celaps, Map<String, String> placeholders, boolean skipNote)
	    {
			// text must be non-null. getReadOutText returns early on null or empty, and the note
			// is only recursed into when non-null.
			if(text.contains("$time"))
				text = text.replace("$time", DateUtils.formatDateTime(c,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

			// $etime resolves to the current clock time, the same as $time.
			if(text.contains("$etime"))
				text = text.replace("$etime", DateUtils.formatDateTime(c,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
			
			if(text.contains("$ttime"))
				text = text.replace("$ttime", (ttime==null?"":ttime));

			if(text.contains("$date"))
				text = text.replace("$date", DateUtils.formatDateTime(c,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE));
			
			if(text.contains("$title"))
				text = text.replace("$title", (title==null?"":title));
			
			if(text.contains("$telaps"))
				text = text.replace("$telaps", (telaps==null?"":telaps));
			
			if(text.contains("$celaps"))
				text = text.replace("$celaps", (celaps==null?"":celaps));
			
			if(!skipNote)
				if(text.contains("$note"))
					text = text.replace("$note", note != null ? this.expandPlaceholders(c, note, title, null, ttime, telaps, celaps, placeholders, true) : "");
			
			if(placeholders != null)
			{
				for(String s: placeholders.keySet()) 
				{ 
					// Custom placeholders run last, so they also apply to text brought in by
					// $note. Every value in the map must be non-null, because String.replace
					// throws on a null replacement.
					text = text.replace(s, placeholders.get(s));
				} 
			}
			
			return text;
	    }		
	}
	
	public static class TimeSpan implements Serializable
	{		
		/**
		 * Time unit enumeration
		 */
		public static enum TimeUnit {SECOND, MINUTE, HOUR};
		
		/**
		 * Time units suffixes. The indices must correspond to the items in
		 * {@link TimeSpan.TimeUnit} enumeration.
		 */
		public static String[] unitSuffixes = {"s", "m", "h"}; 
		
		public TimeUnit startUnit = TimeUnit.SECOND; //< First value time units
		public TimeUnit endUnit = TimeUnit.SECOND; //< Last value time units
		
		public int startValue = 0; //< First value
		public int endValue = 0;  //< Last value
		
		/**
		 * Parse string into TimeSpan object.
		 * @param spanString String with TimeSpan value. The format is:
		 * "unit_1:value_1:unit_2:value_2"
		 *  where unit_1 and unit_2 are names of TimeSpan.TimeUnit enumeration.
		 *  value_1 and value_2 are values of corresponding time units.
		 * @return Parsed TimeSpan.
		 */
		static public TimeSpan parse(String spanString)
		{
			String[] sv = spanString.split(":");
			
			// Fewer than four fields yields null and extra fields are ignored. An unknown unit
			// name throws IllegalArgumentException and a non-numeric value throws
			// NumberFormatException.
			if(sv.length < 4) return null;			
			 
			return 
				new TimeSpan(	
					TimeSpan.TimeUnit.valueOf(sv[0]),
					Integer.parseInt(sv[1]),
					TimeSpan.TimeUnit.valueOf(sv[2]),
					Integer.parseInt(sv[3])
				);
		}
		
		/**		
		 * @return String that contains formatted version of the TimeSpan.
		 */
		public String toDisplayString()
		{
			// Suffixes are looked up by enum ordinal, so reordering TimeUnit changes the output.
			// SECOND 30 with MINUTE 2 gives "+30s\n(2m)"; the bracketed part appears only when
			// endValue > 0.
			String s = "+" + String.valueOf(this.startValue) + TimeSpan.unitSuffixes[this.startUnit.ordinal()];
			return s + (this.endValue > 0 ? ("\n(" + String.valueOf(this.endValue) + TimeSpan.unitSuffixes[this.endUnit.ordinal()] + ")") : ""); 
		}
		
		/**
		 * Serialize object into String.
		 * @return String that contains serialized version of the TimeSpan. The format is:
		 * "unit_1:value_1:unit_2:value_2"
		 *  where unit_1 and unit_2 are names of TimeSpan.TimeUnit enumerated items.
		 *  value_1 and value_2 are values of corresponding time units.
		 */
		public String serialize()
		{
			return 
				this.startUnit.name() + ":" + this.startValue + ":" + this.endUnit.name() + ":" + this.endValue;
		}

		/**
		 * Constructor. 
		 * @param startUnit First value time units.
		 * @param startValue First value time units value. 
		 * @param endUnit Last time units.
		 * @param endValue Last time units value.
		 */
		public TimeSpan(TimeUnit startUnit, int startValue, TimeUnit endUnit, int endValue)
		{
			// A null unit keeps the SECOND default.
			if(startUnit != null) this.startUnit = startUnit;
			if(endUnit != null) this.endUnit = endUnit;
			
			this.startValue = startValue;
			this.endValue = endValue;
		}
		
		/**
		 * Constructor. Creates a copy of spot.
		 * @param spot TimeSpan to copy data from.
		 */
		public TimeSpan(TimeSpan spot)
		{
			this.copyFrom(spot);
		}
		
		public TimeSpan()
		{
			this(TimeSpan.TimeUnit.SECOND, 0, TimeSpan.TimeUnit.SECOND, 0);
		}
		
		@Override
		public Object clone()
		{
			return new TimeSpan(this);
		}
		
		public void copyFrom(TimeSpan spot)
		{
			// A null source leaves the fields unchanged, so new TimeSpan(null) keeps the defaults.
			if(spot == null) return;
			
			if(spot.startUnit != null) this.startUnit = spot.startUnit;
			if(spot.endUnit != null) this.endUnit = spot.endUnit;
			
			this.startValue = spot.startValue;
			this.endValue = spot.endValue;			
		}
	}
	
	/**
	 * Visual note data/template provider. 
	 */
	public class NoteTemplate
	{
		public boolean hasTimerTime = false; ///< True if note contains $ttime placeholder. Initialized as false.		
		public boolean hasStartTime1 = false; ///< True if note contains $stime1 placeholder. Initialized as false.		
		public boolean hasStartTime2 = false; ///< True if note contains $stime2 placeholder. Initialized as false.
		public boolean hasEndTime1 = false; ///< True if note contains $etime1 placeholder. Initialized as false.		
		public boolean hasEndTime2 = false; ///< True if note contains $etime2 placeholder. Initialized as false.
		public boolean hasEstTime1 = false; ///< True if note contains $estime1 placeholder. Initialized as false.		
		public boolean hasEstTime2 = false; ///< True if note contains $estime2 placeholder. Initialized as false.				
		public boolean hasNote = false; ///< True if note contains $note placeholder. Initialized as false.		
		public boolean hasGroup = false; ///< True if note contains $group placeholder. Initialized as false.
		public boolean hasCnote1 = false; ///< True if note contains $cnote1 placeholder. Initialized as false.
		public boolean hasCnote2 = false; ///< True if note contains $cnote2 placeholder. Initialized as false.
		public boolean hasEcount = false; ///< True if note contains $ecount placeholder. Initialized as false.
		
		public String original = null; ///< Data as entered by user.
		public String resolved = null; ///< Current resolved template.
		
		public boolean hasPlaceholders = false; ///< True if note contains placeholders. Initialized as false.		
		public boolean isResolved = false; ///< True if template has been processed by {@link Timer2.NoteTemplate.resolve()}
		
		// $cnote1(NoteText) search patterns
		public Pattern cnote1Pattern = null; ///< Compiled note placeholder search pattern
		public Pattern cnote2Pattern = null; ///< Compiled note placeholder search pattern

		/**
		 * Flags and hasPlaceholders are computed once from the note given here. resolve() only
		 * replaces placeholders found at construction.
		 */
		public NoteTemplate(String note)
		{
			this.original = note;
			this.resolved = note;
			
			// A null or empty note leaves every flag false, and getText then returns it unchanged.
			if(note == null || note.length() == 0) return;
						
			this.hasTimerTime = 
			this.hasStartTime1 =
			this.hasStartTime2 = 
			this.hasEndTime1 =
			this.hasEndTime2 = 
			this.hasEstTime1 =
			this.hasEstTime2 = 
			this.hasNote =
			this.hasGroup =
			this.hasCnote1 =
			this.hasCnote2 = false;
			
			if(this.original.contains("$ttime"))
			{
				this.hasPlaceholders = this.hasTimerTime = true;
			}
			
			if(this.original.contains("$stime1"))
			{
				this.hasPlaceholders = this.hasStartTime1 = true;
			}
			
			if(this.original.contains("$stime2"))
			{
				this.hasPlaceholders = this.hasStartTime2 = true;
			}
			
			if(this.original.contains("$etime1"))
			{
				this.hasPlaceholders = this.hasEndTime1 = true;
			}
			
			if(this.original.contains("$etime2"))
			{
				this.hasPlaceholders = this.hasEndTime2 = true;
			}		
			
			if(this.original.contains("$estime1"))
			{
				this.hasPlaceholders = this.hasEstTime1 = true;
			}
			
			if(this.original.contains("$estime2"))
			{
				this.hasPlaceholders = this.hasEstTime2 = true;
			}					
			
			if(this.original.contains("$note"))
			{
				this.hasPlaceholders = this.hasNote = true;
			}				
			
			if(this.original.contains("$group"))
			{
				this.hasPlaceholders = this.hasGroup = true;
			}	
			
			if(this.original.contains("$ecount"))
			{
				this.hasPlaceholders = this.hasEcount = true;
			}
			
			if(this.original.contains("$cnote1"))
			{
				// Group 1 captures the default text between the parentheses, e.g. "$cnote1 (none)"
				// becomes the note, or "none" when there is no note.
				this.cnote1Pattern = Pattern.compile("\\$cnote1\\s*\\(([^\\)]*)\\)");
				this.hasPlaceholders = this.hasCnote1 = true;
			}
			
			if(this.original.contains("$cnote2"))
			{
				this.cnote2Pattern = Pattern.compile("\\$cnote2\\s*\\(([^\\)]*)\\)");
				this.hasPlaceholders = this.hasCnote2 = true;
			}			
			
			System.currentTimeMillis();
		}

		/**
		 * Template text conversion method, resolves placeholders and converts from HTML format.
		 * @param ignoreResulotionState If true, the template is resolved before the text is returned.
		 * @return String to be displayed on a view.
		 */
		public String getText(boolean ignoreResulotionState)
		{
			// The template is processed only when text conversion is on and there is something to
			// do: placeholders, or HTML conversion. Otherwise the raw note is returned.
			if(Timer2.this.app.convertTimerText && (this.hasPlaceholders || Timer2.this.app.htmlConversion))
			{
				// When false, the last resolved text is used. Until resolve() has run, that is the
				// original note.
				if(ignoreResulotionState) this.resolve();				
				return Timer2.this.app.htmlConversion ? Html.fromHtml(this.resolved).toString() : this.resolved;
			}
			
			return this.original;
		}	
		
		/**
		 * A method that resolves template text.
		 */
		public synchronized void resolve()
		{			
			this.isResolved = true;
			this.resolved = this.original;
			
			if(this.hasTimerTime)
			{
				this.resolved = this.resolved.replace("$ttime", Timer2.this.getTimerTimeString());
			}
			
			if(this.hasStartTime1)
			{
				this.resolved = this.resolved.replace("$stime1", Timer2.this.formatStartTime(Timer2.this.elapsedTimeC, Timer2.this.getContext(), false));
			}			
			
			if(this.hasStartTime2)
			{
				this.resolved = this.resolved.replace("$stime2", Timer2.this.formatStartTime(Timer2.this.elapsedTimeC, Timer2.this.getContext(), true));
			}
			
			if(this.hasEndTime1)
			{
				this.resolved = this.resolved.replace("$etime1", Timer2.this.formatStartTime(Timer2.this.endTime, Timer2.this.getContext(), false));
			}
			
			if(this.hasEndTime2)
			{
				this.resolved = this.resolved.replace("$etime2", Timer2.this.formatStartTime(Timer2.this.endTime, Timer2.this.getContext(), true));
			}			
			
			if(this.hasEstTime1)
			{
				this.resolved = this.resolved.replace("$estime1", Timer2.this.formatStartTime(Timer2.this.accumulatedTime2, Timer2.this.getContext(), false));
			}
			
			if(this.hasEstTime2)
			{
				this.resolved = this.resolved.replace("$estime2", Timer2.this.formatStartTime(Timer2.this.accumulatedTime2, Timer2.this.getContext(), true));
			}			
			
			// $note is inserted before $group, $ecount and the $cnote patterns are processed.
			// Those placeholders inside the note text are replaced too, but only when the original
			// template itself contains them.
			if(this.hasNote)
			{
				if(Timer2.this.params.note != null)
					this.resolved = this.resolved.replace("$note", Timer2.this.params.note);
				else
					this.resolved = this.resolved.replace("$note", "");
			}
			
			if(this.hasGroup)
			{
				this.resolved = this.resolved.replace("$group", Timer2.this.app.resolveGroupName(Timer2.this.groupName));
			}
			
			if(this.hasEcount)
			{
				this.resolved = this.resolved.replace("$ecount", String.valueOf(Timer2.this.completedCycles));
			}			
			
			if(this.hasCnote1)
			{
				Matcher m = this.cnote1Pattern.matcher(this.resolved);
				StringBuffer sb = new StringBuffer();
				
				while (m.find()) 
				{				    
				    if(m.groupCount() > 0)
				    {
				    	if(Timer2.this.params.note != null)
				    		m.appendReplacement(sb, Matcher.quoteReplacement(Timer2.this.params.note));
				    	else
				    		m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)));
				    }
				}				
				
				m.appendTail(sb);
				this.resolved = sb.toString();				
			}
			
			if(this.hasCnote2)
			{
				Matcher m = this.cnote2Pattern.matcher(this.resolved);
				StringBuffer sb = new StringBuffer();
				
				while (m.find()) 
				{					
				    String delim = " / ";
				    
				    if(m.groupCount() > 0)
				    {
				    	// The captured text runs up to the first ')', so labels cannot contain
				    	// ')'.
				    	String s = m.group(1);
				    	
				    	// "$cnote2(Time,: )" gives "Time: " + note. Without a comma the delimiter
				    	// is " / ", so "$cnote2(Time)" gives "Time / " + note. A null note yields
				    	// the label alone.
				    	if(s.contains(","))
				    	{
				    		String[] v = s.split(",");
				    		
				    		s = v[0];
				    		// With a trailing comma ("Time,") split drops the empty last field, so
				    		// the default delimiter is kept. Text after a second comma is ignored.
				    		if(v.length >= 2)
				    			delim = v[1];
				    	}
				    	
				    	if(Timer2.this.params.note != null)
				    		m.appendReplacement(sb, Matcher.quoteReplacement(s + delim + Timer2.this.params.note));
				    	else
				    		m.appendReplacement(sb, Matcher.quoteReplacement(s));
				    }
				}				
				
				m.appendTail(sb);
				this.resolved = sb.toString();				
			}
		}
	}
}
