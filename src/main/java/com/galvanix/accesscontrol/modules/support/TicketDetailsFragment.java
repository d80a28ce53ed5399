/*
 * Shows one support ticket in a full-screen dialog and lets the user post a reply together with a
 * new ticket state. Ticket data lives in a view model shared with the host activity. onCreate
 * registers observers on four of its event streams: init fills the header, ticket details fill the
 * history, the attachment button and the state dropdown, a state change restyles the dropdown and
 * toggles the reply button, and a posted reply clears the input and reloads. onCreateView binds
 * the views and starts the first details request. bindState is shared by three of those observers
 * to color the state box and lock the reply field for closed tickets.
 */
package com.galvanix.accesscontrol.modules.support;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialog;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialogButton;
import com.galvanix.accesscontrol.lib.ui.dialog.ProgressDialog;
import com.galvanix.accesscontrol.modules.support.adapters.SupportHistoryAdapter;
import com.galvanix.accesscontrol.modules.support.model.SupportTicketDetails;
import com.galvanix.accesscontrol.modules.support.model.TicketDetailViewModel;
import com.galvanix.accesscontrol.modules.support.repository.TicketRepository;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.DownloadHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.UIHelper;
import com.galvanix.openitemsdk.helpers.communication.SupportTicket;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment keeps no ticket data of its own: the ticket, its details and the loaded and pending
 * states are all read from mViewModel, which is scoped to the activity and so outlives this dialog
 * being recreated.
 */
@SuppressWarnings("unused")
public class TicketDetailsFragment extends DialogFragment {
    /**
     * Argument key holding the ticket GUID; onCreate passes its value to mViewModel.init.
     */
    public static final String EXTRA_SUPPORT_TICKET_GUID = "EXTRA_SUPPORT_TICKET_GUID";
    @BindView(R.id.anchor)
    CoordinatorLayout lAnchor;
    @BindView(R.id.pbTicketDetails)
    ProgressBar pbTicketDetails;
    @BindView(R.id.swipe_refresh_container)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.content)
    NestedScrollView mContent;
    @BindView(R.id.tvPageHeading)
    TextView tvPageHeading;
    @BindView(R.id.tvDescription)
    TextView tvDescription;
    @BindView(R.id.tvQueryType)
    TextView tvQueryType;
    @BindView(R.id.tvCreationDate)
    TextView tvCreationDate;
    @BindView(R.id.tvContactName)
    TextView tvContactName;
    @BindView(R.id.tvTicketReply)
    TextView tvTicketReply;
    @BindView(R.id.tvDetailsError)
    TextView tvDetailsError;
    @BindView(R.id.ivAttachment)
    ImageView ivAttachment;
    @BindView(R.id.ivThumbnail)
    CircleImageView ivThumbnail;
    @BindView(R.id.etReply)
    EditText etReply;
    /**
     * Used as a state picker rather than a text field; onCreateView sets its input type to
     * TYPE_NULL so no keyboard opens.
     */
    @BindView(R.id.sStatusTypeSpinner)
    AutoCompleteTextView sStatusTypeSpinner;
    @BindView(R.id.btnViewTicket)
    MaterialButton btnViewTicket;
    @BindView(R.id.itStatusType)
    TextInputLayout itStatusType;
    @BindView(R.id.lTicketComments)
    LinearLayout lTicketComments;
    @BindView(R.id.lAttachment)
    ConstraintLayout lAttachment;
    @BindView(R.id.rvTicketHistory)
    RecyclerView rvTicketHistory;
    /**
     * bindState shows this bar instead of bReplyBar when a non-supervisor views a ticket whose
     * loaded state is Closed.
     */
    @BindView(R.id.bInfoBar)
    LinearLayout bInfoBar;
    @BindView(R.id.bReplyBar)
    LinearLayout bReplyBar;
    @BindView(R.id.btnReply)
    MaterialButton btnReply;
    public static final String TAG = "TicketDetailsFragment";
    /**
     * Saved-state key, separate from the argument key, read back in onCreateView to re-init the
     * view model after recreation.
     */
    private static final String TICKET_GUID = "TicketGUID";
    private ProgressDialog mOnPostReplyDialog;
    /**
     * Shown by onSave just before a reply is posted and dismissed by the post-reply observer,
     * whether the post failed or succeeded.
     */
    private ProgressDialog mOnSave;
    private ProgressDialog mOnRefreshTicketDialog;

    private TicketDetailViewModel mViewModel;

    public TicketDetailsFragment() {
        // Required empty public constructor
    }

    @OnClick(R.id.btnBack)
    public void onBack() {
        // Closes directly, without the unsaved-change prompt that the system back key gets through
        // onCreateDialog.
        dismiss();
    }

    @OnClick(R.id.btnReply)
    public void onReply() {
        // An empty reply only flags the field. A non-empty reply is posted only when a ticket with
        // a GUID is loaded, and onSave then also needs a non-empty pending state in
        // mTicketChangedState; without one, nothing is posted and no error is shown.
        if (!StringHelper.isNullOrEmpty(etReply.getText().toString())) {
            if (mViewModel.mSupportTicket != null && !StringHelper.isNullOrEmpty(mViewModel.mSupportTicket.getTicketGUID())) {
                onSave(mViewModel.mTicketChangedState);
            }
        } else {
            etReply.setError("Required");
        }
    }
    @OnClick(R.id.btnViewAsPDF)
    public void onReportClicked() {

        // Builds the report path for this ticket and URL-encodes the whole of it, query included,
        // so it can travel inside the target parameter of the PDF viewer URL. For GUID ABC, "/"
        // becomes %2F, "?" %3F, "&" %26, and the already-encoded %20 becomes %2520. Any exception
        // while building the URL or starting the download ends the click with no message.
        if(!UIHelper.isFinishingOrNull(getActivity())) {
            if (mViewModel != null &&  !StringHelper.isNullOrEmpty(mViewModel.mSupportTicket.getTicketGUID())) {
                try {
                    final String reportPath = MessageFormat.format("/supporttickets/report/{0}?ExportToPDF=true&DocumentId=Support%20Ticket", mViewModel.mSupportTicket.getTicketGUID());
                    final String encodedReportPath = URLEncoder.encode(reportPath, StandardCharsets.UTF_8.toString());

                    //open pdf view
                    String url = MessageFormat.format("{0}PDF/Index?target={1}", AppData.getInstance().getBaseUrl(), encodedReportPath);
                    Log.d(TAG, "Report: Download Report: " + url);
                    // Appends the current time in milliseconds straight after the GUID with no
                    // separator, so repeated downloads get distinct names, e.g.
                    // supportticket_ABC123.pdf.
                    String targetFileName = "supportticket_" + mViewModel.mSupportTicket.getTicketGUID() + System.currentTimeMillis() + ".pdf";
                    DownloadHelper.downloadFileFromURL(getActivity(), url, targetFileName);
                } catch (Exception ignored) {

                }
            }
        }

    }
    /**
     * Posts the reply with the ticket GUID, a value the loaded details derive from
     * mTicketChangedState, the target state passed in, and the reply text. From onReply the target
     * is mTicketChangedState; from the back prompt it is the dropdown text. The result comes back
     * through the onPostReply observer.
     */
    private void onSave(String ticketChangedState) {
        if (!StringHelper.isNullOrEmpty(ticketChangedState) && !StringHelper.isNullOrEmpty(etReply.getText().toString())) {
            if (mOnSave != null) {
                mOnSave.show();
            }
            mViewModel.postReply(mViewModel.mSupportTicket.getTicketGUID(),
                    mViewModel.mTicketDetails.getState(mViewModel.mTicketChangedState),
                    ticketChangedState,
                    etReply.getText().toString());
        } else if (StringHelper.isNullOrEmpty(etReply.getText().toString())) {
            etReply.setError("Required");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is built; onCreateDialog passes getTheme() to the Dialog so
        // this full-screen style applies.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        mViewModel = ViewModelProviders.of(requireActivity()).get(TicketDetailViewModel.class);

        // On a fresh open the GUID arrives as an argument. After recreation, onCreateView also
        // re-inits from the saved GUID.
        if (getArguments() != null) {
            String ticketGUID = getArguments().getString(EXTRA_SUPPORT_TICKET_GUID);
            mViewModel.init(ticketGUID);

        }
        // The progress dialog is dismissed before the handled check, so it closes even for an
        // event that was already processed. A non-empty string is an error message and goes to a
        // snackbar. Otherwise the post counts as a success: the input is cleared and details are
        // requested again, which the onTicketDetails observer then renders.
        mViewModel.onPostReply().observe(this, event -> {
            if (mOnSave != null)
                mOnSave.dismiss();

            if (!event.isHandled()) {
                String error = event.getEvent();
                if (!StringHelper.isNullOrEmpty(error) && lAnchor != null) {
                    SnackbarHelper.showExceptionSnackbar(lAnchor, error);
                } else {
                    etReply.setText("");
                    if (mViewModel != null && mViewModel.mSupportTicket != null) {
                        mViewModel.requestTicketDetails(mViewModel.mSupportTicket.getTicketGUID());
                    }
                }
            }
        });

        // Fills the header fields from the ticket emitted by init. Events already marked handled
        // are skipped.
        mViewModel.onInit().observe(this, event -> {
            if (event != null && !event.isHandled()) {
                SupportTicket response = event.getEvent();
                if (response != null) {
                    // The heading shows the raw query type, e.g. "#T1 - Hardware", while
                    // tvQueryType below shows the name looked up in the view model's realm.
                    tvPageHeading.setText(String.format("#%s - %s", response.getTicketGUID(), response.getQueryType()));
                    tvDescription.setText(response.getDescription());
                    String queryType = LookupItemRepository.LookUpSupportTypeName(mViewModel.mRealm, response.getQueryType());
                    tvQueryType.setText(queryType);
                    if (response.getCreationDate() != null) {
                        tvCreationDate.setText(DateHelper.getISODateOnlyFormatted(response.getCreationDate()));
                    } else {
                        tvCreationDate.setVisibility(View.GONE);
                    }
                    // The contact line appears only for a supervisor viewing someone else's
                    // ticket. That means both names are non-empty and differ, ignoring case,
                    // whitespace and encoding.
                    if (AppData.getInstance().getIsSupervisor() && !StringHelper.isNullOrEmpty(response.getContactName()) && !StringHelper.isNullOrEmpty(AppData.getInstance().getMemberName()) && !StringHelper.isEqualsIgnoreCaseAndWhiteSpaceAndEncoding(response.getContactName(), AppData.getInstance().getMemberName())) {

                        tvContactName.setVisibility(View.VISIBLE);
                        tvContactName.setText(String.format("#%s - %s", response.getCustomerID(), response.getContactName()));

                    } else {
                        tvContactName.setVisibility(View.GONE);
                    }
                    // The photo GUID is checked against both null and the literal text "null";
                    // either one hides the whole attachment block.
                    if(response.getPhotoGUID() != null && !response.getPhotoGUID().equals("null")) {

                        final String path = String.format("%s?DrawImageType=Photo&PhotoGuid=%s", APIHelper.getBaseUrlWithPathString("/Data/Image.ashx"), response.getPhotoGUID());
                        Glide.with(getActivity())
                                .load(path)
                                .placeholder(R.drawable.supporttickets)
                                .into(ivAttachment);
                    } else  {
                        ivAttachment.setVisibility(View.GONE);
                        lAttachment.setVisibility(View.GONE);
                    }
                    // With no reply text, the comments section is still shown when history entries
                    // exist, holding an empty reply. Whether history exists here depends on
                    // whether the details observer has already stored mTicketDetails.
                    if(StringHelper.isNullOrEmpty(response.getReply()))
                    {
                        if (mViewModel != null && mViewModel.mTicketDetails != null && mViewModel.mTicketDetails.SupportTicketHistory != null && mViewModel.mTicketDetails.SupportTicketHistory.size() > 0) {
                            tvTicketReply.setText(response.getReply());
                            lTicketComments.setVisibility(View.VISIBLE);
                        }else{
                            lTicketComments.setVisibility(View.GONE);
                        }

                    }
                    else{
                        tvTicketReply.setText(response.getReply());
                        lTicketComments.setVisibility(View.VISIBLE);
                    }
                    // The thumbnail file name is the query type with its spaces removed, e.g.
                    // "Access Card" gives AccessCard.png.
                    String path = "https://cdn.tickets.example/content/Images/supporttickettypes/" + getThumbnail(response.getQueryType());
                    Glide.with(requireContext())
                            .load(path)
                            .placeholder(R.drawable.supporttickets)
                            .into(ivThumbnail);


                    // Passing false to setText fills the box without filtering or popping up the
                    // dropdown list; bindState then colors it for the loaded state.
                    if (sStatusTypeSpinner != null) {

                        sStatusTypeSpinner.setText(mViewModel.mSupportTicket.getState(), false);
                        bindState(mViewModel.mSupportTicket.getStateId());

                    }

                }
            }
        });
        // Maps the picked state name to its enum ordinal and compares it with the loaded state id.
        // The reply button is enabled only when the two differ, so a reply always carries a state
        // change. For example, with Investigating loaded, picking Resolved enables it and picking
        // Investigating again disables it.
        mViewModel.onStateChange().observe(this, event -> {
            if (event != null && !event.isHandled()) {
                String state = event.getEvent();
                if(!StringHelper.isNullOrEmpty(state)) {
                    int stateId = TicketRepository.getStateType(state).ordinal();
                    bindState(stateId);
                   if(stateId != mViewModel.mTicketStateId)
                   {
                       btnReply.setEnabled(true);
                       btnReply.setIconTintResource(R.color.white);
                       btnReply.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                   }
                    else{
                       btnReply.setEnabled(false);
                       btnReply.setIconTintResource(R.color.colorLightGrey);
                       btnReply.setBackgroundColor(getResources().getColor(R.color.colorPrimaryGrey));
                   }

                }

            }
        });

        // The pair carries an error first and the details second. The progress bar and the refresh
        // indicator are cleared in both cases.
        mViewModel.onTicketDetails().observe(this, event -> {
            if (event != null && !event.isHandled()) {

                Pair<Throwable, SupportTicketDetails> data = event.getEvent();

                if (data != null) {
                    SupportTicketDetails result = data.second;
                    pbTicketDetails.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    // An error wins even when details are also present; the content stays hidden
                    // and only the error text and a snackbar show.
                    if (data.first != null) {
                        tvDetailsError.setVisibility(View.VISIBLE);
                        if (lAnchor != null) {
                            String message = !StringHelper.isNullOrEmpty(data.first.getMessage()) ? data.first.getMessage() : "";
                            SnackbarHelper.showExceptionSnackbar(lAnchor, message);
                        }
                    } else if (result != null) {
                        mContent.setVisibility(View.VISIBLE);
                        bReplyBar.setVisibility(View.VISIBLE);

                        // Stored on the view model so that onSave and the init observer can read
                        // the loaded details.
                        mViewModel.mTicketDetails = result;

                        // A history list replaces the single reply text view.
                        if (result.SupportTicketHistory != null) {
                            tvTicketReply.setVisibility(View.GONE);
                            rvTicketHistory.setVisibility(View.VISIBLE);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
                            rvTicketHistory.setLayoutManager(layoutManager);
                            rvTicketHistory.setAdapter(new SupportHistoryAdapter(result.SupportTicketHistory));
                        }
                        // The click handler captures this result, so it downloads the FileURL from
                        // this particular load.
                        if (!StringHelper.isNullOrEmpty(result.FileURL)) {
                            btnViewTicket.setVisibility(View.VISIBLE);
                            btnViewTicket.setOnClickListener((view) -> {
                                String targetFileName = "supportticket_" + mViewModel.mSupportTicket.getTicketGUID() + System.currentTimeMillis() + ".pdf";
                                DownloadHelper.downloadFileFromURL(getActivity(), result.FileURL, targetFileName);
                            });
                        } else {
                            btnViewTicket.setVisibility(View.GONE);
                        }
                        // Decides which states the dropdown offers, based on role and the loaded
                        // state.
                        if (result.SupportTicketStates != null) {
                            ArrayAdapter<String> adapter = null;


                            List<String> myStates = new ArrayList<>();

                            // A non-supervisor viewing their own ticket gets a single option.
                            // Logged, Investigating, Reopened or Escalated offer only Resolved,
                            // and Resolved offers only Reopened. Any other state creates no
                            // adapter, so the dropdown is left as it was. Supervisors, and anyone
                            // viewing another contact's ticket, get every state from the details.
                            if (!AppData.getInstance().getIsSupervisor() && mViewModel.mSupportTicket.getContactGuid().equals(AppData.getInstance().getContactGUID())) {
                                if (!AppData.getInstance().getIsSupervisor() && (mViewModel.mSupportTicket.getStateId() == TicketState.Logged.getTicketId() || mViewModel.mSupportTicket.getStateId() == TicketState.Investigating.getTicketId() || mViewModel.mSupportTicket.getStateId() == TicketState.Reopened.getTicketId() || mViewModel.mSupportTicket.getStateId() == TicketState.Escalated.getTicketId())) {
                                    //Cx is logged, investigating, reopened or escalated
                                    myStates.add(TicketState.Resolved.getTicketState());
                                    adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_dropdown_item, myStates);
                                } else if (!AppData.getInstance().getIsSupervisor() && (mViewModel.mSupportTicket.getStateId() == TicketState.Resolved.getTicketId())) {
                                    //Cx can reopen ticket
                                    myStates.add(TicketState.Reopened.getTicketState());
                                    adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_dropdown_item, myStates);
                                }
                            } else {
                                adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_dropdown_item, data.second.getStates());
                            }

                            if (adapter != null) {
                                itStatusType.setVisibility(View.VISIBLE);
                                sStatusTypeSpinner.setAdapter(adapter);
                                sStatusTypeSpinner.setText(mViewModel.mSupportTicket.getState(), false);
                                bindState(mViewModel.mSupportTicket.getStateId());
                                // Hands the picked state name to the view model.
                                sStatusTypeSpinner.setOnItemClickListener((adapterView, view, i, l) -> {
                                    mViewModel.onStateChange((String) adapterView.getAdapter().getItem(i));
                                });
                            }
                        }
                    }


                }

            }
        });
    }

    /**
     * First resets the reply field to its empty, editable default look. When stateId is the loaded
     * state, the box takes the server's hex color with "#" prefixed (e.g. FF8800 becomes #FF8800).
     * For a non-supervisor on a Closed ticket it also swaps the reply bar for the info bar and
     * disables the dropdown, then returns. A color that fails to parse is logged and falls through
     * to the fixed palette below.
     */
    private void bindState(int stateId) {
        // Any typed reply is wiped here, so picking a state in the dropdown clears the input.
        etReply.setText("");
        etReply.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        etReply.setEnabled(true);
        // setBackgroundTintList exists only from API 21, hence the version guard here and again in
        // the Closed branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etReply.setBackgroundTintList(null);


        }
        etReply.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.material_edittext_rounded));

        if (mViewModel != null && stateId == mViewModel.mTicketStateId) {
            try {

                final int color = Color.parseColor("#" + mViewModel.mSupportTicket.getStateColor());
                itStatusType.setBoxBackgroundColor(color);
                itStatusType.setEndIconTintList(ContextCompat.getColorStateList(requireContext(), R.color.colorAccentWhite));
                if(stateId == TicketState.Closed.ordinal() && !AppData.getInstance().getIsSupervisor())
                {
                   bReplyBar.setVisibility(View.GONE);
                   bInfoBar.setVisibility(View.VISIBLE);
                   itStatusType.setEnabled(false);
                }
                return;
            } catch (Exception ex) {
                Log.d(TAG, "" + ex);
            }
        }
        // Fixed colors per state type. A state type with no case leaves the box colors as they
        // were.
        switch (TicketRepository.getStateType(stateId)) {
            case Investigating:
                itStatusType.setBoxBackgroundColor(getResources().getColor(R.color.colorPrimary));
                itStatusType.setEndIconTintList(ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDark));
                break;
            case Resolved:
                itStatusType.setBoxBackgroundColor(getResources().getColor(R.color.colorPrimaryGreen));
                itStatusType.setEndIconTintList(ContextCompat.getColorStateList(requireContext(), R.color.colorDarkGreen));
                break;
            case Logged:
            case Reopened:
                itStatusType.setBoxBackgroundColor(getResources().getColor(R.color.grey));
                itStatusType.setEndIconTintList(ContextCompat.getColorStateList(requireContext(), R.color.darkgrey));
                break;
            case Closed:
                itStatusType.setBoxBackgroundColor(getResources().getColor(R.color.colorPrimaryRed));
                itStatusType.setEndIconTintList(ContextCompat.getColorStateList(requireContext(), R.color.colorDarkRed));
                // This lock only runs when stateId is the loaded state, which reaches this point
                // only after the server color failed to parse.
                if (mViewModel != null && mViewModel.mTicketStateId == stateId) {
                    btnReply.setEnabled(false);
                    btnReply.setIconTintResource(R.color.colorLightGrey);
                    btnReply.setBackgroundColor(getResources().getColor(R.color.colorPrimaryGrey));
                    etReply.setText("");
                    etReply.setTextColor(getResources().getColor(R.color.white));
                    etReply.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        etReply.setBackgroundTintList(AppCompatResources.getColorStateList(requireContext(), R.color.colorLightGrey));
                    }

                }
                break;
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the GUID is saved; onCreateView passes it back to mViewModel.init after recreation.
        if (mViewModel.mSupportTicket != null) {
            outState.putString(TICKET_GUID, mViewModel.mSupportTicket.getTicketGUID());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroy.
     */
    private Unbinder _unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Views must be bound before anything below touches them, including the refresh listener
        // and the initial load.
        View view = inflater.inflate(R.layout.support_detail_ticket, container, false);
        _unbinder = ButterKnife.bind(this, view);

        if (mViewModel != null) {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(TICKET_GUID)) {
                   mViewModel.init(savedInstanceState.getString(TICKET_GUID));
                }
            }
        }
        // Built here because they need the activity as context.
        mOnPostReplyDialog = new ProgressDialog(getActivity());
        mOnPostReplyDialog.setTitle("Posting Reply....");
        mOnSave = new ProgressDialog(getActivity());
        mOnSave.setTitle("Saving");
        mOnSave.setMessage("Updating Support Ticket...");

        mOnRefreshTicketDialog = new ProgressDialog(getActivity());
        mOnRefreshTicketDialog.setTitle("Updating Support Ticket");
sStatusTypeSpinner.setInputType(InputType.TYPE_NULL);
        // A pull to refresh hides the content and reply bar, shows the progress bar and requests
        // the details again. The onTicketDetails observer restores the view and stops the refresh
        // indicator.
        swipeContainer.setOnRefreshListener(() -> {
            if (mViewModel.mSupportTicket != null) {
                mContent.setVisibility(View.GONE);
                pbTicketDetails.setVisibility(View.VISIBLE);
                bReplyBar.setVisibility(View.GONE);
                tvDetailsError.setVisibility(View.GONE);
                mViewModel.requestTicketDetails(mViewModel.mSupportTicket.getTicketGUID());
            }
        });
        // Starts the first load, the same way as a refresh. It is skipped when no ticket is loaded
        // in the view model.
        if (mViewModel.mSupportTicket != null) {
            mContent.setVisibility(View.GONE);
            pbTicketDetails.setVisibility(View.VISIBLE);
            bReplyBar.setVisibility(View.GONE);
            tvDetailsError.setVisibility(View.GONE);
            mViewModel.requestTicketDetails(mViewModel.mSupportTicket.getTicketGUID());
        }

        return view;
    }

    private static String getThumbnail(String title) {
        // Spaces are removed with no other changes, so the query type must be non-null.
        return title.replace(" ", "") + ".png";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are unbound in onDestroy rather than onDestroyView, so they stay bound for the
        // whole life of the fragment.
        if (_unbinder != null) {
            _unbinder.unbind();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back only prompts when the pending state differs from the loaded one; otherwise it
        // closes the dialog as usual.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // An empty loaded state skips the prompt and always closes normally.
                if (mViewModel != null && !StringHelper.isNullOrEmpty(mViewModel.mTicketState) && !mViewModel.mTicketState.equals(mViewModel.mTicketChangedState)) {

                    //Show dialog to discard or save before closing
                    new ActionDialog.Builder(getActivity())
                            .setTitle("Modified")
                            .setMessage("There are unsaved changes to the ticket. Did you want to save?")
                            .setPrimaryAction(new ActionDialogButton<>("Save", (fragment, view) -> {

                                // The prompt is closed and the dropdown text is posted as the
                                // target state, while the ticket dialog itself stays open.
                                fragment.dismiss();

                                onSave(sStatusTypeSpinner.getText().toString());
                            }))
                            .setSecondaryAction(new ActionDialogButton<>("Dismiss", (fragment, view) -> {
                                //Dismiss changes
                                mViewModel.mTicketChangedState = mViewModel.mTicketState; // Reset back to original state
                                // Closes the prompt and then the ticket dialog itself.
                                fragment.dismiss();
                                TicketDetailsFragment.this.dismiss();
                            })).create().show();

                } else {
                    super.onBackPressed();
                }

            }
        };
    }
}
