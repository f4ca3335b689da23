/*
 * Turns the dialog's argument bundle into a column of tappable text rows, one per string resource
 * id, inside the inflated layout's menu_items container, and routes the chosen id back to the
 * hosting fragment. The arguments are read once in onCreateView, and each row's click handler
 * captures the same data and sharedKey values, so every row of one dialog reports the same payload
 * and differs only in the item id.
 */
package fi.ralvarel.oviku;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import oviku.smartlock.R;

/**
 * A menu dialog. The argument "type" picks the items: "device_menu" or "key_share_menu". A tap
 * hands the item's string id, the "data" argument (type kept) and the "sharedKey" argument to the
 * parent fragment, which must implement OnMenuItemListener, and closes the dialog.
 */
public class BottomDialog extends DialogFragment {

    /**
     * item is the string resource id of the tapped row, which is also that row's view id, so
     * implementations can switch on R.string constants.
     */
    public interface OnMenuItemListener {
        void onMenuItemSelected(int item, Object data, String sharedKey);
    }

    public BottomDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_dialog, container, false);
        LinearLayout menuItems = (LinearLayout) view.findViewById(R.id.menu_items);
        // The dialog must be shown with arguments set; without them args is null and the next line
        // throws a NullPointerException.
        Bundle args = getArguments();
        final Object data = args.get("data");
        final String sharedKey = args.getString("sharedKey");

        // The order of the adds is the order of the rows, top to bottom.
        List<Integer> items = new ArrayList<>();
        if ("device_menu".equals(args.getString("type"))) {
            // Removing needs the deviceId.
            if (data != null) {
                items.add(R.string.remove_lock);
            }
            items.add(R.string.event_log);
            items.add(R.string.manage_keys);
            items.add(R.string.change_name);
            items.add(R.string.check_updates);
            // demoMode is a boolean resource, so start_demo appears only where the resources set
            // it to true.
            if (getResources().getBoolean(R.bool.demoMode)) {
                items.add(R.string.start_demo);
            }
        } else if ("key_share_menu".equals(args.getString("type"))) {
            items.add(R.string.share_key_qr);
            items.add(R.string.send_key);
        }

        // 16 dp in pixels: at density 2.0 this is 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (final int item : items) {
            TextView itemView = new TextView(getContext());
            // Each id is added at most once per dialog, so the view ids stay unique.
            itemView.setId(item);
            itemView.setText(item);
            itemView.setTextSize(18);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnMenuItemListener) getParentFragment()).onMenuItemSelected(item, data, sharedKey);
                    // Dismissal comes after the listener returns, so the listener runs while the
                    // dialog is still attached.
                    dismiss();
                }
            });
            menuItems.addView(itemView);
        }
        return view;
    }
}
