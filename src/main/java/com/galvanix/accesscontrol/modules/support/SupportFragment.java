/*
 * Runs the support screen: a searchable list of support tickets, a bottom sheet of support
 * contacts, a disclaimer and an optional manual download. onCreate gets a fragment-scoped
 * SupportViewModel and two activity-scoped models, then observes ticket responses, filter changes
 * and route events. onCreateView binds the views with ButterKnife and wires the list, search and
 * contact handlers. onResume, pull-to-refresh and the refresh button all request tickets; the
 * response observer stops the spinner, shows any error and fills in contacts, disclaimer and
 * manual link. Ticket taps, and routes tagged "SupportTicket", open TicketDetailsFragment for one
 * ticket id.
 */
package com.galvanix.accesscontrol.modules.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.ui.SearchBoxWidget;
import com.galvanix.accesscontrol.models.RouterViewModel;
import com.galvanix.accesscontrol.modules.ModuleFragment;
import com.galvanix.accesscontrol.modules.support.adapters.SupportContactAdapter;
import com.galvanix.accesscontrol.modules.support.adapters.SupportTicketAdapter;
import com.galvanix.accesscontrol.modules.support.model.RequestTicketResponse;
import com.galvanix.accesscontrol.modules.support.model.SupportViewModel;
import com.galvanix.accesscontrol.modules.support.model.TicketDetailViewModel;
import com.galvanix.accesscontrol.modules.support.utils.RecyclerTouchListener;
import com.galvanix.accesscontrol.utils.DeepRoute;
import com.galvanix.openitemsdk.config.AppPreferences;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.DownloadHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;
import com.wyobi.openitemcore.lib.utils.UIHelper;

import java.util.List;
import java.util.Objects;

/**
 * A fragment representing a list of Items.
 */
public class SupportFragment extends ModuleFragment {

    static final String TAG = "SupportFragment";

    /**
     * Root of the inflated layout; the response observer finds the bottom sheet through it, so it
     * is only usable after onCreateView has run.
     */
    View _view;
    /**
     * Stays null until a response with contacts arrives, which is why performExpandCollapse and
     * onCreateView check it before use.
     */
    private BottomSheetBehavior<View> mBottomSheetBehavior;

    Unbinder _unbinder;
    @BindView(R.id.et_search_tickets)
    SearchBoxWidget etSearchBox;
    @BindView(R.id.tvDisclaimer)
    TextView tvDisclaimer;
    @BindView(R.id.rvContacts)
    RecyclerView rvContacts;

    @BindView(R.id.recycler_tickets)
    RecyclerView mRecyclerTickets;
    @BindView(R.id.swipe_refresh_container)
    SwipeRefreshLayout lRefreshTickets;
    @BindView(R.id.floating_action_button)
    FloatingActionButton fab;

    @BindView(R.id.btnExpand)
    MaterialButton btnExpand;
    @BindView(R.id.lFooter)
    ConstraintLayout lFooter;
    @BindView(R.id.tvNetworkErrorContacts)
    TextView tvNetworkErrorContacts;
    @BindView(R.id.lContacts)
    LinearLayout lContacts;
    @BindView(R.id.lContactError)
    LinearLayout lContactError;
    @BindView(R.id.lDivider)
    LinearLayout lDivider;
    @BindView(R.id.lAnchor)
    CoordinatorLayout lAnchor;
    @BindView(R.id.btnManual)
    Button btnManual;
    @BindView(R.id.scrollView)
    ScrollView scrollView;

    /**
     * mViewModel belongs to this fragment, while the detail and router models are scoped to the
     * activity and so are shared with other fragments of it.
     */
    TicketDetailViewModel mDetailsModel;
    RouterViewModel mNotificationModel;
    SupportViewModel mViewModel;
    /**
     * Created in onCreate, so the same adapter instance outlives view recreation and is reattached
     * in each onCreateView.
     */
    SupportTicketAdapter mTicketAdapter;

    /**
     * Wired to the floating action button. It shows AddTicketFragment as a dialog; without a
     * FragmentManager it logs to Crashlytics instead, and any exception is recorded rather than
     * rethrown.
     */
    @OnClick(R.id.floating_action_button)
    void onAddSupportClick() {
        try {

            FragmentManager fm = UIHelper.getSupportFragmentManager(getActivity());

            if(fm!= null){
                AddTicketFragment dialogFragment = new AddTicketFragment();
                dialogFragment.show(fm.beginTransaction(), "AddTicketFragment");
            }else{
                Crashlytics.getInstance().log("Show AddTicketFragment...");
                Crashlytics.getInstance().recordException(new Exception("Show AddTicketFragment: Fragment Manager nullPointerException"));
            }
        } catch (Exception errEx) {
            Crashlytics.getInstance().recordException(errEx);
        }
    }

    @OnClick(R.id.btnRefresh)
    public void btnRefresh() {
        // Spinner is turned on here and turned off by the onRequestTickets observer when the
        // response event arrives.
        mViewModel.RequestSupportTickets();
        lRefreshTickets.setRefreshing(true);
    }

    /**
     * Only ever makes the button visible, and only when a manual URL is stored; otherwise the
     * button keeps its layout visibility.
     */
    private void hideShowManualDownload() {
        if (!StringHelper.isNullOrEmpty(mViewModel.mManual)) {
            btnManual.setVisibility(View.VISIBLE);
            btnManual.setOnClickListener(view -> {
                // The permission helper both checks and requests storage permission; its result
                // decides only the log line, and the download call below runs in either case.
                if (PermissionHelper.isPermissionGrantedAndRequest(getContext(), this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d(TAG, "Permissions Granted");
                }
                // The target file name is taken from the manual URL itself by DownloadHelper.
                downloadFileFromURL(getContext(), mViewModel.mManual, DownloadHelper.getFileNameFromURL(mViewModel.mManual));
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(SupportViewModel.class);
        mDetailsModel = ViewModelProviders.of(requireActivity()).get(TicketDetailViewModel.class);
        mNotificationModel = ViewModelProviders.of(requireActivity()).get(RouterViewModel.class);
        mTicketAdapter = new SupportTicketAdapter(mViewModel.getSupportTickets());

        // Response handler. Events already reported as handled are skipped; pair.first carries an
        // error and pair.second a response, and both are processed when both are set.
        mViewModel.onRequestTickets().observe(this, event -> {
            if (event != null && !event.isHandled()) {
                if (lRefreshTickets != null) lRefreshTickets.setRefreshing(false);
                Pair<Throwable, RequestTicketResponse> pair = event.getEvent();
                if (pair != null) {
                    if (pair.first != null && lAnchor != null) {
                        String errorStr = pair.first.getMessage();
                        if (!StringHelper.isNullOrEmpty(errorStr)) {
                            // Errors with a null or empty message show no snackbar.
                            SnackbarHelper.showSnackbar(lAnchor, errorStr, Snackbar.LENGTH_SHORT);
                        }
                    }

                    if (pair.second != null) {
                        // A non-null contacts list, even an empty one, replaces the error view
                        // with the list and a new adapter.
                        if (pair.second.mContacts != null) {
                            lContactError.setVisibility(View.GONE);
                            lContacts.setVisibility(View.VISIBLE);
                            rvContacts.setAdapter(new SupportContactAdapter(pair.second.mContacts));
                            // Looked up again on every response with contacts, from the current
                            // root view.
                            mBottomSheetBehavior = BottomSheetBehavior.from(_view.findViewById(R.id.bottom_sheet));
                            if (mBottomSheetBehavior != null) {
                                // Peek height is in pixels; the sheet starts collapsed and cannot
                                // be dragged, so only the footer and expand button move it.
                                mBottomSheetBehavior.setPeekHeight(100);
                                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                mBottomSheetBehavior.setDraggable(false);
                            }
                            // Set, not added: each response with contacts would otherwise add
                            // one more callback to the same sheet.
                            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                                @Override
                                public void onStateChanged(@NonNull View view, int i) {
                                    // Collapsed shows the FAB and an up chevron, expanded hides
                                    // the FAB and shows a down chevron, dragging hides the button;
                                    // other states change nothing.
                                    if (BottomSheetBehavior.STATE_COLLAPSED == i) {
                                        btnExpand.setVisibility(View.VISIBLE);
                                        fab.setVisibility(View.VISIBLE);
                                        btnExpand.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chevron_up));
                                    } else if (BottomSheetBehavior.STATE_EXPANDED == i) {
                                        fab.setVisibility(View.GONE);
                                        btnExpand.setVisibility(View.VISIBLE);
                                        btnExpand.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chevron_down));
                                    } else if (BottomSheetBehavior.STATE_DRAGGING == i) {
                                        btnExpand.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onSlide(@NonNull View view, float v) {

                                }
                            });

                            // Footer and button share the same toggle.
                            lFooter.setOnClickListener(view -> performExpandCollapse());

                            btnExpand.setOnClickListener(view -> performExpandCollapse());
                        }

                        // A null or empty disclaimer leaves the text already shown unchanged.
                        if (!StringHelper.isNullOrEmpty(pair.second.mDisclaimer)) {
                            mViewModel.mDisclaimer = pair.second.mDisclaimer;
                            tvDisclaimer.setText(pair.second.mDisclaimer);
                        }

                        if (!StringHelper.isNullOrEmpty(pair.second.mUserManualURL)) {
                            // Stored in the view model because hideShowManualDownload and its
                            // click listener read the URL from there.
                            mViewModel.mManual = pair.second.mUserManualURL;
                            hideShowManualDownload();
                        }
                    }
                }


            }
        });

        // Replaces the adapter data with the tickets matching the new filter; while the list view
        // is unbound the update is skipped and the adapter keeps its old data.
        mViewModel.onFilterChange().observe(this, filter -> {
            if (mRecyclerTickets != null)
                mTicketAdapter.updateData(mViewModel.getSupportTickets(filter));
        });


        // peek inspects the route without consuming it, so only routes whose tag equals
        // "SupportTicket" (ignoring case) are taken with getEvent.
        mNotificationModel.onRoute().observe(this, routeEvent -> {
            if (!routeEvent.isHandled()) {
                if (routeEvent.peek() != null) {
                    if (routeEvent.peek().getTag().equalsIgnoreCase("SupportTicket")) {
                        Log.d(TAG, "Support Deep Link...");
                        DeepRoute deepRoute = routeEvent.getEvent();
                        if (deepRoute != null) {
                            // The ticket id is the last path segment of the "url" detail:
                            // "a/b/123" gives "123", and since split drops trailing empty strings
                            // "a/123/" also gives "123". A missing "url" throws
                            // NullPointerException.
                            String[] paths = Objects.requireNonNull(deepRoute.getDetails().get("url")).split("/");
                            onDetails(paths[paths.length - 1]);
                        }
                    }
                }
            }

        });
    }

    /**
     * Toggles the sheet: collapsed goes to expanded, and expanded or half-expanded goes back to
     * collapsed with the 100 px peek; dragging or settling states are left alone. The keyboard is
     * hidden first.
     */
    private void performExpandCollapse() {
        hideKeyboard();
        if (mBottomSheetBehavior != null && btnExpand != null && fab != null) {
            if (BottomSheetBehavior.STATE_COLLAPSED == mBottomSheetBehavior.getState()) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                btnExpand.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chevron_down));
                fab.setVisibility(View.GONE);
            } else if (BottomSheetBehavior.STATE_EXPANDED == mBottomSheetBehavior.getState() || BottomSheetBehavior.STATE_HALF_EXPANDED == mBottomSheetBehavior.getState()) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                mBottomSheetBehavior.setPeekHeight(100);
                btnExpand.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chevron_up));
                fab.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void downloadFileFromURL(Context context, String url, String fileName) {
        // start a PDFDownloadTask for the given URL and target file name
        new DownloadHelper.PDFDownloadTask(context).execute(url, fileName);
    }

    /**
     * Each time the fragment resumes a new request is made; its result arrives through the
     * onRequestTickets observer.
     */
    @Override
    public void onResume() {
        super.onResume();
        mViewModel.RequestSupportTickets();
    }

    /**
     * Opens ticket details as a dialog, passing the id in the argument bundle under
     * "EXTRA_SUPPORT_TICKET_GUID". requireActivity throws if the fragment is not attached.
     */
    private void onDetails(String id) {
        TicketDetailsFragment dialogFragment = new TicketDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_SUPPORT_TICKET_GUID", id);
        dialogFragment.setArguments(bundle);

        FragmentManager fm = requireActivity().getSupportFragmentManager();

        if (fm != null) {
            dialogFragment.show(fm.beginTransaction(), "SupportFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, as onCreateView requires; the container attaches it.
        _view = inflater.inflate(R.layout.support, container, false);
        if (_view != null) {
            // Binding must come before any @BindView field is used below.
            _unbinder = ButterKnife.bind(this, _view);
            mRecyclerTickets.setHasFixedSize(true);
            // Vertical scrolling is switched off so the list scrolls with the enclosing ScrollView
            // instead of by itself.
            LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            mRecyclerTickets.setLayoutManager(layoutManager);
            mRecyclerTickets.setAdapter(mTicketAdapter);
            // Tap and long press both open details; the position is checked against the item
            // count, and a null item makes requireNonNull throw.
            mRecyclerTickets.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), mRecyclerTickets, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    if (position < mTicketAdapter.getItemCount()) {
                        String id = Objects.requireNonNull(mTicketAdapter.getItem(position)).getTicketGUID();
                        onDetails(id);
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                    if (position < mTicketAdapter.getItemCount()) {
                        String id = Objects.requireNonNull(mTicketAdapter.getItem(position)).getTicketGUID();
                        onDetails(id);
                    }
                }
            }));

            // View.setOnScrollChangeListener exists only from API 23 (M), hence the version check;
            // scrolling the page hides the keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && scrollView != null) {
                scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> hideKeyboard());
            }


            // Pull-to-refresh shows its own spinner; the response observer stops it.
            lRefreshTickets.setOnRefreshListener(() -> mViewModel.RequestSupportTickets());

            etSearchBox.setDrawableClickListener((view, target) -> {
                if (SearchBoxWidget.DrawablePosition.RIGHT == target) {
                }
            });

            etSearchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change sets the filter, and the onFilterChange observer
                    // registered in onCreate then refreshes the list.
                    mViewModel.setFilter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            etSearchBox.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                // The Next action hides the keyboard and is consumed; other actions return false
                // and get the default handling.
                if (EditorInfo.IME_ACTION_NEXT == actionId) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });


            // The contacts list likewise does not scroll; its adapter is attached later, when a
            // response with contacts arrives.
            LinearLayoutManager contactsLayoutManager = new LinearLayoutManager(requireContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            rvContacts.setLayoutManager(contactsLayoutManager);
            rvContacts.setHasFixedSize(true);

            rvContacts.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), rvContacts, new RecyclerTouchListener.ClickListener() {

                @Override
                public void onClick(View view, int position) {
                    openContact(position);
                }

                @Override
                public void onLongClick(View view, int position) {
                }

                private void openContact(int position) {
                    // The adapter is read at tap time because each response installs a new one;
                    // before the first response it is null and taps do nothing.
                    SupportContactAdapter adapter = ((SupportContactAdapter) rvContacts.getAdapter());

                    if (adapter != null && position < adapter.getItemCount()) {
                        Intent intent = getContactIntent(adapter.getItem(position).mContactNumber);
                        // A null intent, for an unknown contact type or when no mail app is found,
                        // starts nothing.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
            }));


            if (!StringHelper.isNullOrEmpty(AppPreferences.getInstance().getString("ticket_link", ""))) {
                String link = AppPreferences.getInstance().getString("ticket_link", "");
                String[] paths = link.split("/");
                Log.d(TAG, paths[paths.length - 1]);
            }


            // Runs only when an earlier response has already created the behaviour; on first
            // creation it is still null.
            if (mBottomSheetBehavior != null)
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }

        return _view;
    }

    /**
     * Uses the search box's window token. Any exception, such as a detached fragment or an unbound
     * search box, is printed rather than thrown.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(etSearchBox.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the intent for a contact string by the type SupportContactAdapter assigns it. Link
     * types open the string as a URI; telephone numbers get a "tel:" prefix unless they already
     * have one ("5551234" becomes "tel:5551234") and open the dialer without placing a call.
     */
    private Intent getContactIntent(String contact) {
        switch (SupportContactAdapter.getContactType(contact)) {
            case W8R:
            case WHATSAPP_LINK:
            case LINK:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(contact));
            case MAIL:
                String to = contact.replace("mailto://", "");
                String subject = "Support";
                Log.d(TAG, to);

                Uri uri = Uri.fromParts("mailto", to, null);
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                        uri);

                if (isMailClientPresent(requireContext(), mailIntent)) {
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    return mailIntent;
                }

                // Returned when no installed activity handles SENDTO for this mailto URI.
                return null;
            case TELEPHONE:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                if (contact.startsWith("tel:")) {
                    intent.setData(Uri.parse(contact));
                } else {
                    intent.setData(Uri.parse("tel:" + contact));
                }
                return intent;
            default:
        }


        return null;
    }

    /**
     * Returns true if at least one activity resolves the intent.
     */
    public static boolean isMailClientPresent(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // _unbinder is null when onCreateView never bound views, so the guard avoids a
        // NullPointerException.
        if (_unbinder != null) {
            _unbinder.unbind();
        }
    }
}
