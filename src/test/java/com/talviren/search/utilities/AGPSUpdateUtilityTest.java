/*
 * Checks that an AGPS update for a watch whose data is current reports AGPS_ALREADY_UP_TO_DATE
 * once and nothing else, even with a second update run after it.
 */
package com.talviren.search.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardenia.gpsmastersdk.data.GPSdata;
import com.talviren.search.utilities.AGPSUpdateUtility.AGPSUpdateStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AGPSUpdateUtilityTest {

    @Test
    @Timeout(30)
    void alreadyUpToDateEndsTheUpdate() throws Exception {
        GPSdata.watchversion = "100302_DLES0_04";
        // Copy-on-write because the listener adds from another thread while the loop reads.
        List<AGPSUpdateStatus> first = new CopyOnWriteArrayList<>();
        updateUntilUpToDate(first);
        updateUntilUpToDate(new CopyOnWriteArrayList<>());
        assertEquals(List.of(AGPSUpdateStatus.AGPS_ALREADY_UP_TO_DATE), first);
        // The SDK's shared text is reset so it does not reach other tests.
        GPSdata.transferText.setText("");
    }

    // No watch answers here, so the SDK's text for a watch whose AGPS is current is set until the poll reads it.
    private static void updateUntilUpToDate(List<AGPSUpdateStatus> events) throws InterruptedException {
        AGPSUpdateUtility.getSharedInstance().updateAGPS(event -> events.add(event.updateStatus));
        while (!events.contains(AGPSUpdateStatus.AGPS_ALREADY_UP_TO_DATE)) {
            GPSdata.transferText.setText("AGPS is up to date");
            Thread.sleep(100);
        }
    }
}
