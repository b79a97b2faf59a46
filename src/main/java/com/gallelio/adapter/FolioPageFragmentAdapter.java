/*
 * A state-saving view pager adapter builds one FolioPageFragment per chapter href. Each page gets
 * the shared base URL, folder path, file name, direction flags, book state and listener. The
 * adapter registers itself on FolioBookFragment.bus when constructed. It keeps a
 * position-to-fragment map of the pages it has created and drops entries as pages are destroyed.
 * setFolioPageListener has to be called before the pager asks for any page, since getItem calls
 * getVisiblePosition on the listener.
 */
package com.gallelio.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.gallelio.fragments.FolioBookFragment;
import com.gallelio.fragments.FolioPageFragment;
import com.gallelio.util.AppUtil;

import java.util.HashMap;
import java.util.List;

public class FolioPageFragmentAdapter extends FragmentStatePagerAdapter {

    private List<String> hrefs;
    private String baseUrl;
    private String pageHrefFolderPath;
    private String mEpubFileName;
    private FolioPageFragment mFolioPageFragment;
    boolean isRtl;
    boolean isHorizontal;
    private FolioPageFragment.FolioPagerListener folioPagerListener;
    public AppUtil.BookState bookState;
    private int currentPosition;
    private Fragment mCurrentFragment;

    private HashMap<Integer,Fragment>fragmentsMap;

    public FolioPageFragmentAdapter(FragmentManager fm, List<String> hrefs, String baseUrl, String pageHrefFolderPath
            , String mEpubFileName, boolean isRtl, boolean isHorizontal) {
        super(fm);
        this.hrefs = hrefs;
        this.baseUrl = baseUrl;
        this.pageHrefFolderPath = pageHrefFolderPath;
        this.mEpubFileName = mEpubFileName;
        this.isRtl = isRtl;
        this.isHorizontal = isHorizontal;
        FolioBookFragment.bus.register(this);
        fragmentsMap=new HashMap<>();
    }

    @Override
    public Fragment getItem(int i) {
        // Each call makes a new fragment, and mFolioPageFragment only ever points at the most
        // recently created page.
        mFolioPageFragment = FolioPageFragment.newInstance(i, baseUrl, pageHrefFolderPath, hrefs.get(i),mEpubFileName);
        mFolioPageFragment.setLanguageAndDirection(isRtl, isHorizontal);
        mFolioPageFragment.setBookState(bookState);
        mFolioPageFragment.setFolioPageListener(folioPagerListener);
        mFolioPageFragment.setVisiblePosition(folioPagerListener.getVisiblePosition());

        // Recording the page here and removing it in destroyItem keeps the map limited to pages
        // that are currently alive.
        fragmentsMap.put(i,mFolioPageFragment);

        return mFolioPageFragment;
    }

    @Override
    public int getCount() {
        return hrefs.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so new book
        // state or direction reaches all fragments.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        fragmentsMap.remove(Integer.valueOf(position));
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // Records the page the pager is currently showing, together with its fragment.
        currentPosition=position;
        if (mCurrentFragment != object) {
            mCurrentFragment = ((Fragment) object);
        }
    }

    public void setBookState(AppUtil.BookState bookState) {
        this.bookState = bookState;
    }

    public void setFolioPageListener(FolioPageFragment.FolioPagerListener listener) {
        this.folioPagerListener = listener;
    }

    /**
     * Hands out the live map itself, so callers see later additions and removals and should not
     * keep entries after pages are destroyed.
     */
    public HashMap<Integer,Fragment> getLoadedFragments(){
        return fragmentsMap;
    }


}
