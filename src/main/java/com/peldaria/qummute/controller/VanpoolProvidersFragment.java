/*
 * Shows the vanpool providers held by the VanpoolProviders singleton as a vertical list, with one
 * header row above them and one footer row below. onCreateView builds the list and the
 * options-menu hook, and onResume sets the action bar and title and attaches the adapter. The
 * adapter maps position 0 to the header, positions 1 to n to providers and position n+1 to the
 * footer. It reads the singleton's list on every call, so counts, view types and bindings all
 * follow its current size. Tapping a provider row opens a mailto link in an email composer, or any
 * other link in a viewer.
 */
package com.peldaria.qummute.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.VanpoolProvider;
import com.peldaria.qummute.model.VanpoolProviders;

public class VanpoolProvidersFragment extends BaseFragment {
    private static final String TAG = "QM_VanpoolProvFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    
    private RecyclerView mRecyclerView;
    private VanpoolProviderAdapter mAdapter;
    /**
     * Handed over in onCreateMenu and null until then, which is why updateOptionsMenu checks it
     * before touching it.
     */
    private Menu mOptionsMenu;
    
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to differ from one another.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 10;
    private static final int RECYCLER_VIEW_TYPE_PROVIDER = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;
    
    public VanpoolProvidersFragment() { }
    
    public static VanpoolProvidersFragment newInstance() {
        return new VanpoolProvidersFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_vanpool_provider, container, false);
        matchActivityBackgroundColor(v);
        
        mRecyclerView = v.findViewById(R.id.vanpool_provider_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        SwipeRefreshLayout swipeRefresh = v.findViewById(R.id.vanpool_provider_swipe_refresh_layout);
        // Pull-to-refresh is turned off, so the layout just wraps the list.
        swipeRefresh.setEnabled(false);
        
        // Tied to the view lifecycle owner, so the provider is dropped with the view and added
        // again if the view is recreated; returning false from onMenuItemSelected leaves every
        // item to other handlers.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        
        return v;
    }
    
    private void updateOptionsMenu() {
        // The menu is cleared, so while this fragment is shown the options menu stays empty.
        if(getActivity() == null || mOptionsMenu == null) { return; }
        mOptionsMenu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        showActionBar();
        // Also called from onCreateMenu, since the menu may be created before or after resume.
        updateOptionsMenu();
        setTitle();
        updateUI();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }
    
    private void setTitle() {
        if(getActivity() == null) { return; }
        
        getActivity().setTitle(getString(R.string.vanpool_providers_fragment_title));
    }
    
    private void updateUI() {
        updateAdapter();
    }
    
    private void updateAdapter() {
        // Holders call getString and getActivity, so nothing is attached while the fragment is
        // detached.
        if(!isAdded()) { return; }
        
        // The adapter keeps no data of its own, so one instance is reused; setting it again on
        // each resume makes the list rebind from the current provider list.
        if(mAdapter == null) {
            mAdapter = new VanpoolProviderAdapter();
        }
        
        mRecyclerView.setAdapter(mAdapter);
    }
    
    @Override
    public String getTAG() {
        return TAG;
    }
    
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
    
    /**
     * Centred, non-clickable title row whose text is set once in the constructor, so bind has
     * nothing left to do; taps reach the base onClick, which ignores them.
     */
    private class HeaderTextViewHolder extends VanpoolProviderHolder {
        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recyclerview_text_title);
            
            TextView titleTextView = itemView.findViewById(R.id.recyclerview_text_title_textview);
            titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            this.itemView.setClickable(false);
            titleTextView.setClickable(false);
            titleTextView.setText(getString(R.string.search_string_view_type_header));
        }
        
        private void bind() {

        }
    }
    
    /**
     * Footer row with no content to bind; like the header, its taps fall to the empty base
     * onClick.
     */
    private class FooterViewHolder extends VanpoolProviderHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recyclerview_footer);
            
            this.itemView.setClickable(false);
        }
        
        private void bind() {
            
        }
    }
    
    /**
     * Provider row showing only the name, with its image hidden; bind stores the provider that
     * onClick later reads.
     */
    private class TitleImageViewHolder extends VanpoolProviderHolder {
        private final TextView mTitleTextView;
        private VanpoolProvider mProvider;
        
        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recyclerview_title_image);
            mTitleTextView = itemView.findViewById(R.id.recyclerview_title_image_textview);
            
            ImageView imageView = itemView.findViewById(R.id.recyclerview_title_image_imageview);
            imageView.setVisibility(View.GONE);
        }
        
        private void bind(VanpoolProvider provider) {
            mProvider = provider;
            mTitleTextView.setText(provider.getName());
        }
        
        @Override
        public void onClick(View view) {
            // A provider with a null or empty URL makes the row inert.
            if(mProvider.getUrl() == null || mProvider.getUrl().isEmpty()) {
                return;
            }
            
            // The scheme check ignores case, so "MAILTO:" also opens the email path.
            if(mProvider.getUrl().toLowerCase().startsWith("mailto:") &&
                    getActivity() != null) {
                    String title = getString(R.string.vanpool_email_subject,
                    Branding.get(getActivity()).getAppName());
                    String text = getString(R.string.vanpool_email_body,
                    Branding.get(getActivity()).getAppName());
                                            
                // substring(7) drops the seven-character "mailto:" prefix, the split keeps only
                // the text before any query, and that is percent-decoded, so "mailto:a%40b?x=1"
                // gives "a@b"; subject and body come from resources filled with the app name, not
                // from the URL's query.
                Intent i = new ShareCompat.IntentBuilder(getActivity())
                    .addEmailTo(Uri.decode(mProvider.getUrl().substring(7).split("\\?")[0]))
                    .setSubject(title)
                    .setType("message/rfc822")
                    .setText(text)
                    .getIntent();
                    
                // If no app can handle the intent, the exception is swallowed and the tap does
                // nothing.
                try {
                    startActivity(i);
                }
                catch(ActivityNotFoundException anf) {
                    // do nothing
                }
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The URL goes through FormCheck.checkUrlStringForHTTP before parsing, and the
                // view intent is only started when the parsed Uri is non-null.
                Uri webpage = Uri.parse(FormCheck.checkUrlStringForHTTP(
                    mProvider.getUrl()));
                if(webpage != null) {
                    i.setData(webpage);
                    try {
                        startActivity(i);
                    }
                    catch(ActivityNotFoundException anf) {
                        // do nothing
                    }
                } 
            }
        }
    }
    
    private class VanpoolProviderAdapter extends RecyclerView.Adapter<VanpoolProviderHolder> {
        @NonNull
        @Override
        public VanpoolProviderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch(viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_PROVIDER:
                    return new TitleImageViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                // Any unrecognised view type also gets a footer holder.
                default:
                    return new FooterViewHolder(layoutInflater, parent);    
            }
        }
        
        @Override
        public void onBindViewHolder(@NonNull VanpoolProviderHolder holder,
            int position) {
            // The casts hold because getItemViewType applies the same position rules, so each
            // position receives the holder type created for it.
            if(position == 0) {
                ((HeaderTextViewHolder)holder).bind();
            }
            else {
                // Positions shift by one for the header: with 3 providers, positions 1 to 3 map to
                // indices 0 to 2, and position 4 fails the check and binds the footer.
                int COUNT = position - 1;
                if(COUNT < VanpoolProviders.get().getProviders().size()) {
                    VanpoolProvider provider = VanpoolProviders.get().getProviders().get(COUNT);
                    ((TitleImageViewHolder)holder).bind(provider);
                }
                else { // footer
                    ((FooterViewHolder)holder).bind();
                }
            }
        }
        
        @Override
        public int getItemCount() {
            // Two extra rows for header and footer, so an empty provider list still shows both.
            return VanpoolProviders.get().getProviders().size() + 2;
        }
        
        @Override
        public int getItemViewType(int position) {
            if(position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            }
            else {
                int COUNT = position - 1;
                // Must match the test in onBindViewHolder, or the casts there would meet the wrong
                // holder.
                if(COUNT < VanpoolProviders.get().getProviders().size()) {
                    return RECYCLER_VIEW_TYPE_PROVIDER;
                }
                else {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
            
        }
    }
    
    /**
     * Inflates the given layout without attaching it to the parent and makes the holder the click
     * listener for its whole row; subclasses override onClick, and the default does nothing.
     */
    private abstract static class VanpoolProviderHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        
        private VanpoolProviderHolder(LayoutInflater inflater, ViewGroup parent, int resource) {
            super(inflater.inflate(resource, parent, false));
            this.itemView.setOnClickListener(this);
        }
        
        @Override
        public void onClick(View view) {
            
        }
    }
}
