/*
 * Turns em4j agent settings into typed values held in one static registry of known options, each
 * with a registered type and default. The constructor first parses the colon-separated key=value
 * agent argument string, then reads a system property for each key. A later non-null value
 * overwrites the stored one, so a system property wins over the same agent argument. Values are
 * converted by type as they are stored, and callers read them back through typed getters that fall
 * back to a caller default and then to the registered default. Because the registry is static,
 * values stored by one parser stay visible to any other.
 */
package com.velrerix.em4j;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses the option passed to the em4j agent
 */
public class OptionParser {
    
    private static final Logger _log = Logger.getLogger(OptionParser.class.getName());
    
    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = 1024 * KILOBYTE;
    public static final long GIGABYTE = 1024 * MEGABYTE;
    public static final long SECOND_MILLIS = 1000L;
    
    /**
     * Each option key is appended to this prefix to form its system property name, e.g.
     * com.velrerix.em4j.option.startupPhase.
     */
    static final String SYS_PROP_OPTION_PREFIX = "com.velrerix.em4j.option.";

    // Private class used to offer the possibility to provide static default values for each option
    private static class Em4jOption {
	String _key;
	Class _type;
	/**
	 * Registered default, used when neither a parsed value nor a caller default is present; the
	 * getters cast it to the registered type.
	 */
	Object _initValue;
	/**
	 * Stays null until a non-null agent argument or system property is parsed for this key, so
	 * null means the option was not given.
	 */
	Object _setValue;    
	public Em4jOption( String key, Class type, Object initValue ) {
	    _key = key;
	    _type = type;
	    _initValue = initValue;
	    _setValue = null;
	}
    }  
    
    /**
     * Values accepted for thsMode; they are matched by exact, case-sensitive name, so "Auto" is
     * rejected.
     */
    public enum THSModeOptionValue {
	manual,
	scheduled,
	auto
    }
    
    // This defines the set of options that are currently supported by EM4j, so information should always
    // be up to date
    private static List<Em4jOption> _options = new ArrayList<Em4jOption>();
      
    /**
     * Static and only ever set to true, so once any parser has seen verbose=true it stays on.
     */
    private static boolean _verbose;
    
    /*
     * Global options in em4j
     */
    static final String _verboseOption						= "verbose";
    static final String _measurePshareRateOption			= "measurePshareRate";
    static final String _startupPhaseOption					= "startupPhase";
    static final String _defBalloonObjectSizeOption			= "defBalloonObjectSize";
    static final String _minBalloonObjectSizeOption			= "minBalloonObjectSize";
    static final String _phaseOneObjectSizePercOption		= "phaseOneObjectSizePerc";
    static final String _phaseTwoObjectSizePercOption		= "phaseTwoObjectSizePerc";
    static final String _enableOverflowOption				= "enableOverflow";
    static final String _enableJmxInterceptorOption			= "enableJmxInterceptor";
    
    /*
     * THS options
     */
    static final String _thsModeOption							= "thsMode";
    static final String _thsAutoIdleHeapMinsBeforeTriggerOption	= "thsAutoIdleHeapMinsBeforeTrigger";
    static final String _thsYoungGenIdleGcFreqSecsPerGBOption	= "thsYoungGenIdleGcFreqSecsPerGB";
    static final String _thsScheduledDailyTriggerTimeOption		= "thsScheduledDailyTriggerTime";
    
    /*
     * Balloon Overflow specific options
     */
    static final String _boChunkSizeBytesOption							= "boChunkSizeBytes";
    static final String _boChunkFreeRateBytesPerSecOption				= "boChunkFreeRateBytesPerSec";
    static final String _boChunkAllocRateBytesPerSecOption				= "boChunkAllocRateBytesPerSec";
    static final String _boTargetDeltaTriggerThresholdBytesOption		= "boTargetDeltaTriggerThresholdBytes";
    static final String _boUnresponsiveTriggerThresholdMillisOption		= "boUnresponsiveTriggerThresholdMillis";
    static final String _boMaxOverflowBalloonSizePercOption				= "boMaxOverflowBalloonSizePerc";
    
    static {
	// The registered type decides which parser populateOption uses and which getter may read the
	// option; thsMode and thsScheduledDailyTriggerTime are the two options that default to null.
	_options.add( new Em4jOption( _verboseOption,			Boolean.class,	false	) );
	_options.add( new Em4jOption( _measurePshareRateOption,		Boolean.class,	false	) );
	_options.add( new Em4jOption( _startupPhaseOption,		Integer.class,	1		) );
	_options.add( new Em4jOption( _defBalloonObjectSizeOption,	Integer.class,	-1		) );
	_options.add( new Em4jOption( _minBalloonObjectSizeOption,	Integer.class,	-1		) );
	_options.add( new Em4jOption( _phaseOneObjectSizePercOption,Integer.class,	-1		) );
	_options.add( new Em4jOption( _phaseTwoObjectSizePercOption,Integer.class,	-1		) );
	_options.add( new Em4jOption( _enableOverflowOption,		Boolean.class,	false	) );
	_options.add( new Em4jOption( _enableJmxInterceptorOption,	Boolean.class,	false	) );
	_options.add( new Em4jOption( _thsModeOption,				THSModeOptionValue.class,	null	) );
	_options.add( new Em4jOption( _thsAutoIdleHeapMinsBeforeTriggerOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _thsYoungGenIdleGcFreqSecsPerGBOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _thsScheduledDailyTriggerTimeOption,		Date.class,	null		) );
	
	_options.add( new Em4jOption( _boChunkSizeBytesOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _boChunkFreeRateBytesPerSecOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _boChunkAllocRateBytesPerSecOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _boTargetDeltaTriggerThresholdBytesOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _boUnresponsiveTriggerThresholdMillisOption,	Integer.class,	-1	) );
	_options.add( new Em4jOption( _boMaxOverflowBalloonSizePercOption,	Integer.class,	-1	) );
    }
    
    
    
	/**
	 * Parses the agent arguments and the em4j system properties. A malformed
	 * option raises an IllegalArgumentException.
	 *
	 * @param agentArgs
	 *            the string received from the JVM startup line; may be null or empty
	 */
	OptionParser( String agentArgs ) throws IllegalArgumentException {
		// Look for agent properties, first among the agent command line options.
		initAgentParams(agentArgs);
		// Then look for system properties
		initSysProps(SYS_PROP_OPTION_PREFIX);
		
		// Runs after both sources are parsed, so verbose from either source counts.
		// BalloonLogFormatter.configure reads these same keys with System.getProperty, so they
		// raise both loggers to INFO only if configure runs after this constructor and the log
		// manager had no handlers or only the ConsoleHandler.
		if ( getKnownBooleanOptionValue(_verboseOption) ) {
			System.setProperty( "com.velrerix.em4j.level", "INFO");
			System.setProperty( "com.velrerix.balloon.level", "INFO");			
			_verbose = true;
		}
		
        _log.log(Level.CONFIG, "done parsing options");
	}
	
	/**
	 * Linear, case-sensitive scan of the registry. It returns null for an unknown key; agent
	 * parsing skips such keys and the getters turn them into an IllegalArgumentException.
	 */
	private Em4jOption getKnownOption( String key ) {
		Em4jOption retOpt = null;
		for ( Em4jOption opt : _options) {
			if ( opt._key.equals(key) ){
				retOpt = opt;
				break;
			}
		}
		return retOpt;
	}
	
	/**
	 * A null value, as from an absent system property, leaves any earlier stored value untouched.
	 * A non-null value that fails to parse throws IllegalArgumentException out of the constructor.
	 */
	private void populateOption( Em4jOption opt, String value ) {
		if ( value != null ) {
		    // The %s placeholders are filled by String.format in BalloonLogFormatter when that
		    // formatter handles the record.
		    _log.log(Level.CONFIG, "Parsing EM4J option %s - setting value to %s", new Object[]{ opt._key, value } );
			if ( opt._type.equals(Boolean.class) ) {
				opt._setValue = parseBooleanOption( value);
			} else if ( opt._type.equals(Integer.class) ) {
				opt._setValue = parseIntegerOption( value );
			} else if ( opt._type.equals(Long.class) ) {
				opt._setValue = parseLongOption( value);
			} else if ( opt._type.equals(Date.class) ) {
				opt._setValue = parseDateOption( value );
			}
			else {
				// Among the registered types only the THS mode enum reaches this branch.
				opt._setValue = parseObjectOption(value, opt._type);
			}
		}
	}
	
	/*
	 * Parses the em4j options passed via system properties
	 */
	private void initSysProps( String syspropPrefix ) {
	    _log.config("Parsing system properties");
        // Only registered keys are looked up, so other system properties under the prefix are
        // never read.
        for ( Em4jOption opt : _options ) {
            populateOption( opt, System.getProperty(syspropPrefix + opt._key) );
        }
	}

    /*
      * Parses the em4j options passed via java agent
      */
	private void initAgentParams( String theArgs ) {
	    _log.config("Parsing agent parameters");
        // With null or blank arguments only system properties can supply values.
        if ( theArgs == null || theArgs.trim().length() == 0) {
            return;
        }

        // Remove all the possible spaces from the agentArgs string
        String[] splitted = theArgs.replaceAll(" ", "").split(":");
        for (int i = 0; i < splitted.length; ++i) {
            String[] keyVal = splitted[i].split("=");
            // Exactly one '=' is required. "verbose=" also fails, because split drops the trailing
            // empty string and leaves one element. Keys that are not registered are skipped
            // without error.
            if ( keyVal.length != 2 ) {
                throw new IllegalArgumentException( "Parsing error at: " + splitted[i] );
            } 
            Em4jOption opt = getKnownOption(keyVal[0]);
            if ( opt != null) {
                populateOption( opt, keyVal[1] );
            }          
        } 
	}
	

	/**
	 * Goes through the long parser so the k and m suffixes apply, then range-checks the result:
	 * "2m" gives 2097152, while "4096m" gives 4294967296 and throws the overflow exception.
	 */
	private Integer parseIntegerOption( String str ) {
		Long fullInt = parseLongOption( str );
		if ( fullInt == null ) {
			return null;
		}

		if (fullInt > Integer.MAX_VALUE || fullInt < Integer.MIN_VALUE) {
			throw new IllegalArgumentException( "Overflow in command-line option" );
		}

		return fullInt.intValue();
	}
	
	private Date parseDateOption( String str ) {
		// The date format should be HH:MM
		String date = str.trim();
		int sepPosition = date.indexOf(':');
		// The colon must follow one or two hour digits. "7:05" gives 7 and 5; "24:00" or "12:60"
		// fail the range check, and a non-number reaches the final throw once its
		// NumberFormatException is swallowed.
		if ( sepPosition == 1 || sepPosition == 2 ) {
			try {
				int hours = Integer.parseInt(date.substring(0, sepPosition));
				int minutes = Integer.parseInt(date.substring(sepPosition+1));
				if ( hours >= 0 && hours <= 23 && minutes >= 0 && minutes <= 59 ) {
					// The result keeps today's date and replaces only the hour, minute and second.
					Date result = new Date();
					result.setHours(hours);
					result.setMinutes(minutes);
					result.setSeconds(0);
					return result;
				}
			} catch (NumberFormatException numEx) {}
		}
		throw new IllegalArgumentException( "Date format should be HH:MM" );
	}
	
	private Object parseObjectOption( String str, Class objClass ) {

		// Enum.valueOf throws IllegalArgumentException for an unknown name, the same exception
		// type the other parsers throw.
		if ( objClass.equals(THSModeOptionValue.class) ) return THSModeOptionValue.valueOf(str);
		
		throw new IllegalArgumentException("Object type " + objClass.getName() + " not recognized in option parsing");
	}

	private Long parseLongOption( String str ) {
		if (str != null) {
			long mult = 1L;
			String modStr = str;
			// A 'k' or 'K' suffix multiplies by 1024 and 'm' or 'M' by 1048576: "4k" becomes 4 *
			// 1024 = 4096.
			if (modStr.lastIndexOf("k") >= 0 || modStr.lastIndexOf("K") >= 0) {
				modStr = modStr.substring(0, modStr.length() - 1);
				mult = KILOBYTE;
			} else if (modStr.lastIndexOf("m") >= 0 || modStr.lastIndexOf("M") >= 0) {
				modStr = modStr.substring(0, modStr.length() - 1);
				mult = MEGABYTE;
			}
			try {
				// The NumberFormatException is wrapped, so callers see an IllegalArgumentException
				// with the number error as its cause.
				return Long.valueOf(modStr) * mult;
			} catch (NumberFormatException e) {
				// Re-throw as IllegalArgumentException
				throw new IllegalArgumentException(e);
			}
		}
		return null;
	}
	
	private Boolean parseBooleanOption(String str) {
		if (str == null) {
			return null;
		}

		// Case-insensitive, so "TRUE" or "False" are accepted; anything else, such as "yes",
		// throws an IllegalArgumentException with no message.
		if (str.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		
		if (str.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}

		throw new IllegalArgumentException();
	}
	
	// The following are the main knobs to be used to set EM4J-specific global parameters
	public int getKnownIntegerOptionValue( String optkey ) {
		// A null caller default means the registered default is used when the option was not
		// given.
		return getKnownIntegerOptionValue(optkey, null);
	}
	
	public int getKnownIntegerOptionValue( String optkey, Integer defValue ) {
		Em4jOption opt = getKnownOption(optkey);
		if ( opt != null) {
			int retVal;
			// Precedence is parsed value, then caller default, then registered default: with
			// startupPhase unset, a defValue of 5 returns 5 and no defValue returns 1. The casts
			// need the key to be registered as Integer, so asking for "verbose" here throws
			// ClassCastException.
			if ( opt._setValue == null ) {
				retVal = (defValue==null?(Integer)opt._initValue:defValue);
			} else {
				retVal = (Integer)opt._setValue;
				_log.log(Level.CONFIG, "Setting EM4J option %s: value = %d", new Object[]{ optkey, retVal });
			}
			return retVal;
		}
		throw new IllegalArgumentException( "Integer option " + optkey + " not found!");
	}
	
	public Date getKnownDateOptionValue( String optkey, Date defValue ) {
		Em4jOption opt = getKnownOption(optkey);
		if ( opt != null) {
			// Same precedence as the integer getter; with thsScheduledDailyTriggerTime unset and
			// no caller default, the result is null.
			Date retVal = (defValue==null?(Date)opt._initValue:defValue);
			if ( opt._setValue != null ) {
				retVal = (Date)opt._setValue;
				_log.log(Level.CONFIG, "Setting EM4J option %s: value = %s", new Object[]{ optkey, new SimpleDateFormat("HH:mm").format(retVal) });
			}
			return retVal;
		}
		throw new IllegalArgumentException( "Date option " + optkey + " not found!");
	}
	
	public Object getKnownObjectOptionValue( String optkey, Object defValue ) {
		Em4jOption opt = getKnownOption(optkey);
		if ( opt != null) {
			// Used for thsMode, which yields null when it was not given and no caller default is
			// passed.
			Object retVal = (defValue==null?opt._initValue:defValue);
			if ( opt._setValue != null ) {
				retVal = opt._setValue;
				_log.log(Level.CONFIG, "Setting EM4J option %s: value = %s", new Object[]{ optkey, retVal.toString() } );
			}
			return retVal;
		}
		throw new IllegalArgumentException( "Object option " + optkey + " not found!");
	}
	
	
	public long getKnownLongOptionValue( String optkey ) {
		return getKnownLongOptionValue( optkey, null );
	}
	
	public long getKnownLongOptionValue( String optkey, Long defValue ) {
		Em4jOption opt = getKnownOption(optkey);
		if ( opt != null) {
			long retVal;
			if ( opt._setValue == null ) {
				retVal = ( defValue==null ?(Long)opt._initValue : defValue);
			} else {
				retVal = (Long)opt._setValue;
			}
			// Unlike the integer and date getters, this logs the value whether it was parsed or
			// defaulted.
			_log.log(Level.CONFIG, "Returning EM4J option %s: value = %d", new Object[]{ optkey, retVal } );
			return retVal;
		}
		throw new IllegalArgumentException( "Long option " + optkey + " not found!");
	}
	
	public boolean getKnownBooleanOptionValue( String optkey ) {
		return getKnownBooleanOptionValue( optkey, null );
	}
	
	public boolean getKnownBooleanOptionValue( String optkey, Boolean defValue ) {
		Em4jOption opt = getKnownOption(optkey);
		if ( opt != null) {
			boolean retVal;
			if ( opt._setValue == null ) {
				// The constructor reads verbose through this path, and its registered default is
				// false.
				retVal = (defValue==null?(Boolean)opt._initValue:defValue);
			} else {
				retVal = (Boolean)opt._setValue;
			}
			_log.log(Level.CONFIG, "Returning EM4J option %s: value = %b", new Object[]{ optkey, retVal });
			return retVal;
		}
		throw new IllegalArgumentException( "Boolean option " + optkey + " not found!");
	}
	
	public boolean getVerbose() {
		// Static, so it reports what any parser in this JVM has set, not only this instance's
		// inputs.
		return _verbose;
	}
}
