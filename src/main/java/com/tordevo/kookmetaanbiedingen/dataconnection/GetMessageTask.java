/*
 * Downloads a single message in the background and, if it arrives and parses as a Message, hands
 * it to a MessageManager handler. doInBackground returns null on any fetch exception, and
 * onPostExecute then does nothing. A successful parse records a loading-time hit and posts the
 * handler call to the main looper.
 */
package com.tordevo.kookmetaanbiedingen.dataconnection;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.datamodel.Message;
import com.tordevo.kookmetaanbiedingen.datamodel.serializers.DateSerializer;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.tordevo.kookmetaanbiedingen.helper.MessageManager;

import java.lang.reflect.Type;
import java.util.Date;

public class GetMessageTask extends AsyncTask<String, Void, String> {

    private final MessageManager.OnMessageHandler onMessageHandler;
    private final Activity context;
    private final long startTime;

    public GetMessageTask(Activity context, MessageManager.OnMessageHandler onMessageHandler)
    {
        this.context = context;
        this.onMessageHandler = onMessageHandler;
        this.startTime = new Date().getTime();
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try
        {
            // No connectivity check is made; any exception from the fetch leaves result null.
            result = KMAUtil.getURL("http://recipe-app.example/backend/message");
        }
        catch(Exception e)
        {
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                DateSerializer dateSerializer = new DateSerializer();
                // The DateSerializer is registered so Date fields in the message JSON are read
                // with it instead of Gson's default date handling.
                gsonBuilder.registerTypeAdapter(Date.class, dateSerializer);
                Gson gson = gsonBuilder.create();
                Type messageType = new TypeToken<Message>(){}.getType();
                final Message message = gson.fromJson(result, messageType);
                ((KMA)context.getApplication()).getTracker().send(new HitBuilders.TimingBuilder("loading time", "message", new Date().getTime() - startTime).build());
                // The handler call is posted to the main looper, so it runs on a later turn of the
                // UI loop, after onPostExecute returns.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessageHandler.onMessage(message);
                    }
                });
            } catch (Exception e) {
                // Do nothing
            }
            super.onPostExecute(result);
        }
    }
}
