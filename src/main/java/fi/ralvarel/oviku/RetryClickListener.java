/*
 * A dialog button listener that deletes one shared key. It reads "key" from the given key object,
 * shows the fragment's loading view and enqueues a DELETE_KEY request, with the fragment as reply
 * handler. The payload is the fragment's own key followed directly by that key. A missing "key"
 * makes the click do nothing.
 */
package fi.ralvarel.oviku;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final KeyListFragment keyListFragment;
    final JSONObject keyJson;

    RetryClickListener(KeyListFragment keyListFragment, JSONObject keyJson) {
        this.keyListFragment = keyListFragment;
        this.keyJson = keyJson;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String key;
        try {
            key = keyJson.getString("key");
        } catch (JSONException e) {
            e.printStackTrace();
            key = null;
        }
        if (key == null) return;
        keyListFragment.showLoading(true);
        keyListFragment.requester.enqueueRequest(SmartLockClient.RequestType.DELETE_KEY, keyListFragment.ownKey + key, keyListFragment);

    }
}
