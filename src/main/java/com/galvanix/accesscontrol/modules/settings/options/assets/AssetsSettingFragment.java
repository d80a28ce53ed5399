/*
 * Full-screen dialog that lists the registered assets of one major category and lets the user
 * refresh, add, open and remove them. onCreate reads the category from the arguments, gets the
 * view model and registers its LiveData observers; onCreateView finds the views and builds the two
 * progress dialogs; onResume requests the assets. Each successful result is filtered to the
 * category and installed as a new AssetAdapter. A card click or the action button opens
 * AssetSettingsDetailsFragment, whose add and remove callbacks request the list again, while a
 * long click opens a reason picker that sends a remove request. Error events dismiss the matching
 * progress dialog and show a snackbar or a dialog.
 */
package com.galvanix.accesscontrol.modules.settings.options.assets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Stream;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.ui.dialog.ProgressDialog;
import com.galvanix.accesscontrol.modules.settings.utils.VerticalSpacingDecorator;
import com.galvanix.accesscontrol.utils.ImageHelper;
import com.galvanix.openitemsdk.controls.OpenItemActionButton;
import com.galvanix.openitemsdk.controls.OpenItemActionDialog;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.AssetContract;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;

import java.util.List;

public class AssetsSettingFragment extends DialogFragment {

    public static final String TAG = "AssetsSettingFragment";

    public RecyclerView mAssetRecycler;
    TextView tvPageHeading;
    CoordinatorLayout lContainer;
    ConstraintLayout l_No_Assets;
    ConstraintLayout l_Request_Exception;
    Button btnRetry;

    Button btnCancel;
    FloatingActionButton floating_action_button;
    SwipeRefreshLayout lRefreshAssets;
    /**
     * Set in onCreate from the "majorCategory" argument; it filters results, selects delete
     * reasons and is passed to the details fragment.
     */
    private String majorCategory;
    /**
     * Display form of the category, used in the heading, in the progress dialog texts and in the
     * remove and error dialogs.
     */
    private String majorCategoryFriendlyName;
    private AssetViewModel mViewModel;
    /**
     * Reloaded each time the remove dialog opens; the Remove action maps the chosen display text
     * back to a reason code through this list.
     */
    private List<IDisplayItem> deleteReasons;
    private Unbinder unbinder;
    /**
     * Created in onCreateView. Shown when an add request starts and dismissed by the success or
     * general-exception observer.
     */
    private ProgressDialog mAddAssetRequest;
    /**
     * Shown when a remove request starts and dismissed by the success or remove-exception
     * observer.
     */
    private ProgressDialog mRemoveAssetRequest;
    /**
     * Root view kept for anchoring snackbars.
     */
    private View _view;

    /**
     * Used when the system recreates the fragment; onCreate then needs the saved arguments,
     * because requireArguments throws if none were set.
     */
    public AssetsSettingFragment() {
    }

    public AssetsSettingFragment(String majorCategory) {
        // Kept in the arguments, which the system hands back when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString("majorCategory", majorCategory);
        setArguments(args);
    }

    /**
     * Shows the empty-state layout and hides the list container while the request runs; the
     * success observer makes the container visible again. The null check covers calls made before
     * onCreate.
     */
    public void onRetry() {
        {
            if (mViewModel != null) {
                l_No_Assets.setVisibility(View.VISIBLE);
                lRefreshAssets.setVisibility(View.GONE);
                mViewModel.requestRegisteredAssets();
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog style must be set before the dialog is created, which is why it is done in
        // onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        majorCategory = requireArguments().getString("majorCategory");
        majorCategoryFriendlyName = StringHelper.camelCaseToFriendlyString(majorCategory);
        // Scoped to this fragment, so the view model and its LiveData outlive configuration
        // changes of the fragment's views.
        mViewModel = ViewModelProviders.of(this).get(AssetViewModel.class);

        // Observers owned by the fragment receive events only while it is started, which comes
        // after onCreateView has assigned the view fields used here. Events whose isHandled
        // returns true are skipped.
        mViewModel.onRequestRegisteredAssets().observe(this, event -> {
            if (event != null && !event.isHandled()) {

                // A success ends whichever request was running, so both progress dialogs and the
                // refresh spinner are cleared.
                if (mRemoveAssetRequest != null) {
                    mRemoveAssetRequest.dismiss();
                }

                if (mAddAssetRequest != null) {
                    mAddAssetRequest.dismiss();
                }

                if (lRefreshAssets != null) {
                    lRefreshAssets.setRefreshing(false);
                }

                // Keeps only assets whose category equals this fragment's category, with an exact,
                // case-sensitive match.
                List<AssetContract> assets = Stream.of(event.getEvent()).filter(asset -> asset.realmGet$MajorCategory().equals(majorCategory)).toList();
                if (assets != null) {

                    lRefreshAssets.setVisibility(View.VISIBLE);
                    // A new adapter is made for each result, and its listeners are set before
                    // setAdapter creates any holders, which the adapter requires.
                    AssetAdapter adapter = new AssetAdapter(assets, requireActivity());
                    adapter.setOnClickListener(assetContract -> {
                        if (mViewModel != null && assetContract != null) {

                            if (getChildFragmentManager() != null) {
                                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                                // Opens the details of an existing asset; adding or removing there
                                // triggers a fresh list request.
                                AssetSettingsDetailsFragment dialogFragment = new AssetSettingsDetailsFragment(assetContract, majorCategory, new AssetSettingsDetailsFragment.OnAssetDetailFragmentListener() {
                                    @Override
                                    public void onAssetRemoved() {
                                        mViewModel.requestRegisteredAssets();
                                    }

                                    @Override
                                    public void onAssetAdded() {
                                        mViewModel.requestRegisteredAssets();
                                    }
                                });
                                dialogFragment.show(ft, "Assets");
                            } else {
                                Exception ex = new Exception("Asset Settings Fragment: Fragment Manager nullPointerException");
                                Crashlytics.getInstance().recordException(ex);
                            }
                        }

                    });


                    // A long press on a card opens the remove-reason dialog for that asset.
                    adapter.setOnLongClickListener(assetContract -> {
                        if (mViewModel != null && assetContract != null) {
                            showRemoveDialog(assetContract);
                        }
                    });

                    mAssetRecycler.setAdapter(adapter);

                    // An empty filtered list shows the no-assets layout over an empty, visible
                    // recycler.
                    if (assets.size() > 0) {
                        l_No_Assets.setVisibility(View.GONE);
                    } else {
                        l_No_Assets.setVisibility(View.VISIBLE);
                    }

                    l_Request_Exception.setVisibility(View.GONE);
                    mAssetRecycler.setVisibility(View.VISIBLE);
                }
            }
        });


        // A failed list load hides the list container and shows an indefinite snackbar. The "" +
        // concatenation turns a null message into the text "null".
        mViewModel.onRequestRegisteredAssetsException().observe(this, event -> {
            if (event != null && !event.isHandled()) {
                lRefreshAssets.setVisibility(View.GONE);
                Throwable ex = event.getEvent();

                if (ex != null && _view != null) {
                    SnackbarHelper.showExceptionSnackbar(_view, "" + ex.getMessage(), Snackbar.LENGTH_INDEFINITE);
                }
            }
        });

        mViewModel.onException().observe(this, event -> {

            // Runs on every emission, before the isHandled check, so the add progress dialog
            // closes even for events that are otherwise skipped.
            if (mAddAssetRequest != null) {
                mAddAssetRequest.dismiss();
            }

            if (event != null && !event.isHandled()) {

                Throwable ex = event.getEvent();
                if (ex != null) {
                    OpenItemActionDialog dialog = new OpenItemActionDialog.Builder(getActivity())
                            .setTitle("Exception")
                            .setMessage(!StringHelper.isNullOrEmpty(ex.getMessage()) ? ex.getMessage() : "An Unknown error has occurred. Please try again later.")
                            .setPrimaryAction(new OpenItemActionButton("Ok", (fragment, view) -> fragment.dismiss()))
                            .create();

                    dialog.show();
                }
            }
        });

        // A failed remove shows fixed text naming the category; the exception's own message is not
        // shown.
        mViewModel.onRequestRemoveAssetException().observe(this, event -> {
            if (mRemoveAssetRequest != null) {
                mRemoveAssetRequest.dismiss();
            }

            if (event != null && !event.isHandled()) {
                Throwable ex = event.getEvent();
                OpenItemActionDialog dialog = new OpenItemActionDialog.Builder(getActivity())
                        .setTitle("Exception")
                        .setMessage("Unable to Remove " + majorCategoryFriendlyName + ". Please try again")
                        .setPrimaryAction(new OpenItemActionButton("Ok", (fragment, view) -> fragment.dismiss()))
                        .create();

                dialog.show();
            }
        });
    }

    private void showRemoveDialog(final AssetContract assetContract) {
        // Reasons are looked up for the current category each time the dialog opens, and only
        // their display texts go to the picker.
        deleteReasons = LookupItemRepository.LookUpAssetMajorDeleteReasons(majorCategory);
        String[] deleteReasonAsStringArray = Stream.of(deleteReasons).map(item -> item._display()).toArray(String[]::new);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, deleteReasonAsStringArray);

        // A one-element array gives the lambdas below a variable they can write to; it holds the
        // display text last picked.
        final String[] selectedReason = new String[1];
        OpenItemActionDialog deleteDialog = new OpenItemActionDialog.Builder(getActivity())
                .setTitle("Remove " + majorCategoryFriendlyName)
                .setMessage("Please select a reason for removing your " + majorCategoryFriendlyName)
                .setDrawable(R.drawable.dialog_delete)
                .setPrimaryAction(new OpenItemActionButton("Remove", (fragment, view) -> {
                    if (!StringHelper.isNullOrEmpty(selectedReason[0])) {
                        // Finds the first reason whose display text equals the pick and sends its
                        // code, e.g. picking "Sold" sends the code of the first "Sold" entry. When
                        // two reasons share a display text, the first one always wins.
                        String deleteReasonCode = Stream.of(deleteReasons).filter(reason -> reason._display().equals(selectedReason[0])).findFirst().get()._code();
                        if (!StringHelper.isNullOrEmpty(deleteReasonCode)) {
                            // The progress dialog opens before the request and is closed by an
                            // observer. The reason dialog closes only on this branch; both
                            // snackbar branches leave it open for another pick.
                            mRemoveAssetRequest.show();
                            mViewModel.requestRemoveRegisteredAsset(assetContract, deleteReasonCode);
                            fragment.dismiss();
                        } else {
                            SnackbarHelper.showExceptionSnackbar(_view, "Please select a valid reason", Snackbar.LENGTH_LONG);
                        }
                    } else {
                        SnackbarHelper.showExceptionSnackbar(_view, "Please select a reason for removing your " + majorCategoryFriendlyName, Snackbar.LENGTH_LONG);
                    }
                }))

                .setSecondaryAction(new OpenItemActionButton("Cancel", (fragment, view) -> {
                    fragment.dismiss();
                }))
                .setAutoCompleteTextViewAdapterAndListener(adapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        // Stores the picked display text and then hides the keyboard the
                        // autocomplete field opened.
                        selectedReason[0] = adapterView.getItemAtPosition(pos).toString();
                        hideKeyboard(requireActivity());
                    }
                })
                .create();

        deleteDialog.show();
    }

    void onCancel() {
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in _view so snackbars shown later have an anchor.
        _view =  inflater.inflate(R.layout.setting_asset_fragment, container, false);

        // The binder is released in onDestroy; the view fields are still assigned with
        // findViewById below.
        unbinder = ButterKnife.bind(this, _view);

        tvPageHeading = _view.findViewById(R.id.tvPageHeading);
        if (tvPageHeading != null){
            // The heading is the friendly category name with an "s" appended.
            tvPageHeading.setText(majorCategoryFriendlyName + "s");
        }

        l_Request_Exception = _view.findViewById(R.id.lRequestException);
        l_Request_Exception.setVisibility(View.GONE);

        l_No_Assets = _view.findViewById(R.id.lNoAssets);
        // Starting state: the no-assets layout is shown and the recycler is hidden until the first
        // successful result.
        l_No_Assets.setVisibility(View.VISIBLE);

        btnRetry = _view.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(v -> onRetry());

        floating_action_button = _view.findViewById(R.id.floating_action_button);
        floating_action_button.setOnClickListener(v -> {
            showAddAsset();
        });

        btnCancel = _view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> onCancel());

        lRefreshAssets = _view.findViewById(R.id.swipe_refresh_container);

        /*
         * Create the recycler view and bind our data
         */
        mAssetRecycler = _view.findViewById(R.id.recycler_assets);
        mAssetRecycler.setVisibility(View.GONE);
        lContainer = _view.findViewById(R.id.fragment_registered_assets);

        // Create the layout manager to hold our recycler view data
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        mAssetRecycler.setLayoutManager(manager);
        mAssetRecycler.addItemDecoration(new VerticalSpacingDecorator(16));

        // Both progress dialogs are built here with category-specific texts and only shown when a
        // request starts.
        mAddAssetRequest = new ProgressDialog(getActivity());
        mAddAssetRequest.setTitle("Adding " + majorCategoryFriendlyName);
        mAddAssetRequest.setMessage("Adding " + majorCategoryFriendlyName + " to Contact. Please Wait...");

        mRemoveAssetRequest = new ProgressDialog(getActivity());
        mRemoveAssetRequest.setTitle("De-registering " + majorCategoryFriendlyName);
        mRemoveAssetRequest.setMessage("Removing " + majorCategoryFriendlyName + ". Please wait...");

        // Pull-to-refresh sends the same request as onResume; the success observer stops the
        // spinner.
        lRefreshAssets.setOnRefreshListener(() -> mViewModel.requestRegisteredAssets());

        return _view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results are parsed. IntentIntegrator returns null when the request code is not
        // its scan request, and in that case nothing is sent.
        if (resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // The scanned text and the barcode image, converted to Base64 by ImageHelper, are
                // sent as an add request.
                onAddAssetRequest(result.getContents(), ImageHelper.convertToBase64(result.getBarcodeImagePath(), 480.0F));
            }
        }
    }

    private void showAddAsset() {
        if (getChildFragmentManager() != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // A null asset opens the details fragment in add mode for this category; either
            // callback refreshes the list.
            AssetSettingsDetailsFragment dialogFragment = new AssetSettingsDetailsFragment(null, majorCategory, new AssetSettingsDetailsFragment.OnAssetDetailFragmentListener() {
                @Override
                public void onAssetRemoved() {
                    mViewModel.requestRegisteredAssets();
                }

                @Override
                public void onAssetAdded() {
                    mViewModel.requestRegisteredAssets();
                }
            });
            dialogFragment.show(ft, "Assets");
        } else {
            Exception ex = new Exception("Asset Settings Fragment: Fragment Manager nullPointerException");
            Crashlytics.getInstance().recordException(ex);
        }
    }



    private void onAddAssetRequest(String imgText, String base64Image) {
        // Shows the add progress dialog first; the success or general-exception observer dismisses
        // it.
        mAddAssetRequest.show();
        mViewModel.requestAddRegisteredAsset(imgText, base64Image);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mViewModel != null) {
            // Refreshes the list each time the fragment resumes, including the first time it is
            // shown.
            mViewModel.requestRegisteredAssets();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (unbinder != null) {
            // Releases the ButterKnife binding made in onCreateView.
            unbinder.unbind();
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // A throwaway View supplies a window token when nothing has focus; flag 0 requests no
        // special hide behaviour.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
