/*
 * Schedules rendering operations for magazine issues and runs them one at a time on a background
 * thread, ordering work by what the reader is looking at. Every public entry point except listener
 * registration, processingBegan and setViewMode posts its work to a single internal handler
 * thread, and only that thread touches the queues, issue lists and reading state. Operations wait
 * in one sorted list per issue; startNextOperation takes the head of the reading issue's list, or
 * otherwise of the first issue in priority order with queued work, and hands it to a second
 * thread. When an operation finishes, control goes back to the internal thread, which starts the
 * next one. Issue begin and end events for lifecycle listeners are posted to the main thread.
 */
package fi.selbenix.maggio.reader.rendering;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Assertions.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Prioritizes {@link Operation}s per issue and executes them one at a time on a background thread.
 */
public class RuleEngine
{
	public enum ViewMode
	{
		UNKNOWN,
		PAGES,
		PAGES_ZOOMED,
		TOC_GRID
	}

	/**
	 * The private constructor means only code inside RuleEngine can subclass it; here it maps a
	 * page index to a rank where a lower rank sorts earlier.
	 */
	public abstract static class Function<T>
	{
		private Function()
		{
		}

		public abstract T function(T value);
	}

	/**
	 * Held weakly so registration does not keep a listener alive; cleared references are skipped
	 * when notifying.
	 */
	private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<>();

	/**
	 * Owns all scheduling state; each private method that reads or changes the queues asserts it
	 * runs on this thread.
	 */
	private final Handler mInternalQueue;
	private final Handler mOperationsBackgroundQueue;
	private final Handler mMainThreadHandler;
	/**
	 * Set to 1 in the constructor, so at most one operation is executing at a time, matching the
	 * single operations thread.
	 */
	private final int mMaxConcurrentOperations;

	private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();

	/**
	 * Issue IDs in the order their operations are tried when no issue is being read; replaced as a
	 * whole by reprioritizeIssues.
	 */
	private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();
	private final ArrayList<String> mDownloadingIssues = new ArrayList<>();
	private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();
	private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();
	private String mCurrentlyReadingIssueID;
	private int[] mVisiblePages;
	private Orientation mCurrentOrientation;
	private ViewMode mViewMode;

	public RuleEngine()
	{
		{
			HandlerThread thread = new HandlerThread(toString() + ".internal");
			thread.start();
			mInternalQueue = new Handler(thread.getLooper());
		}
		{
			HandlerThread thread = new HandlerThread(toString() + ".operations");
			thread.start();
			mOperationsBackgroundQueue = new Handler(thread.getLooper());
		}
		mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
		mMaxConcurrentOperations = 1;

		mViewMode = ViewMode.UNKNOWN;

		// Posted as the first task, so each worker thread lowers its own priority before handling
		// any real work.
		mInternalQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
		mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
	}

	private void addOperationInternal(Operation operation)
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		String issueID = operation.getIssueID();
		ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
		if (queue == null)
		{
			queue = new ArrayList<>();
			mOperationPriorityQueues.put(issueID, queue);
		}
		queue.add(operation);

		// The reading issue is sorted by distance from the visible pages; any other issue is
		// sorted by page index only.
		if (issueID.equals(mCurrentlyReadingIssueID))
		{
			reprioritizeOperationsForCurrentlyReadingIssue();
		}
		else
		{
			reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
		}

		startNextOperation();
	}

	private static int compare(int lhs, int rhs)
	{
		return lhs - rhs;
	}

	/**
	 * Issues that left the priority list are ended before newly added ones are begun.
	 */
	private void notifyLifecycleListeners(final LinkedHashSet<String> order, final LinkedHashSet<String> disabled)
	{
		for (String disabledIssueID : disabled)
		{
			notifyLifecycleListenersRenderingContextDidEndForIssue(disabledIssueID);
		}
		for (String focusedIssueID : order)
		{
			notifyLifecycleListenersRenderingContextDidBeginForIssue(focusedIssueID);
		}
	}

	private void notifyLifecycleListenersRenderingContextDidBeginForIssue(final String issueID)
	{
		assertMainThread();
		for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners)
		{
			IssueRenderingLifecycleListener listener = listenerRef.get();
			if (listener != null)
			{
				listener.issueRenderingContextDidBeginForIssue(issueID);
			}
		}
	}

	private void notifyLifecycleListenersRenderingContextDidEndForIssue(final String issueID)
	{
		assertMainThread();
		for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners)
		{
			IssueRenderingLifecycleListener listener = listenerRef.get();
			if (listener != null)
			{
				listener.issueRenderingContextDidEndForIssue(issueID);
			}
		}
	}

	/**
	 * Cancels every queued operation of the issue and forgets it, including its mandatory-pages
	 * flag; operations already executing are not affected here.
	 */
	private void removeIssue(String issueID)
	{
		ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
		if (queue != null)
		{
			for (Operation operation : queue)
			{
				operation.cancel();
			}
		}
		mOperationPriorityQueues.remove(issueID);

		mIssuesWithMandatoryPagesProcessed.remove(issueID);
	}

	/**
	 * Builds the new priority order, works out which issues were added or dropped compared with
	 * the previous order, and notifies listeners only when something changed.
	 */
	private void reprioritizeIssues()
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		LinkedHashSet<String> order = new LinkedHashSet<>();
		if (mCurrentlyReadingIssueID != null)
		{
			order.add(mCurrentlyReadingIssueID);
		}
		// Downloading issues whose mandatory pages are not processed yet come first; the addAll
		// below appends the remaining downloading issues after them, since the set ignores
		// duplicates. Example: reading "A", downloading "B" (processed) and "C" gives the order A,
		// C, B.
		for (String downloadingIssueID : mDownloadingIssues)
		{
			if (mIssuesWithMandatoryPagesProcessed.contains(downloadingIssueID))
			{
				continue;
			}
			order.add(downloadingIssueID);
		}
		order.addAll(mDownloadingIssues);

		LinkedHashSet<String> enabled = new LinkedHashSet<>(order);
		enabled.removeAll(mIssueIDPriorityList);

		LinkedHashSet<String> disabled = new LinkedHashSet<>(mIssueIDPriorityList);
		disabled.removeAll(order);

		if (enabled.size() > 0 || disabled.size() > 0)
		{
			mMainThreadHandler.post(() -> notifyLifecycleListeners(enabled, disabled));
		}

		mIssueIDPriorityList = order;
	}

	private void reprioritizeOperationsForCurrentlyReadingIssue()
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		ArrayList<Operation> queue = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
		// Without visible pages there is nothing to measure distance from, so the queue keeps its
		// current order.
		if (queue == null || queue.size() == 0 || mVisiblePages == null || mVisiblePages.length == 0)
		{
			return;
		}

		final Function<Integer> sourceToIntermediate_forCurrentlyReadingIssue;
		if (mViewMode == ViewMode.TOC_GRID)
		{
			// Visible pages rank by their position among the visible pages, all others after them by page index.
			sourceToIntermediate_forCurrentlyReadingIssue = new Function<Integer>()
			{
				@Override
				public Integer function(Integer pageIndex)
				{
					// Example: visible pages {10, 11, 12} give page 11 rank 1 and page 3 rank 3 +
					// 3 = 6.
					int visiblePagesStartIndex = -1;
					for (int i = 0; i < mVisiblePages.length; ++i)
					{
						if (pageIndex == mVisiblePages[i])
						{
							visiblePagesStartIndex = i;
							break;
						}
					}
					if (visiblePagesStartIndex != -1)
					{
						return visiblePagesStartIndex;
					}
					else
					{
						return mVisiblePages.length + pageIndex;
					}
				}
			};
		}
		else
		{
			// Rank is the distance to the nearest visible page. Example: visible pages {4, 5} give
			// page 5 rank 0 and page 7 rank 2.
			sourceToIntermediate_forCurrentlyReadingIssue = new Function<Integer>()
			{
				@Override
				public Integer function(Integer sourcePageIndex)
				{
					int distance = Integer.MAX_VALUE;
					for (int mVisiblePage : mVisiblePages)
					{
						if (sourcePageIndex == mVisiblePage)
						{
							distance = 0;
							break;
						}
						int dist = Math.abs(mVisiblePage - sourcePageIndex);
						if (dist < distance)
						{
							distance = dist;
						}
					}
					return distance;
				}
			};
		}

		Collections.sort(queue, (_lhs, _rhs) -> {
			// Ad handling applies only to spread-layout issues where either page carries an ad;
			// for those, orientation does not take precedence.
			boolean ads = _lhs.getIssue().usesSpreadLayout() && (_lhs.getPage().getAdID() != null || _rhs.getPage().getAdID() != null);
			// Otherwise an operation in the current orientation always sorts before one in the
			// other orientation, whatever its page.
			if (_lhs.getOrientation() != _rhs.getOrientation() && !ads)
			{
				return (_lhs.getOrientation() == mCurrentOrientation) ? -1 : 1;
			}

			int lhsIndex = sourceToIntermediate_forCurrentlyReadingIssue.function(_lhs.getPageIndex());
			int rhsIndex = sourceToIntermediate_forCurrentlyReadingIssue.function(_rhs.getPageIndex());
			int comparison = compare(lhsIndex, rhsIndex);

			boolean pagesZ = mViewMode == ViewMode.PAGES;
			// In PAGES mode, two different pages ranked 0 and 1 (for example visible page 4 and
			// neighbour 5) are treated as a tie and ordered by intra-page priority instead of
			// distance.
			boolean differentButDevicePages = pagesZ && (_lhs.getPageIndex() != _rhs.getPageIndex()) && (Math.abs(lhsIndex - rhsIndex) == 1) && ((lhsIndex == 0) || (rhsIndex == 0));

			if (ads && _lhs.getPageIndex() == _rhs.getPageIndex())
			{
				// For the same page with ads, the landscape operation goes first.
				return _lhs.getOrientation() == _rhs.getOrientation() ? 0 : _lhs.getOrientation() == Orientation.LANDSCAPE ? -1 : 1;

			}

			if (comparison == 0 || (pagesZ && differentButDevicePages))
			{
				int lhsOrder = _lhs.getIntraPagePriority();
				int rhsOrder = _rhs.getIntraPagePriority();
				return compare(lhsOrder, rhsOrder);
			}

			return comparison;
		});
	}

	private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID)
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
		if (queue == null || queue.size() == 0)
		{
			return;
		}

		final Function<Integer> sourceToIntermediate_forPreparingIssue;

		sourceToIntermediate_forPreparingIssue = new Function<Integer>()
		{
			@Override
			public Integer function(Integer sourcePageIndex)
			{
				// Returns the page index itself for non-negative indices, so the queue is sorted
				// by ascending page index, for example pages 3, 0, 1 become 0, 1, 3.
				if (0 == sourcePageIndex)
				{
					return 0;
				}
				int distance = 0;
				distance = Math.abs(distance - sourcePageIndex);

				return distance;
			}
		};

		Collections.sort(queue, (lhs, rhs) -> {
			int lhsIndex = sourceToIntermediate_forPreparingIssue.function(lhs.getPageIndex());
			int rhsIndex = sourceToIntermediate_forPreparingIssue.function(rhs.getPageIndex());
			return compare(lhsIndex, rhsIndex);
		});
	}

	/**
	 * Does nothing while an operation is executing; completion of that operation calls this again.
	 */
	private void startNextOperation()
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		if (mExecutingOperations.size() >= mMaxConcurrentOperations)
		{
			return;
		}

		// While an issue is being read, only its queue is served, even if that queue is empty.
		if (mCurrentlyReadingIssueID != null)
		{
			startNextOperationForIssue(mCurrentlyReadingIssueID);
			return;
		}

		for (String issue : mIssueIDPriorityList)
		{
			if (startNextOperationForIssue(issue))
			{
				break;
			}
		}
	}

	private boolean startNextOperationForIssue(String issueID)
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
		ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
		if (queue == null || queue.size() == 0)
		{
			return false;
		}

		// Each false result means a cancelled operation was discarded, so the loop keeps popping
		// until one starts or the queue runs out.
		while (!tryStartingNextOperation(issueID))
		{
			// Nothing to do
		}
		return true;
	}

	private void startOperation(final Operation operation)
	{
		// Cancellation is checked again here because an operation can be cancelled between being
		// dequeued and being run; an exception is logged and does not stop the queue.
		mOperationsBackgroundQueue.post(() -> {
			try
			{
				if (!operation.isCancelled())
				{
					operation.run();
				}
			}
			catch (Exception e)
			{
				Log.error("Operation failed", e);
			}
			// Bookkeeping goes back to the internal thread so the executing list is never changed
			// from the operations thread.
			mInternalQueue.post(() -> {
				mExecutingOperations.remove(operation);
				startNextOperation();
			});
		});
	}

	private boolean tryStartingNextOperation(String issueID)
	{
		assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
		if (queue == null || queue.size() == 0)
		{
			return true;
		}

		Operation operation = queue.get(0);
		queue.remove(0);
		if (operation.isCancelled())
		{
			return false;
		}

		mExecutingOperations.add(operation);

		// An emptied queue is dropped from the map so lookups for that issue see null.
		if (queue.size() == 0)
		{
			mOperationPriorityQueues.remove(issueID);
		}

		startOperation(operation);
		return true;
	}

	public void addOperation(final Operation operation)
	{
		mInternalQueue.post(() -> addOperationInternal(operation));
	}

	public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener)
	{
		assertMainThread();
		mRenderingLifecycleListeners.add(new WeakReference<>(listener));
	}

	public void downloadBegan(final String issueID)
	{
		mInternalQueue.post(() -> {
			Log.info("issueID '" + issueID + "'.");

			// Removing before adding moves a repeated download to the end of the list instead of
			// listing it twice.
			mDownloadingIssues.remove(issueID);
			mDownloadingIssues.add(issueID);

			reprioritizeIssues();
		});
	}

	public void downloadDidEnd(final String issueID)
	{
		mInternalQueue.post(() -> {
			Log.info("issueID '" + issueID + "'.");

			mDownloadingIssues.remove(issueID);

			// The issue being read keeps its queue after its download ends; any other issue is
			// cancelled and dropped.
			if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID))
			{
				removeIssue(issueID);
			}

			reprioritizeIssues();

			startNextOperation();
		});
	}

	public void mandatoryPagesProcessed(final String issueID)
	{
		mInternalQueue.post(() -> {
			Log.info("issueID '" + issueID + "'.");

			mIssuesWithMandatoryPagesProcessed.add(issueID);

			reprioritizeIssues();
		});
	}

	/**
	 * Notifies listeners directly, without changing the priority list.
	 */
	public void processingBegan(final String issueID)
	{
		mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
	}

	public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener)
	{
		assertMainThread();

		WeakReference<IssueRenderingLifecycleListener> listenerRef = null;
		for (WeakReference<IssueRenderingLifecycleListener> ref : mRenderingLifecycleListeners)
		{
			if (listener == ref.get())
			{
				listenerRef = ref;
				break;
			}
		}

		if (listenerRef != null)
		{
			// Clearing the reference first means a later get on it returns null.
			listenerRef.clear();
			mRenderingLifecycleListeners.remove(listenerRef);
		}
	}

	public void setCurrentOrientation(final Orientation orientation)
	{
		mInternalQueue.post(() -> {
			Log.info("orientation '" + orientation + "'.");

			// Resorting happens only when the orientation actually changes.
			if (mCurrentOrientation == orientation)
			{
				return;
			}
			mCurrentOrientation = orientation;

			reprioritizeOperationsForCurrentlyReadingIssue();
		});
	}

	public void setCurrentlyReadingIssue(final String issueID)
	{
		mInternalQueue.post(() -> {
			Log.info("issueID '" + issueID + "'.");

			if (issueID != null)
			{
				// The reading issue is marked as processed and given an empty queue so operations
				// added later have a list to join.
				mIssuesWithMandatoryPagesProcessed.add(issueID);
				if (mOperationPriorityQueues.get(issueID) == null)
				{
					ArrayList<Operation> queue = new ArrayList<>();
					mOperationPriorityQueues.put(issueID, queue);
				}
			}
			else
			{
				// On closing an issue, its queue is dropped unless it is still downloading, in
				// which case it stays queued as a download.
				if (mCurrentlyReadingIssueID != null && !mDownloadingIssues.contains(mCurrentlyReadingIssueID))
				{
					removeIssue(mCurrentlyReadingIssueID);
				}
			}
			mCurrentlyReadingIssueID = issueID;
			reprioritizeIssues();

			reprioritizeOperationsForCurrentlyReadingIssue();

			startNextOperation();
		});
	}

	public void setViewMode(ViewMode viewMode)
	{
		mViewMode = viewMode;
	}

	public void setVisiblePages(final int[] visiblePages)
	{
		// Copied before posting so later changes to the caller's array cannot affect the queued
		// update.
		final int[] visiblePagesCopy = visiblePages.clone();
		mInternalQueue.post(() -> {
			// Visible pages are meaningful only for an issue that is being read.
			assertTrue(mCurrentlyReadingIssueID != null);

			StringBuilder desc = new StringBuilder("[ ");
			for (int i = 0; i < visiblePagesCopy.length; ++i)
			{
				if (i > 0)
				{
					desc.append(", ");
				}
				desc.append(visiblePagesCopy[i]);
			}
			desc.append(" ]");
			Log.info("setVisiblePages '" + desc + "'.");

			mVisiblePages = visiblePagesCopy;

			reprioritizeOperationsForCurrentlyReadingIssue();
		});
	}
}
