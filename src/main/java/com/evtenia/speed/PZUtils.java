package com.evtenia.speed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the proxy library.
 */
class PZUtils {

    /**
     * List kept in the order of its comparator, so iteration yields the elements sorted. Elements
     * that compare equal stay in the order they were added.
     */
    static class SortedList<E> implements Iterable<E> {
        private final List<E> items = new ArrayList<E>();
        private final Comparator<? super E> comparator;

        SortedList(Comparator<? super E> comparator) {
            this.comparator = comparator;
        }

        boolean add(E element) {
            int index = items.size();
            while (index > 0 && comparator.compare(items.get(index - 1), element) > 0) {
                index--;
            }
            items.add(index, element);
            return true;
        }

        // Index of the element, or -1 when it is not in the list.
        int containsElement(E element) {
            return items.indexOf(element);
        }

        int size() {
            return items.size();
        }

        boolean remove(Object element) {
            return items.remove(element);
        }

        @Override
        public Iterator<E> iterator() {
            return items.iterator();
        }
    }
}
