package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

/**
 * Profile screen rows. The holder classes below are inner classes so their click handlers can call
 * this fragment's select and update methods and its getString().
 */
public class ProfileFragment extends BaseFragment
{

    /**
     * Switched to its sending state just before a verification email resend starts.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Refers to whichever alert this fragment last showed. Both the email-verify dialog and the
     * organization info dialog overwrite it.
     */
    private AlertDialog mCurrentAlertDialog;
    /**
     * Built on first tap of the organization help icon, then reused on later taps.
     */
    private AlertDialog mOrgInfoDialog;

    //********************************************************************************
    //**** holder pattern is needed because a recycler view only "recycles" the individual views in each row
    //**** i.e. the view and style information. everything else after that is up to us to refresh, including
    //**** all of the data in those views, the view visibility, tags, etc. 
    private static abstract class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
      
        /**
         * attachToRoot is false because RecyclerView adds the row to the parent itself. The row is
         * registered with the empty onClick below.
         */
        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int resource_id)
        {
            super(inflater.inflate(resource_id, parent, false));
            
            itemView.setOnClickListener(this);
        }//constructor

        //used to set the int id of the data object that this view is linked to
        private void bind(int id)
        {
            // Runs on every bind because a recycled row may still carry the tag of the row it
            // showed before.
            itemView.setTag(id);
		}//bind()

        /**
         * Row taps are ignored. Only the controls inside a row respond.
         */
        @Override
        public void onClick(View view)
        {
        	//intentionally empty
        }

    }//ProfileViewHolder class
    
    
    //**************************************************************************
    //**************************************************************************
    private class TitleTextButtonViewHolder extends ProfileViewHolder
    {
        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTextViewButton;

        public BaseTextViewButton getTextViewButton()
        {return mTextViewButton;}
        public ConstraintLayout getConstraintLayout()
        {return mConstraintLayout;}
        
        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int type)
        {
            // Both row holders inflate the same container id, so the getters work for either
            // layout.
            super(inflater, parent, R.layout.list_item_title_textbutton);

            mConstraintLayout    = itemView.findViewById(R.id.list_item_title_textbutton_container);

            final TextView title = itemView.findViewById(R.id.title_textview);
            mTextViewButton = itemView.findViewById(R.id.textbutton_button);

            // Must come after super(). Setting a click listener there made the row clickable, and
            // this turns that back off so only the button takes taps.
            itemView.setClickable(false);
            title.setClickable(false);
            mTextViewButton.setClickable(true);
            
            switch(type)
            {
            	case 8: //languages

                    title.setText( Format.label( getString(R.string.TAG_label_captionLanguages) ) );
                    configureGeneralTitle(title);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectLanguages();
                            }
                        }
                    );

                    // Left blank here. bind() fills in the current value.
                    mTextViewButton.setText("");
                    break;
                    
                case 9: //about me

                    title.setText( Format.label( getString(R.string.TAG_label_titleAboutMe) ) );
            		configureGeneralTitle(title);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                enterAboutMe();
                            }
                        }
                    );

                    mTextViewButton.setText("");
            		break;

                // No extra button padding for this row, unlike the languages, about-me and commute
                // rows.
                case 11: //home location

                    title.setText( Format.label( getString(R.string.TAG_home_base_location) ) );
            		configureHomeTitle(title);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectHomeLocation();
                            }
                        }
                    );

                    mTextViewButton.setText("");
            		break;
            		
                case 23: //commute days


                    title.setText( Format.label( getString(R.string.TAG_label_commuteDays) ) );
                    configureCommuteTitle(title);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectCommuteDays();
                            }
                        }
                    );

                    mTextViewButton.setText("");
                    break;
            		
                case 14: //organization name

                    title.setText( Format.label( getString(R.string.TAG_label_captionOrgProgram) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                showOrganizationOptions();
                            }
                        }
                    );

                    mTextViewButton.setText("");
                    break;

                case 15: //organization website

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                selectOrgWebsite();
                            }
                        }
                    );

                    title.setText( Format.label( getString(R.string.TAG_label_captionOrgWebsite) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setText("");
                    break;

                case 19: //organization location

                    mTextViewButton.setOnClickListener
                            (
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            selectOrgLocation();
                                        }
                                    }
                            );

                    // Uses the same label text as the home location row.
                    title.setText( Format.label( getString(R.string.TAG_home_base_location) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setText("");
                    break;

                case 18: //email verify status

                    //the button's tag is 1 when a verification email can be resent
                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The null and type checks stop a missing or non-Integer tag from
                                // causing a cast failure. Any tag other than 1 makes the tap do
                                // nothing.
                                if(mTextViewButton.getTag() != null &&
                                   mTextViewButton.getTag() instanceof Integer &&
                                   (Integer)mTextViewButton.getTag() == 1)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.TAG_email_verify));

                                    StringBuilder builderEmailText = new StringBuilder();
                                    String        emailText        = "";

                                    // The explanation depends on the user's organization name and
                                    // the affiliation they selected.
                                    builderEmailText.append( emailVerifyExplainerForOrg(User.get(getActivity()).getOrganization().getName(),
                                                                                        User.get(getActivity()).getOrganization().getSelectedAffiliation()) );

                                    // Status 2 or 3 marks an address that a resend applies to. The
                                    // primary address is checked before the secondary. If neither
                                    // matches, emailText stays empty and the address line is left
                                    // out.
                                    if( (User.get(getActivity()).getPrimaryEmailVerify() == 3)     ||
                                        (User.get(getActivity()).getPrimaryEmailVerify() == 2) )
                                    {emailText = User.get(getActivity()).getPrimaryEmail();}
                                    else if( (User.get(getActivity()).getSecondaryEmailVerify() == 3)     ||
                                             (User.get(getActivity()).getSecondaryEmailVerify() == 2) )
                                    {emailText = User.get(getActivity()).getSecondaryEmail();}

                                    if(!emailText.isEmpty())
                                    {
                                        builderEmailText.append("\n\n");
                                        builderEmailText.append( getString(R.string.TAG_email_resend_using_address, emailText ) ); //show user what email will be sent to
                                    }

                                    builder.setMessage(builderEmailText.toString());

                                    builder.setNegativeButton(getString(R.string.TAG_button_cancel), null);

                                    builder.setPositiveButton
                                    (
                                        getString(R.string.TAG_button_resend),

                                        new DialogInterface.OnClickListener()
                                        {
                                           @Override
                                           public void onClick(DialogInterface dialog, int id)
                                           {
                                               // The sending indicator is shown before the request
                                               // starts.
                                               mSystemActivityDialog.showSending(true);
                                               User.get(getActivity()).resendVerifyEmail(getActivity());
                                           }
                                        }
                                    );
                                    
                                    // Each tap builds a new dialog and replaces the previous
                                    // reference.
                                    mCurrentAlertDialog = builder.create();
                                    mCurrentAlertDialog.show();
                                }
                            }
                        }
                    );

                    title.setText( Format.label( getString(R.string.TAG_org_email_verification ) ) );
                    configureOrgTitle(title);

                    mTextViewButton.setText("");
                    break;
            }//switch
        }//TitleTextButtonViewHolder() constructor


        /**
         * super.bind() sets the tag first. The switch then refreshes only the button text for the
         * matching row. Ids not listed get the tag alone.
         */
        private void bind(int id)
        {
            super.bind(id);

            switch(id)
            {
            	case 8: //languages
            		updateLanguagesButton();
            		break;
            		            		            		
            	case 9: //about me
            		updateAboutMeButton();
            		break;

                case 11: //home location
            		updateHomeLocation();
            		break;
            		
                case 23: //commute days
                    updateCommuteDaysButton();
                    break;
            		
                case 14: //organization name
            		updateOrgNameButton();
            		break;

                case 15: //organization website

                    updateOrgWebsiteButton();
                    break;

                case 19: //organization location

                    updateOrgLocation();
                    break;

                case 18: //email verify status

                    updateVerifyStatusButton();
                    break;
            	
            }//switch
        }//bind(int id)

    }//TitleTextButtonViewHolder
    
    //**************************************************************************
    //**************************************************************************
    private class TitleTextButtonImageViewHolder extends ProfileViewHolder
    {
        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTextViewButton;

        public BaseTextViewButton getTextViewButton()
        {return mTextViewButton;}
        public ConstraintLayout getConstraintLayout()
        {return mConstraintLayout;}
        
        private TitleTextButtonImageViewHolder(LayoutInflater inflater, ViewGroup parent, int type)
        {
            super(inflater, parent, R.layout.list_item_title_textbutton_image);

            mConstraintLayout    = itemView.findViewById(R.id.list_item_title_textbutton_container);

            final TextView title    = itemView.findViewById(R.id.title_textview);
            mTextViewButton         = itemView.findViewById(R.id.textbutton_button);
            final ImageView imageView = itemView.findViewById(R.id.image_view);

            // SRC_IN keeps the icon's shape and replaces its colors with the help icon color.
            imageView.setColorFilter
            (
            	ResourcesCompat.getColor(getResources(), R.color.help_icon_color, null),
                PorterDuff.Mode.SRC_IN
            );

            itemView.setClickable(false);
            title.setClickable(false);
            mTextViewButton.setClickable(true);
            // The icon takes taps while the row and title do not.
            imageView.setClickable(true);
            
            switch(type)
            {
            	case 14: //organization name
            		
                    title.setText( Format.label( getString(R.string.TAG_label_captionOrgProgram) ) );                	
                    configureOrgTitle(title);

                    mTextViewButton.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                showOrganizationOptions();
                            }
                        }
                    );

                    mTextViewButton.setText("");

                    imageView.setOnClickListener
                    (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Created once and kept in mOrgInfoDialog, so repeated taps show
                                // the same dialog instance.
                                if(mOrgInfoDialog == null)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle( getString(R.string.TAG_org_program) );
                                    builder.setMessage( getString(R.string.TAG_org_not_in_list) );

                                    builder.setPositiveButton(android.R.string.ok, null);

                                    mOrgInfoDialog = builder.create();
                                }

                                mCurrentAlertDialog = mOrgInfoDialog;

                                mCurrentAlertDialog.show();
                            }
                        }
                    );
                    break;
            }//switch
        }//TitleTextButtonImageViewHolder() constructor

        /**
         * Only id 14 refreshes anything here. Any other id just sets the tag.
         */
        private void bind(int id)
        {
            super.bind(id);

            switch(id)
            {
            	case 14: //organization name
                    updateOrgNameButton();
                    break;
            	
            }//switch
        }//bind()

    }//TitleTextButtonImageViewHolder
    
}//ProfileFragment class
