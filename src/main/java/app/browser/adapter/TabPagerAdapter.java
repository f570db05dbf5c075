/*
 * Feeds a ViewPager with fragments and optional titles, copied into lists the adapter owns.
 * Replacing either list can notify the pager, and because every page reports POSITION_NONE, each
 * notifyDataSetChanged makes the pager drop and re-add all pages. Only the visible fragment is
 * resumed. getFragmentTag returns the tag format FragmentPagerAdapter gives its fragments, so a
 * page's fragment can be looked up by tag.
 */
package app.browser.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import collection.CollectionUtil;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList, List<String> titleList) {
        // With this behavior, only the current page's fragment reaches RESUMED; the others stop at
        // STARTED.
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // No notification here, because the pager has not read the adapter yet.
        setFragments(fragmentList, false);
        setTitles(titleList, false);
    }

    public void setTitles(List<String> titleList, boolean notify) {
        titles.clear();
        // A null or empty list leaves no titles, and getPageTitle then falls back to fragment
        // class names.
        if (CollectionUtil.size(titleList) > 0) {
            titles.addAll(titleList);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return CollectionUtil.size(fragments);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Tells the pager that no existing page keeps its place, so after any change every page is
        // rebuilt.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without titles, the fragment's simple class name serves as the tab label.
        return CollectionUtil.size(titles) == 0 ? fragments.get(position).getClass().getSimpleName() : titles.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * The tag combines the pager's view id and the item id; for view id 7 and id 2 it is
     * android:switcher:7:2.
     */
    public String getFragmentTag(int viewId, long id) {
        try {
            Method method = FragmentPagerAdapter.class.getDeclaredMethod("makeFragmentName", Integer.class, Long.class);
            method.setAccessible(true);
            return (String) method.invoke(FragmentPagerAdapter.class, viewId, id);
        } catch (Exception e) {
            // Falls back to building the tag by hand
            return "android:switcher:" + viewId + ":" + id;
        }
    }

    public void setFragments(List<Fragment> fragmentList, boolean notify) {
        fragments.clear();
        if (CollectionUtil.size(fragmentList) > 0) {
            fragments.addAll(fragmentList);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }
}
