/*
 * Runs one WavRecorder action on a new thread and reports a status to the listener: 2 after
 * starting playback, 1 after starting recording, 0 after either stop or any exception.
 */
package gmax;

public final class TaskRunner implements Runnable {

  private int mode = 0;
  private WavRecorder task = null;
  private TaskListener callback = null;

  public TaskRunner(WavRecorder task, int mode, TaskListener callback) {
    this.mode = mode;
    this.task = task;
    this.callback = callback;
    // Fields are assigned first because the thread starts inside the constructor and run reads
    // them.
    Thread t = new Thread(this);
    t.start();
  }

  public final void run() {
    try {
      // A mode outside 0 to 3 does nothing and triggers no callback.
      switch (mode) {
        case 0x00:
          task.startPlayback();
          callback.onProgress(2);
          break;
        case 0x01:
          task.stopPlayback();
          callback.onProgress(0);
          break;
        case 0x02:
          task.startRecording();
          callback.onProgress(1);
          break;
        case 0x03:
          task.stopRecording();
          callback.onProgress(0);
          break;
      }
    } catch (Exception e) {
      callback.onProgress(0);
    }
  }
}
