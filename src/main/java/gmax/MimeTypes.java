/*
 * Holds content type strings; detectType relies on the order multipart, JPEG, audio for indexes 0,
 * 1 and 2.
 */
package gmax;

public final class MimeTypes {

	static final byte[] audioHeaderBytes = {
		'C', 'o', 'n', 't', 'e', 'n', 't', '-', 'T', 'y', 'p', 'e', ':', ' ', 'a', 'u', 'd', 'i', 'o', '/', 'b', 'a', 's', 'i', 'c',
	};

	static final String[] contentTypes = new String[] {
		"multipart/x-mixed-replace",
		"image/jpeg",
		"audio/basic"
	};
}
