/*
 * Turns log events into RecyclerView rows, each showing a date and event name above a user name.
 * The constructor fills two static maps shared by every instance: event codes "1" to "4" map to
 * localized names, and key strings map to display names taken from userDetails. Each bind splits
 * an event string of the form "<epoch seconds> <user key> <event code>" and looks up both maps. An
 * unknown user falls back to the raw key.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oviku.smartlock.R;

/**
 * View adapter for log entries
 */
public final class EventAdapter extends RecyclerView.Adapter {
    /**
     * Static, so entries added by one adapter remain for later ones; each constructor adds to them
     * without clearing.
     */
    private static final Map<String, String> eventNames = new HashMap<>();
    private static final Map<String, String> userNames = new HashMap<>();
    private final JSONArray events;
    private DateFormat dateFormat;

    public EventAdapter(Context context, JSONArray events, JSONObject userDetails) {
        this.events = events;
        dateFormat = DateFormat.getDateTimeInstance();
        // Dates are shown in UTC rather than in the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Resources res = context.getResources();

        eventNames.put("1", res.getString(R.string.event_open));
        eventNames.put("2", res.getString(R.string.event_lock));
        eventNames.put("3", res.getString(R.string.event_secure_lock));
        eventNames.put("4", res.getString(R.string.event_error));

        if (userDetails != null)
            try {
                // The caller's own key is labeled with the localized "you" string.
                if (userDetails.has("own_key"))
                    userNames.put(userDetails.getJSONObject("own_key").getString("key"), res.getString(R.string.you));

                // getJSONArray throws if "other_keys" is missing; the catch then keeps whatever
                // was already added, including the own key.
                JSONArray userArray = userDetails.getJSONArray("other_keys");
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject user = userArray.getJSONObject(i);
                    // Keys without a "user" field get no name, so their rows show the raw key.
                    if (user.has("user"))
                        userNames.put(user.getString("key"), user.getString("user"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_event, parent, false);
        return new EventViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        EventViewHolder viewHolder = (EventViewHolder) holder;

        try {
            JSONObject event = events.getJSONObject(position);

            String[] data = event.getString("event").split(" ");

            // The first field is in seconds and Date takes milliseconds: "100 k 2" gives a date
            // 100000 ms after the epoch, user "k" and event code "2", which maps to the lock name.
            Date eventDate = new Date(Long.parseLong(data[0]) * 1000L);
            String userId = data[1];

            if (userNames.containsKey(userId))
                userId = userNames.get(userId);

            String eventTypeKey = data[2];
            // A code outside "1" to "4" finds no name, and String.format prints it as "null".
            String eventType = eventNames.get(eventTypeKey);
            viewHolder.dateView.setText(String.format("%s %s", dateFormat.format(eventDate), eventType));
            viewHolder.contentView.setText(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return events.length();
    }

    public final class EventViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView dateView;
        final TextView contentView;

        EventViewHolder(View view) {
            super(view);
            itemView = view;
            // The date and event name go into the view with id R.id.id.
            dateView = view.findViewById(R.id.id);
            contentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }
}
