/*
 * Shows a lock's event history in a RecyclerView, with data fetched through the app's shared
 * SmartLockClient. loadEvents sends one of two requests: a KEYS request carrying only the own key
 * when the log type is "locklog", or a GET_LOGINFO request with the own key and a paging offset.
 * Each reply reaches handleMessage with the request object in msg.obj. For the paged log, each
 * reply's rows are appended to allEvents and the adapter is told about the new range. A scroll
 * listener raises offset and calls loadEvents again as the user nears the end, and a modal
 * progress dialog covers each request until its reply is handled.
 */
package fi.ralvarel.oviku;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oviku.smartlock.R;

public final class EventListFragment extends android.support.v4.app.Fragment implements Handler.Callback {


    private EventListHost host;
    /**
     * Shared client taken from the App instance in onCreateView, before loadEvents first runs.
     */
    private SmartLockClient api;
    /**
     * Not cancelable, so the screen stays blocked from loadEvents until handleMessage dismisses it
     * for either reply type.
     */
    private ProgressDialog loadingDialog;

    RecyclerView eventList;
    Button nextButton;

    private String ownKey;
    private String logType;
    private JSONArray summaryRows;
    private JSONObject summary;
    /**
     * Index of the first event to request; starts at 0 and grows by 10 for each page the scroll
     * listener asks for.
     */
    private int offset;
    private JSONArray pageEvents;
    /**
     * Every event received so far, in arrival order; created empty in onCreateView and only
     * appended to, so earlier adapter positions never shift.
     */
    private JSONArray allEvents;
    LinearLayoutManager layoutManager;

    /**
     * Adapter item count when loading was last cleared; another page is requested only after the
     * count grows past it.
     */
    private int lastItemCount = 0;
    // Whether there is a Loading thread going on
    private boolean loading = true;
    // The minimum amount of items to have below your current scroll position before loading more.
    private int loadThreshold = 5;
    int firstVisible, childCount, itemCount;

    ArrayList<String> items = new ArrayList<String>();

    public interface EventListHost {
    }

    @Override
    public boolean handleMessage(Message msg) {

        // The reply carries its original request, so type tells which call finished and payload
        // holds the raw JSON text.
        SmartLockClient.Request r = (SmartLockClient.Request) msg.obj;

        switch(r.type) {
            case SmartLockClient.RequestType.KEYS:
                loadingDialog.dismiss();
                try {
                    summary = new JSONObject(r.payload);
                    if (summaryRows != null) {
                        eventList.setAdapter(new EventAdapter(getActivity(), summaryRows, summary));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case SmartLockClient.RequestType.GET_LOGINFO:
                loadingDialog.dismiss();
                try {
                    // A payload of two characters or fewer, such as an empty JSON array "[]", is
                    // treated as no events: the next button is hidden and the status text says so.
                    if (r.payload.length() > 2) {
                        pageEvents = new JSONArray(r.payload);
                        for (int i=0; i<pageEvents.length(); i++) {
                            // Each page is appended to allEvents, which the adapter shows, so
                            // earlier pages stay visible.
                            allEvents.put(pageEvents.get(i));
                        }
                        // Rows arrive as JSON text inside the array, so the first one is parsed
                        // again; a permissiond value of "0" shows the no-events text instead of
                        // the list.
                        JSONObject row = new JSONObject(pageEvents.getString(0));
                        if (row.getString("permissiond").equals("0")) {
                            TextView statusText = (TextView) getView().findViewById(R.id.status_text);
                            statusText.setText(getString(R.string.no_events));
                        } else {
                            getView().findViewById(R.id.status_text).setVisibility(View.GONE);
                            // The first non-empty page creates the adapter over allEvents, and
                            // later pages only announce the inserted range. Example: 10 events
                            // held plus a page of 10 gives 20, so positions 10 to 19 are reported
                            // as inserted.
                            if (eventList.getAdapter() == null) {
                                eventList.setAdapter(new LogAdapter(getActivity(), allEvents));
                            } else {
                                eventList.getAdapter().notifyItemRangeInserted(allEvents.length() - pageEvents.length(), pageEvents.length());
                            }
                        }
                    } else {
                        nextButton.setVisibility(View.INVISIBLE);
                        TextView statusText = (TextView) getView().findViewById(R.id.status_text);
                        statusText.setText(getString(R.string.no_events));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
                default:
        }
        // Returning true marks the message as handled by this callback.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventListHost, or this cast throws ClassCastException.
        host = (EventListHost) context;
    }

    @Override
    public void onDetach() {
        this.host = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must supply log_type, which onCreateView and loadEvents compare with
        // "locklog"; offset starts at 0 for the first page.
        if (getArguments() != null) {
            ownKey = getArguments().getString("own_key");
            logType = getArguments().getString("log_type");
            offset = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        Context context = view.getContext();
        api = ((App) context.getApplicationContext()).apiClient;

        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        eventList = (RecyclerView) view.findViewById(R.id.eventList);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        layoutManager = new LinearLayoutManager(context);
        eventList.setLayoutManager(layoutManager);

        // Must exist before loadEvents runs, because replies append into it.
        allEvents = new JSONArray();

        loadEvents();

        // Only the paged event log gets load-on-scroll; the locklog view is loaded once.
        if (!logType.equals("locklog")) {

            eventList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);

                    // Detect scrolling and do nothing if scrolled up
                    if (dy > 0) {

                        childCount = eventList.getChildCount();
                        itemCount = layoutManager.getItemCount();
                        firstVisible = layoutManager.findFirstVisibleItemPosition();

                        // loading is cleared only when the adapter has grown past the count
                        // seen at the last trigger, so each growth of the list allows one more
                        // request.
                        if (loading) {
                            if (itemCount > lastItemCount) {
                                loading = false;
                                lastItemCount = itemCount;
                            }
                        }
                        // Near the end of the list: request the next page
                        if (!loading) {
                            // Example: 10 items, 6 on screen and the first visible at 0 gives 10 -
                            // 6 = 4 <= 0 + 5, so the next page is requested.
                            if ((itemCount - childCount) <= (firstVisible + loadThreshold)) {
                                offset += 10;
                                loadEvents();
                                // Set right after the request, so further scroll events wait until
                                // the adapter grows again.
                                loading = true;
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    public void loadEvents() {

        loadingDialog.show();

        JSONObject payload = new JSONObject();
        try {
            payload.put("own_key", ownKey);
            payload.put("offset", offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A locklog request sends only the own key; the offset in payload is used only by
        // GET_LOGINFO.
        if (logType.equals("locklog")) {
            api.enqueueRequest(SmartLockClient.RequestType.KEYS, ownKey, this);
        } else {
            api.enqueueRequest(SmartLockClient.RequestType.GET_LOGINFO, payload.toString(), this);
        }
    }

}
