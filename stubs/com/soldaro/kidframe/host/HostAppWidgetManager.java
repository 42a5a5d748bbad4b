/*
 * Stand-in for the launcher's AppWidget service under Robolectric (the host is not rebuilt here).
 * The service accepts null RemoteViews in updateAppWidget, as KidFrame and KidFrameW hand it for a
 * widget with no stored photo yet; Robolectric's ShadowAppWidgetManager throws on them. This shadow
 * keeps the widget as it is for null views and hands every other call on to Robolectric's.
 * robolectric.properties registers it.
 */
package com.soldaro.kidframe.host;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {
  @Implementation
  @Override
  protected void updateAppWidget(int appWidgetId, RemoteViews views) {
    if (views != null) {
      super.updateAppWidget(appWidgetId, views);
    }
  }
}
