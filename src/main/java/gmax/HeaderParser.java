package gmax;

public final class HeaderParser {

	/** The quoted value after prefix (such as realm=") in a header, or null when it is not there. */
	public static String parseParam(String header, String prefix) {
		int start = header.indexOf(prefix);

		if (start == -1) {
			return null;
		}
		start += prefix.length();

		int end = header.indexOf('"', start);

		return end == -1 ? header.substring(start) : header.substring(start, end);
	}
}
