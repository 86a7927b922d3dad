/*
 * Shows HTML content in a WebView and manages four options menu items (previous, next, share,
 * delete) for subclasses. onCreateView configures the WebView with JavaScript and DOM storage, and
 * registers an object under the name "HTMLOUT" whose callback stores a string from the page in
 * mShareableContent. It also adds a menu provider whose onCreateMenu saves the menu and calls
 * updateOptionsMenu. That method re-inflates the menu and keeps references only to items that are
 * visible. The enable and disable helpers act only on those kept items, so they do nothing until
 * the menu exists or when an item is hidden.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaseWebViewClient;
import com.peldaria.qummute.model.WebViewRequest;

public class BaseWebViewFragment extends BaseFragment {
    private WebView mWebView;
    private WebViewRequest mWebViewRequest;
    private Menu mOptionsMenu;
    private MenuItem mPreviousMenuItem;
    private MenuItem mNextMenuItem;
    private MenuItem mShareMenuItem;
    private MenuItem mDeleteMenuItem;
    /**
     * Volatile because the JavaScript interface callback runs on a WebView background thread,
     * while getShareableContent is read from other threads.
     */
    private volatile String mShareableContent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.webview_fragment, container, false);

        mWebView = (WebView) view.findViewById(R.id.base_webview);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new JavaScriptInterfaceObject(), "HTMLOUT"); // Let the JavaScript on the page call us back

        // The client gets the hosting activity twice, once as a plain Activity and once cast to
        // BottomNavActivity.
        mWebView.setWebViewClient(new BaseWebViewClient(getActivity(), (BottomNavActivity) getActivity(), mWebView));

        // Binding the provider to the view lifecycle removes it when this fragment's view is
        // destroyed, so menu callbacks never reach a fragment without a view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Kept so that updateOptionsMenu can rebuild the menu later, outside this
                // callback.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Return false to allow normal menu processing to proceed, true to consume it here.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    public void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Clearing first keeps repeated calls from adding a second copy of every item.
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.on_screen_menu, mOptionsMenu);

            mPreviousMenuItem = mOptionsMenu.findItem(R.id.on_screen_previous);
            mNextMenuItem = mOptionsMenu.findItem(R.id.on_screen_next);
            mShareMenuItem = mOptionsMenu.findItem(R.id.on_screen_share);
            mDeleteMenuItem = mOptionsMenu.findItem(R.id.on_screen_delete);

            // A hidden or missing item is stored as null so the enable and disable helpers skip
            // it.
            if (mPreviousMenuItem != null && !mPreviousMenuItem.isVisible()) {
                mPreviousMenuItem = null;
            }

            if (mNextMenuItem != null && !mNextMenuItem.isVisible()) {
                mNextMenuItem = null;
            }

            if (mShareMenuItem != null && !mShareMenuItem.isVisible()) {
                mShareMenuItem = null;
            }

            if (mDeleteMenuItem != null && !mDeleteMenuItem.isVisible()) {
                mDeleteMenuItem = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
    }

    /**
     * Needs onCreateView to have run first, since mWebView is set there. Null or empty content is
     * ignored, so the page already shown stays in place.
     */
    public void updateWebView(String webViewContent) {
        if (webViewContent != null && !webViewContent.isEmpty()) {
            // Loads the string with an empty base URL, as HTML encoded in UTF-8, and with no
            // history URL.
            mWebView.loadDataWithBaseURL("", webViewContent, "text/html", "UTF-8", null);
        }
    }

    /**
     * Each helper checks its own item for null, so this call is harmless before the menu exists.
     */
    public void enableOptionsMenuItems() {
        enablePreviousMenuItem();
        enableNextMenuItem();
        enableShareMenuItem();
        enableDeleteMenuItem();
    }

    public void disableOptionsMenuItems() {
        disablePreviousMenuItem();
        disableNextMenuItem();
        disableShareMenuItem();
        disableDeleteMenuItem();
    }

    /**
     * Each enable and disable pair switches both the enabled state and the icon, because the
     * disabled look comes from a separate drawable.
     */
    public void enablePreviousMenuItem() {
        if (mPreviousMenuItem != null) {
            mPreviousMenuItem.setEnabled(true);
            mPreviousMenuItem.setIcon(R.drawable.ic_qummute_previous_item);
        }
    }

    public void disablePreviousMenuItem() {
        if (mPreviousMenuItem != null) {
            mPreviousMenuItem.setEnabled(false);
            mPreviousMenuItem.setIcon(R.drawable.ic_qummute_previous_item_disabled);
        }
    }

    public void enableNextMenuItem() {
        if (mNextMenuItem != null) {
            mNextMenuItem.setEnabled(true);
            mNextMenuItem.setIcon(R.drawable.ic_qummute_next_item);
        }
    }

    public void disableNextMenuItem() {
        if (mNextMenuItem != null) {
            mNextMenuItem.setEnabled(false);
            mNextMenuItem.setIcon(R.drawable.ic_qummute_next_item_disabled);
        }
    }

    public void enableShareMenuItem() {
        if (mShareMenuItem != null) {
            mShareMenuItem.setEnabled(true);
            mShareMenuItem.setIcon(R.drawable.ic_qummute_share_item);
        }
    }

    public void disableShareMenuItem() {
        if (mShareMenuItem != null) {
            mShareMenuItem.setEnabled(false);
            mShareMenuItem.setIcon(R.drawable.ic_qummute_share_item_disabled);
        }
    }

    public void enableDeleteMenuItem() {
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setEnabled(true);
            mDeleteMenuItem.setIcon(R.drawable.ic_qummute_delete_item);
        }
    }

    public void disableDeleteMenuItem() {
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setEnabled(false);
            mDeleteMenuItem.setIcon(R.drawable.ic_qummute_delete_item_disabled);
        }
    }

    /**
     * Null until the page calls javaScriptCallback; after that it holds the most recent string
     * received.
     */
    public String getShareableContent() {
        return mShareableContent;
    }

    public MenuItem getPreviousMenuItem() {
        return mPreviousMenuItem;
    }

    public MenuItem getNextMenuItem() {
        return mNextMenuItem;
    }

    public MenuItem getShareMenuItem() {
        return mShareMenuItem;
    }

    public MenuItem getDeleteMenuItem() {
        return mDeleteMenuItem;
    }

    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }

    private class JavaScriptInterfaceObject {
        @JavascriptInterface
        public void javaScriptCallback(String htmlString)
        {
            mShareableContent = htmlString;
        }
    }
}
