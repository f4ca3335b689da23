/*
 * Shows the devices passed in as a JSON array string in the "connected_device" argument and, on a
 * tap, opens that device's server log. onCreate reads the argument, and onCreateView builds a
 * DeviceAdapter that parses the string once into a JSONArray. Both the row views and the click
 * handler read from that array by position. A device whose "confState" is "pending" shows a prompt
 * instead of a log; any other device opens an EventListFragment with its "clientId".
 */
package fi.ralvarel.oviku;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import oviku.smartlock.R;

/**
 * Lists the connected devices; selecting one opens its server log.
 */
public final class ConnectedDeviceFragment extends Fragment {
    /**
     * Created in onCreateView and used again in onResume, so onResume relies on the view having
     * been built first.
     */
    private DeviceAdapter deviceAdapter;
    private String connectedDevice;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            connectedDevice = getArguments().getString("connected_device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_connected_lock, container, false);
        deviceAdapter = new DeviceAdapter();
        ListView lstAvailable = contentView.findViewById(R.id.lst_available_devs);
        // A string of two characters or fewer, such as the empty array "[]", counts as no devices:
        // the list gets no adapter or click handler, and only a snackbar is shown.
        if (connectedDevice.length() > 2) {
            lstAvailable.setAdapter(deviceAdapter);
            lstAvailable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject selectedDevice = deviceAdapter.getDevice(position);
                    try {
                        // If getDevice fell back to an empty object, getString throws here and the
                        // catch below swallows it, so the tap does nothing.
                        if (selectedDevice.getString("confState").equals("pending")) {
                            Snackbar.make(getView(), "Please configure device to see logs", Snackbar.LENGTH_SHORT).show();
                            getView().findViewById(R.id.status_text).setVisibility(View.GONE);
                        } else {
                            String clientId = selectedDevice.getString("clientId");
                            // The log screen gets the device's client id as "own_key" and
                            // "serverlog" as the log type; adding to the back stack lets Back
                            // return to this list.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            EventListFragment eventListFragment = new EventListFragment();
                            Bundle args = new Bundle();
                            args.putString("own_key", clientId);
                            args.putString("log_type", "serverlog");
                            eventListFragment.setArguments(args);
                            transaction.replace(R.id.frameContent, eventListFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Snackbar.make(contentView, "No logs found", Snackbar.LENGTH_SHORT).show();
        }

        return contentView;
    }

    private static final class DeviceViewHolder {
        TextView connectedDeviceName;
        TextView deviceName;
    }

    private final class DeviceAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private JSONArray devices;

        /**
         * Parses connectedDevice once; if parsing fails, devices stays unset.
         */
        DeviceAdapter() {
            super();
            inflater = getLayoutInflater();
            try {
                devices = new JSONArray(connectedDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return devices.length();
        }

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            DeviceViewHolder holder;

            // Rows are inflated once and their two text views cached in a DeviceViewHolder tag,
            // which recycled rows reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                holder = new DeviceViewHolder();
                holder.connectedDeviceName = view.findViewById(R.id.connected_device_name);
                holder.deviceName = view.findViewById(R.id.device_name);
                view.setTag(holder);
            } else {
                holder = (DeviceViewHolder) view.getTag();
            }
            try {
                JSONObject device = (JSONObject) devices.get(position);
                String deviceName = device.getString("name");
                String address = device.getString("address");
                // Shows only the address after its first six hex digits: "AA:BB:CC:DD:EE:FF" loses
                // its colons to become "AABBCCDDEEFF" and then "DDEEFF". A shorter address throws,
                // and the catch leaves the row's previous text.
                String addressSuffix = address.replaceAll(":", "").substring(6);

                holder.connectedDeviceName.setText(deviceName);
                holder.deviceName.setText(addressSuffix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        JSONObject getDevice(int position) {
            // Starts as an empty object, so a bad position returns a non-null value instead of
            // throwing.
            JSONObject devItem = new JSONObject();
            try {
                devItem = (JSONObject) devices.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return devItem;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds every row from the same parsed array when the fragment returns to the front.
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
