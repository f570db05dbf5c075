/*
 * Hosts the bookmark screen. initView places a BookmarkFragment in the container under
 * BookmarkFragment.TAG, and back presses are peeled off in layers before the activity closes. Back
 * first hides the topmost folder-editing fragment. It then leaves select mode, then leaves
 * editing, then moves up one folder while the top of NavStack.folderStack is not -1. Only after
 * all of these does it finish the activity.
 */
package com.prisario.browser.activity;

import bookmark.BookmarkFolderTreeFragment;
import bookmark.BookmarkFragment;
import bookmark.BookmarkNewFolderFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prisario.browser.activity.base.WebBaseActivity;

import helper.ActivityResultHandler;
import helper.FragmentUtils;

import navigation.NavStack;

import privacy.explorer.fast.safe.browser.R;

public class BookmarkActivity extends WebBaseActivity {

    /**
     * Looks the fragment up by the same tag that initView uses, so it returns null until that
     * transaction has been committed.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(BookmarkFragment.TAG);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BookmarkActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab_manager;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new BookmarkFragment(), BookmarkFragment.TAG).commit();
    }

    /**
     * Checks three tags in a fixed order and hides only the first fragment found, using the
     * right-in/right-out animations, then returns true. If none is present it returns false, so
     * back handling continues.
     */
    public boolean closeTopFolderFragment() {
        // 关闭最顶部的书签编辑 Fragment
        BookmarkFolderTreeFragment bookmarkFolderTreeFragment = (BookmarkFolderTreeFragment) getSupportFragmentManager().findFragmentByTag("BookmarkFolderTreeFragmentBookmarkNewFolderFragment");
        if (bookmarkFolderTreeFragment != null) {
            FragmentUtils.hideFragment(this, bookmarkFolderTreeFragment, R.anim.right_in, R.anim.right_out);
            return true;
        }

        BookmarkNewFolderFragment bookmarkNewFolderFragment = (BookmarkNewFolderFragment) getSupportFragmentManager().findFragmentByTag("BookmarkNewFolderFragment");
        if (bookmarkNewFolderFragment != null) {
            FragmentUtils.hideFragment(this, bookmarkNewFolderFragment, R.anim.right_in, R.anim.right_out);
            return true;
        }
        bookmarkFolderTreeFragment = (BookmarkFolderTreeFragment) getSupportFragmentManager().findFragmentByTag("BookmarkFolderTreeFragment");
        if (bookmarkFolderTreeFragment != null) {
            FragmentUtils.hideFragment(this, bookmarkFolderTreeFragment, R.anim.right_in, R.anim.right_out);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both handlers receive every result after the base class has handled it.
        ActivityResultHandler.onResult(this, requestCode, resultCode, data);
        ActivityResultHandler.onResultExtra(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (this.closeTopFolderFragment()) {
            return;
        }
        Fragment currentFragment = this.getCurrentFragment();
        if (currentFragment instanceof BookmarkFragment) {
            BookmarkFragment bookmarkFragment = (BookmarkFragment) currentFragment;
            if (bookmarkFragment.isSelectMode()) {
                bookmarkFragment.exitSelectMode();
                return;
            }
            if (bookmarkFragment.isEditing()) {
                bookmarkFragment.exitEditing();
                return;
            }
            // Folder navigation is reached only when the fragment is neither selecting nor
            // editing. The top of the folder stack then decides whether back moves up a level or
            // closes the activity.
            if (NavStack.folderStack.peek().intValue() != -1) {
                bookmarkFragment.navigateBack();
                return;
            }
        }
        super.onBackPressed();
    }
}
