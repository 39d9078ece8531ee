/*
 * Callbacks through which a background task reports progress and completion.
 */
package gmax;

public interface TaskListener {

	public void onProgress(int value);

	public void onFinished();
}
