/*
 * Lets a user set up an advanced visitor booking and then send it. The form covers purpose of
 * visit, dates, residence, multi-use PIN, visitor type, head counts, how the PIN is shared and how
 * visitors are picked. onCreate creates the binding, view model, repository and progress dialog,
 * then bind wires each section in a fixed order. The sections read and write defaults in
 * BookingManager and the option lists in ContactManager and ShareManager, and each choice is
 * recorded in the view model. done validates the form, builds the Booking and calls doBooking,
 * which starts contact selection. Picker results arrive in onActivityResult, which passes them to
 * the booking so the request can be sent, shared and the screen closed.
 */
package com.galvanix.accesscontrol.modules.booking.channels.advanced;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.api.booking.RequestBooking;
import com.galvanix.accesscontrol.api.booking.results.RequestBookingResult;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.databinding.AdvancedBookingActivityNewBinding;
import com.galvanix.accesscontrol.lib.ResidenceManager;
import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.lib.contacts.ContactManager;
import com.galvanix.accesscontrol.lib.contacts.selectvia.ISelectContactVia;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaContactSelect;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaEmailAddressInput;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaEmailAddressSelect;
import com.galvanix.accesscontrol.lib.contacts.selectvia.SelectViaMultiContactSelect;
import com.galvanix.accesscontrol.lib.sharing.ShareManager;
import com.galvanix.accesscontrol.lib.sharing.sharevia.IShareVia;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaEmail;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaSMS;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaWhatsapp;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;
import com.galvanix.accesscontrol.modules.booking.lib.BookingManager;
import com.galvanix.accesscontrol.modules.booking.repositories.BookingRepository;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.LogHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.UIHelper;
import com.galvanix.openitemsdk.helpers.communication.CustomerContract;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.openitemcore.lib.utils.DateHelper;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AdvancedBookingActivity extends AppCompatActivity {
    private static final String TAG = "AdvancedBookingActivity";
    private AdvancedBookingActivityNewBinding binding;
    /**
     * Intent extra holding a purpose-of-visit code. bindPOV reads it, and a code that resolves in
     * the lookup repository retitles the screen and may switch the form into one of the special
     * modes.
     */
    public static final String EXTRA_PURPOSE_OF_VISIT_CODE = "EXTRA_PURPOSE_OF_VISIT_CODE";

    /**
     * Fixed visitor types. The first entry becomes the default when BookingManager holds no stored
     * visitor type, and the drop-down height is sized from this array's length.
     */
    String[] visitorTypeList = { "Visitor", "Pedestrian", "Contractor"};
    AdvancedBookingViewModel mViewModel;
    /**
     * These mode flags are set only by selectPurposeOfVisit. Because bind calls bindPOV first,
     * bindDates, bindMultiUsePin, hideShowNumberOfPeople, showDatePicker and done all see the
     * flags already settled.
     */
    private boolean _isSleepOver = false;
    private boolean _isShortTermRental = false;
    private boolean _isMoveInApplication = false;
    private boolean _isMoveOutApplication = false;
    private BookingRepository mRepository;
    /**
     * Holds the booking request subscription; onDestroy disposes it so a request still in flight
     * stops delivering results to this activity.
     */
    private CompositeDisposable disposable;
    /**
     * Shown when the booking request is subscribed and dismissed in doFinally, so it closes on
     * success, error and timeout alike.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = AdvancedBookingActivityNewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // BookingManager is initialised here, before bind reads any of its stored defaults or
        // group and PIN settings.
        BookingManager.init(this);
        // ViewModelProviders scopes the view model to this activity, so the booking and choices it
        // holds survive configuration changes such as rotation.
        mViewModel = ViewModelProviders.of(this).get(AdvancedBookingViewModel.class);
        mRepository = new BookingRepository(new RequestBooking());
        disposable = new CompositeDisposable();

        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading...");
        // All widget wiring happens in bind, after the binding, view model, repository and dialog
        // exist, because the bind methods and their listeners use all of them.
        bind();
    }

    private void bind() {
        if (binding != null) {

            // Group selection is offered only when the configured maximum group size is positive.
            // This must run before bindSelectContactVia builds its adapter from the current option
            // list.
            if (BookingManager.getMaxGroupBooking() > 0)
                ContactManager.getInstance().addOption(new SelectViaMultiContactSelect());
            else
                ContactManager.getInstance().removeOption(new SelectViaMultiContactSelect());


            binding.tvTitle.setText(getString(R.string.advanced_booking_title));

            // Order matters. bindPOV sets the mode flags and trims contact options, and the later
            // bind methods read both. bindShareVia also reads the stored contact method before
            // bindSelectContactVia may write a first default.
            bindPOV();
            bindDates();
            bindResidences();
            bindMultiUsePin();
            bindPurposeOfVisit();
            bindVisitorType();
            bindShareVia();
            bindSelectContactVia();

            // Cancel returns RESULT_CANCELED to the caller without touching the booking.
            binding.cancel.setOnClickListener(view -> {
                setResult(RESULT_CANCELED);
                finish();
            });

            binding.done.setOnClickListener(view -> done());

            // The starting head-count limits come from app-wide settings. Picking a residence in
            // bindResidences later replaces them with that residence's own limits.
            hideShowNumberOfPeople(AppData.getInstance().getMobileAppAdvancedBookingsNumberOfPeople(), AppData.getInstance().getMobileAppAdvancedBookingsNumberOfMinors());

            // A failure while writing the verbose log entry is only recorded, so binding still
            // finishes.
            if (AppData.getInstance().requireVerboseLogging())
                try {
                    LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "AdvancedBooking", "Contact Options Available: " + ContactManager.getOptionSize());
                } catch (Exception e) {
                    Crashlytics.getInstance().recordException(e);
                }
        }
    }

    private void bindPOV() {
        try {
            // Starts empty so that a missing intent or extra leaves the form in its default mode.
            String povPurposeOfVisitCode = "";

            if (getIntent() != null) {
                povPurposeOfVisitCode = getIntent().getStringExtra(EXTRA_PURPOSE_OF_VISIT_CODE);
            }

            // The code goes into the view model even when the lookup finds nothing. Only a code
            // that resolves to a lookup item renames the title and applies the mode changes in
            // selectPurposeOfVisit.
            if (!StringHelper.isNullOrEmpty(povPurposeOfVisitCode)) {
                mViewModel.setPurposeOfVisit(povPurposeOfVisitCode);
                LookupItemContract povLookUpItem = LookupItemRepository.LookUpPurposeOfVisitByCode(povPurposeOfVisitCode);
                if (povLookUpItem != null) {
                    String povName = povLookUpItem.realmGet$Name();
                    binding.tvTitle.setText(povName);
                    selectPurposeOfVisit(povPurposeOfVisitCode);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and handed to the exception helper, and bind carries on with
            // the other sections.
            Log.d(TAG, "Exception: " + ex);
            ExceptionHelper.handleException(this, ex);
        }
    }

    /**
     * Matches the code case-insensitively against four fixed codes; for example "sleepover"
     * matches SleepOver. The match sets one mode flag and reshapes the form by hiding sections,
     * trimming contact options and, for three modes, adding email sharing. Any other code leaves
     * the form unchanged.
     */
    void selectPurposeOfVisit(String povPurposeOfVisitCode) {
        if (!StringHelper.isNullOrEmpty(povPurposeOfVisitCode)) {
            if ("SleepOver".equalsIgnoreCase(povPurposeOfVisitCode)) {
                _isSleepOver = true;

                // A sleepover books single visits, so the multi-use PIN and visitor type sections
                // are hidden.
                binding.multiEntryPin.setVisibility(View.GONE);
                binding.bookingVisitorTypeLayout.setVisibility(View.GONE);

                ContactManager.getInstance().removeOption(new SelectViaEmailAddressSelect());
                ContactManager.getInstance().removeOption(new SelectViaMultiContactSelect());

                // Only the start date stays visible. showDatePicker also switches to the
                // single-date picker when _isSleepOver is set.
                binding.datesArrow.setVisibility(View.GONE);
                binding.endDate.setVisibility(View.GONE);
                binding.maxDuration.setVisibility(View.GONE);
                binding.selectDate.setVisibility(View.VISIBLE);

                // Adults are relabelled as guests and minors are hidden. hideShowNumberOfPeople
                // keeps minors hidden in this mode as well.
                binding.tvAdults.setText("Guests");
                binding.minors.setVisibility(View.GONE);
            }

            if ("ShortTermRental".equalsIgnoreCase(povPurposeOfVisitCode)) {
                _isShortTermRental = true;

                binding.bookingVisitorTypeLayout.setVisibility(View.GONE);
                binding.multiEntryPin.setVisibility(View.GONE);
                // The shown limit is the short-term rental setting, and showDatePicker rejects
                // ranges longer than this same value.
                binding.maxDuration.setText("Max Booking Duration: " + AppData.getInstance().getMobileAppShortTermRentalMaxDurationDays() + " Days.");

                ContactManager.getInstance().removeOption(new SelectViaMultiContactSelect());
                // Email is added to the share options. bindShareVia and bindSelectContactVia may
                // later add or remove it again when they set their defaults.
                ShareManager.getInstance().addOption(new ShareViaEmail());

                binding.tvAdults.setText("Guests");
                binding.minors.setVisibility(View.GONE);
            }

            if ("MoveInApplication".equalsIgnoreCase(povPurposeOfVisitCode)) {
                _isMoveInApplication = true;

                binding.multiEntryPin.setVisibility(View.GONE);
                binding.bookingVisitorTypeLayout.setVisibility(View.GONE);

                ContactManager.getInstance().removeOption(new SelectViaEmailAddressSelect());
                ContactManager.getInstance().removeOption(new SelectViaMultiContactSelect());
                ShareManager.getInstance().addOption(new ShareViaEmail());

                binding.datesArrow.setVisibility(View.GONE);
                binding.endDate.setVisibility(View.GONE);
                binding.maxDuration.setVisibility(View.GONE);
                // The single date doubles as the move-in date. done sends it as EventTime and sets
                // no end date for move applications.
                binding.selectDate.setText(R.string.move_in_date);
                binding.selectDate.setVisibility(View.VISIBLE);
            }

            if ("MoveOutApplication".equalsIgnoreCase(povPurposeOfVisitCode)) {
                _isMoveOutApplication = true;

                binding.multiEntryPin.setVisibility(View.GONE);
                binding.bookingVisitorTypeLayout.setVisibility(View.GONE);

                ContactManager.getInstance().removeOption(new SelectViaEmailAddressSelect());
                ContactManager.getInstance().removeOption(new SelectViaMultiContactSelect());
                ShareManager.getInstance().addOption(new ShareViaEmail());

                binding.datesArrow.setVisibility(View.GONE);
                binding.endDate.setVisibility(View.GONE);
                binding.maxDuration.setVisibility(View.GONE);
                // Same layout as move-in, with the date labelled as the move-out date.
                binding.selectDate.setText(R.string.move_out_date);
                binding.selectDate.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Fills the contact-method drop-down and keeps the share options consistent with it.
     * Email-based contact methods allow only email sharing; any other method allows SMS and
     * WhatsApp, with WhatsApp chosen. The same rule is applied on first use and on every
     * selection.
     */
    private void bindSelectContactVia() {
        if (binding != null && mViewModel != null) {
            ArrayAdapter adapter = ContactManager.getAdapter(this);

            if (StringHelper.isNullOrEmpty(BookingManager.getInstance().getDefaultSelectContactViaMethod())) {
                // adapter.getItem(0) requires at least one contact option. The first option
                // becomes the stored default only when no default exists yet.
                ISelectContactVia selectContactViaMethod = (ISelectContactVia) adapter.getItem(0);

                BookingManager.getInstance().setDefaultSelectContactViaMethod(selectContactViaMethod.toString());
                IShareVia shareViaButtonValueName;

                // An option counts as email-based when its string form equals the tag of either
                // email option, whether that option is the email-address input or the
                // email-address select.
                if (selectContactViaMethod.toString().equals(new SelectViaEmailAddressInput().getTag()) || selectContactViaMethod.toString().equals(new SelectViaEmailAddressSelect().getTag())) {
                    shareViaButtonValueName = new ShareViaEmail();
                    ShareManager.getInstance().addOption(new ShareViaEmail());
                    ShareManager.getInstance().removeOption(new ShareViaSMS());
                    ShareManager.getInstance().removeOption(new ShareViaWhatsapp());
                    binding.shareBookingVia.setListSelection(0);
                } else {
                    shareViaButtonValueName = new ShareViaWhatsapp();
                    ShareManager.getInstance().removeOption(new ShareViaEmail());
                    ShareManager.getInstance().addOption(new ShareViaSMS());
                    ShareManager.getInstance().addOption(new ShareViaWhatsapp());
                    binding.shareBookingVia.setListSelection(2);
                }

                // The chosen share method is stored as a default and put into the view model, so
                // done and later visits start from it.
                BookingManager.getInstance().setDefaultShareViaMethod(shareViaButtonValueName.toString());
                mViewModel.setShareVia(shareViaButtonValueName);
            }

            binding.selectContactVia.setText(BookingManager.getInstance().getDefaultSelectContactViaMethod());
            // TYPE_NULL stops the keyboard from opening, so the field can only be changed through
            // the drop-down.
            binding.selectContactVia.setInputType(InputType.TYPE_NULL);

            binding.selectContactVia.setAdapter(adapter);

            // The drop-down is 56dp per option, converted to pixels with the display density; for
            // example, 3 options give 168dp.
            binding.selectContactVia.setDropDownHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56 * ContactManager.getOptionSize(), getResources().getDisplayMetrics()));

            // A new pick stores itself as the default, resets the share options to match and
            // updates the share field. It also clears any error left by isFormValid.
            binding.selectContactVia.setOnItemClickListener((parent, view, position, id) -> {
                final ISelectContactVia selectContactViaMethod = (ISelectContactVia) parent.getAdapter().getItem(position);
                BookingManager.getInstance().setDefaultSelectContactViaMethod(selectContactViaMethod.toString());

                IShareVia shareViaButtonValueName;

                if (selectContactViaMethod.toString().equals(new SelectViaEmailAddressInput().getTag()) || selectContactViaMethod.toString().equals(new SelectViaEmailAddressSelect().getTag())) {
                    shareViaButtonValueName = new ShareViaEmail();
                    ShareManager.getInstance().addOption(new ShareViaEmail());
                    ShareManager.getInstance().removeOption(new ShareViaSMS());
                    ShareManager.getInstance().removeOption(new ShareViaWhatsapp());
                    BookingManager.getInstance().setDefaultShareViaMethod(shareViaButtonValueName.toString());
                    binding.shareBookingVia.setListSelection(0);
                } else {
                    shareViaButtonValueName = new ShareViaWhatsapp();
                    ShareManager.getInstance().removeOption(new ShareViaEmail());
                    ShareManager.getInstance().addOption(new ShareViaSMS());
                    ShareManager.getInstance().addOption(new ShareViaWhatsapp());
                    BookingManager.getInstance().setDefaultShareViaMethod(shareViaButtonValueName.toString());
                    binding.shareBookingVia.setListSelection(2);
                }

                mViewModel.setShareVia(shareViaButtonValueName);

                binding.shareBookingVia.setText(shareViaButtonValueName.toString());
                // The share adapter is rebuilt because the share option list has just changed; the
                // old adapter would still list the previous options.
                binding.shareBookingVia.setAdapter(ShareManager.getAdapter(this));
                binding.selectContactVia.setListSelection(position);
                binding.selectContactViaLayout.setError(null);
            });
        }
    }


    /**
     * Fills the share drop-down. When no share default is stored, email is chosen only if the
     * stored contact method equals the email-address input's string form, and WhatsApp is chosen
     * otherwise; the share options are trimmed to match.
     */
    private void bindShareVia() {
        if (binding != null && mViewModel != null) {

            if (StringHelper.isNullOrEmpty(BookingManager.getInstance().getDefaultShareViaMethod())) {
                IShareVia shareViaButtonValueName;

                if (BookingManager.getInstance().getDefaultSelectContactViaMethod().equals(new SelectViaEmailAddressInput().toString())) {
                    shareViaButtonValueName = new ShareViaEmail();
                    ShareManager.getInstance().addOption(new ShareViaEmail());
                    ShareManager.getInstance().removeOption(new ShareViaSMS());
                    ShareManager.getInstance().removeOption(new ShareViaWhatsapp());
                } else {
                    shareViaButtonValueName = new ShareViaWhatsapp();
                    ShareManager.getInstance().removeOption(new ShareViaEmail());
                    ShareManager.getInstance().addOption(new ShareViaSMS());
                    ShareManager.getInstance().addOption(new ShareViaWhatsapp());
                }

                BookingManager.getInstance().setDefaultShareViaMethod(shareViaButtonValueName.toString());
                mViewModel.setShareVia(shareViaButtonValueName);
            }

            binding.shareBookingVia.setText(BookingManager.getInstance().getDefaultShareViaMethod());
            binding.shareBookingVia.setInputType(InputType.TYPE_NULL);

            binding.shareBookingVia.setAdapter(ShareManager.getAdapter(this));

            // Same sizing as the contact drop-down: 56dp per share option currently held by
            // ShareManager.
            binding.shareBookingVia.setDropDownHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56 * ShareManager.getOptionSize(), getResources().getDisplayMetrics()));

            // When the contact method is email-address input, email is forced whatever item was
            // tapped. Otherwise the tapped item is used as the share method.
            binding.shareBookingVia.setOnItemClickListener((parent, view, position, id) -> {
                final IShareVia shareViaButtonValueName;

                if (BookingManager.getInstance().getDefaultSelectContactViaMethod().equals(new SelectViaEmailAddressInput().toString())) {
                    shareViaButtonValueName = new ShareViaEmail();
                    ShareManager.getInstance().addOption(new ShareViaEmail());
                    ShareManager.getInstance().removeOption(new ShareViaSMS());
                    ShareManager.getInstance().removeOption(new ShareViaWhatsapp());
                    binding.shareBookingVia.setListSelection(0);
                } else {
                    shareViaButtonValueName = (IShareVia) parent.getAdapter().getItem(position);
                    ShareManager.getInstance().removeOption(new ShareViaEmail());
                    ShareManager.getInstance().addOption(new ShareViaSMS());
                    ShareManager.getInstance().addOption(new ShareViaWhatsapp());
                    binding.shareBookingVia.setListSelection(position);
                }

                BookingManager.getInstance().setDefaultShareViaMethod(shareViaButtonValueName.toString());
                mViewModel.setShareVia(shareViaButtonValueName);
                // Clears the error set by isFormValid once a method is chosen.
                binding.shareViaLayout.setError(null);
            });
        }
    }

    private void showDatePicker(Date startDate, Date endDate) {
        //Sanitize the provided values to ensure that they are not invalid
        if (startDate == null || startDate.before(DateHelper.setTimeToMidnight(new Date())))
            startDate = DateHelper.getToday();

        // A missing or past end date becomes today. Otherwise it is moved to just before midnight
        // of its own day, so the whole final day falls inside the range.
        endDate = (endDate == null || endDate.before(DateHelper.setTimeToMidnight(new Date()))) ? DateHelper.getToday() : DateHelper.setTimeToJustBeforeMidnight(endDate);

        //If Max duration is 1 Day, then we only need to pick a single date or if it's a sleepover date use date picker instead of date range picker.
        if ((AppData.getInstance().getMobileAppAdvancedBookingsMaxDurationDays() == 1 && AppData.getInstance().getMobileAppShortTermRentalMaxDurationDays() == 1) || _isSleepOver) {
            // Single-date path: taken when both maximum durations are 1 or the booking is a
            // sleepover. DateValidatorPointForward.now() disables days before today.
            CalendarConstraints.Builder singleDateConstraints = new CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointForward.now());

            MaterialDatePicker<Long> singleDatePicker = MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Select Date")
                    .setCalendarConstraints(singleDateConstraints.build())
                    .setSelection(startDate.getTime())
                    .build();

            singleDatePicker.addOnPositiveButtonClickListener(selection -> {
                // The picker reports the chosen day in milliseconds; a non-positive selection is
                // ignored. A single-date booking also ends on that day.
                if (selection > 0) {
                    Date selectedDate = new Date(selection);
                    setStartDate(selectedDate);
                    setEndDate(selectedDate);
                }
            });

            // The tag names the picker fragment in the fragment manager; the range picker uses the
            // same tag.
            singleDatePicker.show(getSupportFragmentManager(), "BookingDatePicker");

            // Returning here keeps the range picker from opening as well.
            return;
        }

        // After the second clamp the start is not before today, and an end earlier than the start
        // is replaced by today.
        final Date today = DateHelper.getToday();

        startDate = (startDate.before(today)) ? today : startDate;
        endDate = (endDate.before(startDate)) ? today : endDate;

        CalendarConstraints.Builder calendarConstraints = new CalendarConstraints.Builder()
                .setValidator(DateValidatorPointForward.now());


        // The range picker preselects the clamped start and end, and past days are disabled as in
        // the single picker.
        MaterialDatePicker<Pair<Long, Long>> materialDatePicker = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText("Select Date Range")
                .setCalendarConstraints(calendarConstraints.build())
                .setSelection(new Pair<>(startDate.getTime(), endDate.getTime()))
                .build();

        materialDatePicker.addOnPositiveButtonClickListener(selection -> {
            if (selection != null) {
                Date startDateNew = new Date(selection.first);
                Date endDateNew = new Date(selection.second);

                // The difference is cut down to whole days. For example, the 1st to the 4th gives
                // 3 and a single day gives 0, so the start day is not counted.
                long diff = endDateNew.getTime() - startDateNew.getTime();

                long daysBetween = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                // Short-term rentals are checked against their own limit and all other bookings
                // against the advanced-booking limit. A range over the limit shows a snackbar and
                // keeps the previous dates.
                if (_isShortTermRental && daysBetween > AppData.getInstance().getMobileAppShortTermRentalMaxDurationDays()) {
                    SnackbarHelper.showExceptionSnackbar(binding.getRoot(), "Booking Duration Greater then Allowed Days: " + AppData.getInstance().getMobileAppShortTermRentalMaxDurationDays());
                } else {
                    if (!_isShortTermRental && daysBetween > AppData.getInstance().getMobileAppAdvancedBookingsMaxDurationDays())
                        SnackbarHelper.showExceptionSnackbar(binding.getRoot(), "Booking Duration Greater then Allowed Days: " + AppData.getInstance().getMobileAppAdvancedBookingsMaxDurationDays());
                    else {
                        setStartDate(startDateNew);
                        setEndDate(endDateNew);
                    }
                }
            }
        });

        materialDatePicker.show(getSupportFragmentManager(), "BookingDatePicker");
    }

    /**
     * Click handler for the date views. It reads the current dates from the tags written by
     * setStartDate and setEndDate. A missing tag gives null, and a failed cast is caught and
     * leaves null, so the other overload falls back to today.
     */
    private void showDatePicker(View v) {
        Date startDate = null;
        Date endDate = null;

        try {
            startDate = (Date) binding.startDate.getTag();
        } catch (Exception ignored) {
        }

        try {
            endDate = (Date) binding.endDate.getTag();
        } catch (Exception ignored) {
        }

        showDatePicker(startDate, endDate);
    }

    /**
     * Restores the stored start and end dates and sets up the date section. A stored start that is
     * empty or earlier than now becomes today, or the first of next month for move applications.
     */
    private void bindDates() {
        if (binding != null && mViewModel != null) {
            final String defaultStartDateUnFormatted = BookingManager.getInstance().getDefaultBookingStartDate();
            final String defaultEndDateUnFormatted = BookingManager.getInstance().getDefaultBookingEndDate();
            Log.d(TAG, "Start Date: " + defaultStartDateUnFormatted);
            Log.d(TAG, "End Date: " + defaultEndDateUnFormatted);
            Date today = new Date();
            if (StringHelper.isNullOrEmpty(defaultStartDateUnFormatted)) {
                if (_isMoveInApplication || _isMoveOutApplication)
                    setStartDate(DateHelper.getDateFirstOfNextMonth());
                else
                    setStartDate(today);
            } else if (mViewModel.formatBookingDate(defaultStartDateUnFormatted).before(today)) {
                if (_isMoveInApplication || _isMoveOutApplication)
                    setStartDate(DateHelper.getDateFirstOfNextMonth());
                else
                    setStartDate(today);
            } else
                setStartDate(mViewModel.formatBookingDate(defaultStartDateUnFormatted));

            // The icon and both date views all open the same picker.
            binding.datePicker.setOnClickListener(this::showDatePicker);
            binding.startDate.setOnClickListener(this::showDatePicker);
            binding.endDate.setOnClickListener(this::showDatePicker);

            // When both maximum durations are 1, the form shows a single date in every mode.
            if (AppData.getInstance().getMobileAppAdvancedBookingsMaxDurationDays() == 1 && AppData.getInstance().getMobileAppShortTermRentalMaxDurationDays() == 1) {
                binding.selectDate.setText("Select Date");
                binding.endDate.setVisibility(View.GONE);
                binding.datesArrow.setVisibility(View.GONE);
                binding.maxDuration.setVisibility(View.GONE);
            } else if ((!_isMoveInApplication && !_isMoveOutApplication) && !_isShortTermRental && !_isSleepOver) {
                binding.selectDate.setText("Select Dates");
                binding.maxDuration.setVisibility(View.VISIBLE);
                binding.endDate.setVisibility(View.VISIBLE);
                binding.datesArrow.setVisibility(View.VISIBLE);
                binding.maxDuration.setText("Max Booking Duration: " + AppData.getInstance().getMobileAppAdvancedBookingsMaxDurationDays() + " Days.");
            }

            Date endDate = mViewModel.formatBookingDate(defaultEndDateUnFormatted);
            // setStartDate has just run above, so this tag holds the start date chosen in this
            // method.
            Date startDate = (Date) binding.startDate.getTag();
            // The stored end date is kept only when it is not before the start date and the two
            // maximum durations are not both 1. Otherwise it becomes the start date.
            setEndDate((!endDate.before(startDate) && (AppData.getInstance().getMobileAppAdvancedBookingsMaxDurationDays() != 1 || AppData.getInstance().getMobileAppShortTermRentalMaxDurationDays() != 1)) ? endDate : startDate);
        }
    }

    /**
     * Shows the residence picker only when linked residences exist. Picking one records its
     * customer ID in AppData and the view model and resets the head-count limits to that
     * residence's values.
     */
    private void bindResidences() {
        if (binding != null && mViewModel != null) {
            if (ResidenceManager.hasLinkedResidences()) {
                binding.etResidences.setText("");
                binding.etResidences.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                binding.residences.setVisibility(View.VISIBLE);
                binding.etResidences.setAdapter(ResidenceManager.getAdapter(this));
                binding.etResidences.setOnItemClickListener((parent, view, position, id) -> {
                    final CustomerContract residenceRealmObject = (CustomerContract) parent.getAdapter().getItem(position);
                    String residenceID = residenceRealmObject.realmGet$CustomerID();
                    AppData.getInstance().setCustomerIDOnly(residenceID);
                    mViewModel.setResidence(residenceID);
                    hideShowNumberOfPeople(residenceRealmObject.realmGet$MaxNumberOfPeople(), residenceRealmObject.realmGet$MaxNumberOfMinors());
                });
                binding.etResidences.setSelection(0);
                // The active residence is preferred, then the primary one, and its string form is
                // stored in the view model.
                String residenceString = ResidenceManager.getActiveResidence() != null ? ResidenceManager.getActiveResidence().toString() : ResidenceManager.getPrimaryResidence().toString();
                mViewModel.setResidence(residenceString);

            } else
                binding.residences.setVisibility(View.GONE);
        }
    }

    /**
     * When both limits are zero, the whole people section is hidden. Each visible picker ranges
     * from 0 to its limit and starts at the limit. Minors are always hidden for short-term
     * rentals and sleepovers.
     */
    private void hideShowNumberOfPeople(int maxNumberOfPeople, int maxNumberOfMinors) {
        if (binding == null) {
            return;
        }
        if (maxNumberOfPeople == 0 && maxNumberOfMinors == 0) {
            binding.plannedEvent.setVisibility(View.GONE);
        } else {
            binding.plannedEvent.setVisibility(View.VISIBLE);

            if (maxNumberOfPeople > 0) {
                binding.pAdults.setVisibility(View.VISIBLE);
                binding.pAdults.setMaxValue(maxNumberOfPeople);
                binding.pAdults.setMinValue(0);
                // setValue runs after setting the range, because NumberPicker keeps values within
                // its range; the picker then starts at the maximum.
                binding.pAdults.setValue(maxNumberOfPeople);
            } else {
                // A hidden picker is set to 0 because done reads both pickers' values whether or
                // not they are visible.
                binding.pAdults.setValue(0);
                binding.pAdults.setVisibility(View.GONE);
            }

            if (maxNumberOfMinors > 0 && !_isShortTermRental && !_isSleepOver) {
                binding.minors.setVisibility(View.VISIBLE);
                binding.pMinors.setMaxValue(maxNumberOfMinors);
                binding.pMinors.setMinValue(0);
                binding.pMinors.setValue(maxNumberOfMinors);
            } else {
                binding.pMinors.setValue(0);
                binding.minors.setVisibility(View.GONE);
            }
        }
    }

    private void bindMultiUsePin() {
        // Multi-use PINs are not offered for sleepover, move-in, move-out or short-term rental bookings.
        if (binding != null && mViewModel != null && !_isSleepOver && !_isMoveInApplication && !_isMoveOutApplication && !_isShortTermRental) {
            // Whether multi-use PINs are offered at all comes from BookingManager.
            if (BookingManager.allowMultiUsePins()) {
                binding.multiEntryPin.setVisibility(View.VISIBLE);

                // The listener is attached before setChecked(true), so the view model also
                // receives the initial true value.
                binding.swMultiEntryPin.setOnCheckedChangeListener((buttonView, isChecked) -> mViewModel.setIsMultiUsePin(isChecked));
                binding.swMultiEntryPin.setChecked(true);
            } else
                binding.multiEntryPin.setVisibility(View.GONE);

        }
    }

    /**
     * Shows the purpose drop-down only when the "MobileAppAdvancedBookings" purpose list is
     * non-empty. A pick stores the item's _id in the view model, and isFormValid requires it while
     * the section is visible.
     */
    private void bindPurposeOfVisit() {
        if (binding != null && mViewModel != null) {
            if (LookupItemRepository.getPurposesOfVisit("MobileAppAdvancedBookings").size() > 0) {
                binding.purposeOfVisit.setVisibility(View.VISIBLE);

                binding.selectPurposeOfVisit.setInputType(InputType.TYPE_NULL);

                binding.selectPurposeOfVisit.setAdapter(LookupItemRepository.getPurposeOfVisitAdapter(this));

                // 56dp per purpose, using the size of the same list that decided visibility.
                binding.selectPurposeOfVisit.setDropDownHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56 * LookupItemRepository.getPurposesOfVisit("MobileAppAdvancedBookings").size(), getResources().getDisplayMetrics()));

                binding.selectPurposeOfVisit.setOnItemClickListener((parent, view, position, id) -> {
                    final IDisplayItem purposeOfVisit = (IDisplayItem) parent.getAdapter().getItem(position);
                    binding.selectPurposeOfVisit.setListSelection(position);

                    mViewModel.setPurposeOfVisit(purposeOfVisit._id());
                });
            } else
                binding.purposeOfVisit.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the visitor-type drop-down from the fixed list. The first entry, "Visitor", is stored
     * and put into the view model when no default exists yet.
     */
    private void bindVisitorType() {
        if (binding != null && mViewModel != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, visitorTypeList);

            if (StringHelper.isNullOrEmpty(BookingManager.getInstance().getDefaultVisitorType())) {
                String defaultVisitorType = adapter.getItem(0);

                BookingManager.getInstance().setDefaultVisitorType(defaultVisitorType);
                mViewModel.setVisitorType(defaultVisitorType);
            }

            binding.bookingVisitorType.setText(BookingManager.getInstance().getDefaultVisitorType());
            binding.bookingVisitorType.setInputType(InputType.TYPE_NULL);
            binding.bookingVisitorType.setDropDownHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56 * visitorTypeList.length, getResources().getDisplayMetrics()));

            binding.bookingVisitorType.setAdapter(adapter);
            // Writes the shown text back as the default, so BookingManager and the field agree.
            BookingManager.getInstance().setDefaultVisitorType(binding.bookingVisitorType.getText().toString());

            // A pick updates the default and the view model, and clears the error from
            // isFormValid.
            binding.bookingVisitorType.setOnItemClickListener((parent, view, position, id) -> {
                final String visitorTypeValue = (String) parent.getAdapter().getItem(position);
                BookingManager.getInstance().setDefaultVisitorType(visitorTypeValue);
                binding.bookingVisitorType.setListSelection(position);
                mViewModel.setVisitorType(visitorTypeValue);
                binding.bookingVisitorTypeLayout.setError(null);
            });
        }
    }

    /**
     * The view shows the date in the default locale's format. The tag keeps the Date itself for
     * the picker and for done. The string form is stored for bindDates to restore next time.
     */
    private void setStartDate(Date date) {
        if (binding != null) {
            binding.startDate.setText(DateFormat.getDateInstance().format(date));
            binding.startDate.setTag(date);
            mViewModel.setStartDate(date);
            BookingManager.getInstance().setDefaultBookingStartDate(date.toString());
        }
    }

    /**
     * Same three-way update as setStartDate, for the end date.
     */
    private void setEndDate(Date date) {
        if (binding != null) {
            binding.endDate.setText(DateFormat.getDateInstance().format(date));
            binding.endDate.setTag(date);
            mViewModel.setEndDate(date);

            BookingManager.getInstance().setDefaultBookingEndDate(date.toString());
        }
    }

    /**
     * The purpose check only marks an error and lets the other checks run. Visitor type, share
     * method and contact method are then checked in that order; the first empty one gets an error,
     * the layout scrolls toward it and the later ones are skipped.
     */
    private boolean isFormValid() {
        boolean isValid = false;

        if (binding != null && mViewModel != null) {
            isValid = true;
            if (mViewModel != null && binding.purposeOfVisit.getVisibility() == View.VISIBLE && StringHelper.isNullOrEmpty(mViewModel.getPurposeOfVisit())) {
                isValid = false;
                binding.purposeOfVisit.setError("Required Field");
            }

            if (StringHelper.isNullOrEmpty(binding.bookingVisitorType.getText())) {
                binding.bookingVisitorTypeLayout.setError("Please select a Visitor Type");
                isValid = false;
                binding.layout.scrollTo(binding.bookingVisitorType.getScrollX(), binding.bookingVisitorType.getScrollY());
            }  else {
                if (StringHelper.isNullOrEmpty(binding.shareBookingVia.getText())) {
                    binding.shareViaLayout.setError("Please select a method to share Pin with Visitor/s");
                    isValid = false;
                    binding.layout.scrollTo(binding.shareBookingVia.getScrollX(), binding.shareBookingVia.getScrollY());
                } else {
                    if (StringHelper.isNullOrEmpty(binding.selectContactVia.getText())) {
                        binding.selectContactViaLayout.setError("Please select a method for visitor selection");
                        isValid = false;
                        binding.layout.scrollTo(binding.selectContactVia.getScrollX(), binding.selectContactVia.getScrollY());
                    } else {
                        // The final check repeats all the text checks and adds the start date. An
                        // empty start date fails here without an error message, and a purpose
                        // failure from above also keeps the result false.
                        if (!StringHelper.isNullOrEmpty(binding.startDate.getText().toString()) && !StringHelper.isNullOrEmpty(binding.shareBookingVia.getText().toString()) && !StringHelper.isNullOrEmpty(binding.selectContactVia.getText().toString()) && !StringHelper.isNullOrEmpty(binding.bookingVisitorType.getText().toString()) && isValid)
                            isValid = true;
                        else
                            isValid = false;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Handles results from the two contact pickers. Each path builds Contact objects and passes
     * them to the view model's booking through onContactsSelection. doBooking registers its
     * listener on that booking, so the request is sent from there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        List<Contact> contacts = new ArrayList<>();
        String contactNameFromContact = "";
        String phoneNumberFromContact = "";

        try {
            Booking booking = mViewModel.getBooking();

            Log.d(TAG, "onActivityReturn - Request:" + requestCode + " Result: " + resultCode);
            switch (requestCode) {
                // Multiple contacts picked
                case SelectViaMultiContactSelect.REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        List<com.wyobi.contactpicker.contact.Contact> multiContacts = (List<com.wyobi.contactpicker.contact.Contact>) intent.getSerializableExtra("RESULT_CONTACT_DATA");
                        // The count must lie between the group limits; an empty pick is always
                        // rejected. With limits 2 and 5, picking 1 or 6 contacts shows the dialog
                        // and sends nothing.
                        if (multiContacts.size() == 0 || multiContacts.size() < BookingManager.getMinGroupBooking() || multiContacts.size() > BookingManager.getMaxGroupBooking()) {
                            if (!UIHelper.isFinishingOrNull(this))
                                DialogHelper.showAlertDialog(this, "", getString(R.string.select_between) + " " + BookingManager.getMinGroupBooking() + " " + getString(R.string.and) + " " + BookingManager.getMaxGroupBooking() + " " + getString(R.string.contacts_string), (dialog, which) -> dialog.dismiss());
                            return;
                        }

                        // Each contact kept from a group pick gets its own random "abid" extra.
                        // The list is passed on even when every contact was left out.
                        for (com.wyobi.contactpicker.contact.Contact contact : multiContacts) {
                            // A contact without a number raises a dialog and is left out.
                            if (StringHelper.isNullOrEmpty(contact.getPhone(4))) {
                                DialogHelper.showAlertDialog(this, getString(R.string.no_phone_numbers_valid), getString(R.string.no_phone_number_message));
                            } else {
                                contacts.add(new Contact()
                                        .setContactName(contact.getDisplayName())
                                        .setContactNumber(contact.getPhone(4))
                                        .putExtra("abid", UUID.randomUUID())
                                );
                            }
                        }
                        booking.onContactsSelection(contacts);
                    }
                    break;
                // Single contact picked from the Android contact picker
                case SelectViaContactSelect.REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        Log.d(TAG, "Contacts Received");
                        if (AppData.getInstance().requireVerboseLogging()) {
                            try {
                                LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "Start", "PinBooking", "Contacts Picked");
                            } catch (Exception ignored) {
                            }
                        }

                        // Reads the display name and number of the picked entry from the contacts
                        // provider.
                        Uri contactData = intent.getData();
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

                        // A null cursor is turned into an exception, which the outer catch logs
                        // and hands to the exception helper.
                        Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                        if (c == null)
                            throw new Exception("Cursor c is null");

                        try {
                            // Only the first row of the result is read, and the cursor is closed
                            // even if reading fails.
                            c.moveToFirst();
                            final int contactNameFromContactDatabaseColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            phoneNumberFromContact = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            contactNameFromContact = c.getString(contactNameFromContactDatabaseColumn);
                        } finally {
                            c.close();
                        }

                        // An empty number triggers a log entry and a snackbar; the contact is not
                        // passed on, so no booking is sent.
                        if (StringHelper.isNullOrEmpty(phoneNumberFromContact)) {
                            LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "phoneNumberFromContactEmpty", "PinBooking", "contactNameFromContact: " + contactNameFromContact + " phoneNumberFromContact is null or empty");

                            if (binding != null && !UIHelper.isFinishingOrNull(this))
                                SnackbarHelper.showExceptionSnackbar(binding.getRoot(), "Invalid Contact Number. Please select a different contact.", 0);
                            return;
                        }

                        contacts.add(new Contact()
                                .setContactName(contactNameFromContact)
                                .setContactNumber(phoneNumberFromContact)
                        );

                        if (AppData.getInstance().requireVerboseLogging()) {
                            try {
                                LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "contactNameFromContact: " + contactNameFromContact + " phoneNumberFromContact: " + phoneNumberFromContact);
                            } catch (Exception ignored) {
                            }
                        }

                        booking.onContactsSelection(contacts);
                    } else if (resultCode == RESULT_CANCELED) {
                        if (AppData.getInstance().requireVerboseLogging()) {
                            LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "Cancelled ", "PinBooking", "Cancelled Contact Selection");
                        }
                    } else
                        LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "Unknown", "PinBooking", "Unknown Result Contact Selection");
                    break;
            }
        } catch (Throwable t) {
            LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "PinBooking" + requestCode, "requestCode:  contactNameFromContact: " + contactNameFromContact + " phoneNumberFromContact: " + phoneNumberFromContact + " Contact Selection Exception: " + t);
            ExceptionHelper.handleException(this, t);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "");
        // Disposing stops any pending booking request from reaching its observer after the
        // activity is gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * Validates the form and builds the booking from the view model and the widget values. It then
     * calls doBooking with the share method and contact method looked up from the fields' text.
     */
    public void done() {
        if (this.binding != null && mViewModel != null) {
            try {
                if (AppData.getInstance().requireVerboseLogging()) {
                    try {
                        LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Do Booking - Validate Form");
                    } catch (Exception ignored) {
                    }
                }

                if (!isFormValid()) {
                    DialogHelper.showAlertDialog(this, getResources().getString(R.string.details_toast_message), getResources().getString(R.string.details_toast_message));
                    return;
                }

                // The lookups match the fields' text against option tags, so the text shown in
                // these fields must equal the tags.
                final IShareVia shareVia = ShareManager.getInstance().getShareViaByTag(binding.shareBookingVia.getText().toString());
                final ISelectContactVia selectContactVia = ContactManager.getInstance().getSelectContactViaByTag(binding.selectContactVia.getText().toString());

                // The customer ID comes from ResidenceManager's active residence, not from the
                // drop-down in bindResidences.
                final String activeResidenceId = ResidenceManager.getActiveResidence().realmGet$CustomerID();
                Log.d(TAG, "Active Residence: " + activeResidenceId);

                if (AppData.getInstance().requireVerboseLogging()) {
                    try {
                        LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Create Booking");
                    } catch (Exception ignored) {
                    }
                }

                // The setters chain on the view model's booking. Head counts are sent as strings
                // from the pickers, so hidden pickers contribute 0.
                Booking bookingRequest = mViewModel.getBooking()
                        .setBookingType(binding.bookingVisitorType.getText().toString())
                        .setBookingStartDate((Date) binding.startDate.getTag())
                        .setCustomerID(activeResidenceId)
                        .setMultiUsePin(binding.swMultiEntryPin.isChecked())
                        .setExtras("TotalAdults", "" + binding.pAdults.getValue())
                        .setExtras("TotalMinors", "" + binding.pMinors.getValue())
                        .setExtras("PurposeOfVisit", mViewModel.getPurposeOfVisit());

                // Move applications carry no end date. Their single date goes into the EventTime
                // extra as the Date's string form.
                if (!_isMoveInApplication && !_isMoveOutApplication)
                    bookingRequest.setBookingEndDate((Date) binding.endDate.getTag());

                if (_isMoveInApplication || _isMoveOutApplication)
                    bookingRequest.setExtras("EventTime", "" + binding.startDate.getTag());

                // The purpose is also set as a field of its own when non-empty, on top of the
                // PurposeOfVisit extra.
                if (mViewModel != null && !StringHelper.isNullOrEmpty(mViewModel.getPurposeOfVisit()))
                    bookingRequest.setPurposeOfVisit(mViewModel.getPurposeOfVisit());

                doBooking(bookingRequest, selectContactVia, shareVia);
            } catch (Exception ex) {
                LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "PinBooking", "Failed to Book Pin: " + ex);
                Crashlytics.getInstance().recordException(ex);
                ExceptionHelper.handleException(this, ex);
            }
        }
    }

    /**
     * Starts contact selection for the chosen method. When contacts arrive, it sends the booking
     * with a 10 second timeout while the progress dialog shows. A result with no exception is
     * shared with the first contact before the screen closes; any error shows a snackbar and is
     * logged.
     */
    private void doBooking(Booking bookingRequest, ISelectContactVia selectContactVia, IShareVia shareVia) {
        if (AppData.getInstance().requireVerboseLogging()) {
            try {
                LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Select Contact: " + selectContactVia.getTag() + " Booking: " + bookingRequest);
            } catch (Exception ignored) {
            }
        }

        try {
            bookingRequest.setOnContactSelectionListener(ContactManager.selectContacts(this, selectContactVia, selectedContacts -> {
                // The view model hands out the same booking on every attempt, so the contacts of
                // an earlier attempt that failed are dropped first.
                bookingRequest.getContacts().clear();
                bookingRequest.addContacts(selectedContacts);

                final long start = System.currentTimeMillis();

                if (AppData.getInstance().requireVerboseLogging()) {
                    try {
                        LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Generate Pin: " + selectedContacts.size());
                    } catch (Exception ignored) {
                    }
                }

                // The subscription is added to the disposable so onDestroy can stop it. A response
                // later than 10000ms ends in onError with a timeout.
                disposable.add(mRepository.requestBooking(bookingRequest)
                        .timeout(10000L, TimeUnit.MILLISECONDS)
                        .doOnSubscribe(d -> {
                            dialog.show();
                        })
                        .doFinally(() -> {
                            dialog.dismiss();
                        })
                        .subscribeWith(new DisposableSingleObserver<RequestBookingResult>() {
                            @Override
                            public void onSuccess(RequestBookingResult bookingResult) {
                                if (AppData.getInstance().requireVerboseLogging()) {
                                    try {
                                        Log.d(TAG, "Pin Generated - Share Via: " + getResources().getString(shareVia.getLabel()));
                                        LogHelper.log(AppData.getInstance().getMemberNumber(), 0, "PinBooking", "Pin Generated - Share Via: " + getResources().getString(shareVia.getLabel()));
                                    } catch (Exception ignored) {
                                    }
                                }
                                try {
                                    if (bookingResult.getException() == null) {
                                        String contactText = bookingResult.getMessage();
                                        // The booking is shared and the screen closed only when a
                                        // share method was found and at least one contact is
                                        // attached. The returned message is the text that is sent.
                                        if (shareVia != null && bookingRequest.getContacts().size() > 0) {
                                            Contact contact = bookingRequest.getContacts().get(0);
                                            ShareManager.shareVia(AdvancedBookingActivity.this, shareVia, contact.getContact(), "Invite - " + AppData.getInstance().getClientName(), contactText);

                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    } else
                                        onError(new Exception(bookingResult.getMessage()));
                                } catch (Exception ex) {
                                    onError(ex);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e != null) {
                                    // The snackbar is posted on the UI thread and skipped if the
                                    // activity is finishing.
                                    AdvancedBookingActivity.this.runOnUiThread(() -> {
                                        if (binding != null && !UIHelper.isFinishingOrNull(AdvancedBookingActivity.this))
                                            SnackbarHelper.showExceptionSnackbar(binding.getRoot(), "Exception Whilst Generating Booking. Please try again.", 0);
                                    });

                                    // Elapsed time is measured from when the contacts arrived. A
                                    // timeout, for example, logs roughly 10000ms.
                                    final long elapsed = System.currentTimeMillis() - start;
                                    Crashlytics.getInstance().recordException(e);
                                    LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "BookingPin", "Error Booking Pin: " + e + " Duration: " + elapsed);
                                }
                            }
                        })
                );
            }));
        } catch (Throwable e) {
            // A failure while starting contact selection is only logged; the user sees no message.
            LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "PinBooking", "Failed to Select Contact: " + e);
        }
    }
}
