/*
 * Runs a full-screen dialog for adding, editing or removing one asset whose major category is
 * passed in, with extra fields and labels for "GolfCart" and "Pet". The constructor stores the
 * asset and category in the arguments, onCreate reads them back and observes the view model, and
 * onCreateView fills the dropdowns from LookupItemRepository, prefills them from an existing asset
 * and wires every button. A photo chosen through onAddPhoto comes back in onActivityResult and is
 * kept as Base64 in finalImageBase64. onSave copies the form into the AssetContract, checks the
 * required fields and posts it as form data, and onSaveNetworkHandler closes the dialog on
 * success. onRemove asks for a reason and hands removal to the view model, whose event dismisses
 * mRemoveAssetRequest, whose dismiss listener then notifies the listener and closes the dialog.
 */
package com.galvanix.accesscontrol.modules.settings.options.assets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.adapters.TextAndColourArrayAdapter;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialog;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialogButton;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.controls.OpenItemActionButton;
import com.galvanix.openitemsdk.controls.OpenItemActionDialog;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.PhotoHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.AssetContract;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.helpers.contentproviders.PhotoProvider;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpRequestAsyncTask;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Most view fields are bound inside onCreateView through the helper methods, so every event
 * handler here assumes onCreateView has already run.
 */
public class AssetSettingsDetailsFragment extends DialogFragment {

    // <editor-fold desc="Explicit Fields">
    private static final String TAG = "AssetSettingsAddFG";
    /**
     * The same endpoint serves both create and update: onSave posts here whether assetItem was new
     * or prefilled.
     */
    private static final String UPDATE_ASSET_ENDPOINT = "Contacts/AddAssetContract";
    /**
     * Null means add mode. onSave replaces a null value with a new AssetContract before filling
     * it, so after the first save attempt this is never null.
     */
    AssetContract assetItem;
    /**
     * Read from the arguments in onCreate and compared with .equals in many places, so it must not
     * be null by the time onCreateView runs.
     */
    String finalMajorCategory;
    @SuppressWarnings("FieldCanBeLocal")
    EditText et_name, et_serialNumber;
    @SuppressWarnings("FieldCanBeLocal")
    Button btn_save, btn_save_bar, btn_cancel, btn_remove;
    /**
     * The lookup lists behind the dropdowns; the click listeners record positions into these
     * lists, and onSave falls back to those positions when a field's text is empty.
     */
    List<IDisplayItem> finalMinorCategories, finalTypes, finalColours, finalModels, finalDeleteReasons;
    @SuppressWarnings("FieldCanBeLocal")
    ProgressDialog mRemoveAssetRequest;
    AutoCompleteTextView sp_minorCategory, sp_model, sp_color, sp_type;
    TextInputLayout it_name, it_model;
    TextView tv_name_label, tv_type_label, tv_model_label, tv_category_label, tvPageHeading;
    @SuppressWarnings("FieldCanBeLocal")
    ImageView iv_asset_image;
    ImageView iv_add_attachment, iv_edit_attachment;
    ConstraintLayout l_AddAttachment, cl_active;
    LinearLayout l_Permissions;
    ScrollView sv_assets;
    /**
     * Starts empty and is set only after a picked or captured photo encodes to a non-empty string;
     * onSave sends PhotoData only when this is non-empty, so an unchanged photo is not resent.
     */
    String finalImageBase64 = "";
    /**
     * Set only by the three-argument constructor; it is not restored when the system recreates the
     * fragment, so every call on it is null-checked.
     */
    private OnAssetDetailFragmentListener onAssetDetailFragmentListener;
    /**
     * All four start at -1 (nothing picked) and are only set from dropdown click positions.
     */
    private int minorCategoryIndex = -1, typeIndex = -1, colorIndex = -1, modelIndex = -1;

    /**
     * The inflated layout root; all the binding helpers look views up in it, so they only work
     * after inflation in onCreateView.
     */
    private View _view;
    /**
     * Scoped to this fragment in onCreate; removal goes through it rather than through a direct
     * HTTP call.
     */
    AssetViewModel mViewModel;

    /**
     * Kept as a field because the camera result in onActivityResult reads the image URI from the
     * same helper that started the capture.
     */
    private PhotoHelper photoHelper;
    // </editor-fold desc="Explicit Fields">

    // <editor-fold desc="Static Subclass">
    public static class OnAssetDetailFragmentListener {
        /**
         * Called from the save progress dialog's dismiss listener; onPostExecute dismisses that
         * dialog for error responses as well as successful ones, so overrides see this call for
         * both.
         */
        public void onAssetAdded() {
        }
        /**
         * Called from mRemoveAssetRequest's dismiss listener, immediately before the dialog
         * dismisses itself.
         */
        public void onAssetRemoved() {
        }
        @SuppressWarnings("EmptyMethod")
        public void onAssetDetailFragmentDismiss() {

        }
    }
    // </editor-fold desc="Static Subclass">

    // <editor-fold desc="Constructor">
    public AssetSettingsDetailsFragment() {
    }

    /**
     * Passing null for assetItem opens the dialog in add mode: the remove button is hidden and the
     * heading reads "Add …".
     */
    public AssetSettingsDetailsFragment(@Nullable AssetContract assetItem, String finalMajorCategory, OnAssetDetailFragmentListener onAssetDetailFragmentListener) {
        // The asset and category are kept in the arguments, which the system hands back when it
        // recreates the fragment; the listener is not, so a recreated dialog reports to no one.
        Bundle args = new Bundle();
        args.putSerializable("assetItem", assetItem);
        args.putString("finalMajorCategory", finalMajorCategory);
        setArguments(args);
        this.onAssetDetailFragmentListener = onAssetDetailFragmentListener;
    }
    // </editor-fold desc="Constructor">

    // <editor-fold desc="Properties">
    // ---------------------------------------------------------------------------------------------
    // PROPERTIES
    // ---------------------------------------------------------------------------------------------

    private void getMinorCategories() {

        // Binds the minor category dropdown and its label, fills it from the lookup for the
        // current major category, and sets the keyboard and click behaviour.
        sp_minorCategory = _view.findViewById(R.id.sp_category);
        tv_category_label = _view.findViewById(R.id.tv_category_label);

        // The order of this list fixes the adapter positions, so minorCategoryIndex is an index
        // into this exact list.
        finalMinorCategories = LookupItemRepository.LookUpAssetMajorCategories(finalMajorCategory);
        // Display strings in the same order as finalMinorCategories, so position i in the adapter
        // maps to finalMinorCategories.get(i).
        String[] finalCategoryStrings = Stream.of(finalMinorCategories).map(IDisplayItem::_display).toArray(String[]::new);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, finalCategoryStrings);
        sp_minorCategory.setAdapter(categoryAdapter);
        sp_minorCategory.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sp_minorCategory.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The Next action moves focus to sp_type, which getTypes binds right after this method in
        // onCreateView, so the field exists before the user can press Next.
        sp_minorCategory.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                //todo would we be better off putting in a null check, as then in the case that we hide for a Dog, it won't get the focus anyway
                sp_type.requestFocus();
                return true;
            }
            return false;
        });
        // Picking a category stores its position and reloads the model dropdown for that category,
        // which also makes the model row visible.
        sp_minorCategory.setOnItemClickListener((adapterView, view, i, l) -> {
            minorCategoryIndex = i;
            getModels(finalMinorCategories.get(i)._display());
        });

        // Only GolfCart and Pet relabel the field ("Make" and "Type"); other categories keep the
        // layout's own label. setText with false clears the field without opening the dropdown
        // filter.
        if (tv_category_label != null) {
            if (finalMajorCategory.equals("GolfCart")) {
                tv_category_label.setText("Make");
                sp_minorCategory.setText("", false);
            } else if (finalMajorCategory.equals("Pet")) {
                tv_category_label.setText("Type");
                sp_minorCategory.setText("", false);
            }
        }
    }

    private void getTypes() {

        // Binds the type dropdown the same way as the category dropdown, using the type lookup for
        // the major category.
        sp_type = _view.findViewById(R.id.sp_type);
        tv_type_label = _view.findViewById(R.id.tv_type_label);

        // finalTypes gives typeIndex its meaning: a click at position i is saved in onSave as
        // finalTypes.get(i)._code() when the text is empty.
        finalTypes = LookupItemRepository.LookUpAssetMajorTypes(finalMajorCategory);
        String[] finalTypeStrings = Stream.of(finalTypes).map(IDisplayItem::_display).toArray(String[]::new);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, finalTypeStrings);
        sp_type.setAdapter(typeAdapter);
        sp_type.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sp_type.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next moves on to the colour field, which is bound by the colour helper called after this
        // one in onCreateView.
        sp_type.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                sp_color.requestFocus();
                return true;
            }
            return false;
        });

        sp_type.setOnItemClickListener((adapterView, view, i, l) -> typeIndex = i);

        // GolfCart shows this field as "Type" and Pet as "Gender"; for other categories the layout
        // label stands.
        if (tv_type_label != null) {
            if (finalMajorCategory.equals("GolfCart")) {
                tv_type_label.setText("Type");
                sp_type.setText("", false);

            } else if (finalMajorCategory.equals("Pet")) {
                tv_type_label.setText("Gender");
                sp_type.setText("", false);
            }
        }
    }

    /**
     * Reveals the model row and replaces its list with the models for the given value; it is
     * called from a category click and again when prefilling an existing asset. Each call rebuilds
     * the adapter and resets the listeners.
     */
    private void getModels(String code) {
        it_model = _view.findViewById(R.id.itModel);
        it_model.setVisibility(View.VISIBLE);
        sp_model = _view.findViewById(R.id.sp_model);
        sp_model.setVisibility(View.VISIBLE);
        tv_model_label = _view.findViewById(R.id.tv_model_label);
        tv_model_label.setVisibility(View.VISIBLE);

        // finalModels is swapped for each new category, so a later modelIndex refers to the list
        // loaded by the most recent call.
        finalModels = LookupItemRepository.LookUpAssetMinorModels(code);
        String[] finalModelsStrings = Stream.of(finalModels).map(IDisplayItem::_display).toArray(String[]::new);
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, finalModelsStrings);
        sp_model.setAdapter(modelAdapter);
        sp_model.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sp_model.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next skips past the model dropdown's neighbours straight to colour, matching the type
        // field's order.
        sp_model.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                //todo would we be better off putting in a null check, as then in the case that we hide for a Dog, it won't get the focus anyway
                sp_color.requestFocus();
                return true;
            }
            return false;
        });
        sp_model.setOnItemClickListener((adapterView, view, i, l) -> modelIndex = i);

        // GolfCart calls this field "Model" and Pet calls it "Breed".
        if (tv_model_label != null) {
            if (finalMajorCategory.equals("GolfCart")) {
                tv_model_label.setText("Model");

            } else if (finalMajorCategory.equals("Pet")) {
                tv_model_label.setText("Breed");
            }
        }
    }

    /**
     * Variant used on API 23 and above: the adapter takes the IDisplayItem list directly and draws
     * each entry with its colour attribute.
     */
    private void getColoursWithColourText() {
        sp_color = _view.findViewById(R.id.sp_color);

        finalColours = LookupItemRepository.LookUpAssetMajorColour(finalMajorCategory);

        // Uses a custom row layout whose R.id.autoCompleteItem view holds the text.
        TextAndColourArrayAdapter colorAdapter = new TextAndColourArrayAdapter(getContext(), R.layout.text_with_color_attribute, R.id.autoCompleteItem, finalColours);
        sp_color.setAdapter(colorAdapter);

        configureColourAutoCompleteTextView();
    }

    /**
     * Variant used below API 23: a plain text adapter over the colour display strings, built the
     * same way as the category and type dropdowns.
     */
    private void getColoursText() {
        sp_color = _view.findViewById(R.id.sp_color);

        // Same lookup as the swatch variant, so colorIndex points into the same list whichever
        // variant runs.
        finalColours = LookupItemRepository.LookUpAssetMajorColour(finalMajorCategory);
        String[] finalColourStrings = Stream.of(finalColours).map(IDisplayItem::_display).toArray(String[]::new);
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, finalColourStrings);
        sp_color.setAdapter(colorAdapter);

        configureColourAutoCompleteTextView();
    }

    /**
     * Shared setup for both colour variants, so keyboard, click and initial text behave
     * identically.
     */
    private void configureColourAutoCompleteTextView() {
        sp_color.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sp_color.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        sp_color.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // et_serialNumber is bound later in onCreateView, but before the dialog is shown,
                // so it exists when the user presses Next here.
                et_serialNumber.requestFocus();
                return true;
            }
            return false;
        });

        // Only a real click updates colorIndex; typing into the field leaves it unchanged.
        sp_color.setOnItemClickListener((adapterView, view, i, l) -> colorIndex = i);

        // The field starts empty; when editing, onCreateView later overwrites it with the stored
        // colour.
        sp_color.setText("", false);
    }

    // </editor-fold desc="Properties">

    // <editor-fold desc="Overrides">
    // ---------------------------------------------------------------------------------------------
    // OVERRIDES
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The full-screen style must be set here, before the dialog is created, to take effect.
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        // requireArguments throws when no arguments were set, which happens if the no-argument
        // constructor is used directly; the constructor that takes an asset always sets them.
        assetItem = (AssetContract) requireArguments().getSerializable("assetItem");
        // Must be non-null for onCreateView, which calls .equals on it many times.
        finalMajorCategory = requireArguments().getString("finalMajorCategory");

        // The view model is tied to this fragment, so its LiveData outlives a view rebuild but not
        // the fragment itself.
        mViewModel = ViewModelProviders.of(this).get(AssetViewModel.class);
        // Each new, unhandled event closes the removal progress dialog; that dismissal fires the
        // listener set up in onCreateView, which reports the removal and closes this dialog.
        mViewModel.onRequestRegisteredAssets().observe(this, event -> {
            if (event == null || event.isHandled())
                return;

            //Dismiss the request dialog.
            if (mRemoveAssetRequest != null)
                mRemoveAssetRequest.dismiss();
        });

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it.
        _view = inflater.inflate(R.layout.setting_asset_add_fragment, container, false);

        // Order matters: each helper wires a Next action to a field bound by a later step, and all
        // three need _view set just above.
        getMinorCategories();
        getTypes();
        // The swatch adapter is used only on API 23 and up; older devices get plain text entries
        // from the same colour lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getColoursWithColourText();
        } else {
            getColoursText();
        }

        // Pets show the name and breed rows from the start, while other categories show the model
        // row only after a category is picked or prefilled.
        if (finalMajorCategory.equals("Pet")) {
            it_name = _view.findViewById(R.id.itName);
            it_name.setVisibility(View.VISIBLE);
            et_name = _view.findViewById(R.id.et_name);
            et_name.setVisibility(View.VISIBLE);
            tv_name_label = _view.findViewById(R.id.tv_name_label);
            tv_name_label.setVisibility(View.VISIBLE);
            tv_model_label = _view.findViewById(R.id.tv_model_label);
            tv_model_label.setText("Breed");
            tv_model_label.setVisibility(View.VISIBLE);
            sp_model = _view.findViewById(R.id.sp_model);
            sp_model.setVisibility(View.VISIBLE);
            it_model = _view.findViewById(R.id.itModel);
            it_model.setVisibility(View.VISIBLE);

        }

        tvPageHeading = _view.findViewById(R.id.tvPageHeading);
        // Starts as "Add …"; the edit branch below replaces it when the asset already has a GUID.
        String heading = "Add " + StringHelper.camelCaseToFriendlyString(finalMajorCategory);
        tvPageHeading.setText(heading);

        // The serial number is the last field, so its action is Done, which hides the keyboard
        // instead of moving focus.
        et_serialNumber = _view.findViewById(R.id.et_serialNumber);
        et_serialNumber.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et_serialNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_serialNumber.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_serialNumber.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        // The active-state row is never shown here; onSave sets Active to true on every save
        // instead.
        cl_active = _view.findViewById(R.id.cl_active);
        cl_active.setVisibility(View.GONE);


        // Both save buttons run the same onSave, so behaviour does not depend on which one is
        // tapped.
        btn_save = _view.findViewById(R.id.btn_save);
        btn_save_bar = _view.findViewById(R.id.btn_save_bar);
        btn_save.setOnClickListener(view -> onSave());
        btn_save_bar.setOnClickListener(view -> onSave());

        btn_remove = _view.findViewById(R.id.btn_remove);
        // Remove is offered only when an asset object was passed in; a new asset has nothing to
        // de-register.
        if (assetItem == null) btn_remove.setVisibility(View.GONE);
        else {
            btn_remove.setVisibility(View.VISIBLE);
            btn_remove.setOnClickListener(view -> onRemove());
        }

        btn_cancel = _view.findViewById(R.id.btnCancel);
        // Cancel asks for confirmation before discarding, rather than closing straight away.
        btn_cancel.setOnClickListener(this::onCancel);

        // The photo, the add icon and the edit icon all open the same chooser, so whichever is
        // visible leads to the same flow.
        iv_asset_image = _view.findViewById(R.id.iv_asset_image);
        iv_asset_image.setOnClickListener(this::onImageClick);

        iv_add_attachment = _view.findViewById(R.id.ivAddAttachment);
        iv_add_attachment.setOnClickListener(this::onImageClick);

        iv_edit_attachment = _view.findViewById(R.id.ivEditAttachment);
        iv_edit_attachment.setOnClickListener(this::onImageClick);

        l_AddAttachment = _view.findViewById(R.id.lAddAttachment);
        l_Permissions = _view.findViewById(R.id.lPermissions);

        sv_assets = _view.findViewById(R.id.sv_assets);

        // Show the attachment area or the permissions notice depending on the camera permission
        verifyStoragePermissions(requireActivity());

        // Edit mode needs a non-empty AssetGuid; an asset without one keeps the "Add …" heading
        // and empty fields, though Remove is still shown.
        if (assetItem != null && !StringHelper.isNullOrEmpty(assetItem.realmGet$AssetGuid())) {

            // Switch the text in the top heading
            String editTitle = "Edit " + StringHelper.camelCaseToFriendlyString(finalMajorCategory);
            tvPageHeading.setText(editTitle);

            // If there is already a profile picture...
            if (!StringHelper.isNullOrEmpty(assetItem.realmGet$PhotoGuid())) {
                // The photo is fetched from the server's image handler using the PhotoGuid; Glide
                // loads it asynchronously into the preview.
                String url = String.format("%s?DrawImageType=Photo&PhotoGuid=%s", APIHelper.getBaseUrlWithPathString("/Data/Image.ashx"), assetItem.realmGet$PhotoGuid());
                Glide.with(requireContext()).load(url).into(iv_asset_image);

                // Swaps the add icon for the edit icon so the frame shows the existing photo.
                iv_add_attachment.setVisibility(View.GONE);
                iv_edit_attachment.setVisibility(View.VISIBLE);
                iv_asset_image.setVisibility(View.VISIBLE);

                // Set the height of the frame to expand for photo
                iv_asset_image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                l_AddAttachment.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;


            }

            // et_name is bound only in the Pet branch above, and this check repeats the Pet test,
            // so it never touches a null field.
            if (finalMajorCategory.equals("Pet") && !StringHelper.isNullOrEmpty(assetItem.realmGet$AssetName())) {
                et_name.setText(assetItem.realmGet$AssetName());
                it_name.setVisibility(View.VISIBLE);
                tv_name_label.setVisibility(View.VISIBLE);
            }

            // The stored breed is shown as free text; modelIndex stays -1 until the user picks
            // from the list.
            if (finalMajorCategory.equals("Pet") && !StringHelper.isNullOrEmpty(assetItem.realmGet$Model())) {
                sp_model.setText(assetItem.realmGet$Model(), false);
                sp_model.setVisibility(View.VISIBLE);
                it_model.setVisibility(View.VISIBLE);
                tv_model_label.setVisibility(View.VISIBLE);
            }

            // The serial number is prefilled only when there is one, so the field keeps its empty
            // state otherwise.
            if (!StringHelper.isNullOrEmpty(assetItem.realmGet$SerialNumber())) {
                et_serialNumber.setText(assetItem.realmGet$SerialNumber());
            }

            // Find out if the minor category is in the first lookup or not
            if (!StringHelper.isNullOrEmpty(assetItem.realmGet$MinorCategory())) {
                // Looks up the stored category among the lookup codes. When found, the matching
                // display text is shown and its models are loaded; when not found, the stored
                // value itself is shown and used to load models.
                int indexMinor = Stream.of(finalMinorCategories).map(IDisplayItem::_code).toList().indexOf(assetItem.realmGet$MinorCategory());
                if (indexMinor >=0) {
                    sp_minorCategory.setText(finalMinorCategories.get(indexMinor)._display(), false);
                    getModels(finalMinorCategories.get(indexMinor)._display());
                }
                else {
                    sp_minorCategory.setText(assetItem.realmGet$MinorCategory(), false);
                    getModels(assetItem.realmGet$MinorCategory());
                }
            }

            // Same code-to-display mapping as the category: a stored type missing from finalTypes
            // is shown as its raw stored text.
            if (!StringHelper.isNullOrEmpty(assetItem.realmGet$Type())) {
                int indexType = Stream.of(finalTypes).map(IDisplayItem::_code).toList().indexOf(assetItem.realmGet$Type());
                if (indexType >=0) {
                    sp_type.setText(finalTypes.get(indexType)._display(), false);
                }
                else {
                    sp_type.setText(assetItem.realmGet$Type(), false);
                }
            }

            // Colours are mapped the same way; whichever adapter variant was used, finalColours
            // holds the same lookup list.
            if (!StringHelper.isNullOrEmpty(assetItem.realmGet$Colour())) {
                int indexColour = Stream.of(finalColours).map(IDisplayItem::_code).toList().indexOf(assetItem.realmGet$Colour());
                if (indexColour >=0) {
                    sp_color.setText(finalColours.get(indexColour)._display(), false);
                }
                else {
                    sp_color.setText(assetItem.realmGet$Colour(), false);
                }
            }

        }

        // Hide the keyboard while scrolling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setOnScrollChangeListener only exists from API 23, hence the version check.
                    sv_assets.setOnScrollChangeListener((view, i, i1, i2, i3) -> {
                            // Looked up on each scroll event; the scrolled view's own window token
                            // is used to close the keyboard.
                            InputMethodManager imm = (InputMethodManager)
                                requireContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);

                            Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);


                        });
        }


        // Built once per view and reused by onRemove. The title and message name the category.
        mRemoveAssetRequest = new ProgressDialog(getActivity());
        mRemoveAssetRequest.setTitle("De-registering " + StringHelper.camelCaseToFriendlyString(finalMajorCategory));
        mRemoveAssetRequest.setMessage("Removing " + StringHelper.camelCaseToFriendlyString(finalMajorCategory) + ". Please wait...");
        // The listener reports the removal and dismisses this dialog only when a listener was
        // supplied; without one, only the progress dialog closes.
        mRemoveAssetRequest.setOnDismissListener(dialogInterface -> {
            if (onAssetDetailFragmentListener != null) {
                onAssetDetailFragmentListener.onAssetRemoved();
                dismiss();
            }
        });

        return _view;
    }
    // </editor-fold desc="Overrides">

    // <editor-fold desc="Events">
    // ---------------------------------------------------------------------------------------------
    // EVENTS
    // ---------------------------------------------------------------------------------------------

    private void onRemove() {

        // Reasons are loaded each time Remove is tapped, and the dialog's dropdown shows their
        // display strings in list order.
        finalDeleteReasons = LookupItemRepository.LookUpAssetMajorDeleteReasons(finalMajorCategory);
        String[] deleteReasonStrings = Stream.of(finalDeleteReasons).map(IDisplayItem::_display).toArray(String[]::new);
        ArrayAdapter<String> deleteReasonAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, deleteReasonStrings);

        // A one-element array so that the value persists inside the dialog lambdas.
        final String[] deleteReason = new String[1];

        // The reason dropdown lives inside this action dialog, which shows the category name in
        // its title and message.
        OpenItemActionDialog actionDialog = new OpenItemActionDialog.Builder(requireActivity())
                .setTitle("Remove " + StringHelper.camelCaseToFriendlyString(finalMajorCategory))
                .setMessage("Please select a reason for removing your " + StringHelper.camelCaseToFriendlyString(finalMajorCategory))
                .setDrawable(R.drawable.dialog_delete)
                .setPrimaryAction(
                        new OpenItemActionButton(
                                "Remove",
                                (dialog, v) -> {


                                    // deleteReason[0] is set only by a click in the dropdown, so
                                    // typed text alone leaves it null and the user gets the
                                    // "select a reason" message.
                                    if (!StringHelper.isNullOrEmpty(deleteReason[0])) {
                                        // The chosen text came from this same list, so the first
                                        // item whose display text matches is the one that was
                                        // picked.
                                        IDisplayItem reason = Stream.of(finalDeleteReasons).filter(value -> value._display().equals(deleteReason[0])).findFirst().get();

                                        String deleteReasonCode = reason._code();
                                        if (!StringHelper.isNullOrEmpty(deleteReasonCode)) {
                                            // The progress dialog stays up until the view model's
                                            // event arrives; the picker closes right away.
                                            mRemoveAssetRequest.show();
                                            mViewModel.requestRemoveRegisteredAsset(assetItem, deleteReasonCode);
                                            dialog.dismiss();

                                        } else {
                                            // If the auto complete text view was edited to something in-valid...
                                            SnackbarHelper.showExceptionSnackbar(_view, "Please select a valid reason", Snackbar.LENGTH_LONG);
                                        }

                                    } else {
                                        // Shown on the dialog's own view, so the picker stays open
                                        // for another try.
                                        SnackbarHelper.showExceptionSnackbar(_view, "Please select a reason for removing your " + StringHelper.camelCaseToFriendlyString(finalMajorCategory), Snackbar.LENGTH_LONG);
                                    }


                                }
                        )
                )
                .setSecondaryAction(
                        new OpenItemActionButton(
                                "Cancel",
                                (dialog, v) -> {
                                    // Cancelling here closes only the reason picker; the asset
                                    // form stays open.
                                    dialog.dismiss();
                                }
                        )
                )
                .setAutoCompleteTextViewAdapterAndListener(deleteReasonAdapter, (adapterView, view, i, l) -> {
                    // Stores the display text, which the Remove action maps back to a code.
                    deleteReason[0] = adapterView.getItemAtPosition(i).toString();
                    hideKeyboard(requireActivity());

                })
                .create();

        // Nothing is sent until the user confirms with a reason.
        actionDialog.show();
    }

    private void onCancel(View view) {
        // The primary "Cancel" keeps the user editing; the secondary "Discard Changes" closes both
        // dialogs and sends nothing.
        ActionDialog actionDialog = new ActionDialog.Builder(getActivity())
                .setTitle("Are you sure?")
                .setMessage("Going back will discard any changes you have made.")
                .useAlternateDrawableLayout(true)
                .setPrimaryAction(
                        new ActionDialogButton(
                                "Cancel",
                                (dialog, v) -> dialog.dismiss()
                        )
                )
                .setSecondaryAction(
                        new ActionDialogButton(
                                "Discard Changes",
                                (dialog, v) -> {
                                    // The confirmation is closed first, then the asset dialog, so
                                    // no dialog is left open behind the form.
                                    dialog.dismiss();
                                    AssetSettingsDetailsFragment.this.dismiss();
                                }
                        )
                )
                .create();

        actionDialog.show();
    }

    private void onImageClick(View view) {
        // Passes this fragment so the photo helper can deliver results to this fragment's
        // onActivityResult.
        onAddPhoto(this);
    }

    private void onAddPhoto(DialogFragment fragment) {

        // A new helper is made on each tap and stored, so the camera result reads the URI from the
        // most recent capture.
        photoHelper = new PhotoHelper(requireActivity(), fragment);

        // The name is built from the current time with the pattern year, month, day, then hour,
        // minute and second, plus ".jpg", so two photos get different names unless they fall in
        // the same second.
        String fileName = new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.getDefault()).format(new Date()) + ".jpg";

        CharSequence options[] = new CharSequence[]{"Take Photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Photo");

        // Options are matched by their label text, so the strings here must stay the same as in
        // the options array.
        builder.setItems(options, (dialogInterface, i) -> {

            //Take Photo
            if (options[i].equals("Take Photo")) {

                // Request code 6442 is what onActivityResult checks to pick the camera branch.
                photoHelper.takePhoto(fileName, 6442);
            }

            //Choose from gallery
            else if (options[i].equals("Choose from Gallery")) {

                // The gallery opens only if read-storage permission is already granted; otherwise
                // permission is requested and the user must tap the option again.
                if (requestImagePermissions(requireActivity())) {
                    // Request code 6443 selects the gallery branch in onActivityResult.
                    photoHelper.getFromGallery(fileName, 6443);

                    Log.d("Photo", "Gallery");
                }
            } else if (options[i].equals("Cancel")) {

                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns true when the permission is granted, and also when the activity is null or
     * finishing, because the check is then skipped.
     */
    private boolean requestImagePermissions(Activity activity) {

        if (activity != null && !activity.isFinishing()) {
            int permission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 goes to the activity's permission callback; this method does
                // not wait for the answer.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        100);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call is kept so the fragment's default result handling still runs before this
        // method's own checks.
        super.onActivityResult(requestCode, resultCode, data);

        //Pick from gallery
        if (requestCode == 6443 && resultCode == Activity.RESULT_OK && data != null) {

            Log.d(TAG, "Photo Picked: " + Objects.requireNonNull(data).getData());
            Uri selectedImage = data.getData();

            // The content URI is resolved to a file path, which is then used both for the preview
            // and for encoding.
            String path = PhotoHelper.getImagePath(requireContext(), selectedImage);
            Log.d(TAG, "Image Path: " + path);

            // The preview is loaded from the path before encoding, so it appears even if encoding
            // fails.
            Glide.with(requireContext()).load(path).into(iv_asset_image);
            iv_add_attachment.setVisibility(View.GONE);
            iv_edit_attachment.setVisibility(View.VISIBLE);
            iv_asset_image.setVisibility(View.VISIBLE);
            // Set the height of the frame to expand for photo
            iv_asset_image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            l_AddAttachment.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            try {
                // This will get the neccesary URI
                Uri photoUri = PhotoProvider.getPhotoUri(new File(path));
                try {
                    // Notify observers of the new content
                    requireActivity().getContentResolver().notifyChange(photoUri, null);
                } catch (Exception e) {
                    // A failed notify is only logged, so encoding continues.
                    String msg = "Got photo: " + photoUri.getPath();
                    Crashlytics.getInstance().log(Log.DEBUG, TAG, msg);
                }

                if (photoUri != null) {

                    // The decoded bitmap is not used
                    PhotoHelper.decodeSampledBitmapFromFile(new File(photoUri.getPath()), 800, 800);

                    // The whole file is encoded as is; unlike the camera branch, no compressed
                    // copy is made here.
                    byte[] image = PhotoHelper.readFileToBytes(new File(photoUri.getPath()));
                    finalImageBase64 = Base64.encodeToString(image, Base64.DEFAULT);

                    // Local photo files are deleted only after a non-empty encoding is held in
                    // finalImageBase64.
                    if (!StringHelper.isNullOrEmpty(finalImageBase64)) {
                        // Try to delete local files
                        new OpenItemSDK.DeleteFilesTask().execute("photos");
                    } else {
                        Toast.makeText(requireContext(), "Error Encoding image", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Any failure in resolving, reading or encoding ends here: it is logged and the
                // user sees the same error toast.
                String msg = "Got photo: " + Objects.requireNonNull(data.getData()).getPath();
                Crashlytics.getInstance().log(Log.DEBUG, TAG, msg);
                Toast.makeText(requireContext(), "Error Encoding image", Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 6442 && resultCode == Activity.RESULT_OK) {


            // This relies on the same photoHelper that started the capture in onAddPhoto.
            Uri photoUri = photoHelper.getImageUri();

            try {
                // Notify observers of the new content
                requireActivity().getContentResolver().notifyChange(photoUri, null);
            } catch (Exception e) {
                String msg = "Got photo: " + photoUri.getPath();
                Crashlytics.getInstance().log(Log.DEBUG, TAG, msg);
            }

            // Compress Bitmap into smaller file size
            photoHelper.compressImageFromFile(photoUri, 800, 800, 80, (result, file) -> {
                try {
                    AccessControlApplication.getAppContext().getContentResolver().notifyChange(result, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Encodes the compressed file, not the original capture, so the uploaded image is
                // the smaller one.
                byte[] image = PhotoHelper.readFileToBytes(file);
                String encodedImage = Base64.encodeToString(image, Base64.DEFAULT);

                // The preview and finalImageBase64 are updated only when encoding gave a non-empty
                // string; otherwise the earlier photo, if any, is left in place.
                if (!StringHelper.isNullOrEmpty(encodedImage)) {

                    Glide.with(requireContext()).load(result).into(iv_asset_image);
                    iv_add_attachment.setVisibility(View.GONE);
                    iv_edit_attachment.setVisibility(View.VISIBLE);
                    iv_asset_image.setVisibility(View.VISIBLE);

                    // Set the height of the frame to expand for photo
                    iv_asset_image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    l_AddAttachment.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    finalImageBase64 = encodedImage;
                    // Local photo files are removed once their bytes are held in memory as Base64.
                    new OpenItemSDK.DeleteFilesTask().execute("photos");

                } else {
                    Toast.makeText(requireContext(), "Error Encoding image", Toast.LENGTH_LONG).show();
                }
            });

            // Logs the original capture URI, not the compressed one.
            String msg = "Got photo: " + photoUri.getPath();
            Crashlytics.getInstance().log(Log.DEBUG, TAG, msg);
        }
    }

    /**
     * Checks the camera permission and shows either the attachment area or the permissions notice
     * in its place. Request code 176 asks for the camera permission when it is missing.
     */
    public void verifyStoragePermissions(Activity activity) {

        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            l_AddAttachment.setVisibility(View.GONE);
            l_Permissions.setVisibility(View.VISIBLE);
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    176
            );
        } else {
            l_Permissions.setVisibility(View.GONE);
            l_AddAttachment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds or updates the AssetContract from the form, checks it, and posts it. Validation
     * failures return early with a toast, while any exception is caught and shown in an alert.
     */
    public void onSave() {
        try {
            // Read before any check so the value is ready to copy into the contract.
            String serial_number = et_serialNumber.getText().toString();
            // The name field is only bound for pets
            String assetName = et_name != null ? et_name.getText().toString() : "";

            // Define API for request
            String url = APIHelper.getBaseUrlWithPathString(UPDATE_ASSET_ENDPOINT);

            // Default text, used when an existing asset has no AssetGuid.
            String loadingText = "Updating Asset...";

            // Creating the contract here means that a save rejected later still leaves assetItem
            // non-null, so the next attempt updates this same object.
            if (assetItem == null) {
                assetItem = new AssetContract();
                loadingText = "Creating new " + StringHelper.camelCaseToFriendlyString(finalMajorCategory) + "...";
            } else
                if (assetItem.realmGet$AssetGuid() != null) {
                loadingText = "Updating " + StringHelper.camelCaseToFriendlyString(finalMajorCategory) + "...";
            }


            // At this point name is mandatory for pets
            if (finalMajorCategory.equals("Pet") && StringHelper.isNullOrEmpty(assetName)) {
                Toast.makeText(requireContext(), "Please enter a name for your pet", Toast.LENGTH_LONG).show();
                return;
            }


            // Set the contents of the asset item
            assetItem.realmSet$AssetName(assetName);
            assetItem.realmSet$SerialNumber(serial_number);
            assetItem.realmSet$LastEditDate(new Date());
            // Customer and principal come from the global AppData, so the saved asset belongs to
            // the signed-in account.
            assetItem.realmSet$CustomerID(AppData.getInstance().getCustomerID());
            assetItem.realmSet$PrincipalID(AppData.getInstance().getPrincipalID());
            assetItem.realmSet$MajorCategory(finalMajorCategory);


            // A new GUID is made only when there is none, so updates keep the asset's identity and
            // repeated saves of a new asset reuse the first GUID.
            if (StringHelper.isNullOrEmpty(assetItem.realmGet$AssetGuid())) {
                assetItem.realmSet$AssetGuid(String.valueOf(UUID.randomUUID()));
            }

            // Without a new photo, PhotoData keeps whatever the contract already held.
            if (!StringHelper.isNullOrEmpty(finalImageBase64)) {

                assetItem.realmSet$PhotoData(finalImageBase64);

            }

            if (sp_minorCategory != null) {

                // The field text wins over the stored index, so MinorCategory and Make are saved
                // as the shown display text, not the lookup code. The index fields start at -1 and
                // are only ever set from a click position, so when the text is empty this branch
                // takes the entry last picked, and nothing when none was.
                if (!StringHelper.isNullOrEmpty(sp_minorCategory.getText().toString())) {
                    assetItem.realmSet$MinorCategory(sp_minorCategory.getText().toString());
                    assetItem.realmSet$Make(sp_minorCategory.getText().toString());
                }  else if (minorCategoryIndex >= 0) {
                    assetItem.realmSet$MinorCategory(finalMinorCategories.get(minorCategoryIndex)._code());
                    assetItem.realmSet$Make(finalMinorCategories.get(minorCategoryIndex)._code());
                }

            }

            // Type follows the same rule as category: non-empty field text is saved as is;
            // otherwise the clicked entry's code is saved; if nothing was clicked, the old value
            // stays.
            if (sp_type != null) {
                if (!StringHelper.isNullOrEmpty(sp_type.getText().toString())) {
                    assetItem.realmSet$Type(sp_type.getText().toString());
                } else if (typeIndex >= 0) {
                    assetItem.realmSet$Type(finalTypes.get(typeIndex)._code());
                }


            }

            // Model is saved only for pets, matching the validation below, which requires it only
            // for pets.
            if (finalMajorCategory.equals("Pet")) {
                if (sp_model != null) {
                    if (!StringHelper.isNullOrEmpty(sp_model.getText().toString())) {
                        assetItem.realmSet$Model(sp_model.getText().toString());
                    } else if (modelIndex >= 0) {
                        assetItem.realmSet$Model(finalModels.get(modelIndex)._code());
                    }
                }
            }

            // Colour uses the same text-first rule, so a colour typed in the field is saved even
            // if it is not in the lookup.
            if (sp_color != null) {
                if (!StringHelper.isNullOrEmpty(sp_color.getText().toString())) {
                    assetItem.realmSet$Colour(sp_color.getText().toString());
                    Log.d(TAG, "Color: " + assetItem.realmGet$Colour());
                } else if (colorIndex >= 0) {
                    assetItem.realmSet$Colour(finalColours.get(colorIndex)._code());
                }

            }

            // Default the purchase and creation dates
            if (assetItem.realmGet$PurchaseDate() == null) {
                assetItem.realmSet$PurchaseDate(new Date());
            }
            if (assetItem.realmGet$CreationDate() == null) {
                assetItem.realmSet$CreationDate(new Date());
            }
            // Every save marks the asset active, since the active row is hidden.
            assetItem.realmSet$Active(true);



            // Category, type and colour are mandatory, and model too for pets
            if (StringHelper.isNullOrEmpty(assetItem.realmGet$MinorCategory()) ||
                    StringHelper.isNullOrEmpty(assetItem.realmGet$Type()) ||
                    StringHelper.isNullOrEmpty(assetItem.realmGet$Colour()) ||
                    finalMajorCategory.equals("Pet") && StringHelper.isNullOrEmpty(assetItem.realmGet$Model())) {
                // This check runs after the fields were copied, so a rejected save leaves those
                // values on assetItem for the next attempt.
                Toast.makeText(requireContext(), "Please select all fields", Toast.LENGTH_LONG).show();
                return;
            }

            // Parse the asset Item to a string-map
            Map<String, String> formData =
                    APIHelper.appendDefaultParametersMap(JSONHelper.toStringMap(assetItem));

            // The request is sent only while the fragment is attached; a detached fragment skips
            // the request with no message.
            if (getActivity() != null) {

                // Hide the keyboard
                hideKeyboard(getActivity());

                // Setup progress dialog
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                // A new spinner dialog is made for each save, with text chosen above for create or
                // update.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(loadingText);
                // Runs whenever onSaveNetworkHandler dismisses this dialog, on success or error,
                // so onAssetAdded is called for both.
                progressDialog.setOnDismissListener(dialogInterface -> {
                    try {
                        if (mRemoveAssetRequest != null) mRemoveAssetRequest.dismiss();
                        if (onAssetDetailFragmentListener != null) {
                            onAssetDetailFragmentListener.onAssetAdded();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Show the loading dialog
                progressDialog.show();


                // Create callback action
                HttpRequestAsyncTask.HttpResponseDelegate callback =
                        new onSaveNetworkHandler(_view, formData, progressDialog, this);

                // Do network request
                HttpClientHelper.volleyPOSTFormData(url, formData, callback);
            }
        }
        catch (Exception e) {
            // Errors in building or sending the request are logged, sent to Crashlytics, and shown
            // to the user with the category name.
            Log.e(TAG, e.toString());
            Crashlytics.getInstance().recordException(e);

            DialogHelper.showAlertDialog(getActivity(), "Error saving " + StringHelper.camelCaseToFriendlyString(finalMajorCategory) + "\n" + e.getMessage());
        }
    }

    // </editor-fold desc="Events">

    // <editor-fold desc="Delegates">
    // ---------------------------------------------------------------------------------------------
    // DELEGATES
    // ---------------------------------------------------------------------------------------------

    private static class onSaveNetworkHandler implements HttpRequestAsyncTask.HttpResponseDelegate {

        /**
         * The activity, view and progress dialog are held weakly so a slow request does not keep
         * them in memory; the fragment itself is held strongly.
         */
        WeakReference<Activity> activity;
        WeakReference<View> view;
        WeakReference<ProgressDialog> progressDialog;
        Map<String, String> params;

        DialogFragment dialogFragment;

        /**
         * The activity is taken from the fragment when the handler is built, which onSave does
         * only after checking that getActivity() is non-null.
         */
        public onSaveNetworkHandler(View view, Map<String, String> params, ProgressDialog progressDialog, DialogFragment dialogFragment) {

            this.activity = new WeakReference<>(dialogFragment.getActivity());
            this.view = new WeakReference<>(view);
            this.progressDialog = new WeakReference<>(progressDialog);
            this.params = params;
            this.dialogFragment = dialogFragment;

        }

        /**
         * Handles the POST response on completion: it always tries to close the spinner, then
         * shows an error or closes the form.
         */
        @Override
        public void onPostExecute(HttpResponseResult result) {
            try {

                // The spinner is dismissed before the activity and view checks, so it closes even
                // if the screen is gone; this also fires the save dismiss listener.
                if (progressDialog != null && progressDialog.get() != null)
                    progressDialog.get().dismiss();
                // With no activity or view left, no dialog or toast can be shown, so the result is
                // dropped.
                if (activity == null || activity.get() == null)
                    return;
                if (view == null || view.get() == null)
                    return;


                // An error alert is shown only when Error is set and the return code is not 200;
                // with Error set and code 200, nothing is shown and the form stays open.
                if (result != null && result.Error != null) {

                    if (result.getReturnCode() != 200) {

                        String message = result.getMessage();
                        if (StringHelper.isNullOrEmpty(message)) {
                            message = "Error processing your request. Please try again later.";
                        }

                        DialogHelper.showAlertDialog(activity.get(), message);
                    }

                } else {

                    // Close the fragment
                    dialogFragment.dismiss();

                    // Show a toast message
                    DialogHelper.showShortToast(activity.get(), "Success");
                }
            } catch (Exception e) {
                // Exceptions while handling the response are recorded but not shown to the user.
                Crashlytics.getInstance().recordException(e);
                Log.e(TAG, e.toString());
            }
        }
    }


    // </editor-fold desc="Delegates">

    // <editor-fold desc="Helpers">
    // ---------------------------------------------------------------------------------------------
    // HELPERS
    // ---------------------------------------------------------------------------------------------
    public static void hideKeyboard(Activity activity) {
        //noinspection ConstantConditions
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Hides the keyboard using the window token of whichever view was picked above.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    // </editor-fold desc="Helpers">

}
