/*
 * Checks the dialog that sends commands to a device: the stop and resume buttons, the list of
 * command types offered for the device, and the answer to an error. The @Before hook gives every
 * media source a length and records each MediaPlayer as it is created, so assertSent can check the
 * sound that went with the latest command. assertSent waits until the stub server holds the
 * expected number of commands and the matching toast is showing, then checks the type and device
 * of the newest command.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.inf.gr.lidercar.Dialog.SendDeviceCommand;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

public class SendDeviceCommandTest extends ServerTest {

    /**
     * Players are kept in creation order, so the last entry belongs to the latest command.
     */
    private final List<MediaPlayer> played = new ArrayList<>();

    @Before
    public void hearTheSounds() {
        // Robolectric's shadow player needs media info for a source; here each source lasts 300 ms
        // and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
    }

    /** Opens the dialog as the map sheet's command button does. */
    private View openForTheTruck() {
        MainActivity activity = startMap(3);
        // Clicking the truck's marker opens the sheet that holds the device_info button.
        map(activity).clickMarker(marker(map(activity), "Caminhão 01"));
        activity.findViewById(R.id.device_info).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // The tag must match the one the map sheet uses when it shows the dialog.
        return activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag").getView();
    }

    /** sound 0: none. */
    private void assertSent(int count, String type, int message, int sound) {
        // It waits for both conditions, because the server can record the command before the toast
        // is posted; count is 1-based, so the newest command sits at index count - 1.
        idleUntil(() -> server.commands().size() == count && app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        JsonNode command = server.commands().get(count - 1);
        assertEquals(type, command.get("type").asText());
        // In these tests the truck's marker sends commands for device 1.
        assertEquals(1, command.get("deviceId").asLong());
        if (sound != 0) {
            ShadowMediaPlayer player = shadowOf(played.get(played.size() - 1));
            assertEquals(sound, player.getSourceResId());
            // Depending on how far the looper ran, the 300 ms sound is either still playing or has
            // ended and been released.
            assertTrue(EnumSet.of(State.STARTED, State.END).contains(player.getState())); // released once played
        }
    }

    @Test
    public void theButtonsStopAndResumeTheEngine() {
        View dialog = openForTheTruck();
        dialog.findViewById(R.id.imageButtonStop).performClick();
        assertSent(1, "engineStop", R.string.command_sent_stop, R.raw.bloqueio);
        dialog.findViewById(R.id.imageButtonResume).performClick();
        assertSent(2, "engineResume", R.string.command_sent_resume, R.raw.desbloqueio);
    }

    @Test
    public void theListShowsEachTypeByNameAndSendsATappedOne() {
        ListView list = openForTheTruck().findViewById(R.id.commandList);
        idleUntil(() -> list.getAdapter() != null);
        // Engine commands show translated names, while positionPeriodic shows its raw type; each
        // row's tag always holds the raw type that is sent.
        String[][] rows = {{"Bloquear motor", "engineStop"}, {"Desbloquear motor", "engineResume"}, {"positionPeriodic", "positionPeriodic"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        View[] views = new View[rows.length];
        for (int i = 0; i < rows.length; i++) {
            views[i] = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) views[i].findViewById(android.R.id.text1)).getText().toString());
            assertEquals(rows[i][1], views[i].getTag());
        }
        // performItemClick takes view, position and id; here id equals position.
        list.performItemClick(views[2], 2, 2);
        // A command other than engine stop or resume gets the generic sent message, and no sound
        // is checked.
        assertSent(1, "positionPeriodic", R.string.command_sent, 0);
        list.performItemClick(views[0], 0, 0);
        assertSent(2, "engineStop", R.string.command_sent_stop, R.raw.bloqueio);
    }

    @Test
    public void anErrorAnswerShowsTheErrorAndNoSentMessage() {
        MainActivity activity = startMap(3);
        SendDeviceCommand dialog = new SendDeviceCommand();
        Bundle args = new Bundle();
        // The dialog is built directly for device 99, which the server answers with a 400.
        args.putString(SendDeviceCommand.EXTRA_DEVICE_ID, "99");
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "sendDeviceCommand_tag");
        activity.getFragmentManager().executePendingTransactions();

        dialog.getView().findViewById(R.id.imageButtonStop).performClick();
        // String.valueOf turns a missing toast into "null", so the check does not fail with an
        // exception before any toast appears.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("400"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_general)));
        assertTrue(server.commands().isEmpty());
        // On an error the server records no command and the stop toast is never shown.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.command_sent_stop)));
    }
}
