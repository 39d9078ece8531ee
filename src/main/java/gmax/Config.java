package gmax;

public final class Config {

	static String licenseKey = null;
	static String audioBase = null;

	/** The scheme, host and port of a camera URL: "http://host:port/path" gives "http://host:port". */
	public static String cameraBase(String url) {
		int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);

		return pathStart == -1 ? url : url.substring(0, pathStart);
	}
}
