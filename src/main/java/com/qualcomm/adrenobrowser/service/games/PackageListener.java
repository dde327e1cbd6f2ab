package com.qualcomm.adrenobrowser.service.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageListener extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Forward the package broadcast to the games service.
    intent.setClass(context, GamesService.class);
    context.startService(intent);
  }
}
