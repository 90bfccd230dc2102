/*
 * Tests the static log and state of SkStatus: the log buffer's size limit, a LogItem's round trip
 * through a Parcel, the LogLevel int mapping, and that a state listener gets the current state as
 * soon as it is added.
 */
package com.zentavia.xhttpdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zentavia.xhttpdemo.core.R;
import com.zentavia.xhttpdemo.core.logger.ConnectionStatus;
import com.zentavia.xhttpdemo.core.logger.LogItem;
import com.zentavia.xhttpdemo.core.logger.SkStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkStatusTest {

    @Test
    public void logBufferIsBoundedAndItemsSurviveAParcel() {
        SkStatus.clearLog();
        for (int i = 0; i < 1005; i++) SkStatus.logInfo("line " + i);
        LogItem[] buffer = SkStatus.getlogbuffer();
        assertEquals(1000, buffer.length);
        assertEquals("line 5", buffer[0].getMessage());

        LogItem item = new LogItem(SkStatus.LogLevel.WARNING, R.string.conectssh, "host", 443);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The Parcel must be rewound before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        LogItem copy = LogItem.CREATOR.createFromParcel(parcel);
        assertEquals(SkStatus.LogLevel.WARNING, copy.getLogLevel());
        assertEquals(item.getLogtime(), copy.getLogtime());
        // The copy still formats its resource string with the host and 443.
        assertEquals("Connecting to host:443 over XHTTP", copy.getString(RuntimeEnvironment.getApplication()));
        for (SkStatus.LogLevel level : SkStatus.LogLevel.values()) {
            assertEquals(level, SkStatus.LogLevel.getEnumByValue(level.getInt()));
        }
        // An int that no level uses maps to null.
        assertNull(SkStatus.LogLevel.getEnumByValue(99));
    }

    @Test
    public void aNewStateListenerGetsTheCurrentStateAtOnce() {
        List<String> got = new ArrayList<>();
        SkStatus.updateStateString("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_AUTH);
        try {
            assertTrue(SkStatus.isTunnelActive());
            SkStatus.StateListener listener = (state, message, resId, level, intent) -> got.add(state + " " + level);
            SkStatus.addStateListener(listener);
            assertEquals(List.of("AUTH LEVEL_AUTH"), got);
            SkStatus.removeStateListener(listener);
        } finally {
            // Reset in finally so the AUTH state, which counts as active, does not leak into later
            // tests through the static state.
            SkStatus.updateStateString("NOPROCESS", "", R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        // Only the replay on adding was recorded, because the reset came after the listener was
        // removed.
        assertEquals(1, got.size());
    }
}
