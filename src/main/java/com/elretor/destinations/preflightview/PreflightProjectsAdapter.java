/*
 * Shows a mixed list in a RecyclerView: account headers, publication cards and two kinds of error
 * rows. getItemViewType maps each item's runtime class to a type from 0 to 3. onCreateViewHolder
 * inflates the layout for that type, and onBindViewHolder casts the holder and item by the same
 * type. Each publication card listens to its publication's logo-changed signal and loads the logo
 * through Glide with an auth header. Tapping a card records the chosen publication in the
 * application, preferences and entitlement service, then navigates to its collection screen.
 */
package com.elretor.destinations.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.model.preflight.PreflightPublication;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Activity _context;
    private List<Object> _items;

    @Inject PreferencesService _preferencesService;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntitlementService _entitlementService;

    public PreflightProjectsAdapter(Activity context, List<Object> items)
    {
        _context = context;
        // The list is stored as passed, not copied, so the adapter reads whatever the caller later
        // puts in it.
        _items = items;
        // The four @Inject fields are null until this call fills them from the application graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    private static class AccountViewHolder extends RecyclerView.ViewHolder
    {
        public TextView accountView;

        public AccountViewHolder(View view)
        {
            super(view);
            accountView = (TextView)view.findViewById(R.id.account_name);
        }
    }

    private static class ErrorViewHolder extends RecyclerView.ViewHolder
    {
        public TextView descriptionView;


        public ErrorViewHolder(View view)
        {
            super(view);
            descriptionView = (TextView)view.findViewById(R.id.error_description);
            // Makes links inside the error text clickable.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private class PublicationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;
        public ImageView logoView;
        private PreflightPublication _publication;
        /**
         * Runs on whichever thread dispatches the signal. A null value is ignored; otherwise the
         * reload is posted to the UI thread, because it touches the ImageView.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>()
        {
            @Override
            public void onDispatch(String value)
            {
                if (value != null)
                {
                    // Captured at dispatch time so the posted runnable can compare it with the
                    // holder's publication when it finally runs.
                    final PreflightPublication publicationAtRequestTime = _publication;
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Skip if the holder has been rebound to another publication meanwhile
                            if (_publication == publicationAtRequestTime && _publication.getLogoUrl() != null)
                            {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };

        public PublicationViewHolder(View view)
        {
            super(view);
            nameView = (TextView)view.findViewById(R.id.project_name);
            logoView = (ImageView)view.findViewById(R.id.project_logo);
        }

        /**
         * Requires a non-null publication, which is dereferenced below. A recycled holder first
         * detaches its handler from the previous publication's signal, so that publication's logo
         * changes no longer reach this card. It then shows the placeholder. With no logo URL it
         * clears any Glide request on the view, so an earlier load for another publication cannot
         * land here.
         */
        private void setPublication(PreflightPublication publication)
        {

            if (_publication != null)
            {
                _publication.getLogoChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;

            _publication.getLogoChangedSignal().add(_logoChangedHandler);

            logoView.setImageResource(R.drawable.preflight_placeholder);
            if (_publication.getLogoUrl() != null)
            {
                loadLogo();
            }
            else
            {
                Glide.clear(logoView);
            }
        }

        /**
         * Skipped when the activity is destroyed, so no load is started for it. Otherwise the URL
         * and edge-auth token are read from the current publication at call time.
         */
        private void loadLogo()
        {
            if (!_context.isDestroyed())
            {
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken())
                        .build();

                // Loads with the auth header, scales to fit, fades in over the placeholder, and
                // caches the downloaded source data on disk.
                Glide
                    .with(_context)
                    .load(new GlideUrl(_publication.getLogoUrl(), headers))
                    .fitCenter()
                    .animate(R.anim.abc_fade_in)
                    .placeholder(R.drawable.preflight_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(logoView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;

        // Types 2 and 3 share one error layout and differ only in the text set at bind time. Any
        // other type is logged and yields no holder.
        switch(viewType)
        {
            case 0:
                holder = new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_header, parent, false));
                break;
            case 1:
                holder = new PublicationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_card, parent, false));
                break;
            case 2:
            case 3:
                holder = new ErrorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_error, parent, false));
                break;
            default:
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
                holder = null;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The item and the type both come from the same position. The casts below therefore rely
        // on getItemViewType matching the item's class.
        Object item = _items.get(position);
        switch(getItemViewType(position))
        {
            case 0:
                AccountViewHolder accountViewHolder = (AccountViewHolder)holder;
                MasterAccount account = (MasterAccount)item;
                accountViewHolder.accountView.setText(account.getTitle());
                break;
            case 1:
                PublicationViewHolder publicationViewHolder = (PublicationViewHolder)holder;
                final PreflightPublication publication = (PreflightPublication)item;
                publicationViewHolder.nameView.setText(publication.getTitle());
                // The listener is replaced on every bind, so a recycled card always acts on the
                // publication it was last bound to.
                publicationViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        MainApplication.setPublication(publication.getEdsPublication());
                        // The device orientation is read here and again for navigation, so both
                        // reflect the orientation at tap time.
                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        _entitlementService.setProjectId(publication.getId());

                        PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
                    }
                });
                // Registering the signal handler here, before refreshLogo below, means a logo
                // change raised by that refresh reaches this holder.
                publicationViewHolder.setPublication(publication);

                // Only publications not marked recent ask for a logo refresh; recent ones use the
                // URL they already hold.
                if (!publication.isRecent())
                {
                    publication.refreshLogo();
                }
                break;
            case 2:
                ErrorViewHolder accountErrorViewHolder = (ErrorViewHolder)holder;
                accountErrorViewHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            case 3:
                ErrorViewHolder errorViewHolder = (ErrorViewHolder)holder;
                errorViewHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
        }

    }

    @Override
    public int getItemCount()
    {
        return _items.size();
    }

    /**
     * For example, a PreflightPublication at a given position gives 1, and a NoAccountsError gives
     * 2. An object of any other class is logged and falls back to 0, the account-header type.
     */
    @Override
    public int getItemViewType(int position)
    {
        int viewType = 0;

        Object item = _items.get(position);

        if (item instanceof MasterAccount)
        {
            viewType = 0;
        }
        else if (item instanceof PreflightPublication)
        {
            viewType = 1;
        }
        else if (item instanceof NoAccountsError)
        {
            viewType = 2;
        }
        else if (item instanceof NoProjectsError)
        {
            viewType = 3;
        }
        else
        {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
        }


        return viewType;
    }

    /**
     * Marker classes with no state: only their type matters, placing a "no projects" or "no
     * accounts" error row in the list.
     */
    static class NoProjectsError
    {
    }

    static class NoAccountsError
    {
    }
}
