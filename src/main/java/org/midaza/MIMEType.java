/*
 * Enumerates audio and image media types, each holding a MIME string, a lowercase type code and a
 * display label. getMIMEType maps a type code back to its constant. It branches first on the
 * code's length and then compares exact strings, yielding null when nothing matches.
 */
package org.midaza;

// MIME types

public enum MIMEType {
	//audio file types
	AAC ("audio/aac","aac","AAC"),
	AIFF ("audio/x-aiff","aiff","AIFF"),
	DFF ("audio/x-dff","dff","DFF"),
	DOPWAV ("audio/x-wav","dopwav","DOPWAV"),
	DSF ("audio/x-dsf","dsf","DSF"),
	FLAC ("audio/x-flac","flac","FLAC"),
	L16 ("audio/L16", "L16", "L16"),
	L24 ("audio/L24", "L24", "L24"),
	M3U ("audio/x-mpegurl", "m3u", "M3U"),
	M4A ("audio/mp4", "m4a", "ALAC"),
	MP4 ("audio/mp4","mp4","MP4"),
	MPEG ("audio/mpeg", "mpeg", "MP3"),
	PLS ("audio/x-scpls", "pls", "PLS"),
	WAV16 ("audio/x-wav","wav16","WAV16"),
	WAV24 ("audio/x-wav","wav24","WAV24"),
	WAVE ("audio/x-wav","wav","WAV"),
	//image file types
	GIF ("image/gif", "gif", "GIF"),
	JPEG ("image/jpeg", "jpeg", "JPG"),
	PNG ("image/png", "png", "PNG");
	
	/**
	 * Not unique: WAVE, WAV16, WAV24 and DOPWAV all hold audio/x-wav, and MP4 and M4A both hold
	 * audio/mp4, so this value alone cannot pick a constant.
	 */
	private String value;
	/**
	 * Key that getMIMEType compares against.
	 */
	private String typeCode;
	/**
	 * Can differ from the type code, e.g. M4A shows ALAC, MPEG shows MP3 and JPEG shows JPG.
	 */
	private String displayValue;
	
	MIMEType (String value, String typeCode, String displayValue) {
		this.value = value;
		this.typeCode = typeCode;
		this.displayValue = displayValue;
	}
	
	public String value() {
		return value;
	}
	
	public String typeCode() {
		return typeCode;
	}
	
	public String displayValue() {
		return displayValue;
	}
	
	/**
	 * Matching is case-sensitive: "flac" gives FLAC but "FLAC" gives null. A null argument throws
	 * NullPointerException at type.length().
	 */
	public static MIMEType getMIMEType(String type) {
		MIMEType mtype = null;
		
		// Length narrows each lookup to a few comparisons; e.g. "wav24" has length 5, so only
		// wav16 and wav24 are tried, and any length other than 3 to 6 returns null at once.
		int len = type.length();
		if (len == 3) {
			if ("mp4".equals(type)) {
				mtype = MP4;
			}
			else if ("m4a".equals(type)) {
				mtype = M4A;
			}
			else if ("wav".equals(type)) {
				mtype = WAVE;
			}
			else if ("aac".equals(type)) {
				mtype = AAC;
			}
			else if ("dff".equals(type)) {
				mtype = DFF;
			}
			else if ("dsf".equals(type)) {
				mtype = DSF;
			}
			else if ("pls".equals(type)) {
				mtype = PLS;
			}
			else if ("m3u".equals(type)) {
				mtype = M3U;
			}
			else if ("png".equals(type)) {
				mtype = PNG;
			}
			else if ("gif".equals(type)) {
				mtype = GIF;
			}
		}
		else if (len == 4) {
			if ("flac".equals(type)) {
				mtype = FLAC;
			}
			else if ("mpeg".equals(type)) {
				mtype = MPEG;
			}
			else if ("aiff".equals(type)) {
				mtype = AIFF;
			}
			else if ("jpeg".equals(type)) {
				mtype = JPEG;
			}
		}
		else if (len == 5) {
			if ("wav16".equals(type)) {
				mtype = WAV16;
			}
			else if ("wav24".equals(type)) {
				mtype = WAV24;
			}
		}
		else if (len == 6) {
			if ("dopwav".equals(type)) {
				mtype = DOPWAV;
			}
		}
		
		return mtype;
	}
}
