// Stand-in for the Android support library's ArraySet (not served by any registry reachable
// here): a Set kept in an array list.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element) {
        // Linear scan; the real ArraySet uses hashes.
        if (elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
