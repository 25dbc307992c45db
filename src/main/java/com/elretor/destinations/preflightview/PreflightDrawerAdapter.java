/*
 * Adapter for the drawer list. Row 0 is a profile header, the last row is a legal footer, and the
 * rows between show the dataset titles offset by one. getItemViewType returns the layout resource
 * id itself, so onCreateViewHolder inflates it directly and onBindViewHolder branches on the same
 * id. Profile rows read the signed-in user from AdobeAuthManager, and a click on a menu row opens
 * its Uri through UriUtils.
 */
package com.elretor.destinations.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elretor.destinations.R;
import com.elretor.destinations.utils.UriUtils;

import java.util.List;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder>
{
    /**
     * Base holder for every row; ProfileViewHolder extends it, so onCreateViewHolder can return
     * one type for all rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView _textView;

        public ViewHolder(View itemView)
        {
            super(itemView);

            _textView = (TextView)itemView.findViewById(R.id.option_text);
        }
    }

    public static class ProfileViewHolder extends ViewHolder
    {
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View itemView)
        {
            super(itemView);

            _profilePic = (ImageView)itemView.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView)itemView.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView)itemView.findViewById(R.id.drawer_profile_email);
        }
    }

    /**
     * Kept by reference, not copied, so the caller's list is what positions index into.
     */
    private final List<Pair<String, Uri>> _dataset;
    /**
     * Must be an Activity, because the profile row's click handler casts it.
     */
    private final Context _context;

    public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context)
    {
        _dataset = dataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Example with three entries: getItemCount is 5, so position 0 is the profile row, 4 is
        // the footer, and 1 to 3 are menu rows. Position 0 is tested first, so an empty dataset
        // still gives a profile row at 0 and the footer at 1.
        if (position == 0)
            return R.layout.drawer_preflight_profile_item;
        else if (position == getItemCount() - 1)
            return R.layout.drawer_preflight_legal_item;
        else
            return R.layout.drawer_preflight_menu_item;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType is a layout id; the view is inflated against parent without being attached, and
        // the RecyclerView attaches it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        ViewHolder holder;

        if (viewType == R.layout.drawer_preflight_profile_item)
        {
            // The holder wraps the inner drawer_profile_layout found in the inflated view, not the
            // inflated root.
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.drawer_profile_layout);

            holder = new ProfileViewHolder(layout);
        }
        else
        {
            // Footer and menu rows both get a plain ViewHolder built on their option_layout.
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.option_layout);

            holder = new ViewHolder(layout);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Recomputed from position so the cast below matches the holder type created for that
        // position.
        final int viewType = getItemViewType(position);

        if (viewType == R.layout.drawer_preflight_profile_item) {
            final ProfileViewHolder profileHolder = (ProfileViewHolder) holder;

            // The profile is read on every bind; the activity detaches this adapter when no
            // session is authenticated.
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();

            profileHolder._profileName.setText(profile.getDisplayName());
            profileHolder._profileEmail.setText(profile.getEmail());

            profileHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handle click events, show profile activity
                    PreflightNavigator.goToProfileActivity((Activity)_context);
                }
            });

            updateProfilePicture();
        }
        else if (viewType == R.layout.drawer_preflight_legal_item)
        {
            // Nothing to bind for the legal item
        }
        else if (viewType == R.layout.drawer_preflight_menu_item) {
            // Minus one skips the profile row, so position 1 shows dataset entry 0.
            holder._textView.setText(_dataset.get(position - 1).first);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // Launch web-link
                    UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        // Plus two for the profile header and legal footer around the dataset rows.
        return _dataset.size() + 2;
    }

    private void updateProfilePicture()
    {
        // TODO: Implement function
    }
}
