/*
 * Keeps a set of Selectors that act as a single-choice group. When one is clicked, every other
 * selected member is toggled off, and getSelected returns the first selected member found in the
 * set's iteration order, or null.
 */
package com.galdeza.theater.view.radioview;

import java.util.HashSet;
import java.util.Set;

public class SelectorGroup {

    private Set<Selector> viewItems = new HashSet<>();

    public void addSelector(Selector selector) {

        viewItems.add(selector);

    }

    public void toggleByTag(String tag) {

        for (Selector selector : viewItems) {

            // Compares the View tag set through setTag, not viewTag. A member whose View tag is
            // null throws here.
            if (selector.getTag().equals(tag)) {

                selector.toggle();

            }

        }

    }

    public void onSelectorClicked(Selector viewItem) {

        deselectOthers(viewItem);

    }

    private void deselectOthers(Selector viewItem) {

        for (Selector selector : viewItems) {

            // A clicked selector that has just deselected itself is skipped by equals, so the
            // group allows all members to be deselected.
            if (!selector.equals(viewItem) && selector.isSelected()) {

                selector.toggle();

            }

        }

    }

    public Selector getSelected() {

        for (Selector selector : viewItems) {

            if (selector.isSelected()) {

                return selector;

            }

        }

        return null;

    }

    public void clear() {

        if (viewItems != null) {
            viewItems.clear();
        }
    }

}
