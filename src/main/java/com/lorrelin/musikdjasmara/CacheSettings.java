package com.lorrelin.musikdjasmara;

import android.os.Environment;

final class CacheSettings {

  private CacheSettings() {
  }

  /**
   * The cache lives on external storage, so it can be used only while that is mounted writable.
   */
  static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * This build has no auto-download setting: queued items are never downloaded on their own.
   */
  static boolean isAutoDownload() {
    return false;
  }
}
