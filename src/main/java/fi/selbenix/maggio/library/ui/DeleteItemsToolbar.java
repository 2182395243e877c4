/*
 * Drives a two-state toolbar for deleting items. The inactive container holds one button that
 * enters deletion mode, and the active container holds delete, select-all and done buttons. The
 * constructor looks up and labels all four buttons and wires their clicks to the Listener.
 * Entering the mode swaps the two containers' visibility. Delete and done both end in close(),
 * which restores the inactive container and calls onDone only if the active one was showing.
 * Callers keep the buttons current through update() and setSelectAllEnabled().
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;

public class DeleteItemsToolbar {

    public DeleteItemsToolbar(View deleteItemsToolbar, View inactiveContainer, View activeContainer, String deleteItemsLabel, Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        // Each lookup throws IllegalStateException when its id is missing, so a layout lacking any
        // of the four buttons fails at construction rather than on the first click.
        mActivateDeleteItemsButton = inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        Button doneButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(deleteItemsLabel);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering the mode refreshes the buttons as if nothing were selected: delete is
                // disabled and the select label reads select all.
                update(false);

                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);
                mListener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before close(), so it still sees deletion mode active; close()
                // then fires onDone.
                mListener.onDeleteButton();
                DeleteItemsToolbar.this.close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteItemsToolbar.this.close();
            }
        });
    }

    public void close() {
        // Anything but GONE counts as active, INVISIBLE included. This gates onDone, so closing an
        // already inactive toolbar fires no callback.
        boolean active = (mActiveContainer.getVisibility() == View.GONE) ? false : true;

        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);

        if (active) {
            mListener.onDone();
        }
    }

    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    public void setSelectAllEnabled(boolean enabled) {
        // GONE rather than INVISIBLE, so the hidden select button takes no layout space.
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    public void update(boolean allSelected) {
        // Delete is enabled only when allSelected is true. The activation button follows
        // viewContainsItems, and the select label flips to select none once all are selected.
        mDeleteButton.setEnabled(allSelected);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());

        if (allSelected) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }

    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;
    private final Button mActivateDeleteItemsButton;
    private final Button mDeleteButton;
    private final Button mSelectButton;
    private final Listener mListener;

    /**
     * Field initializers run before the constructor body, so this is set by the time the
     * constructor reads it.
     */
    private final LocaleContext mLocaleContext = Provider.INSTANCE.getStatic().getLocaleContext();

    /**
     * viewContainsItems is polled on every update() call to enable or disable the activation
     * button.
     */
    public interface Listener {

        void onItemDeletionModeActivated();

        void onDeleteButton();

        void onSelectButton();

        void onDone();

        boolean viewContainsItems();

    }

}
