/*
 * Keeps a ListView inside a DrawerLayout in step with a list of articles and relays drawer events
 * to a Listener. setTocList replaces the adapter's copy of the articles and relocks the drawer, so
 * a user can swipe it open only while there is at least one article. openDrawer maps a page index
 * to the article that holds it and checks that row before opening. A row tap closes the drawer and
 * then reports the tapped article's first page.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.maggio.databinding.MaggioTocEntryBinding;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents drawer of the reader: a list of the edition's articles with their kicker,
 * title, author, description and first page number. Tapping an article goes to its first page.
 */
public class TocViewManager {

    /**
     * Receives the page to show after a row tap, and the drawer's opened and closed events as
     * DrawerLayout reports them, including openings and closings started from code.
     */
    public interface Listener {
        void onTocItemClicked(@NonNull Page page);

        void onTocOpened();

        void onTocClosed();
    }

    private final ListView mListView;
    private final DrawerLayout mDrawerLayout;
    private final Listener mListener;
    private final TocAdapter mAdapter = new TocAdapter();

    public TocViewManager(ListView listView, DrawerLayout drawerLayout, Listener listener) {
        mListView = listView;
        mDrawerLayout = drawerLayout;
        mListener = listener;

        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Article article = mAdapter.getItem(position);
            // The drawer starts closing before the listener is told, so a listener that navigates
            // to the page does so while the drawer is on its way out.
            closeDrawer();
            mListener.onTocItemClicked(article.getFirstPage());
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mListener.onTocOpened();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                mListener.onTocClosed();
            }
        });
        // The adapter starts empty, so the drawer stays locked closed until setTocList supplies
        // articles.
        updateLockMode();
    }

    public void setTocList(List<Article> articles) {
        // Copied, so later changes to the caller's list cannot reach the adapter without a
        // notifyDataSetChanged; an empty list locks the drawer again.
        mAdapter.mArticles = new ArrayList<>(articles);
        mAdapter.notifyDataSetChanged();
        updateLockMode();
    }

    public boolean canDrawerOpen() {
        return !mAdapter.mArticles.isEmpty();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mListView);
    }

    /**
     * Opens the drawer with the article of the given page selected.
     */
    public void openDrawer(int currentPageIndex) {
        // Gives -1 when no article starts at or before the page, for example a page index below
        // the first article's start; then no row is checked and the drawer opens with whatever row
        // was checked before.
        int position = mAdapter.positionForPageIndex(currentPageIndex);
        if (position >= 0) {
            mListView.setItemChecked(position, true);
            mListView.setSelection(position);
        }
        // Lock modes only block user gestures, so this opens the drawer even while the list is
        // empty and locked.
        mDrawerLayout.openDrawer(mListView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mListView);
    }

    private void updateLockMode() {
        // LOCK_MODE_LOCKED_CLOSED also closes the drawer if it is open when the list becomes
        // empty.
        mDrawerLayout.setDrawerLockMode(canDrawerOpen() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mListView);
    }

    private static class TocAdapter extends BaseAdapter {
        List<Article> mArticles = new ArrayList<>();

        // The last article that starts at or before the page
        int positionForPageIndex(int pageIndex) {
            // The whole list is scanned and the highest matching index wins. For articles starting
            // at pages 0, 4 and 9, page 6 gives 1, page 9 gives 2 and page 20 gives 2. The result
            // is the article holding the page only when the articles are in ascending start order.
            int position = -1;
            for (int i = 0; i < mArticles.size(); i++) {
                if (mArticles.get(i).getIndexOfFirstPage() <= pageIndex) {
                    position = i;
                }
            }
            return position;
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Article getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever setTocList reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row carries its binding in its tag, which is set below on every call, so
            // each row is inflated once and its label lookups are reused.
            MaggioTocEntryBinding binding = convertView != null ? (MaggioTocEntryBinding) convertView.getTag()
                    : MaggioTocEntryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            binding.getRoot().setTag(binding);

            Article article = getItem(position);
            setText(binding.maggioTocEntryKickerLabel, article.getKicker());
            setText(binding.maggioTocEntryTitleLabel, article.getTitle());
            setText(binding.maggioTocEntryAuthorLabel, article.getAuthor());
            setText(binding.maggioTocEntryDescriptionLabel, article.getShortDescription());
            setText(binding.maggioTocEntryPageNumberLabel, String.valueOf(article.getIndexOfFirstPageForDisplay()));
            return binding.getRoot();
        }

        private static void setText(TextView textView, String text) {
            textView.setText(text);
            // Null or empty text hides the label with GONE, so the row collapses instead of
            // keeping a blank line.
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
