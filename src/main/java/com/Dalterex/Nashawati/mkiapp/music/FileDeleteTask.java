package com.Dalterex.Nashawati.mkiapp.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then calls back on the main thread
 * with true only if every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleted(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths)
      result &= new File(path).delete();
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (callback != null)
      callback.onDeleted(result);
  }
}
