package com.galvanix.accesscontrol.modules.booking.channels.advanced;

import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.lib.contacts.Contact;
import com.galvanix.accesscontrol.lib.sharing.sharevia.IShareVia;
import com.galvanix.accesscontrol.modules.booking.lib.Booking;
import com.galvanix.openitemsdk.config.OpenItemData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the choices made on the advanced booking screen and the one booking made from them. The
 * same booking is handed out on every call, so the contacts picked in another activity reach the
 * listener the screen set on it. The booking is created for the registered member.
 */
public class AdvancedBookingViewModel extends ViewModel {
    private Booking mBooking;
    private String mPurposeOfVisit = "";
    private String mResidence = "";
    private String mVisitorType = "";
    private boolean mIsMultiUsePin = false;
    private Date mStartDate;
    private Date mEndDate;
    private IShareVia mShareVia;

    public void setPurposeOfVisit(String purposeOfVisit) {
        mPurposeOfVisit = purposeOfVisit;
    }

    public String getPurposeOfVisit() {
        return mPurposeOfVisit;
    }

    public void setShareVia(IShareVia shareVia) {
        mShareVia = shareVia;
    }

    public void setResidence(String residence) {
        mResidence = residence;
    }

    public void setIsMultiUsePin(boolean isMultiUsePin) {
        mIsMultiUsePin = isMultiUsePin;
    }

    public void setVisitorType(String visitorType) {
        mVisitorType = visitorType;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    /**
     * Reads a date stored in Date.toString() form. Anything that cannot be read gives now.
     */
    public Date formatBookingDate(String date) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return new Date();
        }
    }

    public Booking getBooking() {
        if (mBooking == null) {
            mBooking = new Booking(new Contact().setContactNumber(OpenItemData.getInstance().getMemberNumber()));
        }

        return mBooking;
    }
}
