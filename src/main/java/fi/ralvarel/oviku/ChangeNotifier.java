/*
 * Pushes a string to every registered observer; setChanged must come first, because without it
 * notifyObservers sends nothing.
 */
package fi.ralvarel.oviku;

import java.util.Observable;

public final class ChangeNotifier extends Observable {
    public String label = "Observable";

    public final void notifyChange(String data) {
        setChanged();
        notifyObservers(data);
    }
}
