/*
 * Fills in an abuse report against another user, then takes the network away and sends it. The
 * screen must show the network_error toast and stay open.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportAbuseActivityTest {
    @Test
    public void reportSentOfflineKeepsTheScreenAndSaysWhy() {
        String email = Backend.newEmail("reporter");
        Backend.addUser(email, "secret1", "nickname", "Reporter");
        String rude = Backend.addUser(Backend.newEmail("rude"), "secret1", "nickname", "Rude");
        Backend.logIn(email, "secret1");
        // The reported user's id, as Backend.addUser returns it, goes in the "uid" extra.
        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class,
                new Intent().putExtra("uid", rude)).setup().get();
        // The reason popup opens here, and its first row is picked on the next line.
        report.findViewById(R.id.report_abuse_reason_option).performClick();
        ((ListView) report.findViewById(R.id.dialog_plus_list_view)).performItemClick(null, 0, 0);
        ((EditText) report.findViewById(R.id.report_abuse_content)).setText("spam");

        // The network goes away only after the form is filled, so only the send runs without an
        // active network.
        shadowOf((ConnectivityManager) report.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        report.findViewById(R.id.report_abuse_done).performClick();
        assertEquals(report.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
    }
}
