/*
 * Downloads a logo through Picasso and hands it to every view queued while that logo was loading.
 * Logo views get the full drawable, icon views get a scaled copy at a fixed icon size, and
 * progress bars are hidden. The listener is then told, or gets nulls on error. Only the logo in
 * mLogoBeingDownloaded counts as current. A repeat request for it just queues more views, a
 * request for a different logo starts a new load, and callbacks of the replaced load return early.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldaria.qummute.model.Device;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TransitProviderLogoIconLoader
{
    private final TransitProviderLogoIconListener mLogoIconListener;
    private final Picasso mPicasso;
    private final Context mContext;
    /**
     * Target size in scaled units for the icon copy made from each downloaded logo.
     */
    private final int mIconWidth;
    private final int mIconHeight;
    /**
     * Holds the logo whose callbacks may act. It starts null and is set back to empty after each
     * completed load; because empty logos are rejected on entry, the next request after a
     * completed load always starts a fresh load.
     */
    private String mLogoBeingDownloaded;
    private final List<ImageView> mLogoImageViewsToUpdate;
    private final List<ImageView> mIconImageViewsToUpdate;
    private final List<ProgressBar> mProgressBarsToUpdate;

    public TransitProviderLogoIconLoader(Context context, Picasso picasso, TransitProviderLogoIconListener logoIconListener)
    {
        mContext = context;
        mPicasso = picasso;
        mLogoIconListener = logoIconListener;

        mIconWidth = (int)Device.scaledDimension(50);
        mIconHeight = (int)Device.scaledDimension(30);

        mLogoImageViewsToUpdate = new ArrayList<>();
        mIconImageViewsToUpdate = new ArrayList<>();
        mProgressBarsToUpdate = new ArrayList<>();
    }

    public void downloadLogo(
            String logo,
            ImageView imageViewForLogo,
            ImageView imageViewForIcon,
            ProgressBar progressBarForLogo)
    {
        // An empty logo returns before anything is queued, so views passed with it are left
        // untouched.
        if (logo.isEmpty())
        {
            return;
        }

        // Views are queued even when no new load starts, so a caller asking for the logo already
        // loading joins that load. Null views are skipped.
        if (imageViewForLogo != null)
        {
            mLogoImageViewsToUpdate.add(imageViewForLogo);
        }

        if (imageViewForIcon != null)
        {
            mIconImageViewsToUpdate.add(imageViewForIcon);
        }

        if (progressBarForLogo != null)
        {
            mProgressBarsToUpdate.add(progressBarForLogo);
        }

        if (!logo.equals(mLogoBeingDownloaded))
        {
            // With a null context no load starts, and the views just queued stay in the lists
            // until some later load for a current logo completes.
            if (mContext != null)
            {
                mLogoBeingDownloaded = logo;

                Log.d("TransitProviderLogoIconLoader", "downloading logo: " + mLogoBeingDownloaded);

                // This ImageView is never attached to a layout. It serves only as a Picasso target
                // so the decoded drawable can be read back in onSuccess.
                final ImageView prototypeImageView = new ImageView(mContext);
                mPicasso.load(mLogoBeingDownloaded).into(prototypeImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // A load that another logo's request has since replaced leaves the
                        // queued views, which now wait for that logo, to its load.
                        if (!logo.equals(mLogoBeingDownloaded)) return;

                        BitmapDrawable logoBitmapDrawable = (BitmapDrawable)prototypeImageView.getDrawable();

                        // If the drawable or its bitmap is null, nothing is updated: the queues,
                        // mLogoBeingDownloaded and the listener are all left as they were.
                        if (logoBitmapDrawable != null)
                        {
                            Bitmap logoBitmap = logoBitmapDrawable.getBitmap();
                            if (logoBitmap != null)
                            {
                                Bitmap iconBitmap = GraphicUtilities.getScaledBitmap(logoBitmap, mIconWidth, mIconHeight);
                                BitmapDrawable iconBitmapDrawable = new BitmapDrawable(mContext.getResources(), iconBitmap);

                                // One logo drawable instance is set on all logo views, and one
                                // icon drawable on all icon views.
                                for (ImageView imageView : mLogoImageViewsToUpdate)
                                {
                                    imageView.setImageDrawable(logoBitmapDrawable);
                                }

                                for (ImageView imageView : mIconImageViewsToUpdate)
                                {
                                    imageView.setImageDrawable(iconBitmapDrawable);
                                }

                                for (ProgressBar progressBar : mProgressBarsToUpdate)
                                {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }

                                // The queues are cleared only after distribution, so requests made
                                // afterwards start with empty lists.
                                mLogoImageViewsToUpdate.clear();
                                mIconImageViewsToUpdate.clear();
                                mProgressBarsToUpdate.clear();

                                mLogoBeingDownloaded = "";

                                mLogoIconListener.onDownloadComplete(mContext, logoBitmapDrawable, iconBitmapDrawable);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        if (!logo.equals(mLogoBeingDownloaded)) return;

                        // On error, every queued image view is blanked and every progress bar
                        // hidden, with the same cleanup as on success.
                        for (ImageView imageView : mLogoImageViewsToUpdate)
                        {
                            imageView.setImageDrawable(null);
                        }

                        for (ImageView imageView : mIconImageViewsToUpdate)
                        {
                            imageView.setImageDrawable(null);
                        }

                        for (ProgressBar progressBar : mProgressBarsToUpdate)
                        {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        mLogoImageViewsToUpdate.clear();
                        mIconImageViewsToUpdate.clear();
                        mProgressBarsToUpdate.clear();

                        mLogoBeingDownloaded = "";

                        mLogoIconListener.onDownloadComplete(mContext, null, null);
                    }
                });
            }
        }
    }

    /**
     * Called once for each current load that finishes, with both drawables null when the load
     * failed.
     */
    public interface TransitProviderLogoIconListener
    {
        void onDownloadComplete(Context context, Drawable logoBitmapDrawable, Drawable iconBitmapDrawable);
    }
}
