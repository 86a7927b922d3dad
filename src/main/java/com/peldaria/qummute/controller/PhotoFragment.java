/*
 * Shows the user's profile photo in a short list and lets them add, change or delete it. Every
 * server step goes through the object returned by User.get, and the fragment reacts to that
 * object's EventBus messages on the main thread. Loading runs as a chain: refreshInfo posts a
 * user-info message, whose handler calls fetchPhotoInfo, whose success message rebuilds the rows
 * from whether a photo URL exists and then refreshes the adapter. A new image from the camera or
 * the media library is scaled, shown at once as a preview and uploaded; a successful upload or
 * delete restarts the same loading chain. The row list is shared by reference with the adapter,
 * and each row type has one holder cached in a fragment field, so those fields are cleared when
 * the view goes away.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.GraphicUtilities;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoFragment extends BaseFragment {
    public static final String TAG = "QM_PhotoFragment";

    /**
     * View-type ids handed to RecyclerView. Each one matches one LIST_ITEM_ constant through
     * getItemViewType, and each view type has a single holder instance cached in this fragment.
     */
    private static final int RECYCLER_VIEW_TYPE_PHOTO = 11, RECYCLER_VIEW_TYPE_ADD_PHOTO = 12,
            RECYCLER_VIEW_TYPE_CHANGE_PHOTO = 13, RECYCLER_VIEW_TYPE_DELETE_PHOTO = 14,
            RECYCLER_VIEW_TYPE_FOOTER = 16;

    /**
     * Row ids stored in mListItems, where their order is the on-screen order. Any value not listed
     * here falls to the footer in the adapter's switches.
     */
    private static final int LIST_ITEM_PHOTO = 1, LIST_ITEM_ADD_PHOTO = 2, LIST_ITEM_CHANGE_PHOTO = 3,
            LIST_ITEM_DELETE_PHOTO = 4, LIST_ITEM_FOOTER = 6;

    /**
     * Target size passed to GraphicUtilities when scaling both camera and library images, before
     * the preview is shown and the image is uploaded.
     */
    private static final int PHOTO_WIDTH = 480, PHOTO_HEIGHT = 480;

    /**
     * Row ids for the current screen, rebuilt by updateSectionsAndTitle. The adapter holds this
     * same list object, so clearing or adding here changes its data even before it is notified.
     */
    private List<Integer> mListItems;
    /**
     * One cached holder per row type, created on demand in onCreateViewHolder and set to null in
     * onDestroyView so that a recreated view inflates fresh ones.
     */
    private PhotoViewHolder mPhotoView;
    private TitleIconViewHolder mAddPhotoView;
    private TitleIconViewHolder mChangePhotoView;
    private TitleIconViewHolder mDeletePhotoView;
    private FooterViewHolder mFooterView;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private PhotoAdapter mAdapter;
    /**
     * mRefreshAdapter records that adapter creation was put off during the enter animation.
     * mFragmentAnimating is true between animation start and end. mHasPhoto is true when the photo
     * URL is non-null and non-empty.
     */
    private boolean mRefreshAdapter, mFragmentAnimating, mHasPhoto;
    private Menu mOptionsMenu;
    /**
     * Built lazily on the first failure of each kind and shown again on later failures.
     */
    private AlertDialog mErrorDeletingPhotoDialog, mErrorAccessingPhotoDialog, mErrorUploadingPhotoDialog;
    private BottomSheetDialog mPhotoOptionsDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Target file for the camera in the app's private files directory. The camera callback
     * rebuilds the same name if this field is null there.
     */
    private File mPhotoFile;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Receives the library picker result. It goes on only with RESULT_OK, a non-null data Uri and
     * an attached activity; a null scaled bitmap is dropped here without any dialog.
     */
    private final ActivityResultLauncher<Intent> mSelectPhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result != null && result.getResultCode() == Activity.RESULT_OK){
                        Intent data = result.getData();
                        if(data != null){
                            Uri photoUri = data.getData();
                            if(photoUri != null && getActivity() != null){
                                Bitmap bitmap = GraphicUtilities.getMediaStoreScaledBitmap(photoUri, PHOTO_WIDTH, PHOTO_HEIGHT, getActivity());
                                if(bitmap != null){
                                    saveUsersPhoto(bitmap);
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Receives the camera result, which is only a success flag because the image itself was
     * written to mPhotoFile through the FileProvider Uri given in takePhoto.
     */
    private final ActivityResultLauncher<Uri> mTakePhotoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    if(result && getActivity() != null){
                        if(mPhotoFile == null){
                            mPhotoFile = new File(getActivity().getFilesDir(), "IMG_USER_PHOTO.JPG");
                        }
                        // Rebuilds the same content Uri that takePhoto handed out, so the write
                        // grant given to the camera apps can be withdrawn before the file is read.
                        Uri cameraUri = FileProvider.getUriForFile(getActivity(),
                                getString(R.string.file_provider_authority), mPhotoFile);
                        if(cameraUri != null){
                            getActivity().revokeUriPermission(cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // Decodes from the file path rather than the Uri, since the file sits
                            // in this app's own storage.
                            Bitmap bitmap = GraphicUtilities.getScaledBitmap(mPhotoFile.getPath(), PHOTO_WIDTH, PHOTO_HEIGHT);
                            if(bitmap != null){
                                saveUsersPhoto(bitmap);
                            }
                        }
                    }
                }
            });

    public static PhotoFragment newInstance(){
        return new PhotoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so it outlives view recreation and the adapter keeps
        // pointing at the same list.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView. Events therefore arrive only while a view
        // exists, which lets the handlers touch view fields.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_photo, container, false);

        matchActivityBackgroundColor(v);
        mRecyclerView = v.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // Starts a new load only when neither the user-info request nor the photo-info
                // request is running. If one is running and the centre progress bar is showing,
                // the swipe spinner is stopped so that only one indicator shows; otherwise the
                // spinner stays until the pending event's handler clears it.
                if(!User.get(getActivity()).isGettingInfo() && !User.get(getActivity()).isGettingPhotoInfo()){
                    fetchUsersInfo();
                } else if(mRecyclerProgressBar != null){
                    if(mRecyclerProgressBar.getVisibility() == View.VISIBLE){
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mRecyclerProgressBar = v.findViewById(R.id.progressBar);
        // Stays visible through the first load. hideProgressBar hides it when photo info arrives
        // or when user info fails.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Bound to the view lifecycle, so the provider is removed along with the view. Its only
        // effect is to clear the menu.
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

        // Starts the load chain: refreshInfo, then onGotUserInfoMessage, then fetchPhotoInfo, then
        // onGotPhotoInfoMessage.
        fetchUsersInfo();

        return v;
    }

    /**
     * Empties the menu, so this screen shows no option items. It does nothing before the menu has
     * been created.
     */
    private void updateOptionsMenu(){
        if(getActivity() != null && mOptionsMenu != null){
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource id gets a listener. Zero means no transition, and that
        // case falls through to the default.
        if(nextAnim > 0){
            Animation a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            a.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation a) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    // Completes an adapter creation that updateAdapter put off while the
                    // transition ran, so the list appears once the animation ends.
                    mFragmentAnimating = false;
                    if(mRefreshAdapter) updateAdapter();
                }

                @Override
                public void onAnimationRepeat(Animation a) {}
            });
            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateMeFragment comes from the base class. The action bar, menu, title and list are
        // refreshed only when it returns true.
        if(updateMeFragment()){
            showActionBar();
            updateOptionsMenu();
            setTitle();
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides any saving or deleting indicator so that it is not left on screen after the
        // fragment leaves the foreground.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the holders tied to the destroyed view. onCreateViewHolder reuses a holder only
        // when its field is non-null, so the next view gets new ones.
        mPhotoView = null;
        mAddPhotoView = null;
        mChangePhotoView = null;
        mDeletePhotoView = null;
        mFooterView = null;
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void fetchUsersInfo(){
        User.get(getActivity()).refreshInfo(getActivity());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage eventMessage){
        // The first step succeeded, so this chains straight into the photo-info request, whose
        // result drives the UI.
        User.get(getActivity()).fetchPhotoInfo(getActivity());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage eventMessage){
        // Clears both indicators before reporting, since no photo-info request follows a user-info
        // failure.
        mSwipeRefreshLayout.setRefreshing(false);
        hideProgressBar();
        showErrorGettingPhotoInfo();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotPhotoInfoMessage(User.GotPhotoInfoMessage eventMessage){
        // For example, a URL that is empty text counts as no photo, so the rows become photo, add,
        // footer.
        mHasPhoto = User.get(getActivity()).getPhotoURL() != null && !User.get(getActivity()).getPhotoURL().isEmpty();
        updateSectionsAndTitle();
        hideProgressBar();
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();

        // Passing null makes the photo row reload from the URL or show a placeholder, replacing
        // any local preview shown during an upload.
        if(mPhotoView != null) mPhotoView.updatePhoto(null);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetPhotoInfoMessage(User.FailedToGetPhotoInfoMessage eventMessage){
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        showErrorGettingPhotoInfo();
    }

    /**
     * Builds a fresh dialog on every call. Confirming it closes this screen.
     */
    private void showErrorGettingPhotoInfo(){
        mSystemActivityDialog.hide();
        if(getActivity() != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_error_title));
            builder.setMessage(getString(R.string.alert_user_error_get_photo));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });

            builder.show();
        }
    }

    /**
     * Rebuilds the rows in display order. With a photo the rows are photo, change, delete, footer
     * (four rows); without one they are photo, add, footer (three rows). Clearing in place keeps
     * the adapter's reference to the same list valid.
     */
    private void updateSectionsAndTitle(){
        mListItems.clear();

        // Photo
        mListItems.add(LIST_ITEM_PHOTO);

        // Add/Change Photo
        if(mHasPhoto){
            mListItems.add(LIST_ITEM_CHANGE_PHOTO);
            mListItems.add(LIST_ITEM_DELETE_PHOTO);
        } else {
            mListItems.add(LIST_ITEM_ADD_PHOTO);
        }

        // Spacer at bottom of view
        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void setTitle(){
        if(updateMeFragment() && getActivity() != null){
            getActivity().setTitle(getString(R.string.fragment_title_photo));
        }
    }

    private void updateUI(){
        updateAdapter();
    }

    private void hideProgressBar(){
        mRecyclerProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while detached or before any rows exist. The adapter is created only outside
     * the enter animation; during the animation, mRefreshAdapter makes onAnimationEnd call back
     * here. Later calls reuse the adapter, attaching it again if the RecyclerView has none, or
     * otherwise notifying it of a full data change.
     */
    private void updateAdapter(){
        if(isAdded()){
            if(mListItems == null || mListItems.isEmpty()) return;

            if(mAdapter == null){
                if(!mFragmentAnimating){
                    mAdapter = new PhotoAdapter(mListItems);
                    mAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRefreshAdapter = true;
                }
            } else {
                if(mRecyclerView.getAdapter() == null){
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.setListItems(mListItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void deletePhoto(){
        // Shows the deleting indicator before the request. It stays up through the photo-info
        // fetch that onDeletedPhotoMessage starts, and that fetch's success handler hides it.
        mSystemActivityDialog.showDeleting(true);
        if(getActivity() != null) {
            User.get(getActivity()).deletePhoto(getActivity());
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onDeletedPhotoMessage(User.DeletedPhotoMessage eventMessage){
        // Reloads photo info so that mHasPhoto flips and the rows switch back to the add option.
        User.get(getActivity()).fetchPhotoInfo(getActivity());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToDeletePhotoMessage(User.FailedToDeletePhotoMessage eventMessage){
        mSystemActivityDialog.hide();
        // Built only on the first failure; later failures show the same dialog again.
        if(mErrorDeletingPhotoDialog == null && getActivity() != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_error_title));
            builder.setMessage(getString(R.string.alert_user_error_delete_photo));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorDeletingPhotoDialog = builder.create();
        }

        mErrorDeletingPhotoDialog.show();
    }

    /**
     * Builds the bottom sheet once and reuses it afterwards. The cancel row is hidden, the camera
     * row is hidden on devices with no camera, and the sheet is opened fully so every row shows
     * without dragging.
     */
    private void showPhotoOptions(){
        if(mPhotoOptionsDialog == null){
            View contentView = getLayoutInflater().inflate(R.layout.dialog_photo_options, mRecyclerView, false);

            LinearLayout takePhotoLayout = contentView.findViewById(R.id.takePhotoLayout);
            LinearLayout selectFromLibraryLayout = contentView.findViewById(R.id.selectFromLibraryLayout);
            LinearLayout cancelLayout = contentView.findViewById(R.id.cancelLayout);

            takePhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the sheet rather than dismissing it, so the cached dialog can be shown
                    // again.
                    mPhotoOptionsDialog.hide();
                    takePhoto();
                }
            });

            selectFromLibraryLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    mPhotoOptionsDialog.hide();
                    selectPhoto();
                }
            });

            cancelLayout.setVisibility(View.GONE);

            TextView title = contentView.findViewById(R.id.dialogTitle);
            TextView takePhotoText = contentView.findViewById(R.id.takePhotoText);
            TextView selectFromLibraryText = contentView.findViewById(R.id.selectFromLibraryText);
            ImageView takePhotoIcon = contentView.findViewById(R.id.takePhotoIcon);
            ImageView selectFromLibraryIcon = contentView.findViewById(R.id.selectFromLibraryIcon);

            title.setText(getString(R.string.literal_photo_options));
            takePhotoText.setText(getString(R.string.action_take_photo));
            selectFromLibraryText.setText(getString(R.string.action_select_from_library));

            int color = ResourcesCompat.getColor(getResources(), R.color.qm_color_light_icons, null);

            takePhotoIcon.setImageResource(R.drawable.photo_icon);
            takePhotoIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            selectFromLibraryIcon.setImageResource(R.drawable.photo_library_icon);
            selectFromLibraryIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if(getActivity() != null){
                if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
                    takePhotoLayout.setVisibility(View.GONE);
                }
            }

            if(getActivity() != null){
                mPhotoOptionsDialog = new BottomSheetDialog(getActivity());
                mPhotoOptionsDialog.setContentView(contentView);
                FrameLayout bottomSheet = mPhotoOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if(bottomSheet != null){
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }
        mPhotoOptionsDialog.show();
    }

    /**
     * Has the camera write into the app's private files directory through a FileProvider content
     * Uri, overwriting any earlier capture under the same name. Write permission is granted to
     * every activity that can handle the capture intent, because any of them may end up taking the
     * picture; the result callback revokes that permission.
     */
    private void takePhoto(){
        if(getActivity() != null){
            File photoDirectory = getActivity().getFilesDir();
            mPhotoFile = new File(photoDirectory, "IMG_USER_PHOTO.JPG");

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getActivity().getPackageManager();
            // resolveActivity returns null when no activity can handle image capture, and in that
            // case nothing is launched.
            if(mPhotoFile != null && captureIntent.resolveActivity(packageManager) != null) {
                Uri cameraUri = FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_authority), mPhotoFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities){
                    String packageName = resolvedIntentInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                mTakePhotoActivityResultLauncher.launch(cameraUri);
            }
        }
    }

    private void selectPhoto(){
        // Picks from the shared image collection and wraps the request in a chooser so the user
        // can pick the app that handles it. Only the data Uri of the result is read back.
        Intent selectImageIntent = new Intent(Intent.ACTION_PICK);
        selectImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        selectImageIntent.putExtra("return-data", true);
        mSelectPhotoActivityResultLauncher.launch(Intent.createChooser(selectImageIntent, getString(R.string.action_select_from_library)));
    }

    /**
     * Shows the bitmap locally first so the user sees it during the upload, then shows the saving
     * indicator and starts the upload. A null bitmap shows the access-error dialog instead.
     */
    private void saveUsersPhoto(Bitmap bitmap){
        if(bitmap != null){
            if(mPhotoView != null){
                mPhotoView.updatePhoto(bitmap);
            }
            mSystemActivityDialog.showSaving(true);
            if(getActivity() != null){
                User.get(getActivity()).uploadPhoto(getActivity(), bitmap);
            }
        } else {
            showErrorAccessingPhoto();
        }
    }

    private void showErrorAccessingPhoto(){
        if(mErrorAccessingPhotoDialog == null && getActivity() != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_error_title));
            builder.setMessage(getString(R.string.alert_user_error_no_photo_access));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorAccessingPhotoDialog = builder.create();
        }

        mErrorAccessingPhotoDialog.show();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onUploadedPhotoMessage(User.UploadedPhotoMessage eventMessage){
        // Success restarts the full load chain so that the stored URL, mHasPhoto and the rows are
        // refreshed. The saving indicator is hidden when photo info arrives.
        User.get(getActivity()).refreshInfo(getActivity());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToUploadPhotoMessage(User.FailedToUploadPhotoMessage eventMessage){
        mSystemActivityDialog.hide();
        // Reverts the preview to the stored photo or a placeholder, since the upload did not
        // succeed.
        mPhotoView.updatePhoto(null);
        if(mErrorUploadingPhotoDialog == null && getActivity() != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_error_title));
            builder.setMessage(getString(R.string.alert_user_error_upload_photo));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorUploadingPhotoDialog = builder.create();
        }

        mErrorUploadingPhotoDialog.show();
    }

    /**
     * Maps the shared row list to the fragment's cached holders. Each view type yields one holder
     * instance, and binding goes to the fragment field for the row's id rather than to the holder
     * argument. This matches because updateSectionsAndTitle adds each row id at most once.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        private List<Integer> mListItems;

        private PhotoAdapter(List<Integer> listItems){
            mListItems = listItems;
        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType){
                // Unknown view types fall through to the footer.
                default:
                case RECYCLER_VIEW_TYPE_FOOTER:
                    if(mFooterView == null){
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
                case RECYCLER_VIEW_TYPE_PHOTO:
                    if(mPhotoView == null){
                        mPhotoView = new PhotoViewHolder(layoutInflater, parent);
                    }
                    return mPhotoView;
                case RECYCLER_VIEW_TYPE_ADD_PHOTO:
                    if(mAddPhotoView == null){
                        mAddPhotoView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_ADD_PHOTO);
                    }
                    return mAddPhotoView;
                case RECYCLER_VIEW_TYPE_CHANGE_PHOTO:
                    if(mChangePhotoView == null){
                        mChangePhotoView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_CHANGE_PHOTO);
                    }
                    return mChangePhotoView;
                case RECYCLER_VIEW_TYPE_DELETE_PHOTO:
                    if(mDeletePhotoView == null){
                        mDeletePhotoView = new TitleIconViewHolder(layoutInflater, parent, LIST_ITEM_DELETE_PHOTO);
                    }
                    return mDeletePhotoView;
            }
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            int listItem = mListItems.get(position);

            // Unknown row ids fall to the footer, which matches getItemViewType.
            switch(listItem){
                default:
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
                case LIST_ITEM_PHOTO:
                    mPhotoView.bind(listItem);
                    break;
                case LIST_ITEM_ADD_PHOTO:
                    mAddPhotoView.bind(listItem);
                    break;
                case LIST_ITEM_CHANGE_PHOTO:
                    mChangePhotoView.bind(listItem);
                    break;
                case LIST_ITEM_DELETE_PHOTO:
                    mDeletePhotoView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // For example, row id 3 (change) gives view type 13, and row id 1 (photo) gives 11.
            int listItem = mListItems.get(position);

            switch (listItem){
                default:
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                case LIST_ITEM_PHOTO:
                    return RECYCLER_VIEW_TYPE_PHOTO;
                case LIST_ITEM_ADD_PHOTO:
                    return RECYCLER_VIEW_TYPE_ADD_PHOTO;
                case LIST_ITEM_CHANGE_PHOTO:
                    return RECYCLER_VIEW_TYPE_CHANGE_PHOTO;
                case LIST_ITEM_DELETE_PHOTO:
                    return RECYCLER_VIEW_TYPE_DELETE_PHOTO;
            }
        }

        /**
         * Replaces the backing list. The caller must then notify the adapter or attach it again
         * for the RecyclerView to redraw.
         */
        public void setListItems(List<Integer> listItems){
            mListItems = listItems;
        }
    }

    /**
     * Base holder that inflates the given layout and makes the whole row its own click target. The
     * default click does nothing, so only subclasses that override onClick react to taps.
     */
    private static abstract class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PhotoHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the row id on the row's view as its tag.
         */
        private void bind(int listItem){
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {}
    }

    /**
     * Shows the profile image alongside its own progress bar, which is hidden once a Picasso load
     * ends, whether it succeeds or fails.
     */
    private class PhotoViewHolder extends PhotoHolder {
        private final ShapeableImageView mImageView;
        private final ProgressBar mProgressBar;

        public ImageView getImageView(){
            return mImageView;
        }

        private PhotoViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_photo);

            mImageView = itemView.findViewById(R.id.profilePhoto);
            mProgressBar = itemView.findViewById(R.id.progressBar);

            TextView headerText = itemView.findViewById(R.id.headerText);
            headerText.setVisibility(View.GONE);
            // Fills the image straight away from a stored URL or a placeholder.
            updatePhoto(null);
            // Rounds all four corners by a size scaled through Device.
            mImageView.setShapeAppearanceModel(mImageView.getShapeAppearanceModel()
                    .toBuilder().setAllCornerSizes((int)Device.scaledDimension(100)).build());
        }

        private void bind(int listItem){
            super.bind(listItem);
        }

        /**
         * Chooses the image in priority order: a given bitmap, then the stored URL through
         * Picasso, then a placeholder picked by gender. Nothing happens while the fragment is
         * detached.
         */
        public void updatePhoto(Bitmap bitmap){
            if(getActivity() != null){
                if(bitmap != null){
                    mImageView.setImageBitmap(bitmap);
                } else if(User.get(getActivity()).getPhotoURL() != null &&
                        !User.get(getActivity()).getPhotoURL().isEmpty()){
                    mImageView.setContentDescription(getString(R.string.content_desc_profile_image));
                    Picasso.get().load(User.get(getActivity()).getPhotoURL()).into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Falls back to the generic placeholder when the download fails, but
                            // only while still attached, since loading the drawable needs a
                            // context.
                            if(getActivity() != null){
                                mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blank_profile_icon));
                            }
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    if(getActivity() != null){
                        int gender = User.get(getActivity()).getGender();
                        // Gender 2 picks the male placeholder, 3 picks the female one, and any
                        // other value picks the generic one.
                        switch(gender){
                            default:
                                mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blank_profile_icon));
                                break;
                            case 2:
                                mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blank_profile_icon_male));
                                break;
                            case 3:
                                mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blank_profile_icon_female));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Text-and-icon action row whose label, icon and tint are fixed in the constructor from the
     * row id. The id is kept so that clicks can be routed.
     */
    private class TitleIconViewHolder extends PhotoHolder{
        private final int mListItem;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_text_icon);
            mListItem = listItem;

            TextView title = itemView.findViewById(R.id.title);
            ImageView icon = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);

            switch(listItem){
                case LIST_ITEM_ADD_PHOTO:
                    title.setText(getString(R.string.action_add_photo));
                    icon.setImageResource(R.drawable.photo_icon);

                    icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qm_form_field_label, null),
                            PorterDuff.Mode.SRC_IN);
                    break;
                case LIST_ITEM_CHANGE_PHOTO:
                    title.setText(getString(R.string.action_change_photo));
                    icon.setImageResource(R.drawable.photo_change_icon);

                    icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qm_form_field_label, null),
                            PorterDuff.Mode.SRC_IN);
                    break;
                case LIST_ITEM_DELETE_PHOTO:
                    title.setText(getString(R.string.action_delete_photo));
                    icon.setImageResource(R.drawable.edit_icon_close);

                    icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qm_color_link_icons, null),
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

        private void bind(int listItem){
            super.bind(listItem);
        }

        @Override
        public void onClick(View view) {
            // Add and change both open the same camera-or-library sheet; delete sends the request
            // at once without asking for confirmation.
            switch(mListItem){
                case LIST_ITEM_ADD_PHOTO:
                case LIST_ITEM_CHANGE_PHOTO:
                    showPhotoOptions();
                    break;
                case LIST_ITEM_DELETE_PHOTO:
                    deletePhoto();
                    break;
            }
        }
    }

    /**
     * Spacer row at the end of the list. It is marked not clickable, so taps on it do nothing.
     */
    private class FooterViewHolder extends PhotoHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem){
            super.bind(listItem);
        }
    }
}
