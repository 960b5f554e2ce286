/*
 * The home-screen search widget (layout widget_search, xml/search_widget_info): a tap on its box
 * opens the browser window with the address bar focused and the keyboard up.
 */
package com.velnovio.browser;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SearchWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        Intent open = new Intent(context, MainActivity.class).setAction(MainActivity.ACTION_SEARCH)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_search);
        views.setOnClickPendingIntent(R.id.widgetSearchBox, tap);
        manager.updateAppWidget(widgetIds, views);
    }
}
