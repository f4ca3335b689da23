/*
 * Shows the screen used when no lock is set up. It routes the clicks of its four buttons through
 * one onClick to the host activity's OnNoDevicesActionListener.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import oviku.smartlock.R;

public final class NoDevicesFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private OnNoDevicesActionListener listener;

    public interface OnNoDevicesActionListener {
        void onAddLockClicked();

        void onInstallGuideClicked();

        void openUkk();

        void startInstallVideo();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnNoDevicesActionListener, otherwise this cast throws
        // ClassCastException.
        this.listener = (OnNoDevicesActionListener) context;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // This fragment is the click handler for every button, so onClick tells the buttons apart
        // only by view id.
        View root = layoutInflater.inflate(R.layout.fragment_no_devices_new, viewGroup, false);
        ((Button) root.findViewById(R.id.buttonAddLock)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.buttonInstallGuide)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.buttonInstallVideo)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.buttonUkk)).setOnClickListener(this);
        ((ImageView) root.findViewById(R.id.imageViewFirstPage)).setImageResource(R.drawable.ovikunero);
        return root;
    }

    @Override
    public final void onClick(View view) {
        // Both this id and buttonAddLock lead to onAddLockClicked, and a view with any other id is
        // ignored.
        if (view.getId() == R.id.search_device) {
            this.listener.onAddLockClicked();
        } else if (view.getId() == R.id.buttonAddLock) {
            this.listener.onAddLockClicked();
        } else if (view.getId() == R.id.buttonInstallGuide) {
            this.listener.onInstallGuideClicked();
        } else if (view.getId() == R.id.buttonInstallVideo) {
            this.listener.startInstallVideo();
        } else if (view.getId() == R.id.buttonUkk) {
            this.listener.openUkk();
        }
    }
}
