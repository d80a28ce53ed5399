/*
 * A full-screen dialog where the user composes a support ticket: a query type (picked from one
 * flat list, or from a group and then a type within it), a description and an optional image from
 * a camera app or the gallery. AddTicketViewModel holds the ticket state. The fragment's listeners
 * write the chosen type, the description and the picked image into it, and LiveData observers
 * registered in onCreate draw the attachment preview from it. onActivityResult turns a chooser
 * result into an attachment, either as a file URI plus base64 text or as a base64 camera
 * thumbnail. Submitting checks both required fields, shows a progress dialog, observes
 * ticketCreate and, once the result carries an OperationIdentity, calls ticketInsert and closes
 * the dialog.
 */
package com.galvanix.accesscontrol.modules.support;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding4.view.RxView;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.databinding.FragmentSupportAddTicketBinding;
import com.galvanix.accesscontrol.lib.ui.dialog.ProgressDialog;
import com.galvanix.accesscontrol.modules.support.model.AddTicketViewModel;
import com.galvanix.accesscontrol.utils.FileHelper;
import com.galvanix.accesscontrol.utils.ImageHelper;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.PhotoHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.UIHelper;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.openitemcore.lib.storage.StorageManager;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Shown as a full-screen DialogFragment; listeners are rebuilt with each new view, while the view
 * model and its observers live as long as the fragment.
 */
public class AddTicketFragment extends DialogFragment {

    public static final String TAG = "AddTicketFragment";

    /**
     * View binding for the layout; set in onCreateView and used by every listener and observer.
     */
    private FragmentSupportAddTicketBinding binding;
    /**
     * Ticket state shared by all input handlers; isValid reads its mTicket fields.
     */
    private AddTicketViewModel mViewModel;
    /**
     * Realm default instance, opened in onCreate and closed in onStop.
     */
    private Realm mRealm;
    /**
     * Holds the debounced click subscriptions of both submit buttons.
     */
    private CompositeDisposable mDisposables;

    /**
     * File URI in the app's storage root, rebuilt on each tap of the add-attachment control.
     */
    private Uri outputFileUri;

    /**
     * Reused across submits and cleared in onResume; null until the first valid submit.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code given to requestPermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both read and write storage are requested together, though only read is checked before
     * asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog theme; it must be set here, before the dialog window is
        // created.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);

        mRealm = Realm.getDefaultInstance();
        mDisposables = new CompositeDisposable();

        // Scoped to this fragment, so the ticket state survives view recreation but not the
        // fragment itself.
        mViewModel = ViewModelProviders.of(this).get(AddTicketViewModel.class);

        // The attachment arrives as base64 text and is decoded by PhotoHelper before Glide loads
        // it.
        mViewModel.getAttachment().observe(this, attachment -> {
            // Each of the three observers skips drawing while the host activity is gone or
            // finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // All three observers swap the add icon for the preview image; they differ only in
                // whether the source is base64 text, a path or a URI.
                binding.ivAddAttachment.setVisibility(View.GONE);
                binding.ivAttachment.setVisibility(View.VISIBLE);
                Glide.with(getContext())
                        .load(PhotoHelper.base64Decode(attachment))
                        .into(binding.ivAttachment);
            }
        });

        // Path form of the attachment, loaded by Glide directly.
        mViewModel.getAttachmentAsPath().observe(this, attachment -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                binding.ivAddAttachment.setVisibility(View.GONE);
                binding.ivAttachment.setVisibility(View.VISIBLE);
                Log.d(TAG, "Load Image");
                Glide.with(getContext())
                        .load(attachment)
                        .into(binding.ivAttachment);

            }
        });

        // URI form of the attachment, loaded by Glide directly.
        mViewModel.getAttachmentAsUri().observe(this, attachment -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                binding.ivAddAttachment.setVisibility(View.GONE);
                binding.ivAttachment.setVisibility(View.VISIBLE);
                Log.d(TAG, "Load Image");
                Glide.with(getContext())
                        .load(attachment)
                        .into(binding.ivAttachment);
            }
        });
    }

    /**
     * Hides the soft keyboard for the given activity; a null or finishing activity is ignored.
     */
    private void closeKeyboard(Activity activity) {
        // activity is no longer valid, don't do anything!
        if (activity == null || activity.isFinishing())
            return;

        // now we know the activity is ok, do your action
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View stands in so the hide call still has a view to take a
        // window token from.
        if (view == null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A progress dialog still showing when the fragment resumes is dismissed and dropped, so
        // the next submit builds a new one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the submit buttons' click streams of this view; bind() starts new ones.
        mDisposables.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the Realm opened in onCreate.
        if (mRealm != null) {
            mRealm.close();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework attaches the returned root.
        binding = FragmentSupportAddTicketBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are wired only once the view and binding exist.
        bind();
    }

    private void bind() {
        // Adapter over the full ticket type list; the group branch also uses it to turn a picked
        // type back into a full entry.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.spinner_dropdown_item, mViewModel.getTicketTypes());

        binding.btnBack.setOnClickListener(view -> dismiss());
        // Taps are ignored while the activity is null or finishing.
        binding.lAddAttachment.setOnClickListener(view -> {
            if (!UIHelper.isFinishingOrNull(getActivity())) {
                File root = StorageManager.getInstance().getRootDirectory(getActivity().getApplicationContext());
                String fileName = FileHelper.getFilename();
                File imageFile = new File(root, fileName);
                // The target file is named by FileHelper.getFilename inside the storage root.
                outputFileUri = Uri.fromFile(imageFile);

                // Camera.
                final List<Intent> cameraIntents = new ArrayList<Intent>();
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = getActivity().getPackageManager();
                // Finds every camera app and builds one explicit capture intent per app, so each
                // appears as its own entry in the chooser.
                final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    cameraIntents.add(intent);
                }

                // Filesystem.
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");

                // Chooser of filesystem options.
                final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

                // Add the camera options.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

                // Request code 20231 is matched again in onActivityResult.
                startActivityForResult(chooserIntent, 20231);
            }
        });

        // TYPE_NULL keeps the soft keyboard from opening, so the field behaves as a dropdown; the
        // false argument sets the hint text without filtering the list.
        binding.queryTypes.setInputType(InputType.TYPE_NULL);
        binding.queryTypes.setText(getString(R.string.ticket_query_type), false);

        // The group-then-type flow is used only when the app's package name equals one of the
        // three listed names (any case) and the device runs API 24 or later; otherwise the flat
        // list is used.
        if (("com.mountedgecombe".equalsIgnoreCase(OpenItemSDK.getContext().getPackageName())
                || "com.zimbalicoastal".equalsIgnoreCase(OpenItemSDK.getContext().getPackageName())
                || "za.co.cloudkontrol".equalsIgnoreCase(OpenItemSDK.getContext().getPackageName())) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ArrayAdapter groupAdapter = new ArrayAdapter(getContext(), R.layout.spinner_dropdown_item, mViewModel.getTicketGroups());
            binding.lQueryGroup.setVisibility(View.VISIBLE);
            binding.lQueryType.setVisibility(View.GONE);
            binding.queryGroups.setAdapter(groupAdapter);
            // Picking a group clears the type text and rebuilds the type list from
            // getTicketTypesByCategory with the " - " separator, then shows the type field.
            binding.queryGroups.setOnItemClickListener((groupList, groupView, groupPosition, groupId) -> {
                if (mViewModel != null) {
                    if (groupList.getAdapter() != null) {
                        Log.d(TAG, (String) groupList.getAdapter().getItem(groupPosition));
                        String group = (String) groupList.getAdapter().getItem(groupPosition);

                        binding.queryTypes.setText("");
                        ArrayAdapter typeAdapter = new ArrayAdapter(getContext(), R.layout.spinner_dropdown_item, mViewModel.getTicketTypesByCategory(group, " - "));
                        binding.lQueryType.setVisibility(View.VISIBLE);
                        binding.queryTypes.setAdapter(typeAdapter);
                        binding.queryTypes.setOnItemClickListener((typeList, typeView, typePosition, typeId) -> {
                            if (mViewModel != null) {
                                if (typeList.getAdapter() != null) {
                                    Log.d(TAG, (String) typeList.getAdapter().getItem(typePosition));
                                    String type = (String) typeList.getAdapter().getItem(typePosition);
                                    int idx = 0;
                                    // Map the chosen type back to its index in the full ticket type list
                                    for (int i = 0; i < mViewModel.getTicketTypes().length; i++) {
                                        // A full-list entry matches either as "group - type" or as
                                        // the bare type; for example, group "Access" and type
                                        // "Card" match the entry "Access - Card". If nothing
                                        // matches, idx stays 0 and the first full entry is used.
                                        if (mViewModel.getTicketTypes()[i].equals(groupAdapter.getItem(groupPosition) + " - " + type) || mViewModel.getTicketTypes()[i].equals(type)) {
                                            idx = i;
                                            break;
                                        }
                                    }

                                    // The stored query type comes from the full list, so it holds
                                    // the complete entry rather than the short label shown in the
                                    // type list.
                                    mViewModel.setQueryType((String) adapter.getItem(idx));
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // In the flat flow the picked string is stored as the query type unchanged.
            binding.queryTypes.setAdapter(adapter);
            binding.queryTypes.setOnItemClickListener((adapterView, view, i, l) -> {
                if (mViewModel != null) {
                    if (adapterView.getAdapter() != null) {
                        Log.d(TAG, (String) adapterView.getAdapter().getItem(i));
                        mViewModel.setQueryType((String) adapterView.getAdapter().getItem(i));
                    }
                }
            });
        }

        // Taps within 300 ms collapse into one submit, delivered after the last tap; debounce
        // emits on a background scheduler, so observeOn moves onSubmitClick back to the main
        // thread.
        mDisposables.add(RxView.clicks(binding.btnCreate).debounce(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Unit>() {
            @Override
            public void onNext(@NonNull Unit unit) {
                onSubmitClick();
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }));

        // The second submit button runs the same debounced path and the same onSubmitClick.
        mDisposables.add(RxView.clicks(binding.btnCreateAdd).debounce(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Unit>() {
            @Override
            public void onNext(@NonNull Unit unit) {
                onSubmitClick();
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }));

        binding.etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is pushed to the view model, so isValid always sees the current
                // description.
                mViewModel.setQueryDescription(s + "");
            }
        });

        // Each of the three input fields hides the keyboard when it loses focus.
        binding.etDescription.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(requireContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        binding.queryGroups.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(requireContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        binding.queryTypes.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(requireContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // View.setOnScrollChangeListener needs API 23, hence the check; below that, scrolling
        // leaves the keyboard open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Any scroll movement hides the keyboard.
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(requireContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            });
        }

        // Runs at the end of each bind, so the attachment control and the permission notice match
        // the current grant whenever the view is built.
        verifyStoragePermissions(getActivity());
    }

    /**
     * Checks if the app has permission to read device storage.
     *
     * If the app does not has permission then the user will be prompted to grant permissions.
     *
     * @param activity the activity used to check the permission
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only read access is checked; until it is granted the add-attachment control is hidden
        // and the permission notice shown.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            binding.lAddAttachment.setVisibility(View.GONE);
            binding.lPermissions.setVisibility(View.VISIBLE);

            // We don't have permission so prompt the user; the answer comes back to this fragment
            requestPermissions(
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        } else {
            binding.lPermissions.setVisibility(View.GONE);
            binding.lAddAttachment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, changes nothing.
        if (grantResults != null && grantResults.length > 0) {
            boolean isGranted = true;
            // Every result must be granted; a single denial leaves the permission notice showing.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            }

            if (isGranted) {
                binding.lPermissions.setVisibility(View.GONE);
                binding.lAddAttachment.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "On Activity Result");

        // Only the chooser started with 20231 is handled; other request codes just pass to super.
        if (requestCode == 20231) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Log.d(TAG, "Result: " + resultCode);

                // A cancelled chooser gives another result code and leaves the attachment
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        final String action = data.getAction();
                        if (action != null) {
                            action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }

                    Uri selectedImageUri;
                    if (data == null) {
                        selectedImageUri = null;
                    } else {
                        selectedImageUri = data.getData();
                    }

                    // A result with a content URI takes the file route; a result without one is
                    // checked for a camera thumbnail instead.
                    if (selectedImageUri != null) {
                        Log.d(TAG, "Uri: " + selectedImageUri);
                        // The URI is resolved to a file path; a null or empty path drops the
                        // result without any message.
                        String filePath = FileHelper.getPath(getActivity(), selectedImageUri);
                        Log.d(TAG, "Image Path: " + filePath);

                        if (!StringHelper.isNullOrEmpty(filePath)) {
                            try {
                                // The URI is stored before conversion, so if base64 encoding
                                // throws, the inner catch only logs it and the URI attachment
                                // remains.
                                mViewModel.addAttachmentUri(selectedImageUri);
                                try {
                                    String base64Image = ImageHelper.convertToBase64(filePath);
                                    mViewModel.setAttachment(base64Image);
                                } catch (Exception e) {
                                    Log.d(TAG, "Exception: " + e.toString());
                                }
                            } catch (Exception e) {
                                // Failures outside the conversion, such as in addAttachmentUri, go
                                // to Crashlytics.
                                Crashlytics.getInstance().recordException(e);
                            }
                        }
                    } else {
                        // Camera apps that return a small Bitmap under the "data" extra end up
                        // here; it is stored as base64 via addAttachment.
                        if (data != null && data.getExtras() != null && data.getExtras().get("data") != null && data.getExtras().get("data") instanceof Bitmap) {
                            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                            if (thumbnail != null) {
                                mViewModel.addAttachment(PhotoHelper.bitmapToBase64(thumbnail));
                            }
                        }
                    }
                }
            }
        }
    }

    public void onSubmitClick() {
        // An invalid form shows the general error text along with the field errors set by isValid.
        if (isValid()) {
            // One progress dialog serves every submit in flight, so each response closes the one
            // showing.
            if (progressDialog == null) progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Creating Ticket");
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

            // Each valid submit observes a new ticketCreate result with this fragment as lifecycle
            // owner.
            mViewModel.ticketCreate().observe(this, response -> {
                if (response != null) {
                    try {
                        if (response.didSucceed()) {
                            if (response.getResult() != null && response.getResult().JSONObjectResult != null) {
                                JSONObject jsonResult = response.getResult().JSONObjectResult;
                                // The dialog closes only when the result carries an
                                // OperationIdentity; success without one just drops the progress
                                // dialog and leaves the form open.
                                if (jsonResult.has("OperationIdentity")) {
                                    String operationIdentity = jsonResult.getString("OperationIdentity");
                                    mViewModel.ticketInsert(operationIdentity);
                                    dismiss();
                                }
                            }
                        } else {
                            // A failed response shows a retry snackbar and records its error.
                            SnackbarHelper.showExceptionSnackbar(getActivity(), R.id.main, "Failed to create ticket. Please retry.", Snackbar.LENGTH_LONG);
                            Crashlytics.getInstance().recordException(response.getError());
                        }
                    } catch(Exception e) {
                        Log.e(TAG, e.toString());
                        Crashlytics.getInstance().recordException(e);
                        SnackbarHelper.showExceptionSnackbar(getActivity(), R.id.main, "Failed to create ticket. Please retry.", Snackbar.LENGTH_LONG);
                    } finally {
                        // The progress dialog is closed on success, failure or exception alike.
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                } else {
                    // A null response closes the progress dialog and shows no message.
                    if (progressDialog != null) progressDialog.dismiss();
                }
            });
        } else {
            binding.tvInvalidForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both fields are always checked, so every missing field gets its own "Required" error at
     * once; an empty type and an empty description give two errors and false.
     */
    public boolean isValid() {
        // Starts true and flips to false on the first missing field.
        boolean isValid = true;

        // A null or empty query type fails; this value is set only by the type list listeners in
        // bind.
        if (StringHelper.isNullOrEmpty(mViewModel.mTicket.getQueryType())) {
            binding.queryTypes.setError("Required");
            isValid = false;
        }

        // A null or empty description fails; afterTextChanged keeps this value current.
        if (StringHelper.isNullOrEmpty(mViewModel.mTicket.getDescription())) {
            binding.etDescription.setError("Required");
            isValid = false;
        }

        return isValid;
    }
}
