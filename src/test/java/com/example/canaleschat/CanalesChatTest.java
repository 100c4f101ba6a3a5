/*
 * Drives the Canal and Chat activities under Robolectric against the in-memory ServidorCanales
 * HTTP server, checking the channel list, opening a chat, polling for messages and sending. A test
 * that needs answers calls sirve first, so the server is listening before any activity asks, and
 * para stops both the activity and the server so the next test can bind the same port again. The
 * app's requests finish off the main thread, so espera sleeps and drains the main looper until the
 * UI shows their result. pide goes through the same proxy as the app, to post messages as another
 * user or to read what the app sent.
 */
package com.example.canaleschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorCanales;

@RunWith(RobolectricTestRunner.class)
public class CanalesChatTest {
    private ActivityController<Chat> chat;

    /**
     * JUnit makes a new instance per test, so chat is null unless abreChat ran, as in the tests
     * that use only Canal. Clearing the static server field lets the next sirve start fresh, and a
     * test that never calls sirve finds nothing listening.
     */
    @After
    public void para() {
        if (chat != null) {
            chat.pause().stop();
        }
        if (ServidorCanales.servidor != null) {
            ServidorCanales.servidor.stop(0);
            ServidorCanales.servidor = null;
        }
    }

    /** Starts the stand-in on the port that the tests' HTTP proxy setting names. */
    private static void sirve(String... canales) throws Exception {
        // args[0] is the port and the rest are channel names, the layout ServidorCanales.main
        // reads; sirve("general", "deportes") gives {port, "general", "deportes"}.
        String[] args = new String[canales.length + 1];
        args[0] = System.getProperty("http.proxyPort");
        System.arraycopy(canales, 0, args, 1, canales.length);
        ServidorCanales.main(args);
    }

    private static void espera(BooleanSupplier hecho) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, each idling the main looper so that posted UI
        // updates run; the assert after the loop fails the test if the condition never held.
        for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hecho.getAsBoolean());
    }

    /** Asks the stand-in through the proxy, as another user's device would. */
    private static String pide(String pagina) throws Exception {
        try (Scanner respuesta = new Scanner(new URL("http://www.canales.example/msgm/" + pagina).openStream())) {
            // The server answers on a single line with entries joined by '#', so only the first
            // line is read; an empty body gives "".
            return respuesta.hasNextLine() ? respuesta.nextLine() : "";
        }
    }

    /** Opens Chat on the channel as Canal does, on a device whose ANDROID_ID is movil1. */
    private Chat abreChat(String canal) {
        // Set before setup(), which runs create, start and resume, so the channel is already in
        // place when Chat starts.
        Canal.canalSeleccionado = canal;
        // This id is what the send test expects as the user of a stored message, and what the
        // polling test expects to be shown with "yo: ".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "movil1");
        // Kept in the field so that para and the polling test can drive this activity's lifecycle.
        chat = Robolectric.buildActivity(Chat.class).setup();
        return chat.get();
    }

    private static void envia(Chat activity, String mensaje) {
        ((EditText) activity.findViewById(R.id.editTextMensaje)).setText(mensaje);
        activity.findViewById(R.id.buttonEnviar).performClick();
    }

    private static String texto(ListView lista, int fila, int id) {
        // Builds the row straight from the adapter, so a row can be read even when the ListView
        // has not laid out its children.
        TextView vista = lista.getAdapter().getView(fila, null, lista).findViewById(id);
        return vista.getText().toString();
    }

    /** Taps Canal's button, checks the spinner and waits for the answer. */
    private static ListView listaDeCanales(Canal canal) throws InterruptedException {
        canal.findViewById(R.id.buttonVerCanal).performClick();
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        assertEquals("Buscando ...", shadowOf(progreso).getMessage());
        // The dialog must also close when nothing answers, which the empty-list test relies on.
        espera(() -> !progreso.isShowing());
        return canal.findViewById(R.id.filtersListView);
    }

    @Test
    public void canalStartsWithItsButtonAndAnEmptyList() {
        Canal canal = Robolectric.buildActivity(Canal.class).setup().get();
        Button boton = canal.findViewById(R.id.buttonVerCanal);
        ListView lista = canal.findViewById(R.id.filtersListView);
        assertTrue(boton.isShown());
        assertTrue(lista.isShown());
        assertEquals(0, lista.getCount());
    }

    @Test
    public void theButtonListsTheServersChannelsInOrder() throws Exception {
        sirve("general", "deportes", "cine");
        ListView lista = listaDeCanales(Robolectric.buildActivity(Canal.class).setup().get());
        // The order follows the command line, because the server keeps its channels in a
        // LinkedHashMap.
        assertEquals(3, lista.getCount());
        assertEquals("general", texto(lista, 0, R.id.filterCanal));
        assertEquals("deportes", texto(lista, 1, R.id.filterCanal));
        assertEquals("cine", texto(lista, 2, R.id.filterCanal));
    }

    @Test
    public void withoutAnAnswerTheListStaysEmpty() throws Exception {
        // sirve is not called here, so nothing listens behind the proxy and the request fails.
        ListView lista = listaDeCanales(Robolectric.buildActivity(Canal.class).setup().get());
        assertEquals(0, lista.getCount());
    }

    @Test
    public void tappingAChannelSelectsItAndStartsChat() throws Exception {
        sirve("general", "deportes");
        Canal canal = Robolectric.buildActivity(Canal.class).setup().get();
        shadowOf(listaDeCanales(canal)).performItemClick(1);
        assertEquals("deportes", Canal.canalSeleccionado);
        assertEquals(Chat.class.getName(), shadowOf(canal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatListsTheChannelsMessagesMarksTheDevicesOwnAndPolls() throws Exception {
        sirve("general", "deportes");
        pide("setMsgCanal.php?nombrecanal=general&user=otro&mensaje=hola");
        pide("setMsgCanal.php?nombrecanal=general&user=movil1&mensaje=buenas");
        // Entries are "user;date;message", so [1] is the date of the first message, the one from
        // otro, which row 0 must show.
        String fecha = pide("getMsgCanal.php?nombrecanal=general").split(";")[1];
        ListView lista = abreChat("general").findViewById(R.id.filtersListView);
        espera(() -> lista.getCount() == 2);
        assertEquals(fecha, texto(lista, 0, R.id.filterFechaCreaccion));
        assertEquals("hola", texto(lista, 0, R.id.filterMensaje));
        // Only movil1's message gets the prefix; otro's "hola" is shown as it came.
        assertEquals("yo: buenas", texto(lista, 1, R.id.filterMensaje));
        pide("setMsgCanal.php?nombrecanal=general&user=otro&mensaje=nuevo");
        espera(() -> lista.getCount() == 3);
        // polls again when the user comes back after the loop has ended
        chat.pause().stop();
        // The activity sits stopped for 2.5 s before restart, so reaching 4 rows afterwards shows
        // that polling began again on resume.
        Thread.sleep(2500);
        chat.restart().resume();
        pide("setMsgCanal.php?nombrecanal=general&user=otro&mensaje=vuelta");
        espera(() -> lista.getCount() == 4);
        // and no more once the user has gone on to another channel
        chat.pause().stop().destroy();
        abreChat("deportes");
        pide("setMsgCanal.php?nombrecanal=deportes&user=otro&mensaje=gol");
        // The old list must stay at 4: after a 2.5 s wait and an idle, no late poll of "general"
        // has touched it.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, lista.getCount());
    }

    @Test
    public void enviarSendsTheTypedMessageAndEmptiesTheFieldButSendsNoEmptyOne() throws Exception {
        sirve("general");
        Chat activity = abreChat("general");
        EditText campo = activity.findViewById(R.id.editTextMensaje);
        envia(activity, "");
        // The text holds both separators of the server's answer; the assert below needs ';' to
        // arrive as ',' and '#' as '@', so the single stored entry still splits into three fields.
        envia(activity, "hola; #1");
        // The field empties only after the send, so this waits for it to complete.
        espera(() -> campo.length() == 0);
        // sends run one after the other: an empty one would stand before this one
        assertTrue(pide("getMsgCanal.php?nombrecanal=general").matches("movil1;[^;#]+;hola, @1"));
    }

    @Test
    public void aMessageThatTheServerRefusesShowsAnErrorAndStays() throws Exception {
        sirve("general");
        // "nadie" is not a served channel, so setMsgCanal answers ERROR and stores nothing.
        Chat activity = abreChat("nadie");
        envia(activity, "hola");
        espera(() -> "Error al enviar\n".equals(ShadowToast.getTextOfLatestToast()));
        // The typed text is left in the field when the server refuses it.
        assertEquals("hola", ((EditText) activity.findViewById(R.id.editTextMensaje)).getText().toString());
    }
}
