package com.lorrelin.musikdjasmara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback, on the main thread, whether
 * every one of them was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onFinished(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean all = true;
    for (String path : paths) {
      if (!new File(path).delete()) all = false;
    }
    return all;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) callback.onFinished(success);
  }
}
