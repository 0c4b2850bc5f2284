/*
 * Receives JobService replies. For folder creation, it saves the new Drive folder id on the helper
 * and in the default shared preferences.
 */
package com.selvitro.motiondetectionultimate;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.selvitro.motiondetectionultimate.utils.DriveServiceHelper;

public class ServiceResultReceiver extends ResultReceiver {

 public Receiver mReceiver;

 public interface Receiver {
 }

 public ServiceResultReceiver(final Handler handler) {
  super(handler);
 }

 @Override
 public final void onReceiveResult(final int resultCode, final Bundle resultData) {
  if (mReceiver != null) {
   // mReceiver must be a DriveServiceHelper, or this cast throws. While mReceiver is null, replies
   // are ignored.
   final DriveServiceHelper helper = (DriveServiceHelper) mReceiver;
   if (resultCode != 123) {
    // Folder created: keep its id and store it in the preferences
    if (resultCode == 124 && resultData != null) {
     resultData.getString("data");
     // The id is kept on the helper and saved under the key "MDU"; apply writes it asynchronously.
     helper.folderID = resultData.getString("folderID");
     PreferenceManager.getDefaultSharedPreferences(helper.mContext).edit()
             .putString("MDU", helper.folderID).apply();
    }
   } else if (resultData != null) {
    resultData.getString("data");
   }
  }
 }
}
