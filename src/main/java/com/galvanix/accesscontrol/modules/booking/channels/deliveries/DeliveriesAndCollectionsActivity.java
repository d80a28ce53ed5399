/*
 * Runs a booking form for deliveries, collections and similar site visits, and sends the completed
 * form to the server as one request. onCreate inflates the layout, and bind wires every field:
 * date pickers, a residence selector, a photo chooser, and dropdowns for purpose of visit, type of
 * service and companies. Choosing a purpose of visit calls selectPurposeOfVisit, which shows or
 * hides the person, company, photo and end-date sections; isFormValid then checks only the
 * sections left visible. donePressed builds the request from the fields, the Date objects stored
 * in the date fields' tags and the photo, and shows a result dialog. The activity finishes with
 * RESULT_OK after a booking, or RESULT_CANCELED from the back button.
 */
package com.galvanix.accesscontrol.modules.booking.channels.deliveries;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.databinding.DeliveriesCollectionsActivityBinding;
import com.galvanix.accesscontrol.lib.ResidenceManager;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.DownloadHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.PhotoHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.CustomerContract;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.openitemcore.ui.cropper.CropImage;
import com.wyobi.openitemcore.ui.cropper.CropImageView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DeliveriesAndCollectionsActivity extends AppCompatActivity {
    private static final String TAG = DeliveriesAndCollectionsActivity.class.getSimpleName();

    /**
     * Intent extra holding a purpose-of-visit code; when present, bindPOV fixes the purpose
     * dropdown to that code and bind uses it to choose the end-date limit.
     */
    public static final String EXTRA_PURPOSE_OF_VISIT_CODE = "EXTRA_PURPOSE_OF_VISIT_CODE";

    private DeliveriesCollectionsActivityBinding binding;

    private long mTimestamp = 0; // prevent multiple clicks on showDatePicker
    /**
     * Minimum gap in milliseconds between two date pickers opening; showDatePicker compares it
     * against mTimestamp.
     */
    private static final long DEBOUNCE = 2000;

    /**
     * Holds the booking request subscription so onDestroy can dispose it before the binding is
     * cleared.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            binding = DeliveriesCollectionsActivityBinding.inflate(getLayoutInflater());

            setContentView(binding.getRoot());

            // bind runs after setContentView because every listener it registers writes to views
            // in the inflated binding.
            bind();
        } catch (Exception ex) {
            ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, ex);
        }
    }

    /**
     * Fills the purpose-of-visit dropdown and decides whether it or the type-of-service dropdown
     * is shown; isFormValid and donePressed later rely on that visibility choice.
     */
    private void bindPOV() {
        try {
            String povCode = "";
            if (getIntent() != null) {
                povCode = getIntent().getStringExtra(EXTRA_PURPOSE_OF_VISIT_CODE);
            }

            // With a code supplied, the purpose is locked: the field is filled and disabled, and
            // the layout for that code is applied at once.
            if (!StringHelper.isNullOrEmpty(povCode)) {
                binding.tov.setVisibility(View.GONE);
                binding.pov.setVisibility(View.VISIBLE);

                LookupItemContract pov = LookupItemRepository.LookUpPurposeOfVisitByCode(povCode);

                if (pov != null) {
                    String text = pov.realmGet$Name();
                    binding.tvTitle.setText(text);
                    binding.etPurposeOfVisit.setText(text, false);
                    binding.etPurposeOfVisit.setEnabled(false);

                    selectPurposeOfVisit(povCode);
                }
            } else {
                // Without a code, the purpose dropdown replaces type of service only when at least
                // one purpose lookup exists; otherwise the type-of-service dropdown stays visible.
                if (LookupItemRepository.LookUpPurposeOfVisit().length != 0) {
                    binding.tov.setVisibility(View.GONE);
                    binding.pov.setVisibility(View.VISIBLE);
                }
            }

            List<IDisplayItem> povList = LookupItemRepository.LookUpPurposeOfVisit_IDisplayItem();

            if (povList != null && povList.size() > 0) {

                // Items whose type equals MobileAppPreBook are left out of the choices, and each
                // remaining item shows its display-select text.
                String[] texts = Stream.of(povList)
                        .filter(v -> !"MobileAppPreBook".equals(v._type())).map(v -> v._displaySelect())
                        .toArray(size -> new String[size]);

                if (texts != null && texts.length > 0) {
                    ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, texts);

                    // TYPE_NULL keeps the keyboard closed, so a value can only come from the
                    // dropdown list.
                    binding.etPurposeOfVisit.setInputType(InputType.TYPE_NULL); // disable keyboard entry

                    binding.etPurposeOfVisit.setAdapter(adapter);

                    binding.etPurposeOfVisit.setOnItemClickListener((parent, view, position, id) -> {
                        try (Realm db = Realm.getDefaultInstance()) {
                            String text = (String) parent.getAdapter().getItem(position);
                            if (!StringHelper.isNullOrEmpty(text)) {
                                // The lookup matches on the Name column, so the item is found only
                                // when the chosen display text equals its Name.
                                LookupItemContract purposeOfVisit = db.where(LookupItemContract.class).equalTo("Name", text).findFirst();

                                // An action ending in .pdf marks a purpose that needs accepted
                                // terms: the terms section is shown and the book button stays
                                // disabled until the checkbox is ticked.
                                if (purposeOfVisit != null &&
                                        !StringHelper.isNullOrEmpty(purposeOfVisit.realmGet$Action()) &&
                                        purposeOfVisit.realmGet$Action().endsWith(".pdf")) {
                                    binding.lTermsConditions.setVisibility(View.VISIBLE);
                                    binding.btnBook.setEnabled(false);
                                    binding.btnBook.setBackgroundTintList(AppCompatResources.getColorStateList(getApplicationContext(), R.color.disabled_btn));

                                    binding.btnDisclaimer.setText(purposeOfVisit.realmGet$Name() + " Ts & Cs");
                                    // The link is read now: the item cannot be read once db is closed.
                                    final String action = purposeOfVisit.realmGet$Action();
                                    binding.btnDisclaimer.setOnClickListener(view1 -> {
                                        String[] split;
                                        // The file name is the text after the last "=" when there
                                        // is one, and otherwise the last path segment. For
                                        // example, docs/Site+Rules.pdf gives Site+Rules.pdf, which
                                        // decodes to Site Rules.pdf.
                                        if (action.contains("=")) {
                                            split = action.split("=");
                                        } else {
                                            split = action.split("/");
                                        }
                                        String file = split[split.length - 1];

                                        try {
                                            // If decoding fails, the raw segment is kept and only
                                            // the plus-to-space replacement below is applied.
                                            file = URLDecoder.decode(file, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            Log.e(TAG, "Could not decode file URL.", e);
                                        }

                                        String fileName = file.replace("+", " ");

                                        // The download starts only when the helper reports that
                                        // write permission is granted; otherwise nothing is
                                        // fetched on this tap.
                                        if (PermissionHelper.isPermissionGrantedAndRequest(this,
                                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            DownloadHelper.downloadFileFromURL(this, action, fileName);
                                        }
                                    });

                                    // The checkbox alone controls the book button while terms
                                    // apply: ticked restores the gradient and clears the grey
                                    // tint, unticked disables it and greys it again.
                                    binding.cbTermsConditionsAccept.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                                        if (isChecked) {
                                            binding.btnBook.setEnabled(true);
                                            binding.btnBook.setBackground(Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.button_primary_gradient, null)));
                                            binding.btnBook.setBackgroundTintList(null);
                                        } else {
                                            binding.btnBook.setEnabled(false);
                                            binding.btnBook.setBackgroundTintList(AppCompatResources.getColorStateList(getApplicationContext(), R.color.disabled_btn));
                                        }
                                    });
                                } else {
                                    // A purpose without a PDF action hides the terms section and
                                    // re-enables the book button, undoing any state left by an
                                    // earlier choice that had terms.
                                    binding.lTermsConditions.setVisibility(View.GONE);
                                    binding.btnBook.setEnabled(true);
                                    binding.btnBook.setBackground(Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.button_primary_gradient, null)));
                                    binding.btnBook.setBackgroundTintList(null);
                                }

                                if (purposeOfVisit != null) {
                                    selectPurposeOfVisit(purposeOfVisit.realmGet$Code());
                                }
                            }
                        } catch (Exception ex) {
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Exception: " + ex);
            ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, ex);
        }
    }

    /**
     * Offers three fixed service types. Keyboard entry stays possible here, so isFormValid only
     * checks that the field is not empty.
     */
    private void bindTOS() {
        try {
            String[] texts = new String[3];
            texts[0] = "Delivery";
            texts[1] = "Collection";
            texts[2] = "Service";

            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, texts);

            binding.etTypeOfService.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            binding.etTypeOfService.setAdapter(adapter);
        } catch (Exception ex) {
            Log.d(TAG, "Exception: " + ex);
            ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, ex);
        }
    }

    /**
     * Wires every view once per creation, sets defaults, then calls bindPOV and bindTOS and loads
     * the company list.
     */
    private void bind() {
        if (binding != null) {
            binding.lPhoto.setOnClickListener(view -> {
                final CharSequence[] menu = {"Take Photo", "Choose from Gallery", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Photo");
                // The menu compares the tapped label, so the labels here must match the strings
                // checked in each branch.
                builder.setItems(menu, (dialog, item) -> {
                    if (menu[item].equals("Take Photo")) {
                        // The cropper result comes back to onActivityResult under
                        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, with an oval crop and a
                        // fixed aspect ratio.
                        CropImage.activity()
                                .setCropShape(CropImageView.CropShape.OVAL)
                                .setFixAspectRatio(true)
                                .start(this);
                    } else if (menu[item].equals("Choose from Gallery")) {
                        // The gallery opens only when the read permission is already held; when it
                        // is missing the permission is requested and the user has to pick again.
                        if (requestImagePermissions(DeliveriesAndCollectionsActivity.this)) {
                            // Request code 3 is the value onActivityResult checks for a gallery
                            // pick.
                            PhotoHelper.requestImage(this, 3);
                        }
                    } else if (menu[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            });

            // Both dates start as today, so the date fields are never empty. The end date
            // therefore passes validation even when its section is hidden.
            Date now = new Date();
            setStartDate(now);
            setEndDate(now);

            binding.tvTitle.setText(getString(R.string.DeliveriesCollections_Title));

            binding.getRoot().requestFocus();

            // The residence selector is shown only for members with linked residences, and a
            // selection stores that residence's customer ID in AppData.
            if (binding.lResidences != null && ResidenceManager.hasLinkedResidences()) {
                binding.lResidences.setVisibility(View.VISIBLE);
                binding.etResidences.setInputType(InputType.TYPE_NULL);
                binding.etResidences.setAdapter(ResidenceManager.getAdapter(this));
                binding.etResidences.setOnItemClickListener((adapterView, view, position, id) -> {
                    CustomerContract item = (CustomerContract) adapterView.getAdapter().getItem(position);
                    String customerIDOnly = item.realmGet$CustomerID();

                    AppData.getInstance().setCustomerIDOnly(customerIDOnly);

                });

                // The field shows the active residence, or the primary one when no residence is
                // active.
                if (ResidenceManager.getActiveResidence() != null) {
                    binding.etResidences.setText(ResidenceManager.getActiveResidence().toString(), false);
                } else {
                    binding.etResidences.setText(ResidenceManager.getPrimaryResidence().toString(), false);
                }
            } else {
                binding.lResidences.setVisibility(View.GONE);
            }

            binding.etStartDate.setOnClickListener((v) -> {
                // The start picker is limited to 30 days after the field's current value. A later
                // start also pushes the end date forward: a start of 10 May with an end of 5 May
                // makes the end 10 May.
                showDatePicker((Date) binding.etStartDate.getTag(), 30, (datePicker, year, month, dayOfMonth) -> {
                    Date startDate = new GregorianCalendar(year, month, dayOfMonth).getTime();

                    setStartDate(startDate);

                    if (binding.etEndDate.getTag() != null) {
                        Date endDate = (Date) binding.etEndDate.getTag();
                        if (endDate.before(startDate)) {
                            setEndDate(startDate);
                        }
                    }
                });
            });

            String povCode = getIntent().getStringExtra(EXTRA_PURPOSE_OF_VISIT_CODE);

            // Gate Pass allows specifying the number of days visitors will be coming
            final int maxDays = "GatePass".equalsIgnoreCase(povCode)
                    && AppData.getInstance().getMobileAppGatePassMaxDurationDays() > 1
                    ? AppData.getInstance().getMobileAppGatePassMaxDurationDays() : -1;

            binding.etEndDate.setOnClickListener((v) -> {
                // Choosing an end date earlier than the start pulls the start back to the same
                // day, so the start never falls after the end.
                showDatePicker((Date) binding.etEndDate.getTag(), maxDays, (datePicker, year, month, dayOfMonth) -> {
                    Date endDate = new GregorianCalendar(year, month, dayOfMonth).getTime();

                    setEndDate(endDate);

                    if (binding.etStartDate.getTag() != null) {
                        Date startDate = (Date) binding.etStartDate.getTag();
                        if (startDate.after(endDate)) {
                            setStartDate(endDate);
                        }
                    }
                });
            });

            binding.btnBook.setOnClickListener(v -> donePressed());

            binding.btnBack.setOnClickListener(v -> cancelPressed());

            bindPOV(); // Purpose Of Visit (POV)
            bindTOS(); // Type Of Service (TOS)
            try {
                // Fills the company dropdown with every name in the Companies group. If the group
                // is empty, the field keeps no adapter and is left as plain text.
                String[] texts = RealmHelper.findLookupItemNamesByGroupName("Companies");

                if (texts.length > 0) {
                    ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, texts);

                    binding.companies.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                    binding.companies.setAdapter(adapter);
                }

            } catch (Exception ex) {
                ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, ex);
            }
        }
    }

    /**
     * Returns true when the activity is null or finishing, or when read storage permission is
     * granted. Otherwise it asks for the permission with request code 100 and returns false.
     */
    private boolean requestImagePermissions(Activity activity) {
        boolean result = true;

        if (activity != null && !activity.isFinishing()) { // null check necessary in the event the Activity is closing.
            int readExternalStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                result = false;
            }
        }
        return result;
    }

    /**
     * Switches the form layout by purpose code, compared without regard to case. Each branch sets
     * which of the person, company, photo and end-date sections are visible, and so what
     * isFormValid will require. Empty or null codes change nothing.
     */
    void selectPurposeOfVisit(String pov) {
        if (!StringHelper.isNullOrEmpty(pov)) {
            // Goods removal wants a person and a photo for a single date, and clears any company
            // already typed.
            if ("GoodsRemoval".equalsIgnoreCase(pov)) {
                binding.companies.setText("");
                binding.lblStartDate.setText("Date");
                binding.lCompanyName.setVisibility(View.GONE);
                binding.lPersonName.setVisibility(View.VISIBLE);
                binding.lPhoto.setVisibility(View.VISIBLE);
                binding.lEndDate.setVisibility(View.GONE);
            } else if ("GatePass".equalsIgnoreCase(pov)) {
                binding.etPersonName.setText("");
                binding.lblStartDate.setText("Date");
                binding.lPersonName.setVisibility(View.VISIBLE);
                binding.lCompanyName.setVisibility(View.GONE);
                binding.lPhoto.setVisibility(View.VISIBLE);

                // Gate Pass allows specifying the number of days visitors will be coming
                if (AppData.getInstance().getMobileAppGatePassMaxDurationDays() > 1) {
                    binding.lEndDate.setVisibility(View.VISIBLE);
                } else {
                    binding.lEndDate.setVisibility(View.GONE);
                }
            } else if ("Taxi".equalsIgnoreCase(pov)) {
                binding.lblStartDate.setText("Date");
                binding.lPersonName.setVisibility(View.GONE);
                binding.lCompanyName.setVisibility(View.VISIBLE);
                binding.lPhoto.setVisibility(View.GONE);
                binding.lEndDate.setVisibility(View.GONE);

                filterCompanies(pov);
            } else if ("ShowHouse".equalsIgnoreCase(pov)) {
                binding.companies.setText("");
                binding.lCompanyName.setVisibility(View.GONE);
                binding.lPersonName.setVisibility(View.VISIBLE);
                binding.tvPersonName.setText("Name of Client");
                binding.lblStartDate.setText("Date");
                // For show houses the reference number is filled in from the member's company in
                // AppData.
                binding.etReferenceNumber.setText(AppData.getInstance().getCompany());
                binding.lEndDate.setVisibility(View.GONE);
                binding.lPhoto.setVisibility(View.GONE);
            } else {
                // Any other code uses the default layout: a company name and a start-to-end date
                // range, with the company list narrowed to this purpose.
                binding.lblStartDate.setText(getResources().getString(R.string.StartDate));
                binding.etPersonName.setText("");
                binding.lPersonName.setVisibility(View.GONE);
                binding.lCompanyName.setVisibility(View.VISIBLE);
                binding.lPhoto.setVisibility(View.GONE);
                binding.lEndDate.setVisibility(View.VISIBLE);

                filterCompanies(pov);
            }
        }
    }

    /**
     * Replaces the company dropdown with names from the Companies group tied to the given purpose;
     * when none match, the previous adapter is kept.
     */
    public void filterCompanies(String pov) {

        String[] texts = RealmHelper.findLookupItemNamesByGroupName("Companies", pov);

        Log.d(TAG, pov + " Companies: " + texts.length);

        if (texts.length > 0) {
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, texts);

            binding.companies.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            binding.companies.setAdapter(adapter);
        }
    }

    /**
     * The tag holds the Date object itself; the pickers, the booking request and the log read it
     * back, and the text is only its locale-formatted display.
     */
    void setStartDate(Date startDate) {

        binding.etStartDate.setText(DateFormat.getDateInstance().format(startDate));
        binding.etStartDate.setTag(startDate);
    }

    void setEndDate(Date endDate) {

        binding.etEndDate.setText(DateFormat.getDateInstance().format(endDate));
        binding.etEndDate.setTag(endDate);
    }

    /**
     * Opens a date picker at currentDate. A pick earlier than currentDate is refused, and so is a
     * pick more than maxDays after currentDate when maxDays is zero or more; each refusal shows a
     * message and then reopens the picker. onDateSelected is called only for an accepted date.
     */
    void showDatePicker(Date currentDate, int maxDays, DatePickerDialog.OnDateSetListener onDateSelected) {

        // Calls within DEBOUNCE of the last accepted open are ignored: opened at 0 ms, a tap at
        // 1500 ms does nothing, and a tap at 2100 ms opens again. Reopening after a refusal goes
        // through this same check.
        if (mTimestamp != 0 && System.currentTimeMillis() - mTimestamp < DEBOUNCE) {
            Log.d(TAG, "Debounced");
            return;
        }

        mTimestamp = System.currentTimeMillis();

        // get existing selected date
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(currentDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, (datePicker, pickedYear, pickedMonth, pickedDay) -> {
            // The picked date starts from now and replaces only the year, month and day, so it
            // keeps the current time of day.
            Calendar pickedDate = Calendar.getInstance();
            pickedDate.set(Calendar.YEAR, pickedYear);
            pickedDate.set(Calendar.MONTH, pickedMonth);
            pickedDate.set(Calendar.DAY_OF_MONTH, pickedDay);

            // The lower bound is the field's current value, not today. pickedDate carries the current
            // time of day while calendar carries currentDate's time. So re-picking the same day
            // passes when currentDate is a midnight value from the picker.
            int comparison = pickedDate.compareTo(calendar);

            if (comparison < 0) {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.future_date_message))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            showDatePicker(currentDate, maxDays, onDateSelected);
                        })
                        .show();
            } else {
                // For example, with currentDate of 1 March and maxDays of 30, the limit is 31
                // March at currentDate's time; a pick of 1 April is refused and 15 March is
                // accepted.
                if (maxDays >= 0) {
                    Calendar maxDate = Calendar.getInstance();
                    maxDate.setTime(currentDate);
                    maxDate.add(Calendar.DATE, maxDays);

                    if (pickedDate.compareTo(maxDate) > 0) {
                        String message = getResources().getString(R.string.specify_date_message);
                        // The day count fills the %s placeholder that sits between the two message
                        // strings.
                        message += " %s " + getResources().getString(R.string.specify_date_message_days);
                        new AlertDialog.Builder(this)
                                .setMessage(String.format(Locale.ENGLISH, message, maxDays))
                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    showDatePicker(currentDate, maxDays, onDateSelected);
                                })
                                .show();

                        return;
                    }
                }

                onDateSelected.onDateSet(datePicker, pickedYear, pickedMonth, pickedDay);

            }
        }, year, month, day);

        picker.show();
    }

    /**
     * Wraps a single string as a dialog list entry, using the same text for both the title and the
     * item.
     */
    class StringListDialogItem implements DialogHelper.ListDialogItem {
        String title;
        String item;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getItem() {
            return item;
        }

        StringListDialogItem(String item) {
            this.title = item;
            this.item = item;
        }
    }


    /**
     * Checks that the purpose or service is chosen and that the visible company or person field is
     * filled. When tov is visible it must be filled, and only then is pov checked. Hidden sections
     * are not checked. Both date texts must also be non-empty.
     */
    private boolean isFormValid() {
        Log.d(TAG, "Validating");

        boolean result = false;

        boolean typeValid = true;
        boolean companyValid = true;

        if (binding.tov.getVisibility() == View.VISIBLE) { // Type of Service
            if (TextUtils.isEmpty(binding.etTypeOfService.getText().toString())) typeValid = false;
            if (!typeValid) Log.d(TAG, "typeOfVisit");
        }
        if (typeValid && binding.pov.getVisibility() == View.VISIBLE) { // Purpose of Visit
            if (TextUtils.isEmpty(binding.etPurposeOfVisit.getText().toString())) typeValid = false;
            if (!typeValid) Log.d(TAG, "PurposeOfVisit");
        }

        Log.d(TAG, "TypeValid: " + typeValid);

        if (binding.lCompanyName.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(binding.companies.getText().toString())) companyValid = false;
        }

        if (binding.lPersonName.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(binding.etPersonName.getText().toString())) companyValid = false;
        }

        Log.d(TAG, "CompanyValid: " + companyValid);

        if (typeValid
                && companyValid
                && !TextUtils.isEmpty(binding.etStartDate.getText().toString())
                && !TextUtils.isEmpty(binding.etEndDate.getText().toString())
        ) result = true;

        return result;
    }

    /**
     * Sends the booking only after isFormValid passes, and shows a toast otherwise.
     */
    private void donePressed() {

        if (!isFormValid()) {
            Toast.makeText(this, getResources().getString(R.string.details_toast_message), Toast.LENGTH_SHORT).show();
            return;
        }

        String povCode = "";
        String povName = "";

        // The typed purpose is looked up by name to get its code and name; if no lookup is found,
        // the raw text is used for both.
        if (binding.pov.getVisibility() == View.VISIBLE) { // Purpose of Visit
            LookupItemContract foundLookupItem = LookupItemRepository.LookUpPurposeOfVisit(binding.etPurposeOfVisit.getText().toString());
            if (foundLookupItem != null) {
                povCode = foundLookupItem.realmGet$Code();
                povName = foundLookupItem.realmGet$Name();
            } else {
                povCode = binding.etPurposeOfVisit.getText().toString();
                povName = binding.etPurposeOfVisit.getText().toString();
            }
        } else { // Service
            povCode = binding.etTypeOfService.getText().toString();
        }

        // The purpose code leads the comment: code Taxi with description Gate 2 gives "Taxi Gate
        // 2".
        String guestComment = povCode + " " + binding.etDescription.getText().toString();
        // The booked name is the company when the company section is visible, and the person's
        // name otherwise.
        String name = binding.lCompanyName.getVisibility() == View.VISIBLE ? binding.companies.getText().toString() : binding.etPersonName.getText().toString();
        String referenceNumber = binding.etReferenceNumber.getText().toString();

        binding.ivPhoto.setDrawingCacheEnabled(true);
        // The image view's drawing cache is resized to at most 400 by 400 and sent as a Base64
        // string.
        String photo = PhotoHelper.bitmapToBase64(PhotoHelper.resize(binding.ivPhoto.getDrawingCache(), 400, 400));

        Log.d(TAG, "Start Date: " + DateHelper.getDateOnlyFormatted((Date) binding.etStartDate.getTag())
                + " End Date: " + DateHelper.getDateOnlyFormatted((Date) binding.etEndDate.getTag()));

        // The loading indicator is shown on subscribe and hidden in doFinally, so it clears after
        // both success and error.
        mDisposable.add(DeliveriesCollectionsRepository.BookDeliveryOrCollection(AppData.getInstance().getMemberNumber(), guestComment, povName, name, referenceNumber, (Date) binding.etStartDate.getTag(), (Date) binding.etEndDate.getTag(), photo, ResidenceManager.getActiveResidence().realmGet$CustomerID())
                .doOnSubscribe(disposable -> binding.loading.setVisibility(View.VISIBLE))
                .doFinally(() -> binding.loading.setVisibility(View.GONE))
                .subscribeWith(new DisposableSingleObserver<HttpResponseResult>() {
                    @Override
                    public void onSuccess(HttpResponseResult result) {
                        try {
                            if (result != null && result.Error == null) {
                                // -1 = error
                                int rc = result.JSONObjectResult != null ? result.JSONObjectResult.optInt("ReturnCode", -1) : -1;

                                // Only ReturnCode 200 counts as success; the server's Message is
                                // shown when present, and the default success text otherwise.
                                if (rc == 200) {

                                    String message = getResources().getString(R.string.DeliveriesCollections_Success_Message);

                                    if (result.JSONObjectResult != null) {
                                        message = result.JSONObjectResult.optString("Message", getResources().getString(R.string.DeliveriesCollections_Success_Message));
                                    }

                                    String finalMessage = message;
                                    new AlertDialog.Builder(DeliveriesAndCollectionsActivity.this)
                                            .setTitle(getResources().getString(R.string.DeliveriesCollections_Success_Title))
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", (dialog, which) -> {
                                                finishWithSuccess();
                                            })
                                            .setNeutralButton(getString(R.string.share), (dialog, which) -> {
                                                Intent share = new Intent();
                                                share.setAction(Intent.ACTION_SEND);
                                                share.putExtra(Intent.EXTRA_TEXT, finalMessage);
                                                share.setType("text/plain");
                                                startActivity(Intent.createChooser(share, getString(R.string.share)));

                                                finishWithSuccess();
                                            }).show();

                                } else {
                                    // On any other return code, the server's Message is shown if
                                    // one is given, and a generic error message otherwise.
                                    String message = getResources().getString(R.string.Network_Result_Error_Message);
                                    if (result.JSONObjectResult != null)
                                        message = result.JSONObjectResult.optString("Message", getResources().getString(R.string.Network_Result_Error_Message));

                                    DialogHelper.showAlertDialog(DeliveriesAndCollectionsActivity.this, getResources().getString(R.string.Network_Result_Error_Title), message);
                                }
                            } else if (result == null) {
                                DialogHelper.showAlertDialog(DeliveriesAndCollectionsActivity.this, getResources().getString(R.string.Network_Result_Error_Title), getResources().getString(R.string.service_request_error_message));
                            } else if (result.Error != null) {
                                ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, result.Error);
                            }
                        } catch (Exception ex) {
                            ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, ex);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ExceptionHelper.handleException(DeliveriesAndCollectionsActivity.this, e);
                    }
                })
        );
    }

    /**
     * The back button is treated as a cancelled booking.
     */
    private void cancelPressed() {
        finishWithCancel();
    }

    /**
     * Tells the caller a booking was made, then closes.
     */
    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Tells the caller nothing was booked, then closes.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the picked or cropped image in ivPhoto and hides the placeholder. donePressed later
     * reads that image back from ivPhoto's drawing cache.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the gallery pick started from the photo menu in bind.
        if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            Log.d(TAG, "Photo Picked: " + data.getData());
            Uri selectedImage = data.getData();
            String imagePath = PhotoHelper.getImagePath(this, selectedImage);
            Log.d(TAG, "Image Path: " + imagePath);

            binding.ivPhotoPlaceholder.setVisibility(View.GONE);
            binding.ivPhoto.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(selectedImage)
                    .into(binding.ivPhoto);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK && result != null && result.getUri() != null) {
                Uri resultUri = result.getUri();
                binding.ivPhotoPlaceholder.setVisibility(View.GONE);
                binding.ivPhoto.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(resultUri)
                        .into(binding.ivPhoto);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE && result != null) {
                Exception error = result.getError();
                Log.e(TAG, error.toString());
                Crashlytics.getInstance().recordException(error);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing stops a pending booking callback from running after the binding is set to null
        // below.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }

        if (binding != null) {
            binding = null;
        }
    }
}
