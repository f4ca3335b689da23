/*
 * Lists the Bluetooth devices found by the app's shared scanner and passes the chosen device's
 * address to the host activity. onCreateView takes the scanner from the application object and
 * builds the list adapter. onResume empties the list and starts a scan, onPause stops it, and
 * addDevice feeds each found address into the adapter. The host must implement
 * OnDeviceSelectedListener. onCreateView must run before onResume or addDevice, since both use the
 * adapter it creates.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import oviku.smartlock.R;

public final class DeviceScanFragment extends android.support.v4.app.Fragment {
    private DeviceListAdapter adapter;
    private OnDeviceSelectedListener listener;
    private BleWrapper scanner;

    private static final class ViewHolder {
        TextView deviceName;

        private ViewHolder() {
        }

        ViewHolder(byte b) {
            this();
        }
    }

    /**
     * Keeps two lists in step: names[i] is the label shown for addresses[i], so the two must
     * always be added to and cleared together.
     */
    private final class DeviceListAdapter extends BaseAdapter {
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> addresses = new ArrayList<>();
        private final LayoutInflater inflater = DeviceScanFragment.this.getLayoutInflater();

        DeviceListAdapter() {
        }

        @Override
        public final int getCount() {
            return this.addresses.size();
        }

        @Override
        public final Object getItem(int i) {
            return this.names.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates a row only when the list offers no recycled one. A recycled row carries its
            // ViewHolder as a tag, which saves another findViewById.
            if (view == null) {
                view = this.inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder((byte) 0);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            String name = this.names.get(i);
            viewHolder.deviceName.setText(name);
            return view;
        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String address);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement OnDeviceSelectedListener, or this cast throws
        // ClassCastException.
        this.listener = (OnDeviceSelectedListener) context;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_new_lock, viewGroup, false);
        App app = (App) getActivity().getApplicationContext();
        this.scanner = app.bleManager;
        this.adapter = new DeviceListAdapter();
        ((ListView) root.findViewById(R.id.lst_available_devs)).setAdapter(this.adapter);
        ((ListView) root.findViewById(R.id.lst_available_devs)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The clicked position indexes addresses, which stays aligned with the names shown
                // in the list.
                DeviceScanFragment.this.listener.onDeviceSelected(DeviceScanFragment.this.adapter.addresses.get(i));
            }
        });
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        DeviceListAdapter deviceListAdapter = this.adapter;
        // Clears the results of an earlier visit so that a new scan refills the list through
        // addDevice.
        deviceListAdapter.names.clear();
        deviceListAdapter.addresses.clear();
        this.adapter.notifyDataSetChanged();
        this.scanner.startScan();
    }

    @Override
    public final void onPause() {
        super.onPause();
        BleWrapper bleWrapper = this.scanner;
        // There is nothing to stop when no Bluetooth adapter was found, or no LE scanner while
        // Bluetooth is off.
        if (bleWrapper.bluetoothAdapter != null && bleWrapper.bluetoothAdapter.getBluetoothLeScanner() != null) {
            bleWrapper.bluetoothAdapter.getBluetoothLeScanner().stopScan(bleWrapper.scanCallback);
        }
    }

    public final void addDevice(String address) {
        DeviceListAdapter deviceListAdapter = this.adapter;
        // A repeated address is ignored, but the view is still refreshed. A new address such as
        // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF and then DDEEFF, so it needs at least six
        // characters once the colons are removed.
        if (!deviceListAdapter.addresses.contains(address)) {
            // Shown name: the address without colons and without its first six characters
            deviceListAdapter.names.add(address.replaceAll(":", "").substring(6));
            deviceListAdapter.addresses.add(address);
        }
        this.adapter.notifyDataSetChanged();
    }
}
