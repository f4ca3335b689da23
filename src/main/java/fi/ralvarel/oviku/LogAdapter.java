/*
 * Binds server log entries into RecyclerView rows that reuse the event row layout. Each array
 * element is read as text and parsed into its own JSON object at bind time. Its boolean "action"
 * picks the open or lock label, its "datetime" is read as UTC and shown in Helsinki time, and its
 * "username" fills the second line. A failure in one row blanks only that row.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import oviku.smartlock.R;

/**
 * View adapter for log entries
 */
public final class LogAdapter extends RecyclerView.Adapter {
    private static final Map<String, String> eventNames = new HashMap<>();
    private static final Map<String, String> userNames = new HashMap<>();
    private final JSONArray logs;
    private Context context;
    private DateFormat dateFormat;

    public LogAdapter(Context context, JSONArray logs) {
        this.logs = logs;
        // Kept so each bind can fetch the open and lock strings.
        this.context = context;
        dateFormat = DateFormat.getDateTimeInstance();
        dateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_event, parent, false);
        return new LogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LogViewHolder viewHolder = (LogViewHolder) holder;
        Resources resources;
        try {
            resources = context.getResources();
            JSONObject logEntry = new JSONObject(logs.getString(position));
            Date passDate;
            // True gives the open label and false the lock label; a missing or non-boolean
            // "action" throws into the catch.
            String passType = logEntry.getBoolean("action") ? resources.getString(R.string.event_open) : resources.getString(R.string.event_lock);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timeZone = TimeZone.getTimeZone("Europe/Helsinki");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stored text carries no zone, so setting UTC before parsing fixes its instant. A
            // stored "10:00:00" shows as 12:00:00 or 13:00:00, depending on Helsinki daylight
            // saving.
            passDate = simpleDateFormat.parse(logEntry.getString("datetime"));
            SimpleDateFormat logDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
            logDateFormat.setTimeZone(timeZone);
            viewHolder.dateView.setText(String.format("%s %s", logDateFormat.format(passDate), passType));
            // org.json returns the text "null" for a JSON null, so an entry without a user name is
            // shown as "you".
            if (logEntry.getString("username").equals("null"))
                viewHolder.contentView.setText("you");
            else
                viewHolder.contentView.setText(logEntry.getString("username"));
        } catch (Throwable t) {
            // Any failure in one row logs the whole array and empties that row, so a recycled row
            // shows nothing of the entry it showed before.
            viewHolder.dateView.setText("");
            viewHolder.contentView.setText("");
            Log.e("My App", "Could not parse malformed JSON: \"" + logs + "\"");
        }

    }

    @Override
    public int getItemCount() {
        return logs.length();
    }

    public final class LogViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView dateView;
        final TextView contentView;

        LogViewHolder(View view) {
            super(view);
            itemView = view;
            // The date and label share the view with id R.id.id, as in EventAdapter.
            dateView = view.findViewById(R.id.id);
            contentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }
}
