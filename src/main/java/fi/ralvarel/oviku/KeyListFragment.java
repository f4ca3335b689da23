/*
 * Shows one lock's own key and the keys shared from it, and opens editors or share actions for
 * them. onCreate reads the lock name, lock id and own key from the arguments and takes the API
 * client from the application. onResume shows the loading view and enqueues a KEYS request with
 * this fragment as callback. handleMessage parses each KEYS, EDIT_KEY or DELETE_KEY reply into
 * myKey, otherKeys and the adapter's items, and bindKeyView turns one key object into a header, a
 * validity text and an icon tint for both the own-key row and the list rows. Row or button taps
 * replace the drawer layout with a KeyEditFragment, while share-menu choices come back through
 * onMenuItemSelected as an index into otherKeys.
 */
package fi.ralvarel.oviku;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oviku.smartlock.R;

public final class KeyListFragment extends android.support.v4.app.Fragment implements Handler.Callback,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        BottomDialog.OnMenuItemListener {

    /**
     * Created in onCreateView and refilled by handleMessage on every successful key reply.
     */
    private KeysAdapter keysAdapter;

    private DateFormat dateFormat;
    /**
     * Captured once in onCreate, so bindKeyView judges validity against the moment the fragment
     * was created, not against the time a row is bound.
     */
    private Date now;

    /**
     * Package-visible so RetryClickListener can read it. It is the payload of the KEYS request and
     * the prefix of the DELETE_KEY payload.
     */
    String ownKey;
    private String lockName;
    private String lockId;
    /**
     * The "other_keys" array of the latest reply. onMenuItemSelected indexes it with a row
     * position, which works because handleMessage copies it into the adapter in the same order.
     */
    private JSONArray otherKeys;
    /**
     * Null until the first successful reply has been parsed.
     */
    private JSONObject myKey;
    /**
     * Package-visible so RetryClickListener can enqueue requests through the same client.
     */
    SmartLockClient requester;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the lock name, lock id and own key stay null, and the KEYS request is
        // sent with a null payload.
        Bundle args = getArguments();
        if (args != null) {
            lockName = args.getString("lock_name");
            lockId = args.getString("lock_id");
            ownKey = args.getString("own_key");
        }
        // The cast requires the application context to be an App instance.
        requester = ((App)getActivity().getApplicationContext()).apiClient;
        dateFormat = DateFormat.getDateInstance();
        now = new Date();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permission, container, false);
        keysAdapter = new KeysAdapter();
        ListView keysLv = (ListView) root.findViewById(R.id.keys_lv);
        // Rows are later filled by handleMessage; until then the list is empty.
        keysLv.setAdapter(keysAdapter);
        keysLv.setOnItemClickListener(this);
        ((TextView)root.findViewById(R.id.lockName)).setText(lockName);
        // The own-key row sits outside the ListView, so it gets its own click handling in onClick.
        root.findViewById(R.id.my_key_ll).setOnClickListener(this);
        root.findViewById(R.id.add_new_key).setOnClickListener(this);
        return root;
    }

    @Override
    public final void onResume() {
        // The key list is requested again on every resume, so returning from a KeyEditFragment on
        // the back stack reloads keys that may have been changed there.
        super.onResume();
        showLoading(true);
        requester.enqueueRequest(SmartLockClient.RequestType.KEYS, ownKey, this);
    }

    final void showLoading(boolean show) {
        // Needs a live view. handleMessage checks getView() before calling this, because a reply
        // can arrive after the view is destroyed.
        getView().findViewById(R.id.permission_loading_view).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Returns true in every case, so each message counts as handled, including replies of
        // other request types, which are ignored.
        SmartLockClient.Request req = (SmartLockClient.Request)msg.obj;
        // On ERROR, only the loading view is hidden and the current list is left as it is.
        if (req.state == SmartLockClient.RequestStatus.ERROR) {
            if (getView() != null) {
                showLoading(false);
            }
            return true;
        }
        if (req.type == SmartLockClient.RequestType.KEYS
                || req.type == SmartLockClient.RequestType.EDIT_KEY
                || req.type == SmartLockClient.RequestType.DELETE_KEY) {
            String keys = req.payload;
            if (getView() != null) {
                // Items are cleared before parsing. If parsing throws, the list keeps only the
                // entries added before the exception, and the loading view is still hidden after
                // the catch.
                keysAdapter.items.clear();
                try {
                    JSONObject keysData = new JSONObject(keys);
                    myKey = keysData.getJSONObject("own_key");
                    View view = getView().findViewById(R.id.my_key_ll);
                    // This holder is built by hand and its shareIcon stays null. That is safe for
                    // bindKeyView because the own-key path (isOwn true) never touches shareIcon.
                    KeyViewHolder myKeyVh = new KeyViewHolder();
                    myKeyVh.icon = (ImageView)view.findViewById(R.id.key_icon);
                    myKeyVh.userName = (TextView)view.findViewById(R.id.user_name);
                    myKeyVh.validText = (TextView)view.findViewById(R.id.valid_text);
                    bindKeyView(myKeyVh, myKey, true);

                    // The shared-keys section is shown only when the own key allows editing.
                    getView().findViewById(R.id.shared_keys_view).setVisibility(myKey.getBoolean("allowEdit") ? View.VISIBLE : View.GONE);

                    // An editable own key without a "user" field opens the editor at once with
                    // isAdminFirst set. Since onResume reloads on return, this repeats on every
                    // reply until the own key carries a "user" field.
                    if (!myKey.has("user") && myKey.getBoolean("allowEdit")) {
                        android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        KeyEditFragment settingsFragment = new KeyEditFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("isNew", false);
                        args.putBoolean("isEditable", false);
                        args.putBoolean("isAdminFirst", true);
                        args.putBoolean("isOwn", true);
                        args.putString("data", myKey.toString());
                        settingsFragment.setArguments(args);
                        fragmentTransaction.replace(R.id.drawer_layout, settingsFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                    // Entries are copied in array order, so adapter position i matches otherKeys
                    // index i.
                    otherKeys = keysData.getJSONArray("other_keys");
                    for (int i = 0; i < otherKeys.length(); i++) {
                        JSONObject jsonObject = otherKeys.getJSONObject(i);
                        keysAdapter.items.add(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                keysAdapter.notifyDataSetChanged();
                showLoading(false);
            }
        }
        return true;
    }

    @Override
    public final void onClick(View v) {
        // A new key starts as an empty JSON object, with isNew and isEditable both true and isOwn
        // left unset.
        if (v.getId() == R.id.add_new_key) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            KeyEditFragment settingsFragment = new KeyEditFragment();
            Bundle args = new Bundle();
            args.putBoolean("isNew", true);
            args.putBoolean("isEditable", true);
            args.putString("data", "{}");
            args.putBoolean("isAdminFirst", false);
            settingsFragment.setArguments(args);
            fragmentTransaction.replace(R.id.drawer_layout, settingsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (v.getId() == R.id.my_key_ll) {
            try {
                // Only an editable own key opens the editor. If no reply has arrived yet, myKey is
                // null, and the resulting exception is caught below, so the tap does nothing.
                if (myKey.getBoolean("allowEdit")) {
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    KeyEditFragment settingsFragment = new KeyEditFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isNew", false);
                    args.putBoolean("isEditable", false);
                    args.putBoolean("isOwn", true);
                    args.putBoolean("isAdminFirst", false);
                    args.putString("data", myKey.toString());
                    settingsFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.drawer_layout, settingsFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        {
            KeyEditFragment keyEditFragment = new KeyEditFragment();
            Bundle args = new Bundle();
            args.putBoolean("isNew", false);
            args.putBoolean("isEditable", true);
            // The row's JSON object is handed over as a string, editable and neither new nor own;
            // isAdminFirst and isOwn are not set.
            args.putString("data", keysAdapter.getItem(position).toString());
            keyEditFragment.setArguments(args);

            ft.replace(R.id.drawer_layout, keyEditFragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public final void onMenuItemSelected(int item, Object data, String sharedKey) {
        JSONObject otherKey;
        try {
            // data is the Integer row position that bindKeyView put into the share menu's
            // arguments. A failed lookup ends the method silently.
            otherKey = otherKeys.getJSONObject((Integer) data);
        } catch (JSONException e) {
            e.printStackTrace();
            otherKey = null;
        }
        if (otherKey == null) {
            return;
        }
        String key;
        try {
            // "key" is fetched only as a presence check. The QR code and the message use the
            // sharedKey passed back from the menu.
            key = otherKey.getString("key");
        } catch (JSONException e) {
            e.printStackTrace();
            key = null;
        }
        if (key == null) {
            return;
        }

        if (item == R.string.share_key_qr) {
            android.app.AlertDialog.Builder builder;
            builder = new android.app.AlertDialog.Builder(getActivity());
            // Get the layout inflater
            android.view.LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.qr_dialog, null);
            // Inflate and set the layout for the dialog
            builder.setView(view);

            TextView lockIdText = (TextView) view.findViewById(R.id.lockId);
            ImageView qrCode = (ImageView) view.findViewById(R.id.qr_image);

            lockIdText.setText(lockId);
            Bitmap bitmap = makeQrBitmap(sharedKey);
            // If encoding failed, makeQrBitmap returns null and no dialog is shown.
            if (bitmap != null) {
                qrCode.setImageBitmap(bitmap);
                builder.setTitle(getString(R.string.qr_code));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else if (item == R.string.send_key) {
            // The shared key comes first on its own line, followed by the lock id and an
            // instruction line, sent as a plain-text ACTION_SEND.
            String text = sharedKey + "\nHere is you personal key to Example Lock " + lockId + "\n";
            text = text + "You can copy whole message to personal key field ";
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.your_key_subj));
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        }
    }

    private void bindKeyView(final KeyViewHolder holder, JSONObject data, boolean isOwn) {
        try {
            // Timestamps are in seconds and are multiplied by 1000 into milliseconds; for example,
            // start 1600000000 becomes 1600000000000 ms.
            Date startDate = new Date(data.getLong("start") * 1000);
            // Defaults to the current time, but it is only read when "stop" is positive, because
            // stop 0 means the key has no end date.
            Date endDate = new Date();
            if (data.getLong("stop") > 0) {
                endDate = new Date(data.getLong("stop") * 1000);
            }
            String validity;
            String header;
            int tint = R.color.colorOvikuGreen;
            // Started keys (strictly before now) show "always valid" when stop is 0, "valid to" in
            // green when the end is still ahead, and "expired on" in red otherwise. A start equal
            // to now counts as not yet started.
            if (startDate.before(now)) {
                if (data.getLong("stop") == 0) {
                    validity = getString(R.string.always_valid);
                } else if (endDate.after(now)) {
                    validity = getString(R.string.valid_to, dateFormat.format(endDate));
                } else {
                    validity = getString(R.string.expired_on, dateFormat.format(endDate));
                    tint = R.color.colorOvikuRed;
                }
            } else {
                // Keys not yet started get the primary tint. An editable one reads as always
                // valid, any other shows its start date.
                if (data.getBoolean("allowEdit")) {
                    validity = getString(R.string.always_valid);
                } else {
                    validity = getString(R.string.valid_from, dateFormat.format(startDate));
                }
                tint = R.color.colorPrimary;
            }

            // Final so the anonymous click listener below can capture it.
            final String key;
            if (isOwn) {
                header = getString(R.string.your_key);
            } else {
                // A key not in use gets the "not activated" header and a visible share icon, and
                // its tint is forced to primary even if the dates made it red.
                if (!data.getBoolean("inUse")) {
                    header = getString(R.string.not_activated);
                    key = data.getString("key");
                    holder.shareIcon.setVisibility(View.VISIBLE);
                    holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BottomDialog shareDialog = new BottomDialog();
                            Bundle menuArgs = new Bundle();
                            menuArgs.putString("type", "key_share_menu");
                            // The holder's position travels as the menu's data and comes back to
                            // onMenuItemSelected as the index into otherKeys.
                            menuArgs.putInt("data", holder.position);
                            menuArgs.putString("sharedKey", key);
                            shareDialog.setArguments(menuArgs);
                            shareDialog.show(getChildFragmentManager(), "share_dialog");                        }
                    });
                    tint = R.color.colorPrimary;
                } else {
                    if (data.has("username")) {
                        header = data.getString("username");
                    } else if (data.getBoolean("allowEdit")) {
                        header = getString(R.string.admin);
                    } else {
                        header = getString(R.string.role_user);
                    }
                    // Hidden explicitly because a recycled row view may still show the icon from a
                    // not-activated key.
                    holder.shareIcon.setVisibility(View.GONE);
                }
            }
            // A non-empty "user" field wraps the header; for example, user "u1" with the admin
            // header becomes "u1 (" plus the admin text plus ")".
            if (data.has("user") && data.getString("user").length() > 0) {
                header = data.getString("user") + " (" + header + ")";
            }
            // The color resource is resolved to a color value, and SRC_IN repaints the icon in
            // that color while keeping its transparency.
            holder.icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), tint), PorterDuff.Mode.SRC_IN);
            holder.userName.setText(header);
            holder.validText.setText(validity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves the shared keys parsed by handleMessage, using each row position as its item id.
     */
    final class KeysAdapter extends BaseAdapter {
        final List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;

        KeysAdapter() {
            // Uses the fragment's inflater, so the adapter must be created while the fragment is
            // attached, as onCreateView does.
            inflater = getLayoutInflater();
        }
        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            KeyViewHolder holder;
            // New row views get a holder stored as their tag; recycled views reuse that holder and
            // are rebound below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_key, null);
                //init view elements
                holder = new KeyViewHolder();
                // Recorded when the row view is first created; bindKeyView hands it to the share
                // menu.
                holder.position = position; //for the share menu
                holder.shareIcon = (ImageView)convertView.findViewById(R.id.share_key_icon);
                holder.icon = (ImageView)convertView.findViewById(R.id.key_icon);
                holder.userName = (TextView)convertView.findViewById(R.id.user_name);
                holder.validText = (TextView)convertView.findViewById(R.id.valid_text);
                convertView.setTag(holder);
            } else {
                holder = (KeyViewHolder) convertView.getTag();
            }

            JSONObject keyJson = items.get(position);
            bindKeyView(holder, keyJson, false);
            return convertView;
        }
    }

    /**
     * position stays -1 for the hand-built own-key holder, which has no list position.
     */
    private static final class KeyViewHolder {
        int position = -1;
        ImageView icon;
        ImageView shareIcon;
        TextView userName;
        TextView validText;
    }

    /**
     * Returns a square QR bitmap of the given text, or null when encoding fails. The side is the
     * shorter screen side minus 70 dp, rounded; for example, 1080x1920 at density 3 gives 1080 -
     * 210 = 870 px.
     */
    private Bitmap makeQrBitmap(String value) {

        com.google.zxing.Writer writer = new com.google.zxing.MultiFormatWriter();
        com.google.zxing.common.BitMatrix matrix = null;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        if (screenHeight < screenWidth) {
            screenWidth = screenHeight;
        }
        final float scale = getResources().getDisplayMetrics().density;
        screenWidth = screenWidth - (int) (70 * scale + 0.5f);
        try {
            // Null hints mean the encoder's defaults apply; a WriterException leaves matrix null.
            matrix = writer.encode(value, com.google.zxing.BarcodeFormat.QR_CODE, screenWidth, screenWidth, null);
        } catch (com.google.zxing.WriterException ex) {
            System.out.println(ex.getMessage());
        }

        if (matrix != null) {
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so module (x, y) lands at index y * width + x; set
                // modules are black and the rest white.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }

        return null;
    }
}
