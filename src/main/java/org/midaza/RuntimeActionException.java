/*
 * Checked exception, through RuntimeErrorException, that pairs a numeric code from 800 to 848 with
 * a message. The code-only constructors take a fixed template from getMessageString. The
 * constructors with extra arguments fill the template's %s slots with String.format, after
 * replacing single quotes in String arguments with double quotes. Every constructor passes the
 * code through checkCode first. Templates wrap their arguments in single quotes, so getFormatValue
 * can recover an argument by position from the finished message.
 */
package org.midaza;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("serial")
public class RuntimeActionException extends RuntimeErrorException {
	/**
	 * Lowest valid code, and the code any out-of-range value becomes in checkCode.
	 */
	public static final int ACTION_ERROR = 800;
	public static final int LIBEXT_NOT_AVAILABLE = 801;
	public static final int MODULE_ERROR = 802;
	public static final int MODULE_RENAME_ERROR = 811;
	public static final int MODULE_MARKER_DELETE_ERROR = 813;
	public static final int DOWNLOAD_INCOMPLETE = 820;
	public static final int DOWNLOAD_LENGTH_ERROR = 821;
	public static final int DOWNLOAD_OPEN_ERROR = 822;
	public static final int DOWNLOAD_URL_NOT_FOUND = 823;
	public static final int DOWNLOAD_URL_INVALID = 824;
	public static final int DOWNLOAD_CREATE_ERROR = 825;
	public static final int DOWNLOAD_READ_ERROR = 826;
	public static final int DOWNLOAD_WRITE_ERROR = 827;
	public static final int DOWNLOAD_DATA_CLOSE_ERROR = 828;
	public static final int DOWNLOAD_FILE_CLOSE_ERROR = 829;
	public static final int PACKAGE_ERROR = 830;
	public static final int PACKAGE_NOT_FOUND = 831;
	public static final int PACKAGE_OPEN_ERROR = 832;
	public static final int PACKAGE_READ_ERROR = 833;
	public static final int PACKAGE_NO_MODULES = 834;
	public static final int PACKAGE_ALREADY_INSTALLED = 835;
	public static final int PACKAGE_NOT_REMOVABLE = 836;
	public static final int PACKAGE_ALREADY_REMOVED = 837;
	public static final int PACKAGE_NOT_UNDOABLE = 838;
	public static final int PACKAGE_DELETE_ERROR = 839;
	public static final int PACKAGE_RENAME_ERROR = 840;
	public static final int PACKAGE_MARKER_CREATE_ERROR = 841;
	public static final int PACKAGE_MARKER_DELETE_ERROR = 842;
	public static final int PACKAGE_NAME_ERROR = 843;
	public static final int PACKAGE_REMOVAL_REQUIRED = 844;
	public static final int PACKAGE_REQUIRES_ERROR = 845;
	public static final int PACKAGE_CONFLICT_ERROR = 846;
	public static final int PACKAGE_LATER_PREINSTALLED = 847;
	public static final int CONTEXT_UNKNOWN = 848;
	/**
	 * Upper bound for checkCode. Codes in range with no constant, such as 805, still pass
	 * checkCode and reach the final branch of getMessageString.
	 */
	public static final int MAX_CODE = CONTEXT_UNKNOWN;
	
	/**
	 * Templates with %s take their text from the varargs constructors; those that put %s in single
	 * quotes let getFormatValue pull the argument back out.
	 */
	private static final String MSG_ACTION_ERROR = "Action error%s";
	private static final String MSG_LIBEXT_NOT_AVAILABLE = "libext directory not available";
	private static final String MSG_MODULE_ERROR = "Module error: relaunch required";
	private static final String MSG_MODULE_RENAME_ERROR = "Unable to rename new module file";
	private static final String MSG_MODULE_MARKER_DELETE_ERROR = "Unable to delete module removal marker";
	private static final String MSG_DOWNLOAD_INCOMPLETE = "Downloaded resource is incomplete";
	private static final String MSG_DOWNLOAD_LENGTH_ERROR = "Download resource length not available";
	private static final String MSG_DOWNLOAD_OPEN_ERROR = "Error opening download stream";
	private static final String MSG_DOWNLOAD_URL_NOT_FOUND = "Download resource not found: %s";
	private static final String MSG_DOWNLOAD_URL_INVALID = "Download resource invalid URL: %s";
	private static final String MSG_DOWNLOAD_CREATE_ERROR = "Error creating new download file";
	private static final String MSG_DOWNLOAD_READ_ERROR = "Error reading download data";
	private static final String MSG_DOWNLOAD_WRITE_ERROR = "Error writing new download file";
	private static final String MSG_DOWNLOAD_DATA_CLOSE_ERROR = "Error closing download data stream";
	private static final String MSG_DOWNLOAD_FILE_CLOSE_ERROR = "Error closing new download file";
	private static final String MSG_PACKAGE_ERROR = "Package error: relaunch required";
	private static final String MSG_PACKAGE_NOT_FOUND = "Package not found";
	private static final String MSG_PACKAGE_OPEN_ERROR = "Error opening package file";
	private static final String MSG_PACKAGE_READ_ERROR = "Error reading package file";
	private static final String MSG_PACKAGE_NO_MODULES = "No modules in package";
	private static final String MSG_PACKAGE_ALREADY_INSTALLED = "Package '%s' is already installed";
	private static final String MSG_PACKAGE_NOT_REMOVABLE = "Package is not removable";
	private static final String MSG_PACKAGE_ALREADY_REMOVED = "Package has already been removed";
	private static final String MSG_PACKAGE_NOT_UNDOABLE = "Package is not undoable";
	private static final String MSG_PACKAGE_DELETE_ERROR = "Unable to delete new package file";
	private static final String MSG_PACKAGE_RENAME_ERROR = "Unable to rename new package file";
	private static final String MSG_PACKAGE_MARKER_CREATE_ERROR = "Unable to mark package for removal";
	private static final String MSG_PACKAGE_MARKER_DELETE_ERROR = "Unable to delete package removal marker";
	private static final String MSG_PACKAGE_NAME_ERROR = "Incorrect package name format";
	private static final String MSG_PACKAGE_REMOVAL_REQUIRED = "Package requires removal of installed package '%s'";
	private static final String MSG_PACKAGE_REQUIRES_ERROR = "Package '%s' requires package '%s'";
	private static final String MSG_PACKAGE_CONFLICT_ERROR = "Package '%s' conflicts with package '%s'";
	private static final String MSG_PACKAGE_LATER_PREINSTALLED = "A later version of package '%s' is preinstalled";
	private static final String MSG_CONTEXT_UNKNOWN = "Unknown context '%s'";
	
	/**
	 * Code-only form: the message is the template exactly as stored, with no formatting step.
	 */
	public RuntimeActionException(int code) {
		super(getMessageString(code), checkCode(code));
	}
	
	/**
	 * A call with only a code resolves to the constructor above, because Java tries non-varargs
	 * overloads first. Extra arguments fill %s in order, e.g. (PACKAGE_REQUIRES_ERROR, "a", "b")
	 * gives Package 'a' requires package 'b'.
	 */
	public RuntimeActionException(int code, Object... sargv) {
		super(getMessageString(code, sargv), checkCode(code));
	}
	
	/**
	 * Takes a ready-made message; only the code is range-checked, and no quote replacement
	 * happens, so getFormatValue sees the message as given.
	 */
	public RuntimeActionException(String message, int code) {
		super(message, checkCode(code));
	}
	
	public RuntimeActionException(String message, Throwable cause, int code) {
		super(message, cause, checkCode(code));
	}
	
	/**
	 * The message comes from the code and arguments, not from the cause.
	 */
	public RuntimeActionException(Throwable cause, int code, Object... sargv) {
		super(getMessageString(code, sargv), cause, checkCode(code));
	}
	
	/**
	 * Cause plus the unformatted template for the code.
	 */
	public RuntimeActionException(Throwable cause, int code) {
		super(getMessageString(code), cause, checkCode(code));
	}
	
	/**
	 * Only the String-message constructors can store null; then "error" is returned, which also
	 * keeps getFormatValues from failing on a null message.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (message == null) message = "error";
		return message;
	}
	
	/**
	 * Returns the i-th single-quoted value, or null when there are fewer; e.g. for Package 'a'
	 * conflicts with package 'b', i = 1 gives b and i = 2 gives null. A negative i throws from
	 * ArrayList.get. The message is parsed again on every call.
	 */
	public String getFormatValue(int i) {
		String value = null;
		ArrayList<String> values = getFormatValues();
		if (i < values.size()) {
			value = values.get(i);
		}
		return value;
	}
	
	/**
	 * Scans for pairs of single quotes and collects the text between each pair; an unmatched quote
	 * ends the scan. E.g. Package 'x' is already installed finds quotes at 8 and 10, collects x,
	 * and then finds none in the rest.
	 */
	private ArrayList<String> getFormatValues() {
		String message = getMessage();
		
		ArrayList<String> values = new ArrayList<String>();
		
		boolean valid = true;
		while (valid) {
			int start = message.indexOf('\'');
			if (start == -1) {
				valid = false;
			}
			else {
				int stop = message.indexOf('\'',start + 1);
				if (stop == -1) {
					valid = false;
				}
				else {
					values.add(message.substring(start + 1, stop));
					// Cutting everything through the closing quote makes the next indexOf find the
					// following pair, not the same opening quote.
					message = message.substring(stop + 1);
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Maps each code to its template through a chain of equality tests. A code with no constant of
	 * its own, such as 805, gets the action-error template with a space and the number appended.
	 */
	private static String getMessageString(int code) {
		String message;
		
		if (code == ACTION_ERROR) {
			message = MSG_ACTION_ERROR;
		}
		else if (code == LIBEXT_NOT_AVAILABLE) {
			message = MSG_LIBEXT_NOT_AVAILABLE;
		}
		else if (code == MODULE_ERROR) {
			message = MSG_MODULE_ERROR;
		}
		else if (code == MODULE_RENAME_ERROR) {
			message = MSG_MODULE_RENAME_ERROR;
		}
		else if (code == MODULE_MARKER_DELETE_ERROR) {
			message = MSG_MODULE_MARKER_DELETE_ERROR;
		}
		else if (code == DOWNLOAD_INCOMPLETE) {
			message = MSG_DOWNLOAD_INCOMPLETE;
		}
		else if (code == DOWNLOAD_LENGTH_ERROR) {
			message = MSG_DOWNLOAD_LENGTH_ERROR;
		}
		else if (code == DOWNLOAD_OPEN_ERROR) {
			message = MSG_DOWNLOAD_OPEN_ERROR;
		}
		else if (code == DOWNLOAD_URL_NOT_FOUND) {
			message = MSG_DOWNLOAD_URL_NOT_FOUND;
		}
		else if (code == DOWNLOAD_URL_INVALID) {
			message = MSG_DOWNLOAD_URL_INVALID;
		}
		else if (code == DOWNLOAD_CREATE_ERROR) {
			message = MSG_DOWNLOAD_CREATE_ERROR;
		}
		else if (code == DOWNLOAD_READ_ERROR) {
			message = MSG_DOWNLOAD_READ_ERROR;
		}
		else if (code == DOWNLOAD_WRITE_ERROR) {
			message = MSG_DOWNLOAD_WRITE_ERROR;
		}
		else if (code == DOWNLOAD_DATA_CLOSE_ERROR) {
			message = MSG_DOWNLOAD_DATA_CLOSE_ERROR;
		}
		else if (code == DOWNLOAD_FILE_CLOSE_ERROR) {
			message = MSG_DOWNLOAD_FILE_CLOSE_ERROR;
		}
		else if (code == PACKAGE_ERROR) {
			message = MSG_PACKAGE_ERROR;
		}
		else if (code == PACKAGE_NOT_FOUND) {
			message = MSG_PACKAGE_NOT_FOUND;
		}
		else if (code == PACKAGE_OPEN_ERROR) {
			message = MSG_PACKAGE_OPEN_ERROR;
		}
		else if (code == PACKAGE_READ_ERROR) {
			message = MSG_PACKAGE_READ_ERROR;
		}
		else if (code == PACKAGE_NO_MODULES) {
			message = MSG_PACKAGE_NO_MODULES;
		}
		else if (code == PACKAGE_ALREADY_INSTALLED) {
			message = MSG_PACKAGE_ALREADY_INSTALLED;
		}
		else if (code == PACKAGE_NOT_REMOVABLE) {
			message = MSG_PACKAGE_NOT_REMOVABLE;
		}
		else if (code == PACKAGE_ALREADY_REMOVED) {
			message = MSG_PACKAGE_ALREADY_REMOVED;
		}
		else if (code == PACKAGE_NOT_UNDOABLE) {
			message = MSG_PACKAGE_NOT_UNDOABLE;
		}
		else if (code == PACKAGE_DELETE_ERROR) {
			message = MSG_PACKAGE_DELETE_ERROR;
		}
		else if (code == PACKAGE_RENAME_ERROR) {
			message = MSG_PACKAGE_RENAME_ERROR;
		}
		else if (code == PACKAGE_MARKER_CREATE_ERROR) {
			message = MSG_PACKAGE_MARKER_CREATE_ERROR;
		}
		else if (code == PACKAGE_MARKER_DELETE_ERROR) {
			message = MSG_PACKAGE_MARKER_DELETE_ERROR;
		}
		else if (code == PACKAGE_NAME_ERROR) {
			message = MSG_PACKAGE_NAME_ERROR;
		}
		else if (code == PACKAGE_REMOVAL_REQUIRED) {
			message = MSG_PACKAGE_REMOVAL_REQUIRED;
		}
		else if (code == PACKAGE_REQUIRES_ERROR) {
			message = MSG_PACKAGE_REQUIRES_ERROR;
		}
		else if (code == PACKAGE_CONFLICT_ERROR) {
			message = MSG_PACKAGE_CONFLICT_ERROR;
		}
		else if (code == PACKAGE_LATER_PREINSTALLED) {
			message = MSG_PACKAGE_LATER_PREINSTALLED;
		}
		else if (code == CONTEXT_UNKNOWN) {
			message = MSG_CONTEXT_UNKNOWN;
		}
		else {
			message = MSG_ACTION_ERROR + " " + code;
		}
		
		return message;
	}
	
	/**
	 * Works on a copy, so the caller's array stays unchanged. A template with more %s than
	 * arguments makes String.format throw MissingFormatArgumentException, and surplus arguments
	 * are ignored.
	 */
	private static String getMessageString(int code, Object[] sargv) {
		String message;
		
		Object[] cleanArgv = Arrays.copyOf(sargv, sargv.length);
		for (int i = 0; i < cleanArgv.length; i++) {
			Object o = cleanArgv[i];
			if (o instanceof String) {
				String s = (String)o;
				// A single quote inside an argument would break the quote pairing in
				// getFormatValues, so it becomes a double quote; e.g. it's turns into it"s.
				// Non-String arguments are left as they are.
				if (s.indexOf('\'') != -1) {
					cleanArgv[i] = s.replace('\'','\"');
				}
			}
		}
		
		message = String.format(getMessageString(code), cleanArgv);
		
		return message;
	}
	
	/**
	 * Any code below 800 or above 848 becomes ACTION_ERROR, e.g. 900 becomes 800, while 820 is
	 * kept as is.
	 */
	private static int checkCode(int code) {
		int tcode;
		if (code < ACTION_ERROR || code > MAX_CODE) {
			tcode = ACTION_ERROR;
		}
		else {
			tcode = code;
		}
		return tcode;
	}
}
