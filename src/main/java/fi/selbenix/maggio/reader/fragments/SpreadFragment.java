/*
 * Shows one spread of an issue as a full-size, zoomable SpreadView inside a fragment. newInstance
 * stores the spread index, the presentation identifier and the crossword flag in the arguments
 * bundle. onAttach uses them to look up the issue and spread through the Maggio singleton, and
 * onCreateView builds the view from that spread. The host must supply the orientation through
 * setOrientation, before or after the view exists, and may forward a zoom listener and a one-page
 * layout flag. recycle releases the view and drops the model references.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

public class SpreadFragment extends Fragment {

    /**
     * Argument keys; the presentation identifier key is written as a literal in newInstance and
     * onAttach instead of a constant here.
     */
    private static final String ARG_SPREAD_INDEX = "spread_index";
    private static final String ARG_IN_ONE_PAGE_PORTRAIT_MODE = "in_one_page_portrait_mode";
    private static final String ARG_ENABLE_CROSSWORDS = "enable_crosswords";

    private IssueViewModel mIssue;
    private SpreadViewModel mSpread;
    /**
     * Starts as INVALID so the view is not populated until the host calls setOrientation with a
     * real value.
     */
    private Orientation mOrientation = Orientation.INVALID;
    private ZoomView.ZoomViewListener mZoomViewListener;
    private SpreadView mSpreadView;
    private String mIssuePresentationIdentifier;
    private boolean mInOnePagePortraitMode;

    //region Properties

    private Orientation getOrientation() {
        // Guards callers from using the INVALID placeholder; onCreateView checks the value before
        // calling this, so it does not throw there.
        if (mOrientation == Orientation.INVALID) {
            throw new IllegalStateException("Orientation must be valid");
        }
        return mOrientation;
    }

    //endregion

    public static SpreadFragment newInstance(final int spreadIndex,
                                             final String issuePresentationIdentifier,
                                             final boolean enableCrosswords) {
        final SpreadFragment fragment = new SpreadFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_SPREAD_INDEX, spreadIndex);
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifier);
        // Each fragment starts in two-page layout; setForceOnePageLayout later overwrites this
        // argument.
        args.putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, false);
        args.putBoolean(ARG_ENABLE_CROSSWORDS, enableCrosswords);
        fragment.setArguments(args);
        return fragment;
    }

    //region LifeCycle

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Skips all lookups while the activity is closing, which leaves mIssue and mSpread null;
        // onCreateView then builds an empty view.
        if (activity.isFinishing()) {
            return;
        }

        final int index = getArguments().getInt(ARG_SPREAD_INDEX);
        // Reads the one-page flag back from the arguments, so a value stored by
        // setForceOnePageLayout survives when the fragment is recreated.
        mIssuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        mInOnePagePortraitMode = getArguments().getBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE);

        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("No presentation info.");
            // Without presentation info there is no issue to show, so the whole reading activity
            // is closed rather than showing a blank page.
            activity.finish();
            return;
        }

        mIssue = presentationInfo.getIssue();
        mSpread = mIssue.getSpread(index);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Mode 2: full-size, zoomable spread
        mSpreadView = new SpreadView(getActivity(), 2, mIssuePresentationIdentifier, getArguments().getBoolean(ARG_ENABLE_CROSSWORDS));
        mSpreadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);

        // Orientation is filled only when the host called setOrientation before the view was
        // created; otherwise setOrientation populates the view later.
        if (mSpread != null && mOrientation != null && mOrientation != Orientation.INVALID) {
            mSpreadView.set(mSpread, getOrientation(), true);
        }

        // mZoomViewListener may still be null here if setZoomViewListener has not been called yet;
        // a later call only updates the field, not this view.
        mSpreadView.setZoomViewListener(mZoomViewListener);
        return mSpreadView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Adds a fixed key/value pair to the saved state before the superclass writes its own
        // entries.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
    //endregion

    public void recycle() {
        // recycle lets the SpreadView release its resources before the reference is dropped; the
        // fragment keeps no view or model afterwards until onAttach runs again.
        if (mSpreadView != null) {
            mSpreadView.recycle();
            mSpreadView = null;
        }

        mIssue = null;
        mSpread = null;
    }

    public void setForceOnePageLayout(final boolean inOnePagePortraitMode) {
        // Stored in the arguments as well as the field, so onAttach restores the same mode after
        // recreation.
        getArguments().putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, inOnePagePortraitMode);
        mInOnePagePortraitMode = inOnePagePortraitMode;
        if (mSpreadView != null) {
            mSpreadView.setForceOnePageLayout(inOnePagePortraitMode);
        }
    }

    public void setOrientation(final Orientation orientation) {
        mOrientation = orientation;
        // Only an existing view that has no spread yet is filled here. A view that already shows a
        // spread keeps its current orientation even though mOrientation changes.
        if (mSpreadView == null || mSpreadView.getSpread() != null) {
            return;
        }

        if (mSpread != null) {
            // Keeps the view's current interactive setting, which onCreateView sets to true.
            mSpreadView.set(mSpread, mOrientation, mSpreadView.isInteractive());
        }
    }

    public void setZoomViewListener(final ZoomView.ZoomViewListener zoomViewListener) {
        mZoomViewListener = zoomViewListener;
    }
}
